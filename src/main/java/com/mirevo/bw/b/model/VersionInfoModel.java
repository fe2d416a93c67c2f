/*
 * Read-only version record with a numeric code, a version string and a feature text. Only getters
 * are shown.
 */
package com.mirevo.bw.b.model;

/**
 * 服务器上的最新版本信息
 */
public class VersionInfoModel {
	private int Code;
	private String Version;
	private String Feature;

	public int getCode() {
		return Code;
	}

	public String getVersion() {
		return Version;
	}

	public String getFeature() {
		return Feature;
	}
}
