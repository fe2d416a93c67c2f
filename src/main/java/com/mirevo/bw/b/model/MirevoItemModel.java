/*
 * Read-only item with an ID and a name. Only getters are shown.
 */
package com.mirevo.bw.b.model;

/**
 * 在线拿货的商品
 */
public class MirevoItemModel {
	private int ID;
	private String Name;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}
}
