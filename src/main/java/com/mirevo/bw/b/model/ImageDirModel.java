/*
 * Image folder found on the device: its name, path, first image path and the paths of all its
 * images.
 */
package com.mirevo.bw.b.model;

import java.util.ArrayList;

/**
 * 设备上的一个图片文件夹
 */
public class ImageDirModel {
	/**
	 * DirName and DirPath start as null, unlike FirstImgPath, which starts as an empty string.
	 */
	private String DirName;
	private String DirPath;
	/** 第一张图片的路径 */
	private String FirstImgPath = "";
	/** 文件夹中图片的路径 */
	private ArrayList<String> Files = new ArrayList<String>();

	public String getDirName() {
		return DirName;
	}

	public void setDirName(String dirName) {
		DirName = dirName;
	}

	public String getDirPath() {
		return DirPath;
	}

	public void setDirPath(String dirPath) {
		DirPath = dirPath;
	}

	public String getFirstImgPath() {
		return FirstImgPath;
	}

	public void setFirstImgPath(String firstImgPath) {
		FirstImgPath = firstImgPath;
	}

	/**
	 * Returns the live list, so callers that add paths change this model directly.
	 */
	public ArrayList<String> getFiles() {
		return Files;
	}

	public void setFiles(ArrayList<String> files) {
		Files = files;
	}
}
