/*
 * Shows an item's web page in a WebView, with a back button and a share button in the title bar.
 * The intent supplies the start URL and the title. initView enables JavaScript, and DOM and
 * database storage in an app-private directory, sets a client that keeps navigation inside the
 * view and drives a spinner, and exposes a bridge named "share". Tapping share runs script that
 * passes the value of element j-good-info to the bridge, which posts it to the UI thread. There it
 * is parsed into a ShareItemModel and handed to an OnekeyShare panel, but only if the page's host
 * matches the start URL's host.
 */
package com.mirevo.bw.b;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mirevo.bw.b.adapter.ItemsListItemAdapter;
import com.mirevo.bw.b.model.ShareItemModel;
import com.mirevo.bw.library.helper.GsonHelper;

public class ItemReviewActivity extends BaseActivity implements
		OnClickListener {
	private TextView tvTitle;
	private Button btnLeft;
	private Button btnRight;
	private ImageView iconLoading;
	private ItemReviewActivity vThis = this;
	private WebView webView;
	private String name;
	/**
	 * Start page from the intent; its host also decides which pages may share.
	 */
	private String url;
	/**
	 * Written in onPageStarted and read when the bridge's share runs, which the bridge posts to the
	 * UI thread.
	 */
	private volatile String mPageUrl;
	/**
	 * Created during field initialisation on the UI thread, so the Runnables posted to it run on
	 * the main thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_itemreview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		Intent intent = getIntent();
		url = intent.getStringExtra(ItemsListItemAdapter.ItemUrl);
		name = intent.getStringExtra(ItemsListItemAdapter.ItemName);
		
		initView();
		initData();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		iconLoading = (ImageView) findViewById(R.id.titlebar_icon_loading);
		tvTitle.setText(name);
		btnLeft.setText("商品管理");
		btnLeft.setVisibility(View.VISIBLE);
		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		btnRight.setText(R.string.share);
		btnRight.setVisibility(View.VISIBLE);

		webView = (WebView) findViewById(R.id.itemreview_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Script reaches this object as window.share, and only its @JavascriptInterface methods
		// can be called.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "share");

		// getDir creates the directory if it is missing, and its path becomes the WebView database
		// path.
		String dir = this.getApplicationContext()
				.getDir("spcache", Context.MODE_PRIVATE).getPath();

		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		webSettings.setDatabasePath(dir);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	private void initData() {
		// An empty URL leaves the WebView blank.
		if (!url.isEmpty()) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			Animation rotate = AnimationUtils.loadAnimation(vThis,
					R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			rotate.setInterpolator(lin);
			iconLoading.setAnimation(rotate);
			rotate.start();
			iconLoading.setVisibility(View.VISIBLE);

			// The page must hold the share JSON in element j-good-info. The spinner started above
			// is stopped in shareOnUiThread or when a page finishes loading.
			webView.loadUrl("javascript:window.share.shareBegin(document.getElementById('j-good-info').value);");
			break;
		default:
			break;
		}
	}

	// 分享由 InJavaScriptLocalObj 处理，此处不做任何事
	@JavascriptInterface
	public void shareBegin(String json) {
	}

	private class CustomWebViewClient extends WebViewClient {

		/**
		 * Loading the URL here and returning true keeps every link inside this WebView instead of
		 * handing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Records each page as it starts, so the host check uses the page now shown.
			mPageUrl = url;
			Animation rotate = AnimationUtils.loadAnimation(vThis,
					R.anim.loading);
			LinearInterpolator lin = new LinearInterpolator();
			rotate.setInterpolator(lin);
			iconLoading.setAnimation(rotate);
			rotate.start();
			iconLoading.setVisibility(View.VISIBLE);
		}

		public void onPageFinished(WebView view, String url) {
			iconLoading.clearAnimation();
			iconLoading.setVisibility(View.GONE);
		}
	}

	final class InJavaScriptLocalObj {

		// WebView calls the bridge on its own thread: the panel and views are handled on the UI thread
		@JavascriptInterface
		public void shareBegin(final String value) {
			mHandler.post(new Runnable() {
				public void run() {
					shareOnUiThread(value);
				}
			});
		}

		private void shareOnUiThread(String value) {
			try {
				iconLoading.clearAnimation();
				iconLoading.setVisibility(View.GONE);

				// Shares only when the page's host matches the start URL's host, ignoring case; a
				// page on any other host returns without a message.
				if (!isItemPage(mPageUrl)) {
					return;
				}

				// A parse failure or an exception while building the share panel is caught and
				// shown as a short failure toast.
				ShareItemModel model = GsonHelper.jsonToObject(value, ShareItemModel.class);
				shopShare(model);
			} catch (Exception e) {
				Toast.makeText(vThis, "分享失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	private boolean isItemPage(String pageUrl) {
		if (TextUtils.isEmpty(pageUrl) || TextUtils.isEmpty(url)) {
			return false;
		}
		// Uri.getHost returns null for relative or malformed URLs, which makes the check false.
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost());
	}

	private void shopShare(ShareItemModel model) {
		OnekeyShare oks = new OnekeyShare(false);

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.app_logo, getString(R.string.app_name));
		oks.setTitle(getString(R.string.share));
		oks.setText(model.getName());

		String imageUrl = model.getImg();
		// Without an image URL, the bundled app logo is decoded and shared as image data.
		if (TextUtils.isEmpty(imageUrl)) {
			Bitmap shareImg = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.app_logo);
			oks.setImageData(shareImg);
		} else {
			oks.setImageUrl(imageUrl);
		}

		oks.setUrl(model.getUrl());
		oks.setComment(getString(R.string.share));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.shop.example/service/app");
		// Not silent, so the panel opens and the user picks the platform.
		oks.setSilent(false);
		// 启动分享GUI
		oks.show(vThis);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history, and leaves the screen only when there is
		// no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
