/*
 * Lets the user replace the shop's logo and background image and save the changes to the server.
 * The screen first shows images from local preferences, falling back to the shared PublicData
 * values, then fetches the "shopCover" value in the background to refresh the background. A pick
 * starts from one of the two update buttons, which sets mSetType, and then goes through the popup
 * to the camera (followed by the system crop) or the picker; mPhotoUri names the output file the
 * whole way. displayImage records each finished pick and reveals the save button. Saving uploads
 * each changed image, updates the server record, mirrors the new server paths into PublicData, and
 * then stores them in preferences.
 */
package com.mirevo.bw.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.bw.b.api.ApiHelper;
import com.mirevo.bw.b.api.ShopSetAPI;
import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;
import com.mirevo.bw.library.controls.LoadingDialog;
import com.mirevo.bw.library.controls.PopupWindowEx;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageUrlExtends;
import com.mirevo.bw.library.helper.SDCardHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShopLogoActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ShopLogoActivity";

	/**
	 * Outer-instance reference that the listeners and inner task classes use as their Context.
	 */
	private ShopLogoActivity vThis = this;
	private ImageView iconLoading;
	private TextView tvTitle;
	private Button btnLeft;
	private Button btnRight;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private SharedPreferences mSP;
	private View bgView;
	private ImageView imgShopBg;
	private ImageView imgShopLogo;
	private TextView tvShopName;
	private Button btnUpdateLogo;
	private Button btnUpdateBg;
	private LoadingDialog loadingDialog;

	/**
	 * Says which image the current pick targets. It is set before the popup opens and is read
	 * again when each result comes back.
	 */
	private enum SetType { Logo, Background };
	private SetType mSetType = SetType.Logo;
	/**
	 * Each flag is set only by displayImage and cleared only after a successful save. The save
	 * button and SaveDataTask both depend on these flags.
	 */
	private boolean mLogoChanged = false;
	private boolean mBackgroundChanged = false;
	private String mLogoPath = "";
	private String mBackgroundPath = "";

	// popup windows
	private PopupWindowEx pwAddPhoto;
	private Button btnTakePhoto;
	private Button btnFromAlbum;
	private Button btnCancel;
	/**
	 * The local file that the camera, picker or crop writes into. It is chosen before the external
	 * activity starts and is read back in onActivityResult.
	 */
	private Uri mPhotoUri;
	private static final int REQUESTCODE_TAKEPHOTO = 1;
	private static final int REQUESTCODE_FROMALBUM = 2;
	private static final int REQUESTCODE_CUT = 3;// 裁剪完成

	/**
	 * Each task field points at the running task until its onPostExecute sets it back to null.
	 */
	private LoadDataTask loadDataTask;
	private SaveDataTask saveDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The camera or picker may outlive this screen; its target file and kind come back here.
			mPhotoUri = savedInstanceState.getParcelable("photoUri");
			mSetType = (SetType) savedInstanceState.getSerializable("setType");
		}
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shoplogo);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);
		initView();
		initData();
	}

	@Override
	protected void onDestroy() {
		release(loadingDialog, loadDataTask, saveDataTask);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", mPhotoUri);
		outState.putSerializable("setType", mSetType);
	}

	private void initView() {
		// Preferences under "shoplogo" hold the last saved "Logo" and "Background" server paths.
		// Values stored there take priority over PublicData in initData.
		mSP = vThis.getSharedPreferences("shoplogo", Context.MODE_PRIVATE);
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(false)
		.delayBeforeLoading(1000)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		loadingDialog = new LoadingDialog(vThis);

		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		iconLoading = (ImageView)findViewById(R.id.titlebar_icon_loading);
		iconLoading.setVisibility(View.GONE);

		tvTitle.setText(R.string.title_activity_shoplogo);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.titlebar_btnSave);

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		
		bgView = this.findViewById(R.id.shoplogo_layout_bg);
		imgShopBg = (ImageView) this.findViewById(R.id.shoplogo_imgShopBg);
		imgShopLogo = (ImageView) this.findViewById(R.id.shoplogo_imgShopLogo);
		tvShopName = (TextView) this.findViewById(R.id.shoplogo_tvShopName);
		btnUpdateLogo = (Button) this.findViewById(R.id.shoplogo_btnUpdateLogo);
		btnUpdateBg = (Button) this.findViewById(R.id.shoplogo_btnUpdateBackground);
		LayoutParams params_imgBg = imgShopBg.getLayoutParams();
		if (params_imgBg == null)
			params_imgBg = new LayoutParams(LayoutParams.FILL_PARENT, 400);
		// The background is sized to two thirds of the screen width. Division happens first, so a
		// 1080 px wide screen gives 1080 / 3 * 2 = 720.
		params_imgBg.height = FunctionHelper.getScreenWidth(vThis) / 3 * 2;
		imgShopBg.setLayoutParams(params_imgBg);
		LayoutParams params_bg = bgView.getLayoutParams();
		if (params_bg == null)
			params_bg = new LayoutParams(LayoutParams.FILL_PARENT, 400);
		// The container is 40 dp taller than the image. On a 720 px image, that is 720 plus the
		// pixel value of 40 dp.
		params_bg.height = params_imgBg.height + FunctionHelper.dip2px(getResources(), 40.0F);
		bgView.setLayoutParams(params_bg);
		btnUpdateLogo.setOnClickListener(this);
		btnUpdateBg.setOnClickListener(this);

		// The photo-source popup is built once here and reused. Its three buttons share this
		// activity's onClick.
		View addPhotoPwView = LayoutInflater.from(vThis).inflate(R.layout.layout_pw_addphoto, null);
		btnTakePhoto = (Button)addPhotoPwView.findViewById(R.id.uploaditem_pw_addphoto_btnTakePhoto);
		btnFromAlbum = (Button)addPhotoPwView.findViewById(R.id.uploaditem_pw_addphoto_btnFromAlbum);
		btnCancel = (Button)addPhotoPwView.findViewById(R.id.uploaditem_pw_addphoto_btnCancel);
		btnTakePhoto.setOnClickListener(this);
		btnFromAlbum.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		pwAddPhoto = new PopupWindowEx(addPhotoPwView, R.id.uploaditem_pw_addphoto,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		pwAddPhoto.setAnimationStyle(R.style.PopupBottomAnimation);
	}

	private void initData() {
		String shopName = PublicData.mShopInfo.getName();
		// An empty preference value falls through to PublicData. If both are empty, the logo is
		// cleared and the default background drawable is shown.
		String logo = mSP.getString("Logo", "");
		if (TextUtils.isEmpty(logo)) {
			logo = PublicData.mShopInfo.getLogo();
		}
		String background = mSP.getString("Background", "");
		if (TextUtils.isEmpty(background)) {
			background = PublicData.shop_bg;
		}
		tvShopName.setText(shopName);
		if (TextUtils.isEmpty(logo)) {
			imgShopLogo.setImageDrawable(null);
		} else {
			String url = ImageUrlExtends.getImageUrl(logo, 8);
			mImageLoader.displayImage(url, imgShopLogo, mOptions);
		}
		if (TextUtils.isEmpty(background)) {
			imgShopBg.setImageResource(R.drawable.shop_bg_normal);
		} else {
			String url = ImageUrlExtends.getImageUrl(background);
			mImageLoader.displayImage(url, imgShopBg, mOptions);
		}

		// Starts the server fetch after the cached images are on screen. Its result can then
		// replace the background shown here.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute((Void)null);
	}

	@Override
	public void onClick(View v) {
		// Both update buttons record the target in mSetType before opening the popup. The popup
		// buttons and the later results depend on that value.
		switch (v.getId()) {
			case R.id.shoplogo_btnUpdateLogo: {
				mSetType = SetType.Logo;
				togglePopupWindow(v);
				break;
			}
			case R.id.shoplogo_btnUpdateBackground: {
				mSetType = SetType.Background;
				togglePopupWindow(v);
				break;
			}
			// popup windows
			case R.id.uploaditem_pw_addphoto_btnTakePhoto: {
				// The popup is showing at this point, so toggling closes it before the camera or
				// picker starts.
				togglePopupWindow(v);
				takePhoto();
				break;
			}
			case R.id.uploaditem_pw_addphoto_btnFromAlbum: {
				togglePopupWindow(v);
				fromAlbum();
				break;
			}
			case R.id.uploaditem_pw_addphoto_btnCancel: {
				togglePopupWindow(v);
				break;
			}
			case R.id.titlebar_btnLeft: {
				this.finish();
				break;
			}
			case R.id.titlebar_btnRight: {
				save();
				break;
			}
		}
	}

	/**
	 * One method both opens and closes the popup, depending on whether it is showing. The soft
	 * keyboard is hidden first in either case.
	 */
	private void togglePopupWindow(View view) {
		FunctionHelper.hideSoftInput(view.getWindowToken(), vThis);
		if (pwAddPhoto.isShowing()) {
			pwAddPhoto.dismiss();
		} else {
			pwAddPhoto.showAtLocation(findViewById(R.id.shoplogo), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
					0, 0);
		}
	}

	private void takePhoto() {
		// photo file name
		String fileName = "";
		switch (mSetType) {
		case Logo:
			// The millisecond timestamp gives each shot a new file name. Logo and background files
			// differ only by their prefix.
			fileName = "logo" + System.currentTimeMillis() + ".jpg";
			break;
		case Background:
			fileName = "bg" + System.currentTimeMillis() + ".jpg";
			break;
		}

		// photo uri
		String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "banwo";
		// The output directory is created before the camera is told to write into it.
		SDCardHelper.createDirectory(imgDirPath);
		File file = new File(imgDirPath, fileName);
		// The file URI is kept in mPhotoUri so the result handler and the crop step know where the
		// photo was written.
		mPhotoUri = Uri.fromFile(file);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, REQUESTCODE_TAKEPHOTO);
	}

	/**
	 * Asks the picker to crop straight into mPhotoUri. Unlike the camera path, no separate gotoCut
	 * step follows.
	 */
	private void fromAlbum() { // 图库选取
		String fileName = "";
		int aspectX = 1;
		int aspectY = 1;
		int size = 120;
		switch (mSetType) {
		case Logo:
			fileName = "logo" + System.currentTimeMillis() + ".jpg";
			aspectX = 1;
			aspectY = 1;
			size = 640;
			break;
		case Background:
			fileName = "bg" + System.currentTimeMillis() + ".jpg";
			aspectX = 3;
			aspectY = 2;
			size = 960;
			break;
		}

		// photo uri
		String imgDirPath = SDCardHelper.getDCIMDirectory() + File.separator + "banwo";
		SDCardHelper.createDirectory(imgDirPath);
		File file = new File(imgDirPath, fileName);
		mPhotoUri = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Show only images, no videos or anything else
		intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// Integer output size. For Logo (1:1, 640), both sides come out as 640 / 1 * 1 = 640. For
		// Background (3:2, 960), x = 960 and y = 960 / 3 * 2 = 640.
		int x = aspectX > aspectY ? size : size / aspectY * aspectX;
		int y = aspectX < aspectY ? size : size / aspectX * aspectY;
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		// The picked image is asked to go to the output file rather than come back as a bitmap in
		// the result Intent.
		intent.putExtra("return-data", false);
		startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUESTCODE_FROMALBUM);
	}

	/**
	 * Copies the image behind a content URI into mPhotoUri's file using 8 KB reads until end of
	 * stream. It is used when the picker did not write the output file itself.
	 */
	private void copyPicked(Uri picked) {
		try {
			InputStream in = getContentResolver().openInputStream(picked);
			OutputStream out = new FileOutputStream(mPhotoUri.getPath());
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "无法读取选取的图片");
			e.printStackTrace();
			// Any partial file is removed on a read or write error. The caller's existence check
			// then reports the image as missing.
			new File(mPhotoUri.getPath()).delete();
		}
	}

	/**
	 * 剪切图片
	 *
	 * @param uri
	 */
	private void gotoCut(Uri uri, int aspectX, int aspectY, int size) {
		// 调用系统的裁剪功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		// The same URI is both the crop input and its output, so the cropped image overwrites the
		// camera photo in place.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// Same size rule as in fromAlbum. A 3:2 request at 960 yields 960 x 640.
		int x = aspectX > aspectY ? size : size / aspectY * aspectX;
		int y = aspectX < aspectY ? size : size / aspectX * aspectY;
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, REQUESTCODE_CUT);
	}

	/**
	 * Every branch reads mPhotoUri. After a process restart, that value comes from the state saved
	 * in onSaveInstanceState.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESTCODE_TAKEPHOTO) {
			if (resultCode == RESULT_OK) {
				// mPhotoUri was set by takePhoto before the camera started.
				if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
					Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT).show();
				} else {
					// The camera result is cropped with the same ratios and sizes the picker uses:
					// 1:1 at 640 for the logo and 3:2 at 960 for the background.
					int aspectX = 1;
					int aspectY = 1;
					int size = 120;
					switch (mSetType) {
					case Logo:
						aspectX = 1;
						aspectY = 1;
						size = 640;
						break;
					case Background:
						aspectX = 3;
						aspectY = 2;
						size = 960;
						break;
					}
					gotoCut(mPhotoUri, aspectX, aspectY, size);
				}
			}
		} else if (requestCode == REQUESTCODE_FROMALBUM) {
			if (resultCode == RESULT_OK) {
				// A picker that crops writes the image to mPhotoUri. One that ignores the crop and
				// output extras hands the picked image back in data, and it is copied there.
				if (!SDCardHelper.checkFileExists(mPhotoUri.getPath()) && data != null
						&& data.getData() != null) {
					copyPicked(data.getData());
				}
				// The file is checked again after the optional copy, so a failed or skipped copy
				// shows the not-found toast.
				if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
					Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT).show();
				} else {
					String srcPath = mPhotoUri.toString();
					displayImage(srcPath);
				}
			}
		} else if (requestCode == REQUESTCODE_CUT) {
			// A cancelled crop leaves the raw photo on disk but does not display or record it.
			if (resultCode != RESULT_OK) {
				return;
			}
			if (!SDCardHelper.checkFileExists(mPhotoUri.getPath())) {
				Toast.makeText(vThis, "未找到图片：" + mPhotoUri.getPath(), Toast.LENGTH_SHORT).show();
			} else {
				String srcPath = mPhotoUri.toString();
				displayImage(srcPath);
			}
		}
	}

	/**
	 * Routes the finished image to the view chosen by mSetType, records its URI string and marks
	 * that image as changed. The save button then appears.
	 */
	private void displayImage(String srcPath) {
		ImageView imageView = null;
		switch (mSetType) {
		case Background:
			imageView = this.imgShopBg;
			mBackgroundChanged = true;
			mBackgroundPath = srcPath;
			break;
		case Logo:
			imageView = this.imgShopLogo;
			mLogoChanged = true;
			mLogoPath = srcPath;
			break;
		}

		mImageLoader.displayImage(srcPath, imageView, mOptions);
		toggleSaveButton();
	}

	/**
	 * The save button is visible only while at least one image has an unsaved change.
	 */
	private void toggleSaveButton() {
		if (mLogoChanged || mBackgroundChanged) {
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the button that starts SaveDataTask does any work; the other one just closes the
	 * dialog.
	 */
	private void save() {
		AlertDialog dialog = new AlertDialog.Builder(vThis)
		.setTitle(R.string.dialog_title)
		.setMessage(R.string.shoplogo_save_confirm)
		.setPositiveButton("取消", null)
		.setNegativeButton("应用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The paths are captured at this moment. A pick made while the task runs is not
				// part of this save.
				saveDataTask = new SaveDataTask(mLogoPath, mBackgroundPath);
				saveDataTask.execute((Void)null);
			}
		}).create();
		dialog.show();
	}

	/**
	 * Fetches the stored "shopCover" value off the UI thread. It returns "OK" on success, or
	 * otherwise the exception message, with a fallback text when the message is null.
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, String> {
		private String mBackground = "";

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				long shopId = PublicData.mShopInfo.getShopID();
				String keyName = "shopCover";
				// The fetched value is kept in a field because onPostExecute needs it and the
				// result string only carries the status.
				mBackground = ShopSetAPI.getInstance().getValue(shopId, keyName, PublicData.app_cookie);
				result = "OK";
			} catch (Exception ex) {
				Log.e(TAG, "无法获取店铺背景图");
				ex.printStackTrace();
				result = ex.getMessage() != null ? ex.getMessage() : "未知异常";
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation animation = AnimationUtils.loadAnimation(vThis, R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			iconLoading.setAnimation(animation);
			animation.start();
			iconLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			iconLoading.clearAnimation();
			iconLoading.setVisibility(View.GONE);
			loadDataTask = null;
			// Results starting with "401" or "not_registered" are passed to ApiHelper.checkResult
			// after the toast. Any other error only shows the toast.
			if (result.equals("OK")) {
				if (TextUtils.isEmpty(mBackground)) {
					// An empty shopCover value resets the background to the default drawable,
					// replacing what initData showed, unless a new background was picked meanwhile.
					if (!mBackgroundChanged)
						imgShopBg.setImageResource(R.drawable.shop_bg_normal);
				} else {
					String url = ImageUrlExtends.getImageUrl(mBackground);
					// A fetched background does not overwrite one the user has just picked.
					// PublicData is still updated either way.
					if (!mBackgroundChanged)
						mImageLoader.displayImage(url, imgShopBg, mOptions);
					PublicData.shop_bg = mBackground;
				}
			} else if (result.startsWith("401") || result.startsWith("not_registered")) {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(result, vThis);
			} else {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Uploads each changed image in turn: the logo first, then the background. Any failure throws,
	 * which skips every later step, including the preference write.
	 */
	private class SaveDataTask extends AsyncTask<Void, Void, String> {
		private String mLogo = "";
		private String mBg = "";

		public SaveDataTask(String logo, String bg) {
			mLogo = logo;
			mBg = bg;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {
				//shop id
				String shopId = String.valueOf(PublicData.mShopInfo.getShopID());
				
				// A step runs only when it has a path and its change flag is set. Otherwise that
				// image is left as it is on the server.
				if (!TextUtils.isEmpty(mLogo)
					&& mLogoChanged) {
					if (mLogo.startsWith("file://")) {
						mLogo = mLogo.substring(7);
					}
					String fileName = "m" + System.currentTimeMillis() + ".jpg";
					String serverPath = ShopSetAPI.getInstance().uploadImage(shopId, fileName, mLogo);
					// An empty upload path counts as failure, so the shop record is never pointed
					// at a missing image.
					if (TextUtils.isEmpty(serverPath)) {
						throw new Exception("更新店标失败，操作无法完成");
					}
					String serverPath_logo = "upyun:banwo-img-server:" + serverPath;
					
					// The update sends name, mobile and QQ from the current shop info together
					// with the new logo.
					ShopInfoModel shopInfo = new ShopInfoModel();
					shopInfo.setName(PublicData.mShopInfo.getName());
					shopInfo.setMobile(PublicData.mShopInfo.getMobile());
					shopInfo.setQQ(PublicData.mShopInfo.getQQ());
					shopInfo.setLogo(serverPath_logo);

					String cookie = PublicData.app_cookie;
					boolean isUpdated = ShopSetAPI.getInstance().updateShopInfo(shopInfo, cookie);
					// PublicData takes the new logo only after the server confirms the update. If
					// the background step then fails, PublicData stays updated but the preferences
					// do not.
					if (!isUpdated) {
						throw new Exception("店标更新失败，操作无法完成");
					} else {
						//update shop's logo spec
						PublicData.mShopInfo.setLogo(serverPath_logo);
					}
				}

				// Pauses 200 ms between the logo step and the background step. The pause happens
				// even when neither step runs.
				Thread.sleep(200);
				
				// The background goes to the "shopCover" value, not into the shop info record.
				if (!TextUtils.isEmpty(mBg)
					&& mBackgroundChanged) {
					if (mBg.startsWith("file://")) {
						mBg = mBg.substring(7);
					}
					String fileName = "m" + System.currentTimeMillis() + ".jpg";
					String serverPath = ShopSetAPI.getInstance().uploadImage(shopId, fileName, mBg);
					if (TextUtils.isEmpty(serverPath)) {
						throw new Exception("背景图更新失败，操作无法完成");
					}
					String serverPath_bg = "upyun:banwo-img-server:" + serverPath;
					
					String keyName = "shopCover";
					boolean isUpdated = ShopSetAPI.getInstance().saveValue(keyName, serverPath_bg, PublicData.app_cookie);
					if (!isUpdated) {
						throw new Exception("背景图更新失败，操作无法完成");
					} else {
						//update shop's back ground spec
						PublicData.shop_bg = serverPath_bg;
					}
				}

				// Both preference keys are written from PublicData, so an image that did not
				// change keeps its previous server path.
				Editor editor = mSP.edit();
				editor.putString("Logo", PublicData.mShopInfo.getLogo());
				editor.putString("Background", PublicData.shop_bg);
				editor.commit();

				result = "OK";
			} catch (Exception ex) {
				Log.e(TAG, "无法更新店标和背景图");
				ex.printStackTrace();
				result = ex.getMessage() != null ? ex.getMessage() : "未知异常";
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.start(getString(R.string.shoplogo_save_loading));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			loadingDialog.stop();
			// Clearing the field lets onDestroy see that no save is running.
			saveDataTask = null;
			if (result.equals("OK")) {
				Toast.makeText(vThis, "个性化设置应用成功", Toast.LENGTH_LONG).show();
				// The flags are cleared only on success. After a failure the save button stays
				// visible so the user can retry with the same paths.
				mLogoChanged = false;
				mBackgroundChanged = false;
				toggleSaveButton();
			} else if (result.startsWith("401") || result.startsWith("not_registered")) {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
				ApiHelper.checkResult(result, vThis);
			} else {
				Toast.makeText(vThis, result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
