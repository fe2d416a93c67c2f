/*
 * Shared-item data with lowercase field names. Only getters are shown, so values come only through
 * reflection-based filling.
 */
package com.mirevo.bw.b.model;

/**
 * 网页商品信息（页面 j-good-info 中的 JSON）
 */
public class ShareItemModel {
	private String name;
	private String img;
	private String url;

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public String getUrl() {
		return url;
	}
}
