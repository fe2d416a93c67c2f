/*
 * Shows product cover images in a grid of square cells and turns a tap on one into a share panel
 * with edit and delete actions. getView builds an ImageView only when no recycled view is passed
 * in, sizing it from the cell width computed once in the constructor. On every call it tags the
 * view with the current entry and starts an asynchronous image load. The click handler reads that
 * tag, and delete runs OffShelfItemsTask, which shows the parent's loading dialog, calls the
 * server off the UI thread and reports the outcome in a toast.
 */
package com.mirevo.bw.b.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mirevo.bw.b.ItemsActivity;
import com.mirevo.bw.b.ProductDetailActivity;
import com.mirevo.bw.b.R;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemListModel;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ItemsListItemAdapter extends BaseAdapter {
	public List<ShopItemListModel> mDataList;
	private ItemsActivity vParentActivity = null;
	private static final String TAG = "ItemsListItemAdapter";
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Side length in pixels of each square cell, set by computeGridItemSize; the public height
	 * simply copies the width.
	 */
	private int mGridItem_width = 0;
	public int mGridItem_height = 0;
	private OffShelfItemsTask offShelfItemsTask;

	public ItemsListItemAdapter(ItemsActivity parent,
			List<ShopItemListModel> imglist) {
		this.mDataList = imglist;
		this.vParentActivity = parent;
		// 图片加载器及显示选项
		mImageLoader = ImageLoader.getInstance();
		// Images are cached in memory and on disc and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of the 4 of ARGB_8888; each load waits 1000 ms before starting.
		mOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false).delayBeforeLoading(1000)
				.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Uses vParentActivity, so it must come after that field is assigned; with 4 columns the
		// cell size is fixed for the adapter's lifetime.
		computeGridItemSize(4);

	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ImageView imgItem = (ImageView) convertView;
		if (mDataList.size() > 0) {
			final ShopItemListModel entity = mDataList.get(position);

			// Size, scale type and click listener are set only on fresh views; a recycled
			// convertView already carries them.
			if (imgItem == null) {

				imgItem = new ImageView(vParentActivity);

				AbsListView.LayoutParams params = (AbsListView.LayoutParams) imgItem
						.getLayoutParams();
				// A newly built ImageView has no layout params yet, so they are created here; the
				// MATCH_PARENT values are then overwritten with the computed cell size.
				if (params == null)
					params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.MATCH_PARENT);

				params.width = mGridItem_width;
				params.height = mGridItem_height;

				imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

				imgItem.setLayoutParams(params);
				imgItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ImageView imgItem = (ImageView) v;
						// The entry comes from the tag rather than the outer entity, because a
						// recycled view may have been rebound to another entry since this listener
						// was attached.
						final ShopItemListModel entity = (ShopItemListModel) imgItem
								.getTag();

						OnekeyShare oks = new OnekeyShare(true);

						// 分享时Notification的图标和文字
						oks.setNotification(R.drawable.app_logo, entity.getName());
						// title标题
						oks.setTitle(entity.getName());
						// text是分享文本
						oks.setText(entity.getName());
						// 以当前显示的图片作为分享图片
						imgItem.setDrawingCacheEnabled(true);
						// Drawing cache is enabled only long enough to snapshot the bitmap
						// currently shown, then turned off again, which recycles it: the panel
						// gets a copy.
						oks.setImageData(imgItem.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false));
						imgItem.setDrawingCacheEnabled(false);

						// 商品链接
						oks.setUrl(entity.getItemUrl());
						// comment是我对这条分享的评论
						oks.setComment("快来看看吧");
						// site是分享此内容的网站名称
						oks.setSite(vParentActivity.getString(R.string.app_name));
						// siteUrl是分享此内容的网站地址
						oks.setSiteUrl("http://www.shop.example/service/app");

						// 是否直接分享（true则直接分享）
						oks.setSilent(false);

						oks.entity = entity;
						oks.editClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Both panel listeners read the model from the tag of the view
								// they receive; edit opens the detail screen with the item's ID
								// under the key itemID.
								ShopItemListModel entity = (ShopItemListModel) v
										.getTag();
								Intent productIntent = new Intent(
										vParentActivity,
										ProductDetailActivity.class);
								productIntent.putExtra("itemID",
										entity.getID());
								vParentActivity
										.startActivity(productIntent);
							}
						};

						oks.deleteClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ShopItemListModel entity = (ShopItemListModel) v
										.getTag();

								// A new task is built for each delete, since an AsyncTask instance
								// can be executed only once.
								offShelfItemsTask = new OffShelfItemsTask(
										entity.getID());
								offShelfItemsTask.execute((Void) null);

							}
						};

						// 启动分享GUI
						oks.show(vParentActivity);

					}
				});
			}

			imgItem.setTag(entity);
			
			Log.v(TAG, entity.getCoverImg() + "★"
					+ ImageUrlExtends.getImageUrl(entity.getCoverImg(), 3));
			mImageLoader.displayImage(
					ImageUrlExtends.getImageUrl(entity.getCoverImg(), 3),
					imgItem, mOptions);

		}
		return imgItem;
	}

	private void computeGridItemSize(int columns) {

		int spacingWidth_other = FunctionHelper
				.dip2px(vParentActivity.getResources(), 30.0F);
		int screenWidth = FunctionHelper
				.getScreenWidth(vParentActivity);
		int spacingWidth = FunctionHelper.dip2px(vParentActivity
				.getResources(), 5.0F);

		// Worked example: with a 1080 px screen and dip2px giving 90 for 30 dp and 15 for 5 dp,
		// the width is (1080 - 90 - 3 * 15) / 4 = 945 / 4 = 236 after integer division.
		int itemWidth = (screenWidth - spacingWidth_other - (columns - 1)
				* spacingWidth)
				/ columns;

		// A very narrow screen can push the result to zero or below, so a fixed 80 dp is used
		// instead.
		if (itemWidth <= 0)
			itemWidth = FunctionHelper.dip2px(vParentActivity
					.getResources(), 80.0F);

		mGridItem_width = itemWidth;

		mGridItem_height = mGridItem_width;
	}

	public static final String ItemUrl = "com.mirevo.bw.b.ItemsListItemAdapter.reviewItem.itemUrl";
	public static final String ItemName = "com.mirevo.bw.b.ItemsListItemAdapter.reviewItem.itemName";

	/*********************************************** IO交互 Task ************************************************************/
	/**
	 * 下架（删除）单个商品
	 * 
	 */
	private class OffShelfItemsTask extends
			AsyncTask<Void, Void, String> {

		private int delItemId = -1;
		public OffShelfItemsTask(int itemID) {
			this.delItemId = itemID;
		}

		@Override
		protected String doInBackground(Void... params) {
			String res = null;
			try {
				String cookie = PublicData.app_cookie;
				boolean isSuccess = UploadItemAPI
						.getInstance().offShelfItems(delItemId, cookie);
				if (isSuccess) {
					// The exact string OK is the marker onPostExecute checks; any other value is
					// shown to the user as the error text.
					res = "OK";
				} else {
					res = "商品删除失败";
				}
			} catch (Exception e) {
				Log.e(TAG, "删除商品发生异常");
				e.printStackTrace();
				// An exception without a message gets a fixed text, so onPostExecute always
				// receives a non-null result.
				res = e.getMessage() == null ? "未知异常" : e.getMessage();
			}
			return res;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is showing while the
			// request is in flight.
			vParentActivity.loadingDialog
					.start(vParentActivity.getString(R.string.itemcat_delete_loading));
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// The dialog started in onPreExecute is always stopped. Success and failure each show
			// a toast.
			vParentActivity.loadingDialog.stop();
			offShelfItemsTask = null;

			if (result.equals("OK")) {
				Toast.makeText(vParentActivity, "删除商品成功，返回商品管理刷新即可",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(vParentActivity, result, Toast.LENGTH_LONG).show();
			}
		}

	}
}
