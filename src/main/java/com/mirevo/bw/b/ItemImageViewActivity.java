package com.mirevo.bw.b;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 查看商品大图：file:// 或 http 的图片，加载时显示进度条；点图片关闭
 */
public class ItemImageViewActivity extends BaseActivity {
	private ItemImageViewActivity vThis = this;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_itemimage_view);

		ImageView imgView = (ImageView) findViewById(R.id.itemimage_image);
		progressBar = (ProgressBar) findViewById(R.id.itemimage_image_progressBar);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The key is the constant defined by UploadItemActivity, so callers must put the URL under
		// that same key.
		String url = getIntent().getStringExtra(UploadItemActivity.IMAGE_URL);
		ImageLoader.getInstance().displayImage(url, imgView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Completion, failure and cancel each hide the bar, so it does not stay
						// visible once loading ends.
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						progressBar.setVisibility(View.GONE);
						Toast.makeText(vThis, "图片加载失败", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						progressBar.setVisibility(View.GONE);
					}
				});
	}
}
