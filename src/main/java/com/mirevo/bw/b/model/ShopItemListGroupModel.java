/*
 * Groups list items under one creation-day string. The list starts empty, and callers fill it
 * through getItemLists.
 */
package com.mirevo.bw.b.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一天创建的商品
 */
public class ShopItemListGroupModel {
	/** 创建日期，格式 yyyy-MM-dd */
	private String CreateDay;
	private List<ShopItemListModel> ItemLists = new ArrayList<ShopItemListModel>();

	public ShopItemListGroupModel(String createDay) {
		CreateDay = createDay;
	}

	public String getCreateDay() {
		return CreateDay;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ShopItemListModel> getItemLists() {
		return ItemLists;
	}
}
