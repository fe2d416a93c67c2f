/*
 * A frame view for one product image in a grid, bound to an ImageViewModel. It loads the model's
 * url through the shared ImageLoader, shows a label for success or failure status, and shows a
 * check mark for the cover flag. The status and cover setters write through to the bound model as
 * well as the view. They therefore need setImageViewModel to have run first, and the model stays
 * the record of state.
 */
package com.mirevo.bw.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.ImageViewModel.UploadStatus;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 商品图片表格中的一张图片：缩略图、封面标记、上传状态。
 * 封面标记就是图片的 Cover（上传时 isCover() 的图片作封面）。
 */
public class GridItem extends FrameLayout {
	private ImageView imgIcon;
	private ImageView imgCheck;
	private TextView tvState;
	private ImageViewModel mImageViewModel;

	public GridItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_image, this);
		imgIcon = (ImageView) findViewById(R.id.image_icon);
		imgCheck = (ImageView) findViewById(R.id.image_check);
		tvState = (TextView) findViewById(R.id.image_tvState);
	}

	public ImageViewModel getImageViewModel() {
		return mImageViewModel;
	}

	public void setImageViewModel(ImageViewModel imageViewModel) {
		// Stored first because setUploadStatus and setChecked below write into mImageViewModel.
		mImageViewModel = imageViewModel;
		setImage(imageViewModel.getUrl());
		setUploadStatus(imageViewModel.getUploadStatus());
		setChecked(imageViewModel.isCover());
	}

	public void setImage(String url) {
		ImageLoader.getInstance().displayImage(url, imgIcon);
	}

	public void setUploadStatus(UploadStatus status) {
		mImageViewModel.setUploadStatus(status);
		if (status == UploadStatus.SUCCESS) {
			tvState.setText(R.string.uploaditem_image_upload_success);
			tvState.setVisibility(View.VISIBLE);
		} else if (status == UploadStatus.FAIL) {
			tvState.setText(R.string.uploaditem_image_upload_fail);
			tvState.setVisibility(View.VISIBLE);
		} else {
			tvState.setVisibility(View.GONE);
		}
	}

	public boolean isChecked() {
		// Reads the model rather than the view, so it reflects changes made to the model directly.
		return mImageViewModel.isCover();
	}

	public void setChecked(boolean checked) {
		mImageViewModel.setCover(checked);
		imgCheck.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
}
