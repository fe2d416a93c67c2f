/*
 * One colour and size variant with its price, stock and cover. Price and Cover have setters but no
 * getters here.
 */
package com.mirevo.bw.b.model;

/**
 * 商品的一个规格（颜色 x 尺码）及其库存
 */
public class ProductModel {
	private String Color;
	private String Size;
	private double Price;
	/**
	 * Stock is an int, defaults to 0 and is not range-checked.
	 */
	private int Stock;
	private String Cover;

	public String getColor() {
		return Color;
	}

	public void setColor(String color) {
		Color = color;
	}

	public String getSize() {
		return Size;
	}

	public void setSize(String size) {
		Size = size;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public int getStock() {
		return Stock;
	}

	public void setStock(int stock) {
		Stock = stock;
	}

	public void setCover(String cover) {
		Cover = cover;
	}
}
