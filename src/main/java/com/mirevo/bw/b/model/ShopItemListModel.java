/*
 * Read-only row of the item list. Only getters are shown. CreateTime is kept as a string, not
 * parsed.
 */
package com.mirevo.bw.b.model;

/**
 * 商品管理列表中的一件商品
 */
public class ShopItemListModel {
	private int ID;
	private String Name;
	private String CoverImg;
	private String ItemUrl;
	/** 创建时间，格式 yyyy-MM-dd HH:mm:ss */
	private String CreateTime;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}

	public String getCoverImg() {
		return CoverImg;
	}

	public String getItemUrl() {
		return ItemUrl;
	}

	public String getCreateTime() {
		return CreateTime;
	}
}
