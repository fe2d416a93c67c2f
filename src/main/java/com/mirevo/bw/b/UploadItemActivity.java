/*
 * Builds and submits a new shop item. The screen collects up to nine photos from the camera or the
 * album, plus a price, a category, colour/size quantities and a description. On confirm, a
 * background thread uploads each new photo and reports progress to the UI through uploadHandler
 * messages; when that run ends, saveItem sends the item through UploadItemAPI in an AsyncTask.
 * Photos live as grid views in mImageList, and the add-image tile is its last entry whenever any
 * photo is present. The upload run fills mImageUrlList and mCoverImg, and saveItem reads them, so
 * saving must follow an upload.
 */
package com.mirevo.bw.b;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.mirevo.bw.b.api.UploadItemAPI;
import com.mirevo.bw.b.broadcast.NotifyDataChangedReceiver;
import com.mirevo.bw.b.broadcast.NotifyDataChangedReceiver.OnDataChangedListener;
import com.mirevo.bw.b.model.ColorSizeModel;
import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.b.model.ImageViewModel.UploadStatus;
import com.mirevo.bw.b.model.ItemCatModel;
import com.mirevo.bw.b.model.ProductModel;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopItemModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.controls.PopupWindowEx;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageTools;
import com.mirevo.bw.library.helper.ImageUrlExtends;
import com.mirevo.bw.library.helper.SDCardHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the title bar, the form controls and both popup menus,
 * dispatching on view ID in onClick; each photo tile and the add tile get their own listeners when
 * they are created.
 */
@SuppressLint("HandlerLeak")
public class UploadItemActivity extends Activity implements View.OnClickListener {
	/**
	 * ITEMCAT_CURRENT passes the current category to ItemCatActivity, and ITEMCAT_DATACHANGE is
	 * the broadcast action that the category receiver listens on.
	 */
	public static final String ITEMCAT_CURRENT = "com.mirevo.bw.b.UploadItemActivity.itemcat_current";
	public static final String ITEMCAT_DATACHANGE = "com.mirevo.bw.b.UploadItemActivity.itemcat_datachange";
	public static final String COLOR_SIZE_LIST = "com.mirevo.bw.b.UploadItemActivity.colorSizeList";
	public static final String IMAGE_URL = "com.mirevo.bw.b.UploadItemActivity.image_url";

	private static final String TAG = "UploadItemActivity";

	/**
	 * Request codes let onActivityResult tell which launched screen is returning a result.
	 */
	private static final int REQUESTCODE_SETSPECQTY = 0x1;
	private static final int REQUESTCODE_TAKEPHOTO = 0x2;
	private static final int REQUESTCODE_FROMALBUM = 0x3;
	private static final int REQUESTCODE_SELECT_ITEMCAT = 0x4;

	private UploadItemActivity vThis = this;

	private SaveItemTask saveItemTask;

	private GridView gvUploadImage;
	private EditText edtPrice;
	private EditText edtItemCat;
	private EditText edtDescription;

	private Button btnAddImage;
	private Button btnSpecQty;
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTitle;
	private Button btnTakePhoto;
	private Button btnFromAlbum;
	private Button btnLookup;
	private Button btnSetCoverImg;
	private Button btnDeletePhoto;
	private Button btnCancel_menu;
	private Button btnCancel;

	private PopupWindowEx pwAddPhoto;
	private PopupWindowEx pwPhotoMenu;

	/** 商品类目信息 */
	private ItemCatModel mItemCat;
	/** 规格信息 */
	private List<ColorSizeModel> mColorSizeList = new ArrayList<ColorSizeModel>();
	private Uri mPhotoUri;
	/**
	 * Once any photo exists, this holds the photo GridItems followed by the add-image tile as the
	 * last entry; otherwise it is empty. The adapter reads the same list instance.
	 */
	private List<View> mImageList;// 用于显示
	/**
	 * The tile whose photo menu was opened; the menu actions work on it, and most of them clear it
	 * afterwards.
	 */
	private GridItem mCurrentGridItem;
	/**
	 * Server address picked as cover during the upload run; if it stays empty, saveItem falls back
	 * to the first uploaded image.
	 */
	private String mCoverImg = "";
	/**
	 * Pixel size set once by computeGridItemSize; tiles are square because the height copies the
	 * width.
	 */
	private int mGridItem_width = 0;
	private int mGridItem_height = 0;

	private UploadImageItemAdapter mImageItemAdapter;

	private LoadingDialog loadingDialog;

	/**
	 * Server addresses of the photos in grid order, rebuilt by each upload run and read by
	 * saveItem.
	 */
	private List<String> mImageUrlList = new ArrayList<String>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_uploaditem);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		initView();
	}

	/**
	 * Pairs with the registerReceiver call in initView.
	 */
	protected void onDestroy() {
		if (notifyDataChangedReceiver != null) {
			unregisterReceiver(notifyDataChangedReceiver);
		}
		super.onDestroy();
	}

	private void initView() {
		loadingDialog = new LoadingDialog(vThis);

		// 用于接收数据变化的广播
		notifyDataChangedReceiver = new NotifyDataChangedReceiver();
		notifyDataChangedReceiver
				.setOnDataChangedListener(new OnDataChangedListener() {
					@Override
					public void onChanged(Intent data) {
						// 如果已选的商品类目被删除了，则清空选择
						int id = data
								.getIntExtra(
										ItemCatActivity.STATE_DELETE_ITEMCAT_ID,
										-1);
						// -1 is the default when the extra is missing, so a broadcast without an
						// ID leaves the selection alone; a matching ID clears both the model and
						// the field.
						if (mItemCat != null && id != -1) {
							if (mItemCat.getID() == id) {
								mItemCat = null;
								edtItemCat.setTag(null);
								edtItemCat.setText("");
							}
						}
					}
				});
		// Only broadcasts with this action reach the receiver.
		IntentFilter ndcIntentFilter = new IntentFilter(ITEMCAT_DATACHANGE);
		registerReceiver(notifyDataChangedReceiver, ndcIntentFilter);

		// 标题栏
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		tvTitle.setText(R.string.title_activity_uploaditem);
		btnLeft.setText(R.string.titlebar_btnHome);
		btnRight.setText(R.string.titlebar_btnComplete);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);

		gvUploadImage = (GridView) findViewById(R.id.uploaditem_gvUploadImage);

		edtPrice = (EditText) findViewById(R.id.uploaditem_edtPrice);
		edtItemCat = (EditText) findViewById(R.id.uploaditem_edtCategory);
		edtDescription = (EditText) findViewById(R.id.uploaditem_edtDescription);

		btnAddImage = (Button) findViewById(R.id.uploaditem_btnAddImage);
		btnSpecQty = (Button) findViewById(R.id.uploaditem_btnSpecQty);

		// 上传图片的弹出菜单
		View addPhotoPwView = LayoutInflater.from(vThis).inflate(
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

		// 图片操作的弹出菜单
		View photoMenuPwView = LayoutInflater.from(vThis).inflate(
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

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		btnAddImage.setOnClickListener(this);
		btnSpecQty.setOnClickListener(this);
		edtItemCat.setOnClickListener(this);

		mImageList = new ArrayList<View>();
		mImageItemAdapter = new UploadImageItemAdapter(mImageList);
		gvUploadImage.setAdapter(mImageItemAdapter);

		// Must run before any tile is created, because createImageItemView and
		// createAddImageButton read the size fields it sets.
		computeGridItemSize(5);

		// The list starts empty, so this hides the grid and shows the large add button.
		showImageContainer();
	}

	private void computeGridItemSize(int numColumns) {
		int spacingWidth_other = FunctionHelper.dip2px(getResources(), 30);
		int screenWidth = FunctionHelper.getScreenWidth(vThis);
		int spacingWidth = FunctionHelper.dip2px(getResources(), 5);
		// Subtracts the outer margin and the gaps between columns, then divides by the column
		// count. For example, a 1080 px screen whose 30 and 5 dp values come to 90 and 15 px gives
		// (1080 - 90 - 4*15) / 5 = 186 px.
		int width = (screenWidth - spacingWidth_other
				- (numColumns - 1) * spacingWidth)
				/ numColumns;
		// On a screen too narrow for five columns the width would be zero or negative, so a fixed
		// 80 dp tile is used instead.
		if (width <= 0) {
			width = FunctionHelper.dip2px(getResources(), 80);
		}
		mGridItem_width = width;
		mGridItem_height = mGridItem_width;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploaditem_btnAddImage:
			togglePopupWindow(v, 1);
			break;
		case R.id.uploaditem_btnSpecQty: {
			Bundle specBundle = new Bundle();
			// mColorSizeList is always assigned an ArrayList in this class, so the cast to
			// Serializable holds.
			specBundle.putSerializable(COLOR_SIZE_LIST,
					(Serializable) mColorSizeList);
			Intent specQtyIntent = new Intent(vThis, SpecQtyActivity.class);
			specQtyIntent.putExtras(specBundle);
			startActivityForResult(specQtyIntent, REQUESTCODE_SETSPECQTY);
		}
			break;
		case R.id.uploaditem_edtCategory: {
			Bundle itemcatBundle = new Bundle();
			// mItemCat is null until a category has been chosen.
			itemcatBundle.putSerializable(ITEMCAT_CURRENT, mItemCat);
			Intent itemCatIntent = new Intent(vThis, ItemCatActivity.class);
			itemCatIntent.putExtras(itemcatBundle);
			startActivityForResult(itemCatIntent, REQUESTCODE_SELECT_ITEMCAT);
		}
			break;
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
			// Cancel clears the target itself; the other menu actions leave the clearing to the
			// methods they call.
			mCurrentGridItem = null;
			togglePopupWindow(v, 2);
			break;
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			addItem();
			break;
		default:
			break;
		}
	}

	/**
	 * @param view
	 *            当前的View
	 * @param type
	 *            要显示的菜单:1-上传图片菜单;2-图片菜单
	 */
	private void togglePopupWindow(View view, int type) {
		FunctionHelper.hideSoftInput(view.getWindowToken(), vThis);

		PopupWindowEx pw = null;
		switch (type) {
		case 1:
			pw = pwAddPhoto;
			break;
		case 2:
			pw = pwPhotoMenu;
			break;

		default:
			break;
		}

		if (pw.isShowing()) {
			pw.dismiss();
		} else {
			// Shown at the bottom of the root layout. A second call while the menu is showing
			// dismisses it, which is why the menu buttons call this again to close their own menu.
			pw.showAtLocation(findViewById(R.id.uploaditem),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * 拍照上传
	 */
	private void takePhoto() {
		if (!SDCardHelper.IsSDCardExists()) {
			Toast.makeText(vThis, "系统未检测到存储卡，不能使用此功能！", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(vThis, FastCameraActivity.class);
			int photoCount;
			// An empty list allows nine photos. Otherwise the list also holds the add tile, so 10
			// - size is the number of free slots; for example 3 photos plus the tile gives 10 - 4
			// = 6.
			if (mImageList.size() == 0){
				photoCount =  9 - mImageList.size();
			}else{			
				photoCount =  10 - mImageList.size();
			}
			
			intent.putExtra("hasCount", photoCount);
			startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
		}
	}

	private void fromAlbum() {
		List<ImageViewModel> mImageList_Temp = new ArrayList<ImageViewModel>();
		for (View v : mImageList) {
			if (v instanceof GridItem) {
				GridItem hasV = (GridItem) v;
				if (hasV.getImageViewModel().getIsAlbumPhoto())
					mImageList_Temp.add(hasV.getImageViewModel());
			}
		}
		int photoCount;
		
		if (mImageList.size() == 0){
			photoCount =  9 - mImageList.size();
		}else{			
			photoCount =  10 - mImageList.size();
		}
		// Album photos already in the grid are added back, because they are sent along in
		// dataList; for example 3 photos, 2 of them from the album, gives 6 + 2 = 8.
		photoCount += mImageList_Temp.size();
		Intent intent = new Intent(vThis, AlbumActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("dataList", (Serializable) mImageList_Temp);
		bundle.putInt("hasCount", photoCount);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUESTCODE_FROMALBUM);
	}

	private void lookup(View view) {
		if (view != null) {
			GridItem gridItem = (GridItem) view;
			ImageViewModel entity = gridItem.getImageViewModel();

			boolean isNewAdd = entity.isNewAdd();
			String imgUrl = "";
			// A photo not yet uploaded is shown from its local original file; an uploaded one is
			// shown from the address derived from its stored website value.
			if (isNewAdd) {
				// 本地的图片原图
				imgUrl = "file://" + entity.getOriginalUrl();
			} else {
				imgUrl = ImageUrlExtends.getImageUrl(entity.getWebsite());
			}

			Intent intent = new Intent(vThis, ItemImageViewActivity.class);
			intent.putExtra(IMAGE_URL, imgUrl);
			startActivity(intent);
			mCurrentGridItem = null;
		}
	}

	private void setCoverImg(View view) {
		if (view != null) {
			GridItem gridItem = (GridItem) view;

			// Checking an unchecked tile unchecks every other tile, so at most one tile is checked
			// after this branch.
			if (!gridItem.isChecked()) {
				for (View itemView : mImageList) {
					if (itemView instanceof GridItem) {
						GridItem gi = (GridItem) itemView;

						if (gi.equals(gridItem)) {
							gi.setChecked(true);
						} else {
							gi.setChecked(false);
						}
					}
				}
				mImageItemAdapter.notifyDataSetChanged();
				mCurrentGridItem = null;
			} else {
				// Pressing the checked tile again unchecks it and leaves no tile checked;
				// mCurrentGridItem is kept in this branch.
				gridItem.setChecked(false);
				mImageItemAdapter.notifyDataSetChanged();
			}
		}
	}

	private void removeImageItem(View view) {
		if (view != null && view instanceof GridItem) {
			// When called from onClick, view and mCurrentGridItem are the same tile.
			mImageList.remove(mCurrentGridItem);
			mCurrentGridItem = null;
			// If only the add tile remains, it is removed too, so the list is empty and
			// showImageContainer brings back the large add button.
			if(mImageList.size()==1){
				mImageList.remove(0);
			}
			mImageItemAdapter.notifyDataSetChanged();
			showImageContainer();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE_SETSPECQTY) {
			if (data != null && resultCode == SpecQtyActivity.RESULTCODE_OK) {
				List<ColorSizeModel> colorSizeList_temp = (List<ColorSizeModel>) data
						.getSerializableExtra(SpecQtyActivity.COLOR_SIZE_LIST);
				if (colorSizeList_temp != null) {
					if (mColorSizeList == null) {
						mColorSizeList = new ArrayList<ColorSizeModel>();
					} else {
						mColorSizeList.clear();
					}

					// Entries with zero quantity are dropped. For example, quantities 2, 0 and 3
					// keep two entries, and the button then reads "（5）修改".
					for (ColorSizeModel colorSize : colorSizeList_temp) {
						if (colorSize.getQty() > 0) {
							mColorSizeList.add(colorSize);
						}
					}
				}
				if (mColorSizeList.size() != 0) {
					int totalQty = 0;
					for (ColorSizeModel entity : mColorSizeList) {
						int qty = entity.getQty();
						totalQty += qty;
					}
					btnSpecQty.setText(String.format("（%d）修改", totalQty));
				} else {
					btnSpecQty.setText(R.string.uploaditem_btnSpecQty_text);
				}
			}
		} else if (requestCode == REQUESTCODE_TAKEPHOTO) {
			if (resultCode == FastCameraActivity.RESULTCODE_OK) {
				ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) data
						.getSerializableExtra("imgs");
				// A missing file shows a toast and stops adding the rest of the returned photos.
				for (ImageViewModel img : imgs) {
					if (SDCardHelper.checkFileExists(img.getOriginalUrl())) {
						try {
							// The add tile goes in first so each photo is inserted at size - 1,
							// just before it: [] becomes [add], then [p1, add], then [p1, p2,
							// add].
							if (mImageList.size() == 0){
								View addView = createAddImageButton();
								mImageList.add(0, addView);
							}
							GridItem gridItem = createImageItemView(img);
							mImageList.add(mImageList.size() - 1, gridItem);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Toast.makeText(vThis, "未找到图片：" + img.getOriginalUrl(),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
				mImageItemAdapter.notifyDataSetChanged();
				showImageContainer();
			}
		} else if (requestCode == REQUESTCODE_FROMALBUM) {
			if (resultCode == AlbumActivity.RESULTCODE_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<ImageViewModel> imgs = (ArrayList<ImageViewModel>) data
						.getSerializableExtra("dataList");

				// An empty selection returns early and leaves the grid untouched.
				if (imgs.size() == 0) {
					return;
				}
				if (mImageList.size() == 0){
					View addView = createAddImageButton();
					mImageList.add(0, addView);
				}				

				List<View> mImageList_Temp = new ArrayList<View>();
				String hasAdded = "";// 格式：,原始图片路径,原始图片路径,原始图片路径,
				for (ImageViewModel img : imgs) {
					if (!SDCardHelper.checkFileExists(img.getOriginalUrl())) {
						Toast.makeText(vThis,
								"未找到图片：" + img.getOriginalUrl(),
								Toast.LENGTH_SHORT).show();
						continue;
					}

					// For each selected image, the current grid is walked. Camera photos are
					// always carried over, while album photos are carried over only when their
					// path matches this image. hasAdded keeps each path from being carried twice.
					// Album photos that were not reselected are dropped, because the old list is
					// replaced.
					boolean found = false;
					for (View v : mImageList) {
						if (v instanceof GridItem) {
							GridItem hasV = (GridItem) v;
							if (hasV.getImageViewModel().getIsAlbumPhoto()) {
								if (hasV
										.getImageViewModel()
										.getOriginalUrl()
										.equals(img.getOriginalUrl())) {
									if (!hasAdded
											.contains(hasV
													.getImageViewModel()
													.getOriginalUrl())) {
										mImageList_Temp.add(hasV);
										hasAdded += ","
												+ hasV.getImageViewModel()
														.getOriginalUrl() + ",";
										found = true;
									}
								}
							} else {
								if (!hasAdded.contains(hasV.getImageViewModel()
										.getOriginalUrl())) {
									mImageList_Temp.add(hasV);
									hasAdded += ","
											+ hasV.getImageViewModel()
													.getOriginalUrl() + ",";
								}
							}
						}
					}

					// A selected image that is not already in the grid gets a thumbnail file and a
					// new tile.
					if (!found) {
						// 生成图片缩略图
						String imgUrl = ImageTools.createThumb(
								img.getOriginalUrl(), 480, 640, 50, false);
						img.setUrl(imgUrl);

						GridItem gridItem = createImageItemView(img);
						mImageList_Temp.add(gridItem);
					}
				}

				// The add tile is appended last, so the list ends with it after the rebuild.
				View addView = createAddImageButton();
				mImageList_Temp.add(addView);
				mImageList = mImageList_Temp;
				// The adapter must be pointed at the new list instance, or it would keep showing
				// the old one.
				mImageItemAdapter.mImageList = mImageList;
				mImageItemAdapter.notifyDataSetChanged();
				showImageContainer();
			}
		} else if (requestCode == REQUESTCODE_SELECT_ITEMCAT) {
			if (data != null) {
				if (resultCode == ItemCatActivity.RESULTCODE_OK) {
					// The category is stored only on an OK result; its ID goes on the field's tag
					// and its name into the text.
					mItemCat = (ItemCatModel) data
							.getSerializableExtra(ItemCatActivity.STATE_SELECT);
					if (mItemCat != null) {
						edtItemCat.setText(mItemCat.getName());
						edtItemCat.setTag(mItemCat.getID());
					}
				}
			}
		}
	}

	private GridItem createImageItemView(ImageViewModel imageViewModel) {
		GridItem gridItem = new GridItem(vThis);
		// Tiles get the square size computed in computeGridItemSize.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) gridItem
				.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		params.width = mGridItem_width;
		params.height = mGridItem_height;
		gridItem.setLayoutParams(params);
		gridItem.setImageViewModel(imageViewModel);

		// 单击图片
		gridItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap opens the photo menu for this tile, and a long press toggles it as cover
				// directly.
				mCurrentGridItem = (GridItem) v;
				togglePopupWindow(v, 2);
			}
		});
		// 长按图片
		gridItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mCurrentGridItem = (GridItem) v;
				setCoverImg(mCurrentGridItem);
				return true;
			}
		});

		return gridItem;
	}

	private View createAddImageButton() {
		View view = LayoutInflater.from(vThis).inflate(
				R.layout.layout_image_add, null);
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) view
				.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}
		params.width = mGridItem_width;
		params.height = mGridItem_height;
		view.setLayoutParams(params);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ten entries means nine photos plus this tile, which is the limit.
				if (mImageList.size() == 10) {
					Toast.makeText(vThis, "最多只能添加9张图片哦！",
							Toast.LENGTH_SHORT).show();
				} else {
					togglePopupWindow(v, 1);
				}
			}
		});

		return view;
	}

	private void showImageContainer() {
		// The grid shows once it holds at least one photo plus the add tile, and the large button
		// shows only when the list is empty.
		gvUploadImage.setVisibility(mImageList.size() > 1 ? View.VISIBLE
				: View.GONE);
		btnAddImage.setVisibility(mImageList.size() == 0 ? View.VISIBLE
				: View.GONE);
	}

	private void addItem() {
		boolean isOk = validateInput();
		// The confirm dialog appears only when the input is valid and the network is online. The
		// upload is started from its negative button, which carries the "提交" label.
		if (isOk && FunctionHelper.CheckNetworkOnline(vThis)) {
			AlertDialog dialog = new AlertDialog.Builder(vThis)
					.setTitle(R.string.dialog_title)
					.setMessage(R.string.uploaditem_submit_confirm)
					.setPositiveButton("取消", null)
					.setNegativeButton("提交", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							uploadImage();
						}
					}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			// Both are reset at the start of each run, so a later run rebuilds the address list
			// from scratch.
			mCoverImg = "";
			mImageUrlList.clear();

			int uploadTotalCount = 0;// 总上传量
			int uploadFailCount = 0;// 失败量

			// 显示提示框
			uploadHandler.obtainMessage(MSG_UPLOAD_BEGIN).sendToTarget();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The last entry is the add tile, so imgCount covers only the photo tiles, which all
			// come before it.
			int imgCount = mImageList.size() - 1;
			for (int i = 0; i < imgCount; i++) {
				// arg1 carries the 1-based photo number shown in the progress text.
				uploadHandler
						.obtainMessage(MSG_UPLOAD_RUNNING, i + 1, 0)
						.sendToTarget();

				GridItem gridItem = (GridItem) mImageList.get(i);
				if (gridItem != null) {
					ImageViewModel entity = gridItem.getImageViewModel();
					boolean uploadSuccess = false;

					// An image that is not newly added, and whose url is not yet in the list,
					// reuses its stored website address without uploading and is not counted in
					// uploadTotalCount.
					if (!entity.isNewAdd()
							&& !mImageUrlList.contains(entity.getUrl())) {
						// 已上传过的图片，直接使用其网址
						mImageUrlList.add(entity.getWebsite());
						continue;
					} else {
						uploadTotalCount++;
					}

					try {
						String localPath = entity.getOriginalUrl();
						String imgUrl = ImageTools.createThumb(localPath, 1080,
								1080, 100, true);
						if (imgUrl.startsWith("file://")) {
							imgUrl = imgUrl.substring(7);
						}

						String shopId = String.valueOf(PublicData.mShopInfo
								.getShopID());
						// The name is built from the current time in milliseconds, and the 100 ms
						// pause after each photo keeps consecutive names apart.
						String fileName = "m" + System.currentTimeMillis()
								+ ".jpg";
						final String serverPath = UploadItemAPI.getInstance()
								.uploadImage(shopId, fileName, imgUrl);

						if (!TextUtils.isEmpty(serverPath)) {
							// 图片网址
							final String serverPath_original = "upyun:item-img:"
									+ serverPath;
							String serverPath_thumb = ImageUrlExtends
									.getImageUrl(serverPath_original, 8);

							entity.setUploadStatus(UploadStatus.SUCCESS);
							entity.setWebsite(serverPath_original);
							entity.setUrl(serverPath_thumb);
							entity.setNewAdd(false);

							uploadSuccess = true;

							mImageUrlList.add(serverPath_original);
							// An image whose isCover() is true becomes the cover. If more than
							// one qualifies, the last one uploaded wins.
							if (entity.isCover()) {
								mCoverImg = serverPath_original;
							}

							// 删除上传用的图片文件
							ImageTools.deleteFile(imgUrl);
						} else {
							entity.setUploadStatus(UploadStatus.FAIL);
							uploadFailCount++;

							uploadSuccess = false;
						}

						// 更新上传结果
						uploadHandler
								.obtainMessage(MSG_UPLOAD_STATUS, i + 1, 0,
										uploadSuccess).sendToTarget();
					} catch (Exception ex) {
						// An exception counts as a failure just like an empty server path, and the
						// loop moves on to the next photo.
						uploadFailCount++;
						Log.e(TAG, "第" + (i + 1) + "张图片上传失败");

						// 更新上传结果
						uploadHandler.obtainMessage(MSG_UPLOAD_STATUS, i + 1,
								0, false).sendToTarget();

						ex.printStackTrace();
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Codes 1, 2 and 0 mean all failed, some failed and none failed. With 3 uploads: 3
			// failures gives 1, 1 failure gives 2, 0 failures gives 0. If every image reused an
			// existing address, the total is 0 and the result is 0.
			if (uploadFailCount == uploadTotalCount && uploadTotalCount > 0) {
				// 全部失败
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 1, 0).sendToTarget();
			} else if (uploadFailCount > 0 && uploadFailCount < uploadTotalCount) {
				// 部分失败
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 2, 0).sendToTarget();
			} else {
				// 全部成功
				uploadHandler.obtainMessage(MSG_UPLOAD_END, 0, 0).sendToTarget();
			}
		}
	};

	private static final int MSG_UPLOAD_BEGIN = 101;
	private static final int MSG_UPLOAD_RUNNING = 102;
	private static final int MSG_UPLOAD_STATUS = 103;
	private static final int MSG_UPLOAD_END = 104;
	/**
	 * Created during field initialization, so it is tied to the thread that builds the activity
	 * and runs the UI updates the upload thread posts.
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_BEGIN:
				loadingDialog.start(getString(R.string.uploaditem_upload_begin));
				break;
			case MSG_UPLOAD_RUNNING:
				loadingDialog.setMessage(String.format(
						getString(R.string.uploaditem_upload_running), msg.arg1));
				break;
			case MSG_UPLOAD_STATUS: {
				// 上传结果
				if (msg.obj != null) {
					// arg1 - 1 turns the 1-based photo number back into the index in mImageList.
					// After a successful upload, the entity's url already holds the thumbnail
					// address.
					GridItem target = (GridItem) mImageList.get(msg.arg1 - 1);
					ImageViewModel entity = target.getImageViewModel();

					boolean success = (Boolean) msg.obj;
					String message = "";
					if (success) {
						if (target != null) {
							target.setUploadStatus(UploadStatus.SUCCESS);
							target.setImage(entity.getUrl());
						}

						message = String
								.format(getString(R.string.uploaditem_upload_status_success),
										msg.arg1);
					} else {
						if (target != null) {
							target.setUploadStatus(UploadStatus.FAIL);
							target.setImage(entity.getUrl());
						}

						message = String
								.format(getString(R.string.uploaditem_upload_status_fail),
										msg.arg1);
					}
					// 刷新列表
					mImageItemAdapter.notifyDataSetChanged();

					loadingDialog.setMessage(message);
				}
			}
				break;
			case MSG_UPLOAD_END: {
				// 上传结果
				loadingDialog.stop();

				AlertDialog dialog;
				// 0 saves at once, 1 only shows a failure dialog, and 2 lets the user save with
				// the images that did upload.
				switch (msg.arg1) {
				case 0:// 全部成功
					saveItem();
					break;
				case 1:// 全部失败
					dialog = new AlertDialog.Builder(vThis)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_upload_failed)
							.setPositiveButton("确定", null).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				case 2:// 部分失败
					dialog = new AlertDialog.Builder(vThis)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_upload_failed)
							.setPositiveButton("取消", null)
							.setNegativeButton("继续保存", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									saveItem();
								}
							}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					break;
				}
			}
				break;
			}
		}
	};

	private void uploadImage() {
		Thread uploadThread = new Thread(uploadRunnable);
		uploadThread.start();
	}

	private boolean validateInput() {
		boolean ok = false;

		// Fewer than two entries means no photo at all, since a list with photos also holds the
		// add tile.
		if (mImageList.size() < 2) {
			Toast.makeText(vThis, R.string.uploaditem_noImage,
					Toast.LENGTH_SHORT).show();
		} else {
			String price = edtPrice.getText().toString().trim();
			if (TextUtils.isEmpty(price)) {
				Toast.makeText(vThis, R.string.uploaditem_edtPrice_empty,
						Toast.LENGTH_SHORT).show();
				edtPrice.requestFocus();
			} else if (mColorSizeList.size() == 0) {
				Toast.makeText(vThis, R.string.uploaditem_specqty_empty,
						Toast.LENGTH_SHORT).show();
			} else if (mItemCat == null) {
				Toast.makeText(vThis, R.string.uploaditem_itemcat_empty,
						Toast.LENGTH_SHORT).show();
			} else {
				String description = edtDescription.getText().toString().trim();
				if (TextUtils.isEmpty(description)) {
					Toast.makeText(vThis,
							R.string.uploaditem_description_empty,
							Toast.LENGTH_SHORT).show();
					edtDescription.requestFocus();
				} else {
					ok = true;
				}
			}
		}

		return ok;
	}

	private void saveItem() {
		// The images are in grid order because the upload run appended them in that order.
		String[] images = mImageUrlList.toArray(new String[mImageUrlList
				.size()]);
		// With no cover chosen during the upload run, the first image becomes the cover.
		if (TextUtils.isEmpty(mCoverImg)) {
			mCoverImg = images[0];
		}
		double price = Double.valueOf(edtPrice.getText().toString().trim());
		List<ProductModel> products = new ArrayList<ProductModel>();
		for (ColorSizeModel colorSize : mColorSizeList) {
			// One product is built for each colour/size pair with a positive quantity, and every
			// product shares the item's price and cover.
			if (colorSize.getColor() != null && colorSize.getSize() != null
					&& colorSize.getQty() > 0) {
				String color = colorSize.getColor().getName();
				String size = colorSize.getSize().getName();
				int stock = colorSize.getQty();

				ProductModel product = new ProductModel();
				product.setColor(color);
				product.setSize(size);
				product.setCover(mCoverImg);
				product.setPrice(price);
				product.setStock(stock);
				products.add(product);
			}
		}
		String cat = mItemCat.getName();
		String description = edtDescription.getText().toString().trim();
		// The item name is the first 16 characters of the description; a 20-character description
		// keeps its first 16, and a shorter one is used whole.
		String itemName = description.length() >= 16 ? description.substring(0, 16)
				: description;

		ShopItemModel shopItem = new ShopItemModel();
		shopItem.setName(itemName);
		shopItem.setPrice(price);
		shopItem.setImages(images);
		shopItem.setCoverImg(mCoverImg);
		shopItem.setCat(cat);
		shopItem.setDescription(description);
		shopItem.setProducts(products);

		saveItemTask = new SaveItemTask(shopItem);
		saveItemTask.execute((Void) null);
	}

	private NotifyDataChangedReceiver notifyDataChangedReceiver;

	private class SaveItemTask extends AsyncTask<Void, Void, String> {
		private ShopItemModel shopItem;

		public SaveItemTask(ShopItemModel shopItem) {
			this.shopItem = shopItem;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The result is "OK" on success; otherwise it is the exception message, or "未知异常" when
			// that message is null.
			String result;
			try {
				// 发送上传请求
				String cookie = PublicData.app_cookie;
				int itemId = UploadItemAPI.getInstance().addItem(shopItem,
						cookie);

				Log.i(TAG, "ItemID：" + itemId);
				result = "OK";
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
			loadingDialog.start(getString(R.string.uploaditem_submit_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			saveItemTask = null;

			AlertDialog dialog;
			// The success dialog cannot be dismissed without its button, which clears the form.
			if (result.equals("OK")) {
				dialog = new AlertDialog.Builder(vThis)
						.setTitle(R.string.dialog_title)
						.setMessage(R.string.uploaditem_submit_success)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								clearData();
							}
						}).create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else {
				// A result starting with "401" or "not_registered" is shown as a toast and handed
				// to ApiHelper.checkResult instead of offering a retry.
				if (result.startsWith("401")
						|| result.startsWith("not_registered")) {// 未授权或APP未注册
					Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();

					ApiHelper.checkResult(result, vThis);
				} else {
					// 提示错误信息
					dialog = new AlertDialog.Builder(vThis)
							.setTitle(R.string.dialog_title)
							.setMessage(R.string.uploaditem_submit_second)
							.setPositiveButton("取消", null)
							.setNegativeButton("再试一次", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A retry rebuilds the item from the current fields and
									// mImageUrlList without uploading the photos again.
									saveItem();
								}
							}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}
		}
	}

	private void clearData() {
		// The add tile is cleared along with the photos, so showImageContainer shows the large add
		// button again; mImageUrlList and mCoverImg are reset by the next upload run.
		mImageList.clear();
		mColorSizeList.clear();
		btnSpecQty.setText(R.string.uploaditem_btnSpecQty_text);
		mItemCat = null;
		edtItemCat.setTag(null);
		edtItemCat.setText("");
		edtPrice.setText("");
		edtDescription.setText("");
		mImageItemAdapter.notifyDataSetChanged();
		showImageContainer();
	}
}
