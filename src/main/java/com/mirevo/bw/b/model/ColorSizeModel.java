/*
 * Serializable quantity for one colour and size pair. Because it is serializable, both ColorModel
 * and SizeModel must stay serializable too.
 */
package com.mirevo.bw.b.model;

import java.io.Serializable;

/**
 * 一个颜色 x 尺码的数量
 */
public class ColorSizeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private ColorModel Color;
	private SizeModel Size;
	/**
	 * Defaults to 0. No range check is made here.
	 */
	private int Qty;

	public ColorModel getColor() {
		return Color;
	}

	public void setColor(ColorModel color) {
		Color = color;
	}

	public SizeModel getSize() {
		return Size;
	}

	public void setSize(SizeModel size) {
		Size = size;
	}

	public int getQty() {
		return Qty;
	}

	public void setQty(int qty) {
		Qty = qty;
	}
}
