/*
 * Loads an existing shop item by its ID, lets the user edit its price, description, category,
 * color/size stock and image grid, then uploads new images and sends the updated item. onCreate
 * builds the views and popups, then LoadInitdataTask fetches the item and fills the fields and the
 * grid. The complete button validates the input, asks for confirmation and starts uploadRunnable
 * on a worker thread, which posts progress messages to uploadHandler on the main thread. When the
 * upload ends well, or the user accepts a partial upload, saveItem builds a ShopItemModel from
 * mImageUrlList, mCoverImg and mColorSizeList and runs UpdateItemTask. mImageList is shared by the
 * grid adapter, the upload code and the photo menus, with the add button kept as its last entry.
 */
package com.mirevo.bw.b;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.adapter.UploadImageItemAdapter;
import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.ProductAPI;
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.model.ColorModel;
import com.mirevo.bw.b.model.ColorSizeModel;
import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.ItemCatModel;
import com.mirevo.bw.b.model.ProductDetailModel;
import com.mirevo.bw.b.model.ProductModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.b.model.SizeModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.controls.PopupWindowEx;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageTools;
import com.mirevo.bw.library.helper.ImageUrlExtends;
import com.mirevo.bw.library.helper.SDCardHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductDetailActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "ProductdetailItemActivity";
	public static final String IMAGE_URL = "com.mirevo.bw.b.ProductDetailActivity.image_url";
	public static final String COLOR_SIZE_LIST = "com.mirevo.bw.b.ProductDetailActivity.colorSizeList";
	public static final String ITEMCAT_CURRENT = "com.mirevo.bw.b.ProductDetailActivity.itemcat_current";
	public static final String ITEMCAT_DATACHANGE = "com.mirevo.bw.b.ProductDetailActivity.itemcat_datachange";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult picks its branch by them.
	 */
	private static final int REQUESTCODE_SETSPECQTY = 1;
	private static final int REQUESTCODE_TAKEPHOTO = 2;
	private static final int REQUESTCODE_FROMALBUM = 3;
	private static final int REQUESTCODE_SELECT_ITEMCAT = 4;

	/**
	 * Messages sent from the upload thread to uploadHandler. For RUNNING and STATUS, arg1 is the
	 * 1-based position of the image; for END, arg1 is the outcome code.
	 */
	private static final int MSG_UPLOAD_BEGIN = 101;
	private static final int MSG_UPLOAD_RUNNING = 102;
	private static final int MSG_UPLOAD_STATUS = 103;
	private static final int MSG_UPLOAD_END = 104;

	/**
	 * Set to this in InitView and used as the Context for dialogs, toasts and inflaters, including
	 * those built inside anonymous listeners.
	 */
	private ProductDetailActivity activity;

    private Button btnLeft;
    private Button btnRight;
	private TextView tvTitle;
	private Button btnAddImage;
	private EditText etPrice;
	private EditText etRemark;
	private Button btnQty;
	private EditText etCategory;
	private GridView gvproductImage;

	/**
	 * Shared by the load task, the upload handler and the update task; each of them starts or
	 * stops it.
	 */
	private LoadingDialog loadingDialog;
	private PopupWindowEx pwAddPhoto;
	private Button btnTakePhoto;
	private Button btnFromAlbum;
	private Button btnCancel;

	private PopupWindowEx pwPhotoMenu;
	private Button btnLookup;
	private Button btnSetCoverImg;
	private Button btnDeletePhoto;
	private Button btnCancel_menu;

	private Uri mPhotoUri;
	private ImageLoader mImageLoader;

	/**
	 * Category chosen in ItemCatActivity; it stays null until a choice comes back and is sent as
	 * the current category the next time that screen opens.
	 */
	private ItemCatModel mItemCat;
	private ProductDetailModel tmodel;

	/**
	 * Index of the add button after InitImage runs, which equals the number of images loaded from
	 * the server.
	 */
	private int AddBtnRecord = 0;
	/**
	 * Color/size/quantity rows: first filled from the server's products, then replaced by
	 * SpecQtyActivity results, and turned into ProductModels by saveItem.
	 */
	private List<ColorSizeModel> mColorSizeList = new ArrayList<ColorSizeModel>();
	/**
	 * Views shown by the grid: image GridItems followed by one add-button view, or empty when
	 * there are no images. The adapter holds this list by reference, so code that replaces the
	 * list must also update the adapter.
	 */
	private List<View> mImageList;
	/**
	 * Cell size in pixels; computeGridItemSize sets it before any grid view is created, and every
	 * image and add-button view copies it.
	 */
	private int mGridItem_width = 0;
	private int mGridItem_height = 0;
	/**
	 * Item whose photo menu is open. Clicks set it, and lookup, setCoverImg, removeImageItem and
	 * the menu's cancel button clear it.
	 */
	private GridItem mCurrentGridItem;
	/**
	 * mCoverImg and mImageUrlList are rebuilt by uploadRunnable on the worker thread and read by
	 * saveItem on the main thread after the END message.
	 */
	private String mCoverImg = "";
	private List<String> mImageUrlList = new ArrayList<String>();
	private UpdateItemTask mupdateItemTask;
	/**
	 * Filled from the server product list on load, then cleared and rebuilt by each saveItem call.
	 */
	private List<ProductModel> products = new ArrayList<ProductModel>();
	/**
	 * Item being edited; 0 when the starting intent has no "itemID" extra.
	 */
	private int mItemID;

	private UploadImageItemAdapter mImageItemAdapter;

	/**
	 * Walks every image before the add button. New images are compressed, uploaded and marked
	 * SUCCESS or FAIL; kept images reuse their stored address. Each image's address goes into
	 * mImageUrlList in grid order. Example: with 3 new images of which 1 fails, the failures (1)
	 * are fewer than the new images (3), so END carries 2; with no new images, both counts are 0
	 * and END carries 0.
	 */
	private Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			// Cleared on every run so that a second submit does not add to the results of the one
			// before.
			mCoverImg = "";
			mImageUrlList.clear();
			int uploadfail_count = 0;
			int uploadhasnew_count = 0;
			uploadHandler.obtainMessage(MSG_UPLOAD_BEGIN).sendToTarget();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 最后一项是添加按钮
			int imageCount = mImageList.size() - 1;
			for (int i = 0; i < imageCount; i++) {
				uploadHandler.obtainMessage(MSG_UPLOAD_RUNNING, i + 1, 0)
						.sendToTarget();

				GridItem gridItem = (GridItem) mImageList.get(i);
				if (gridItem == null)
					continue;
				ImageViewModel entity = gridItem.getImageViewModel();

				// An image is uploaded when it is marked new or when its url already appears among
				// the collected addresses; otherwise its stored website address is reused.
				if (entity.isNewAdd() || mImageUrlList.contains(entity.getUrl()))
				{
					uploadhasnew_count++;
					boolean flag_uploadstatus = false;
					try {

						String url = entity.getOriginalUrl();
						String path = ImageTools.createThumb(url, 1080, 1080,
								100, true); // 只在上传的时候才压缩图片
						if (path.startsWith("file://"))
							path = path.substring(7);

						UploadItemAPI uploadItemApi = UploadItemAPI
								.getInstance();
						// The remote file name is "m" plus the current time in milliseconds plus
						// ".jpg", stored under the current shop's ID. An empty result counts as a
						// failure.
						String saveurl = uploadItemApi.uploadImage(String
								.valueOf(PublicData.mShopInfo.getShopID()),
								"m" + System.currentTimeMillis() + ".jpg",
								path);
						if (!TextUtils.isEmpty(saveurl)) {
							// The returned address gets a fixed prefix before it is stored. The
							// entity then keeps this prefixed address as its website and a derived
							// display URL, and it is no longer marked new.
							saveurl = "upyun:item-img:" + saveurl;
							String thumbUrl = ImageUrlExtends.getImageUrl(saveurl, 8);

							entity.setUploadStatus(ImageViewModel.UploadStatus.SUCCESS);
							entity.setWebsite(saveurl);
							entity.setUrl(thumbUrl);
							entity.setNewAdd(false);
							flag_uploadstatus = true;
							mImageUrlList.add(saveurl);

							// Any successfully uploaded item marked as cover becomes the cover,
							// so the last such item wins.
							if (entity.isCover())
								mCoverImg = saveurl;
							//删除本地图片
							ImageTools.deleteFile(path); 
							}
							else
							{
								entity.setUploadStatus(ImageViewModel.UploadStatus.FAIL);
								flag_uploadstatus = false;
								uploadfail_count++;
							}
							
							// obj carries the Boolean result; uploadHandler ignores STATUS
							// messages whose obj is null.
							uploadHandler.obtainMessage(
								MSG_UPLOAD_STATUS, i + 1, 0,
								flag_uploadstatus).sendToTarget();
						} catch (Exception ex) {
							// On an exception the entity's own upload status is left unchanged;
							// only the count and the message record the failure.
							uploadfail_count++;
							uploadHandler.obtainMessage(
									MSG_UPLOAD_STATUS, i + 1, 0, false)
									.sendToTarget();
							ex.printStackTrace();
						}
		

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// 未作修改，直接使用
					mImageUrlList.add(entity.getWebsite());
					if (entity.isCover())
						mCoverImg = entity.getWebsite();
				}
				
			}

			// Example: 2 new images that both fail give fail 2 == new 2, so END carries 1 and
			// nothing is saved. Zero new images fall to the last branch and save directly.
			if (uploadfail_count == uploadhasnew_count && uploadhasnew_count > 0) // 全部上传失败
			{
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 1, 0)
						.sendToTarget();
			} else if (uploadfail_count > 0 && uploadfail_count < uploadhasnew_count) // 部分上传失败
			{
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 2, 0)
						.sendToTarget();
			} else // 开始保存资料
			{
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 0, 0)
						.sendToTarget();
			}

		}
	};

	/**
	 * Built as a field on the main thread, so handleMessage runs on the UI thread and may touch
	 * the dialog and the grid views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler uploadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_BEGIN:
				loadingDialog
						.start(getString(R.string.uploaditem_upload_begin));
				break;
			case MSG_UPLOAD_RUNNING:
				loadingDialog.setMessage(String.format(
						getString(R.string.uploaditem_upload_running), msg.arg1));
				break;
			case MSG_UPLOAD_STATUS:
				if (msg.obj != null) {
					String message;
					// arg1 - 1 turns the 1-based position back into a list index. This relies on
					// mImageList staying unchanged while the upload runs.
					GridItem gridItem = (GridItem) mImageList.get(msg.arg1 - 1);
					ImageViewModel entity = gridItem.getImageViewModel();
					boolean result = (Boolean) msg.obj;
					if (result) {
						if (gridItem != null)
						{
							gridItem.setUploadStatus(ImageViewModel.UploadStatus.SUCCESS);
							gridItem.setImage(entity.getUrl());
						}
						message = String.format(
								getString(R.string.uploaditem_upload_status_success),
								msg.arg1);
					} else {
						if (gridItem != null)
						{
							gridItem.setUploadStatus(ImageViewModel.UploadStatus.FAIL);
							gridItem.setImage(entity.getUrl());
						}
						message = String.format(
								getString(R.string.uploaditem_upload_status_fail),
								msg.arg1);
					}

					// Redraws the grid so the item shows its new status and image.
					mImageItemAdapter.notifyDataSetChanged();
					loadingDialog.setMessage(message);
				}
				break;
			case MSG_UPLOAD_END:
				// The dialog is stopped before every outcome. Code 0 saves, code 1 only informs,
				// and code 2 lets the user save anyway through the negative button, using only the
				// addresses collected so far.
				loadingDialog.stop();
				AlertDialog dialog;
				switch (msg.arg1) {
				case 0:
					saveItem();
					return;
				case 1:
					dialog = new AlertDialog.Builder(activity)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_upload_failed)
							.setPositiveButton("确定", null).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					return;
				case 2:
					dialog = new AlertDialog.Builder(activity)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_upload_failed)
							.setPositiveButton("取消", null)
							.setNegativeButton("继续保存",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											saveItem();
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					return;
				}

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView; the title layout is
		// then set on the window afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_productdetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);
		tmodel = new ProductDetailModel();
		mItemID = getIntent().getIntExtra("itemID", 0);
		// InitView must run first, because the load task receives its edit views and uses
		// loadingDialog.
		InitView();
		InitData();
	}

	private void InitData() {
		// The item ID is passed as a string, together with the widgets the task fills when it
		// finishes.
		LoadInitdataTask loadinitdata = new LoadInitdataTask(String
				.valueOf(mItemID), etPrice, btnQty, etRemark, etCategory);

		loadinitdata.execute();
	}

	private void InitView() {
		activity = this;
		// ImageLoader is a process-wide singleton.
		mImageLoader = ImageLoader.getInstance();
		loadingDialog = new LoadingDialog(activity);

		// titlebar
		this.btnLeft = (Button) this.findViewById(R.id.titlebar_btnLeft);
		this.btnLeft.setText(R.string.titlebar_btnBack);
		this.btnLeft.setVisibility(View.VISIBLE);
		this.btnLeft.setOnClickListener(this);
		this.tvTitle = (TextView) this.findViewById(R.id.titlebar_tvTitle);
		this.tvTitle.setText(R.string.title_shopmanage_productdetail);
		this.btnRight = (Button) this.findViewById(R.id.titlebar_btnRight);
		this.btnRight.setText(R.string.titlebar_btnComplete);
		this.btnRight.setVisibility(View.VISIBLE);
		this.btnRight.setOnClickListener(this);

		// content
		btnAddImage = (Button) findViewById(R.id.productDetail_btnAddImage);
		btnAddImage.setOnClickListener(this);
		etPrice = (EditText) findViewById(R.id.productDetail_edtPrice);
		etRemark = (EditText) findViewById(R.id.productDetail_edtDescription);
		btnQty = (Button) findViewById(R.id.productDetail_btnSpecQty);
		btnQty.setOnClickListener(this);
		etCategory = (EditText) findViewById(R.id.productDetail_edtCategory);
		etCategory.setOnClickListener(this);
		gvproductImage = (GridView) findViewById(R.id.productDetail_gvUploadImage);

		// PopupWindow
		View addPhotoPwView = LayoutInflater.from(activity).inflate(
				R.layout.layout_pw_addphoto, null);
		btnTakePhoto = (Button) addPhotoPwView
				.findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto);
		btnFromAlbum = (Button) addPhotoPwView
				.findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum);
		btnCancel = (Button) addPhotoPwView
				.findViewById(R.id.uploaditem_pw_addphoto_btnCancel);
		btnTakePhoto.setOnClickListener(this);
		btnFromAlbum.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		pwAddPhoto = new PopupWindowEx(addPhotoPwView,
				R.id.uploaditem_pw_addphoto, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);

		View photoMenuPwView = LayoutInflater.from(activity).inflate(
				R.layout.layout_pw_photo_menu, null);
		btnLookup = (Button) photoMenuPwView
				.findViewById(R.id.uploaditem_pw_photo_menu_btnLookup);
		btnSetCoverImg = (Button) photoMenuPwView
				.findViewById(R.id.uploaditem_pw_photo_menu_btnSetCoverImg);
		btnDeletePhoto = (Button) photoMenuPwView
				.findViewById(R.id.uploaditem_pw_photo_menu_btnDelete);
		btnCancel_menu = (Button) photoMenuPwView
				.findViewById(R.id.uploaditem_pw_photo_menu_btnCancel);
		btnLookup.setOnClickListener(this);
		btnSetCoverImg.setOnClickListener(this);
		btnDeletePhoto.setOnClickListener(this);
		btnCancel_menu.setOnClickListener(this);
		pwPhotoMenu = new PopupWindowEx(photoMenuPwView,
				R.id.uploaditem_pw_photo_menu, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pwPhotoMenu.setAnimationStyle(R.style.PopupBottomAnimation);


		// The adapter wraps this list by reference, so later adds and removes show up after
		// notifyDataSetChanged.
		mImageList = new ArrayList<View>();
		mImageItemAdapter = new UploadImageItemAdapter(mImageList);
		gvproductImage.setAdapter(mImageItemAdapter);

		// Five columns are assumed here; the resulting size applies to every cell created later.
		computeGridItemSize(5);
		showImageContainer();
	}

	/**
	 * Server images are marked as neither new nor cover, so they are not uploaded again unless
	 * they are replaced. The add button is inserted after them at index AddBtnRecord, which equals
	 * the image count; with no images the list stays empty, so the standalone add button shows.
	 */
	private void InitImage(String[] ImgUrl) {
		int i = 0;
		for (String img : ImgUrl) {
			String newUrl = ImageUrlExtends.getImageUrl(img, 3);
			ImageViewModel imageViewModel = new ImageViewModel();
			imageViewModel.setCover(false);
			imageViewModel.setNewAdd(false);
			imageViewModel.setUrl(newUrl);
			imageViewModel.setWebsite(img);
			View gridItem = createImageItemView(imageViewModel);
			mImageList.add(i, gridItem);
			i++;
		}
		AddBtnRecord = i;
		i++;
		if (AddBtnRecord > 0) {
			View v = createAddImageButton();
			mImageList.add(AddBtnRecord, v);
		}
		
		// Refreshes the grid and then chooses between the grid and the standalone add button.
		mImageItemAdapter.notifyDataSetChanged();
		showImageContainer();
	}
	
	/**
	 * Inflates the add-button cell at the computed cell size. Its click opens the add-photo popup
	 * unless the grid is full.
	 */
	private View createAddImageButton() {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.layout_image_add, null);

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) view
				.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		params.width = mGridItem_width;
		params.height = mGridItem_height;
		view.setLayoutParams(params);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ten entries means nine images plus this button, so no more can be added.
				if (mImageList.size() == 10) {
					Toast.makeText(activity, "最多只能添加9张图片哦！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				togglePopupWindow(v, 1);
			}
		});
		return view;
	}

	/**
	 * The grid shows only when it holds at least one image plus the add button. The standalone
	 * button shows only when the list is empty, and removeImageItem clears a list that would hold
	 * the button alone.
	 */
	private void showImageContainer() {
		gvproductImage.setVisibility(mImageList.size() > 1 ? View.VISIBLE
				: View.GONE);
		btnAddImage.setVisibility(mImageList.size() == 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * Splits the screen width, minus 30dp of outer spacing and 5dp between columns, into equal
	 * square cells. Example: a 1080px screen at 3x density gives (1080 - 90 - 15*4) / 5 = 186px.
	 * Falls back to 80dp when the result is not positive.
	 */
	private void computeGridItemSize(int numColumns) {
		int spacingWidth_other = FunctionHelper.dip2px(getResources(), 30);
		int width_screen = FunctionHelper.getScreenWidth(activity);
		int spacingWidth = FunctionHelper.dip2px(getResources(), 5);
		int width = (width_screen - spacingWidth_other - spacingWidth
				* (numColumns - 1))
				/ numColumns;
		if (width <= 0)
			width = FunctionHelper.dip2px(getResources(), 80);
		mGridItem_width = width;
		mGridItem_height = mGridItem_width;
	}

	/**
	 * Wraps an ImageViewModel in a grid cell of the computed size. A click opens the photo menu
	 * for that cell; a long click toggles it as the cover directly.
	 */
	private GridItem createImageItemView(ImageViewModel imageViewModel) {
		GridItem gridItem = new GridItem(activity);

		AbsListView.LayoutParams params = (AbsListView.LayoutParams) gridItem
				.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		params.width = mGridItem_width;
		params.height = mGridItem_height;
		gridItem.setLayoutParams(params);
		gridItem.setImageViewModel(imageViewModel);
                 
		gridItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentGridItem = (GridItem) v;
				togglePopupWindow(v, 2);
			}
		});

		gridItem.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mCurrentGridItem = (GridItem) v;
				setCoverImg(mCurrentGridItem);
				return true;
			}
		});
		return gridItem;
	}

	// state 1: 添加图片菜单，2: 图片操作菜单
	private void togglePopupWindow(View view, int state) {

		FunctionHelper.hideSoftInput(view.getWindowToken(), activity);

		PopupWindowEx pw = null;
		switch (state) {
		case 1:
			pw = pwAddPhoto;
			break;
		case 2:
			pw = pwPhotoMenu;
			break;
		}

		if (pw.isShowing()) {
			pw.dismiss();
		} else {
			pw.showAtLocation(findViewById(R.id.EditProducts),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The chosen category's name is shown and its ID is kept as the field's tag; saveItem
		// sends the field text.
		if (requestCode == REQUESTCODE_SELECT_ITEMCAT) {
			// Only a result with data and the categories' result code updates the category.
			if (data == null || resultCode != ItemCatActivity.RESULTCODE_OK)
				return;
			mItemCat = (ItemCatModel) data.getSerializableExtra(ItemCatActivity.STATE_SELECT);
			if (mItemCat != null) {
				etCategory.setText(mItemCat.getName());
				etCategory.setTag(mItemCat.getID());

			}
		} else if (requestCode == REQUESTCODE_SETSPECQTY) {
			if (data == null)
				return;

			// Only rows with a quantity above 0 are kept. Example: rows of 2 and 3 show "（5）修改" on
			// the button. A null list leaves the existing rows in place but still refreshes the
			// button text.
			List<ColorSizeModel> colorSizeList_temp = (List<ColorSizeModel>) data
					.getSerializableExtra(SpecQtyActivity.COLOR_SIZE_LIST);
			if (colorSizeList_temp != null) {
				if (mColorSizeList == null)
					mColorSizeList = new ArrayList<ColorSizeModel>();
				else
					mColorSizeList.clear();

				for (ColorSizeModel cs : colorSizeList_temp) {
					if (cs.getQty() > 0)
						mColorSizeList.add(cs);
				}
			}

			if (mColorSizeList.size() != 0) {
				int count = 0;
				for (ColorSizeModel cs : mColorSizeList)
					count += cs.getQty();
				btnQty.setText(String.format("（%d）修改", count));
			} else
				btnQty.setText(R.string.uploaditem_btnSpecQty_text);

		} else if (requestCode == REQUESTCODE_TAKEPHOTO) {
			// Camera results are accepted only with the camera's result code.
			if (resultCode != FastCameraActivity.RESULTCODE_OK)
				return;
			// Each returned photo whose file exists is inserted just before the add button, which
			// is created first if the list was empty. The first missing file shows a toast and
			// stops the loop, so the photos after it are not added.
			ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) data
					.getSerializableExtra("imgs");
			for (ImageViewModel imageViewModel : imgs) {
				if (SDCardHelper.checkFileExists(imageViewModel
						.getOriginalUrl())) {
					try {
						if (mImageList.size() == 0) {
							View v = createAddImageButton();
							mImageList.add(0, v);
						}
						GridItem gridItem = createImageItemView(imageViewModel);
						// size() - 1 is the add button's index, so inserting there keeps the
						// button last.
						mImageList.add(mImageList.size() - 1, gridItem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					Toast.makeText(
							activity,
							"未找到图片：" + imageViewModel.getOriginalUrl(),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			mImageItemAdapter.notifyDataSetChanged();
			showImageContainer();
		} else if (requestCode == REQUESTCODE_FROMALBUM) {
			// Album results are accepted only with the album's result code.
			if (resultCode != AlbumActivity.RESULTCODE_OK)
				return;

			// AlbumActivity returns the full selection, including photos chosen before, so the
			// list is rebuilt. Album photos are kept once if still selected and dropped otherwise;
			// non-album items, such as server images (no original path) and camera shots, are
			// carried over once each, keyed by url or path, while a valid selection is being
			// scanned. New selections get a 480x640, quality-50 thumbnail for display and keep
			// their original path for the upload.
			@SuppressWarnings("unchecked")
			ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) data
					.getSerializableExtra("dataList");

			if (imgs.size() == 0)
				return;

			if (mImageList.size() == 0) {
				View v = createAddImageButton();
				mImageList.add(0, v);
			}

			List<View> mImageList_Temp = new ArrayList<View>();

			// Comma-wrapped keys of entries already copied, so an entry matched on several passes
			// is added only once.
			String hasAdded = "";
			for (ImageViewModel imageViewModel : imgs) {
				if (!SDCardHelper.checkFileExists(imageViewModel
						.getOriginalUrl())) {
					Toast.makeText(
							activity,
							"未找到图片：" + imageViewModel.getOriginalUrl(),
							Toast.LENGTH_SHORT).show();
					continue;
				}

				boolean found = false;
				for (View v : mImageList) {
					if (v instanceof GridItem) {
						GridItem hasV = ((GridItem) v);
						if (hasV.getImageViewModel().getIsAlbumPhoto()) {
							if (hasV
									.getImageViewModel()
									.getOriginalUrl()
									.equals(imageViewModel.getOriginalUrl())) {
								if (!hasAdded
										.contains(hasV.getImageViewModel()
												.getOriginalUrl())) {
									mImageList_Temp.add(hasV);
									hasAdded += ","
											+ hasV.getImageViewModel()
													.getOriginalUrl() + ",";
									found = true;
								}
							}
						} else {
							// 判断只有本地路径的（非相册拍照的）是否已存在
							String originalPath = hasV.getImageViewModel()
									.getOriginalUrl();
							if (originalPath == null) {
								if (!hasAdded.contains("," + hasV.getImageViewModel()
										.getUrl() + ",")) {
									mImageList_Temp.add(hasV);
									hasAdded += "," + hasV.getImageViewModel()
											.getUrl() + ",";
								}
								continue;
							}

							if (!hasAdded.contains("," + originalPath + ",")) {
								mImageList_Temp.add(hasV);
								hasAdded += ","
										+ hasV.getImageViewModel()
												.getOriginalUrl() + ",";
							}
						}
					}
				}
				if (!found) {
					String url = ImageTools.createThumb(
							imageViewModel.getOriginalUrl(), 480, 640, 50,
							false);
					imageViewModel.setUrl(url);
					GridItem gridItem = createImageItemView(imageViewModel);
					mImageList_Temp.add(gridItem);
				}
			}

			// A fresh add button always ends the rebuilt list.
			View v = createAddImageButton();
			mImageList_Temp.add(v);

			// The list object is replaced, so the adapter's field is reassigned too; without that,
			// the grid would keep showing the old list.
			mImageList = mImageList_Temp;

			mImageItemAdapter.mImageList = mImageList;
			mImageItemAdapter.notifyDataSetChanged();
			showImageContainer();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.productDetail_btnAddImage:
			togglePopupWindow(v, 1);
			break;
		case R.id.productDetail_btnSpecQty:
			Bundle bd = new Bundle();
			// Current rows are sent so that SpecQtyActivity starts from them; the result comes
			// back under SpecQtyActivity's key.
			bd.putSerializable(UploadItemActivity.COLOR_SIZE_LIST,(Serializable) mColorSizeList);
			Intent intent = new Intent(this, SpecQtyActivity.class);
			intent.putExtras(bd);
			startActivityForResult(intent, REQUESTCODE_SETSPECQTY);
			break;
		case R.id.productDetail_edtCategory:
			Bundle bundle = new Bundle();
			bundle.putSerializable(UploadItemActivity.ITEMCAT_CURRENT, mItemCat);
			Intent intentItemCat = new Intent(this, ItemCatActivity.class);
			intentItemCat.putExtras(bundle);
			startActivityForResult(intentItemCat, REQUESTCODE_SELECT_ITEMCAT);
			break;
		// Buttons inside a popup first toggle that popup, which dismisses it, and then act.
		case R.id.uploaditem_pw_addphoto_btnTakePhoto:
			togglePopupWindow(v, 1);
			takePhoto();
			break;
		case R.id.uploaditem_pw_addphoto_btnFromAlbum:
			togglePopupWindow(v, 1);
			fromAlbum();
			break;
		case R.id.uploaditem_pw_addphoto_btnCancel:
			togglePopupWindow(v, 1);
			break;
		case R.id.uploaditem_pw_photo_menu_btnLookup:
			togglePopupWindow(v, 2);
			// These actions use mCurrentGridItem, which was set when the cell was clicked.
			lookup(mCurrentGridItem);
			break;
		case R.id.uploaditem_pw_photo_menu_btnSetCoverImg:
			togglePopupWindow(v, 2);
			setCoverImg(mCurrentGridItem);
			break;
		case R.id.uploaditem_pw_photo_menu_btnDelete:
			togglePopupWindow(v, 2);
			removeImageItem(mCurrentGridItem);
			break;
		case R.id.uploaditem_pw_photo_menu_btnCancel:
			mCurrentGridItem = null;
			togglePopupWindow(v, 2);
			break;
		case R.id.titlebar_btnLeft:
			this.finish();
			break;
		case R.id.titlebar_btnRight:
			addItem();
			break;
		}

	}

	/**
	 * Continues only when validation passes and the network check succeeds. In the dialog the
	 * negative button submits and starts the upload; the positive one cancels.
	 */
	private void addItem() {

		if (this.validateInput() && FunctionHelper.CheckNetworkOnline(activity)) {

			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.dialog_title)
					.setMessage("确认修改我当前修改?")
					.setPositiveButton("取消", null)
					.setNegativeButton("提交",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									uploadImage();
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * The price and the description are required here.
	 */
	private boolean validateInput() {
		
		// Returns true only when both fields are non-empty after trimming. The price is checked
		// first, so with both empty only the price message shows and the price field gets focus.
		boolean flag = false;
		
		// 验证商品描述不能为空
		String description = etRemark.getText().toString().trim();
		if (TextUtils.isEmpty(etPrice.getText().toString().trim())) {
			Toast.makeText(activity, R.string.uploaditem_edtPrice_empty,
					Toast.LENGTH_SHORT).show();
			etPrice.requestFocus();
		}
		else if (TextUtils.isEmpty(description)) {
			Toast.makeText(activity, R.string.uploaditem_description_empty,
					Toast.LENGTH_SHORT).show();
			etRemark.requestFocus();
		}
		else {
			flag = true;
		}

		return flag;
	}

	private void uploadImage() {
		// Each call starts a new worker thread running the shared uploadRunnable.
		Thread uploadThread = new Thread(uploadRunnable);
		uploadThread.start();
	}

	private void saveItem() {

		// The cover defaults to the first collected address when no uploaded or kept image was
		// marked as cover.
		String[] images = mImageUrlList.toArray(new String[mImageUrlList.size()]);
		if (TextUtils.isEmpty(mCoverImg) && images.length > 0)
			mCoverImg = images[0];

		double price = Double.valueOf(etPrice.getText().toString().trim());
		products.clear();
		// Rows missing a color or size, or with a quantity of 0 or less, are skipped; every
		// product gets the single item price.
		for (ColorSizeModel cs : mColorSizeList) {
			if (cs.getColor() == null || cs.getSize() == null || cs.getQty() <= 0)
				continue;

			String color = cs.getColor().getName();
			String size = cs.getSize().getName();
			int qty = cs.getQty();

			ProductModel entity = new ProductModel();
			entity.setColor(color);
			entity.setSize(size);
			entity.setPrice(price);
			entity.setStock(qty);
			products.add(entity);

		}

		String description = etRemark.getText().toString().trim();
		// The item name is the description cut to its first 16 characters. Example: a 20-character
		// description gives the first 16; a 10-character one is used whole.
		String itemName = description;
		if (itemName.length() >= 16)
			itemName = itemName.substring(0, 16);

		ShopItemModel shopItem = new ShopItemModel();
		shopItem.setName(itemName);
		shopItem.setPrice(price);
		shopItem.setImages(images);
		shopItem.setCoverImg(mCoverImg);
		// The category's displayed text is sent, not the ID stored in the field's tag.
		shopItem.setCat(String.valueOf(etCategory.getText()));
		shopItem.setDescription(description);
		shopItem.setProducts(products);
		shopItem.setItemID(mItemID);

		UpdateItemTask task = new UpdateItemTask(shopItem);
		task.execute((Void) null);
	}

	/**
	 * Removes mCurrentGridItem, not the view passed in. When only the add button is left, it is
	 * removed too, so the standalone add button shows again.
	 */
	private void removeImageItem(View view) {
		if (view == null)
			return;
		if (view instanceof GridItem) {
			mImageList.remove(mCurrentGridItem);
			mCurrentGridItem = null;
			if (mImageList.size() == 1)
				mImageList.remove(0);
			mImageItemAdapter.notifyDataSetChanged();
			showImageContainer();
		}
	}

	private void takePhoto() {
		if (!SDCardHelper.IsSDCardExists()) {
			Toast.makeText(activity, "系统未检测到存储卡，不能使用此功能！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(activity, FastCameraActivity.class);

		// Remaining slots for new photos: 9 when the list is empty, otherwise 10 minus the
		// entries, counting the add button. Example: 4 images plus the button give 5.
		int n = 0;
		if (mImageList.size() == 0)
			n = 9 - mImageList.size();
		else
			n = 10 - mImageList.size();
		
		intent.putExtra("hasCount", n);
		startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
	}

	/**
	 * Current album photos are passed back so that AlbumActivity shows them as selected. Because
	 * they return in its result, their count is added to the remaining slots. Example: 3 album
	 * photos, 1 server image and the button give 10 - 5 + 3 = 8.
	 */
	private void fromAlbum() {

		List<ImageViewModel> mImageList_Temp = new ArrayList<ImageViewModel>();
		for (View v : mImageList) {
			if (v instanceof GridItem) {
				GridItem hasV = ((GridItem) v);
				if (hasV.getImageViewModel().getIsAlbumPhoto()) {
					mImageList_Temp.add(hasV.getImageViewModel());
				}
			}
		}

		int n = 0;
		if (mImageList.size() == 0)
			n = 9 - mImageList.size();
		else
			n = 10 - mImageList.size();
		n += mImageList_Temp.size();

		Intent intent = new Intent(activity, AlbumActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("dataList", (Serializable) mImageList_Temp);
		bundle.putInt("hasCount", n);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUESTCODE_FROMALBUM);
	}

	private void lookup(View view) {
		if (view == null)
			return;
		GridItem gridItem = (GridItem) view;
		ImageViewModel entity = gridItem.getImageViewModel();
		boolean isNewAdd = entity.isNewAdd();

		String imgUrl = isNewAdd ? "file://" + entity.getOriginalUrl()
				: ImageUrlExtends.getImageUrl(entity.getWebsite());
		Intent intent = new Intent(activity, ItemImageViewActivity.class);
		intent.putExtra(UploadItemActivity.IMAGE_URL, imgUrl);
		startActivity(intent);
		mCurrentGridItem = null;
	}

	private void setCoverImg(View view) {
		if (view == null)
			return;

		GridItem gridItem = (GridItem) view;

		// Clicking the checked cover again unchecks it, leaving no image checked.
		if (gridItem.isChecked()) {
			gridItem.setChecked(false);
			mImageItemAdapter.notifyDataSetChanged();
			return;
		}

		// Checks only the chosen item, so at most one grid item is checked at a time.
		for (View v : mImageList) {
			if (v instanceof GridItem) {
				GridItem gi = (GridItem) v;
				if (gi.equals(gridItem))
					gi.setChecked(true);
				else
					gi.setChecked(false);
			}
		}
		mImageItemAdapter.notifyDataSetChanged();
		mCurrentGridItem = null;
	}
	
	/**
	 * Fetches the item with the app cookie on a background thread, then fills the passed widgets,
	 * the color/size rows and the image grid on the main thread.
	 */
	public class LoadInitdataTask extends AsyncTask<Void, Void, ShopItemModel> {

		private EditText metprice;
		private String mItemID;
		private Button mbtnQty;
		private EditText metRemark;
		private EditText metCategory;
		public LoadInitdataTask(String ItemId,EditText price,Button btnQty,
							EditText etRemark,EditText category) {
			this.metprice = price;
			this.mItemID = ItemId;
			this.mbtnQty = btnQty;
			this.metRemark = etRemark;
			this.metCategory = category;
		}

		@Override
		protected ShopItemModel doInBackground(Void... params) {
			ProductAPI pdapi = ProductAPI.getInstance();
			String cookieString = PublicData.app_cookie;
			ShopItemModel model = pdapi.GetShopItem(mItemID, cookieString);
			
			return model;
		}

		@Override
		protected void onPostExecute(final ShopItemModel result) {
			super.onPostExecute(result);
			// GetShopItem answers null when the item can't be read: there is nothing to edit.
			if (result == null) {
				loadingDialog.stop();
				Toast.makeText(activity, "无法获取商品资料", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			metprice.setText(String.valueOf(result.getPrice()));
			metRemark.setText(result.getDescription());
			metCategory.setText(result.getCat());
			int i = 0;
			// Each server product is appended to both products and mColorSizeList without clearing
			// them first, and its stock is summed for the button text.
			for(ProductModel item : result.getProducts())
			{
				i+= item.getStock();
				products.add(item);
				ColorSizeModel colorsizeModel = new ColorSizeModel();
				ColorModel colorModel = new ColorModel();
				colorModel.setName(item.getColor());
				colorsizeModel.setColor(colorModel);
				SizeModel sizeModel = new SizeModel();
				sizeModel.setName(item.getSize());
				colorsizeModel.setSize(sizeModel);
				colorsizeModel.setQty(item.getStock());
				mColorSizeList.add(colorsizeModel);
			}
			// Example: stocks of 2 and 3 give "(5)修改".
			mbtnQty.setText(String.format("(%s)修改",i));
			// getImages() is iterated directly by InitImage, so a null array would fail there.
			InitImage(result.getImages());
			loadingDialog.stop();
		}
		
		@Override
        protected void onPreExecute() {
		    super.onPreExecute();
		    // Runs on the main thread before doInBackground; onPostExecute stops this dialog on
		    // both paths.
		    loadingDialog.start(getString(R.string.itemcat_loadData_loading));
        }
	}

	// 保存商品
	private class UpdateItemTask extends AsyncTask<Void, Void, String> {

		private ShopItemModel shopItem;

		public UpdateItemTask(ShopItemModel shopItem) {
			this.shopItem = shopItem;
		}

		/**
		 * Returns "OK" when updateItem succeeds, a fixed failure text when it returns false, and
		 * the exception message (or a fallback text) when it throws.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				String cookieString = PublicData.app_cookie;
				boolean success = UploadItemAPI.getInstance().updateItem(
						shopItem, cookieString);
				result = success ? "OK" : "商品删除失败";
				return result;
			} catch (Exception ex) {
				Log.e(TAG, "保存商品资料发生异常");
				ex.printStackTrace();
				result = ex.getMessage() == null ? "未知异常" : ex.getMessage();
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog
					.start(getString(R.string.uploaditem_submit_loading));
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			mupdateItemTask = null;

			AlertDialog dialog = null;
			// The success dialog's button does nothing further; the activity stays open.
			if (result.equals("OK")) {
				dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.uploaditem_submit_success)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				// Replies starting with "401" or "not_registered" are shown and passed to
				// ApiHelper.checkResult instead of offering a retry.
				if (result.startsWith("401")
						|| result.startsWith("not_registered")) {
					Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
					ApiHelper.checkResult(result, activity);
				} else {
					dialog = new AlertDialog.Builder(activity)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_submit_second)
							.setPositiveButton("取消", null)
							.setNegativeButton("再试一次",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// A retry calls saveItem again, which reuses the
											// collected addresses without uploading the images
											// again.
											saveItem();
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}

		}
	}

}
