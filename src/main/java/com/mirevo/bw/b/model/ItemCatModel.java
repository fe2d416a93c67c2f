/*
 * Serializable, read-only item category with an ID and a name. Only getters are shown.
 */
package com.mirevo.bw.b.model;

import java.io.Serializable;

/**
 * 商品分类
 */
public class ItemCatModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private int ID;
	private String Name;

	public int getID() {
		return ID;
	}

	public String getName() {
		return Name;
	}
}
