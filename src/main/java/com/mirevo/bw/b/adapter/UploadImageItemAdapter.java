/*
 * Grid adapter whose items are views that are already built: getView ignores convertView and
 * returns the list entry itself, so mImageList owns every view and the grid shows exactly that
 * list.
 */
package com.mirevo.bw.b.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 商品图片表格：每项就是列表中已建好的 View（GridItem 或添加按钮）
 */
public class UploadImageItemAdapter extends BaseAdapter {
	public List<View> mImageList;

	public UploadImageItemAdapter(List<View> imageList) {
		mImageList = imageList;
	}

	@Override
	public int getCount() {
		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mImageList.get(position);
	}
}
