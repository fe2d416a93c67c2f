/*
 * Serializable size holding only a name, used alongside ColorModel in ColorSizeModel.
 */
package com.mirevo.bw.b.model;

import java.io.Serializable;

/**
 * 商品尺码
 */
public class SizeModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String Name;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
}
