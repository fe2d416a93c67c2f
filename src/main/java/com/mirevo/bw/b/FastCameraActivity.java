/*
 * Takes a series of photos into a preview surface. Each JPEG is saved under DCIM/Camera, and a
 * model holding its path and a thumbnail is kept for it. The camera opens in onResume and is
 * released in onPause. The preview starts on whichever comes second: the camera opening or the
 * surface becoming valid. mTaking allows one shot at a time, and "hasCount" (default 9) limits the
 * total. The confirm button returns the list under "imgs" with code 101; close discards it.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.mirevo.bw.b.model.ImageViewModel;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.bw.library.helper.ImageTools;
import com.mirevo.bw.library.helper.SDCardHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * 连续拍照：传入 "hasCount"（最多可拍几张），每张照片存为 DCIM/Camera 下的文件；
 * 完成时以 101 返回 "imgs"（照片的 ImageViewModel）。
 */
@SuppressWarnings("deprecation")
public class FastCameraActivity extends BaseActivity implements
		View.OnClickListener, SurfaceHolder.Callback {
	public static final int RESULTCODE_OK = 101;
	private static final String TAG = "FastCameraActivity";

	private FastCameraActivity vThis = this;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Button btnEnter;

	/**
	 * Upper limit on saved photos, compared with mImgs.size() before each shot.
	 */
	private int mHasCount;
	private ArrayList<ImageViewModel> mImgs = new ArrayList<ImageViewModel>();
	/** 正在拍照，等照片数据 */
	private boolean mTaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fast_camera);
		mHasCount = getIntent().getIntExtra("hasCount", 9);

		mHolder = ((SurfaceView) findViewById(R.id.camera_mSurfaceView))
				.getHolder();
		mHolder.addCallback(this);
		btnEnter = (Button) findViewById(R.id.camera_enter);
		btnEnter.setOnClickListener(this);
		findViewById(R.id.camera_cheese).setOnClickListener(this);
		findViewById(R.id.camera_close).setOnClickListener(this);
		showCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open returns null when there is no back-facing camera. Thrown errors, such as
			// the camera being busy, are caught, so the null check below shows the same toast in
			// both cases.
			mCamera = Camera.open();
		} catch (Exception ex) {
			Log.e(TAG, "无法打开相机");
			ex.printStackTrace();
		}
		if (mCamera == null) {
			Toast.makeText(vThis, "无法打开相机", Toast.LENGTH_SHORT).show();
		} else if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		// The camera is released on every pause and reopened on resume. The field is nulled so
		// startPreview, takePhoto and the JPEG callback skip the released camera.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Clears a shot interrupted by the pause, so takePhoto is not blocked after resume.
		mTaking = false;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only stops the preview; the camera itself is released in onPause.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception ex) {
			Log.e(TAG, "无法显示相机预览");
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_cheese:
			takePhoto();
			break;
		case R.id.camera_enter:
			Intent data = new Intent();
			data.putExtra("imgs", mImgs);
			setResult(RESULTCODE_OK, data);
			finish();
			break;
		case R.id.camera_close:
			finish();
			break;
		default:
			break;
		}
	}

	private void takePhoto() {
		// Ignores taps while a shot is in flight, so takePicture is not called again before its
		// callback has run.
		if (mCamera == null || mTaking) {
			return;
		}
		// Only saved photos count; e.g. with hasCount 3 and three saved, a fourth tap only shows
		// the limit toast.
		if (mImgs.size() >= mHasCount) {
			Toast.makeText(vThis,
					getString(R.string.uploaditem_maxImageCount, mHasCount),
					Toast.LENGTH_SHORT).show();
			return;
		}
		mTaking = true;
		// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
		mCamera.takePicture(null, null, jpegCallback);
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			String dirPath = SDCardHelper.getDCIMDirectory() + File.separator
					+ "Camera";
			SDCardHelper.createDirectory(dirPath);
			// The counter suffix keeps names distinct when two shots fall in the same second. For
			// example, with two photos already saved, the next one ends in "_3.jpg".
			File file = new File(dirPath, "IMG_"
					+ FunctionHelper.DateToString("yyyyMMdd_HHmmss", new Date())
					+ "_" + (mImgs.size() + 1) + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				// The inner finally closes the stream even if write throws; the outer catch then
				// reports the failure.
				try {
					out.write(data);
				} finally {
					out.close();
				}

				// The model is added only after the file and its thumbnail both succeed, so a
				// failed save leaves the count unchanged.
				ImageViewModel img = new ImageViewModel();
				img.setOriginalUrl(file.getPath());
				// 表格中显示的缩略图
				img.setUrl(ImageTools.createThumb(file.getPath(), 480, 640, 50,
						false));
				mImgs.add(img);
				showCount();
			} catch (Exception ex) {
				Log.e(TAG, "保存照片发生异常");
				ex.printStackTrace();
				Toast.makeText(vThis, "照片保存失败", Toast.LENGTH_SHORT).show();
			}
			// Reset after success and failure alike, so the next tap can take a photo.
			mTaking = false;
			// 拍照后预览停止，继续拍下一张
			if (mCamera != null) {
				mCamera.startPreview();
			}
		}
	};

	/**
	 * Shows saved count over limit after the label, e.g. "(2/9)".
	 */
	private void showCount() {
		btnEnter.setText(getString(R.string.camera_enter) + "(" + mImgs.size()
				+ "/" + mHasCount + ")");
	}
}
