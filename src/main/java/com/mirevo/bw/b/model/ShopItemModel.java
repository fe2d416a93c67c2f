/*
 * Editable item with its price, images, category text, description and per-variant ProductModel
 * entries.
 */
package com.mirevo.bw.b.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 店铺商品
 */
public class ShopItemModel {
	private int ItemID;
	private String Name;
	private double Price;
	private String CoverImg;
	/**
	 * Images and Products start empty, so their getters return non-null values until a setter is
	 * passed null.
	 */
	private String[] Images = new String[0];
	private String Cat;
	private String Description;
	private List<ProductModel> Products = new ArrayList<ProductModel>();

	public void setItemID(int itemID) {
		ItemID = itemID;
	}

	public void setName(String name) {
		Name = name;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public void setCoverImg(String coverImg) {
		CoverImg = coverImg;
	}

	public String[] getImages() {
		return Images;
	}

	public void setImages(String[] images) {
		Images = images;
	}

	public String getCat() {
		return Cat;
	}

	public void setCat(String cat) {
		Cat = cat;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public List<ProductModel> getProducts() {
		return Products;
	}

	/**
	 * Replaces the list reference. It does not copy the elements.
	 */
	public void setProducts(List<ProductModel> products) {
		Products = products;
	}
}
