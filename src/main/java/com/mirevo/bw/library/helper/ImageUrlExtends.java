/*
 * Expands stored PREFIX:bucket:path addresses into IMAGE_HOST/bucket/path. Any other non-empty
 * string is returned as given, and null or empty input becomes an empty string.
 */
package com.mirevo.bw.library.helper;

import android.text.TextUtils;

/**
 * 图片地址：保存的 "upyun:空间名:路径" 转成图片服务器上的网址；http、https、file 网址原样返回。
 */
public class ImageUrlExtends {
	private static final String IMAGE_HOST = "http://img.shop.example/";
	private static final String PREFIX = "upyun:";

	/**
	 * @return 原图网址
	 */
	public static String getImageUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		if (!url.startsWith(PREFIX)) {
			return url;
		}
		// upyun:bucket:path
		String bucketPath = url.substring(PREFIX.length());
		// Only the first colon separates the bucket, so any later colons stay in the path.
		int index = bucketPath.indexOf(':');
		if (index < 0) {
			return url;
		}
		// Example: PREFIX + "b:x/y.jpg" becomes IMAGE_HOST + "b/x/y.jpg".
		return IMAGE_HOST + bucketPath.substring(0, index) + "/"
				+ bucketPath.substring(index + 1);
	}

	/**
	 * @param size
	 *            缩略图尺寸
	 * @return 缩略图网址
	 */
	public static String getImageUrl(String url, int size) {
		String imageUrl = getImageUrl(url);
		// 只有保存的 upyun 地址才取缩略图，其它网址原样返回
		if (TextUtils.isEmpty(imageUrl) || imageUrl.equals(url)) {
			return imageUrl;
		}
		return imageUrl + "?thumb=" + size;
	}
}
