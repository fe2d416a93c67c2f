/*
 * Read-only category with an ID and a name. Only getters are shown.
 */
package com.mirevo.bw.b.model;

/**
 * 店铺商品目录
 */
public class CategoryModel {
	private int ID;
	private String Name;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}
}
