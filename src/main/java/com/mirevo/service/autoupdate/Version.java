/*
 * Holds a version code and download URL, both final and set only by the constructor.
 */
package com.mirevo.service.autoupdate;

/**
 * 服务器上的最新版本：版本号及安装包地址
 */
public class Version {

	public final int code;
	public final String targetUrl;

	public Version(int code, String targetUrl) {
		this.code = code;
		this.targetUrl = targetUrl;
	}
}
