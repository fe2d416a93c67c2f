/*
 * Serializable state of one product image as it moves from a local file to an uploaded address. A
 * new instance counts as newly added, not a cover, not from an album, and with no upload status.
 */
package com.mirevo.bw.b.model;

import java.io.Serializable;

/**
 * 商品图片：本地原图、显示用的网址、保存在网站上的地址，以及上传状态。
 * Cover 标记封面图（GridItem 的选中状态）。
 */
public class ImageViewModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * NONE means no upload result has been recorded yet. SUCCESS and FAIL hold the outcome of the
	 * last upload.
	 */
	public enum UploadStatus {
		NONE, SUCCESS, FAIL
	}

	/** 本地原图路径 */
	private String OriginalUrl;
	/** 显示用的网址（缩略图） */
	private String Url;
	/** 网站上的地址 */
	private String Website;
	/** 新添加、尚未上传 */
	private boolean NewAdd = true;
	/** 封面图 */
	private boolean Cover = false;
	/** 来自相册 */
	private boolean IsAlbumPhoto = false;
	/**
	 * The field is named Status, but its accessors are getUploadStatus and setUploadStatus.
	 */
	private UploadStatus Status = UploadStatus.NONE;

	public String getOriginalUrl() {
		return OriginalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		OriginalUrl = originalUrl;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getWebsite() {
		return Website;
	}

	public void setWebsite(String website) {
		Website = website;
	}

	/**
	 * Starts true. Only setNewAdd changes it.
	 */
	public boolean isNewAdd() {
		return NewAdd;
	}

	public void setNewAdd(boolean newAdd) {
		NewAdd = newAdd;
	}

	public boolean isCover() {
		return Cover;
	}

	public void setCover(boolean cover) {
		Cover = cover;
	}

	/**
	 * Uses the get prefix rather than is, unlike the other boolean accessors.
	 */
	public boolean getIsAlbumPhoto() {
		return IsAlbumPhoto;
	}

	public void setIsAlbumPhoto(boolean isAlbumPhoto) {
		IsAlbumPhoto = isAlbumPhoto;
	}

	public UploadStatus getUploadStatus() {
		return Status;
	}

	public void setUploadStatus(UploadStatus uploadStatus) {
		Status = uploadStatus;
	}
}
