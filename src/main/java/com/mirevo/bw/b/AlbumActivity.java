/*
 * Lets the user pick photos in two steps: a list of folders from PublicData.deviceImgDic, then a
 * grid of the chosen folder's files, where tapping a cell toggles it. The selection is kept as
 * paths in mSelected. It is seeded from the originals in the incoming "dataList" and capped by
 * "hasCount", which defaults to 9. The title bar's right button shows the count. Tapping it
 * returns every selected path as a new album ImageViewModel under "dataList" with result code 109.
 * The left button goes back from the grid to the folder list, and from there closes the screen.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.model.ImageDirModel;
import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 从相册选择图片：先列出设备上的图片文件夹（PublicData.deviceImgDic），再显示文件夹中的图片。
 * 传入 "dataList"（已选的相册图片，预先选中）和 "hasCount"（最多可选几张）；
 * 完成时以 109 返回 "dataList"：选中的图片，都标为相册图片。
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code sent with the chosen list; callers check for it before reading "dataList".
	 */
	public static final int RESULTCODE_OK = 109;

	private AlbumActivity vThis = this;
	private Button btnLeft;
	private Button btnRight;
	private ListView lvDirs;
	private GridView gvImages;

	/** 选中的原图路径，按选择的先后 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	/**
	 * Limit checked in toggle only when adding. An incoming list longer than this is kept as it
	 * is, and then only removals are allowed until the count drops below it.
	 */
	private int mHasCount;
	/**
	 * Side of each square grid cell in pixels. Example: on a 1080 px wide screen where 6 dp
	 * converts to 18 px, (1080 - 18) / 4 = 265 px with integer division.
	 */
	private int mGridItem_width;

	private ImgAdapter mImgAdapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_album);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		// Only the original path of each incoming image is kept. Completion builds fresh models
		// from the paths, so other fields of the incoming models do not come back.
		List<ImageViewModel> dataList = (List<ImageViewModel>) getIntent()
				.getSerializableExtra("dataList");
		if (dataList != null) {
			for (ImageViewModel img : dataList) {
				mSelected.add(img.getOriginalUrl());
			}
		}
		mHasCount = getIntent().getIntExtra("hasCount", 9);

		mImageLoader = ImageLoader.getInstance();
		// RGB_565 uses two bytes per pixel instead of four, which halves the memory of the
		// thumbnails held in the memory cache.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		initView();
	}

	private void initView() {
		TextView tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		tvTitle.setText(R.string.title_activity_selectPhoto);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// Sets the button text before any tap; e.g. two seeded photos with the default limit give
		// "(2/9)" after the label.
		showSelectedCount();

		// 每行 4 张，正方形
		mGridItem_width = (FunctionHelper.getScreenWidth(vThis) - FunctionHelper
				.dip2px(getResources(), 6)) / 4;

		lvDirs = (ListView) findViewById(R.id.album_selectPicDir);
		// The adapter shows exactly what PublicData.deviceImgDic already holds. Nothing here scans
		// the device, so an empty list gives an empty folder screen.
		final DirAdapter dirAdapter = new DirAdapter();
		lvDirs.setAdapter(dirAdapter);
		lvDirs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showImages(dirAdapter.getItem(position));
			}
		});

		gvImages = (GridView) findViewById(R.id.album_selectPic);
		mImgAdapter = new ImgAdapter();
		gvImages.setAdapter(mImgAdapter);
		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				toggle(mImgAdapter.getItem(position));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			// 在图片中时回到文件夹，否则关闭
			if (gvImages.getVisibility() == View.VISIBLE) {
				gvImages.setVisibility(View.GONE);
				lvDirs.setVisibility(View.VISIBLE);
				btnLeft.setText(R.string.titlebar_btnBack);
			} else {
				finish();
			}
			break;
		case R.id.titlebar_btnRight:
			// Results are rebuilt from the paths in selection order, each flagged as an album
			// photo.
			ArrayList<ImageViewModel> imgs = new ArrayList<ImageViewModel>();
			for (String path : mSelected) {
				ImageViewModel img = new ImageViewModel();
				img.setOriginalUrl(path);
				img.setIsAlbumPhoto(true);
				imgs.add(img);
			}
			Intent data = new Intent();
			data.putExtra("dataList", imgs);
			setResult(RESULTCODE_OK, data);
			finish();
			break;
		default:
			break;
		}
	}

	private void showImages(ImageDirModel dir) {
		// clear then addAll replaces the grid contents with this folder's files. Going back to the
		// folders leaves the grid as it is until the next folder replaces it.
		mImgAdapter.clear();
		mImgAdapter.addAll(dir.getFiles());
		lvDirs.setVisibility(View.GONE);
		gvImages.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.titlebar_btnImgDir);
	}

	private void toggle(String path) {
		// Paths are compared as strings, so a path seeded from "dataList" shows as checked in any
		// folder that lists it and can be unticked there.
		if (mSelected.contains(path)) {
			mSelected.remove(path);
		} else if (mSelected.size() >= mHasCount) {
			Toast.makeText(vThis,
					getString(R.string.uploaditem_maxImageCount, mHasCount),
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			mSelected.add(path);
		}
		// Redraws the grid so each cell's check mark, computed in ImgAdapter.getView, follows
		// mSelected.
		mImgAdapter.notifyDataSetChanged();
		showSelectedCount();
	}

	private void showSelectedCount() {
		btnRight.setText(getString(R.string.titlebar_btnComplete) + "("
				+ mSelected.size() + "/" + mHasCount + ")");
	}

	private class DirAdapter extends ArrayAdapter<ImageDirModel> {
		DirAdapter() {
			super(vThis, 0, PublicData.deviceImgDic);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(vThis).inflate(
						R.layout.layout_image_dir, parent, false);
			}
			ImageDirModel dir = getItem(position);
			((TextView) view.findViewById(R.id.imgDir_name)).setText(dir
					.getDirName());
			((TextView) view.findViewById(R.id.imgDir_count)).setText(String
					.valueOf(dir.getFiles().size()));
			mImageLoader.displayImage("file://" + dir.getFirstImgPath(),
					(ImageView) view.findViewById(R.id.imgDir_img), mOptions);
			return view;
		}
	}

	private class ImgAdapter extends ArrayAdapter<String> {
		ImgAdapter() {
			super(vThis, 0, new ArrayList<String>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(vThis).inflate(
						R.layout.choose_imageview, parent, false);
				// Size is set only on newly inflated cells; recycled cells keep the same square
				// parameters.
				view.setLayoutParams(new AbsListView.LayoutParams(
						mGridItem_width, mGridItem_width));
			}
			String path = getItem(position);
			// Set on every bind because a recycled cell may still show the mark from another path.
			view.findViewById(R.id.image_Check).setVisibility(
					mSelected.contains(path) ? View.VISIBLE : View.GONE);
			mImageLoader.displayImage("file://" + path,
					(ImageView) view.findViewById(R.id.image_view), mOptions);
			return view;
		}
	}
}
