/*
 * Shows the current shop's mobile site in a WebView under a custom title bar, and lets the user
 * share the item on an item page. onCreate builds the views, then initData loads a URL built from
 * the shop domain held in PublicData. CustomWebViewClient keeps links on the shop host inside the
 * WebView and hands other links to the system. It also shows the share button only on item pages
 * and spins the loading icon during each load. Tapping share runs a script that passes the page's
 * item JSON back through the "share" bridge. The bridge's callback moves to the UI thread, parses
 * the JSON and opens the share panel in shopShare.
 */
package com.mirevo.bw.b;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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

import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShareItemModel;
import com.mirevo.bw.library.helper.GsonHelper;

import java.text.MessageFormat;
import java.util.Locale;

public class ShopPreviewActivity extends BaseActivity implements
		OnClickListener {

	private static final String SHOP_HOST_SUFFIX = ".m.shop.example";

	private ShopPreviewActivity activity = this;

	private Handler mHandler = new Handler();

	private TextView tvTitle;
	private Button btnLeft;
	private Button btnRight;
	private ImageView iconLoading;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView or Android throws. setFeatureInt,
		// called after the content is set, then installs the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_shoppreview);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		// initView must run before initData, because initData writes to tvTitle and webView, which
		// initView looks up.
		initView();

		initData();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		iconLoading = (ImageView) findViewById(R.id.titlebar_icon_loading);
		btnLeft.setText("首页");

		btnRight = (Button) findViewById(R.id.titlebar_btnRight);
		btnRight.setBackgroundResource(cn.sharesdk.framework.utils.R.getBitmapRes(activity,
				"main_btnShopShare"));
		btnRight.setText("分享");

		btnLeft.setVisibility(View.VISIBLE);

		webView = (WebView) findViewById(R.id.shoppreview_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 支持js
		// Page scripts reach the bridge object as window.share. The script injected in onClick
		// calls shareBegin on it.
		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "share");
		// The activity's private "spcache" directory becomes the WebView's database path for web
		// storage.
		String dir = this.getApplicationContext().getDir("spcache", MODE_PRIVATE)
				.getPath(); // 生产cache地址
		webView.getSettings().setDatabaseEnabled(true); // 启用数据库
		webView.getSettings().setDatabasePath(dir);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new CustomWebViewClient());

		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	private void initData() {
		String shopName = PublicData.mShopInfo.getName();
		String domain = PublicData.mShopInfo.getDomain();
		// A null or empty shop name falls back to a fixed default title.
		if (shopName == null || TextUtils.isEmpty(shopName)) {
			shopName = "我的微店";
		}
		tvTitle.setText(shopName);

		String url = MessageFormat.format("http://{0}.m.shop.example/",
				domain);
		webView.loadUrl(url);

	}

	@Override
	public void onClick(View v) {
		Animation animation;
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.titlebar_btnRight:
			// The spinner started here is stopped in shareOnUiThread once the page calls back.
			animation = AnimationUtils.loadAnimation(activity,
					R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			iconLoading.setAnimation(animation);
			animation.start();
			iconLoading.setVisibility(View.VISIBLE);

			// The script reads the value of the page element with id j-good-info and passes it to
			// the bridge's shareBegin.
			webView.loadUrl("javascript:window.share.shareBegin(document.getElementById('j-good-info').value);");
			break;
		}

	}

	final class InJavaScriptLocalObj {
		// WebView calls the bridge on its own thread: the panel and views are handled on the UI thread
		@JavascriptInterface
		public void shareBegin(final String value) {
			// mHandler was created on the main thread when the activity was constructed, so the
			// posted Runnable runs there.
			mHandler.post(new Runnable() {
				public void run() {
					shareOnUiThread(value);
				}
			});
		}

		private void shareOnUiThread(String value) {
			// Any exception, including malformed JSON or a failure while building the share panel,
			// ends in a short failure toast instead of a crash.
			try {
				
				// The spinner is stopped first, so it ends whether or not the share succeeds.
				iconLoading.clearAnimation();
				iconLoading.setVisibility(View.GONE);
				
				ShareItemModel sharemodel = GsonHelper.jsonToObject(value,
						ShareItemModel.class);

				shopShare(sharemodel);
			} catch (Exception e) {
				Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@JavascriptInterface
	public void shareBegin(String value) {

	}

	private class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Shop URLs load in place. Any other URL goes to the system as ACTION_VIEW, and if no
			// app can handle it the tap does nothing.
			if (isShopUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			}
			// Returning true tells the WebView the client has handled every URL, so the WebView
			// never navigates on its own.
			return true;
		}

		private boolean isShopUrl(String url) {
			if (url == null) {
				return false;
			}
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			if (scheme == null || host == null) {
				return false;
			}
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return false;
			}
			return host.toLowerCase(Locale.US).endsWith(SHOP_HOST_SUFFIX);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The share button's visibility is reset on every page start, so it disappears again
			// when the user leaves an item page.
			if (url.contains("item/")) {
				// 当打开的是单品是展示分享按钮
				btnRight.setVisibility(View.VISIBLE);
			} else {
				btnRight.setVisibility(View.GONE);
			}

			// Each page load restarts the spinner, and onPageFinished stops it.
			Animation animation = AnimationUtils.loadAnimation(activity,
					R.anim.loading);
			animation.setInterpolator(new LinearInterpolator());
			iconLoading.setAnimation(animation);
			animation.start();
			iconLoading.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			iconLoading.clearAnimation();
			iconLoading.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a non-silent share panel from the parsed item. It uses the item's name as the text,
	 * its image URL (or the bundled app logo when that URL is empty) and its link.
	 */
	private void shopShare(ShareItemModel model) {
		OnekeyShare oks = new OnekeyShare(false);
		// 通知栏
		oks.setNotification(R.drawable.app_logo,
				getString(R.string.app_name));
		// 标题
		oks.setTitle(getString(R.string.share));
		// 文本
		oks.setText(model.getName());
		// 如果图片不为空显示
		String imgUrl = model.getImg();

		// TextUtils.isEmpty treats both null and "" as empty here.
		if (TextUtils.isEmpty(imgUrl)) {
			Bitmap logo = BitmapFactory
					.decodeResource(getResources(), R.drawable.app_logo);
			oks.setImageData(logo);
		} else {
			// imageURL
			oks.setImageUrl(imgUrl);
		}

		// URL
		oks.setUrl(model.getUrl());
		oks.setComment(getString(R.string.share));
		// 站点名称
		oks.setSite(getString(R.string.app_name));
		// 链接地址
		oks.setSiteUrl("http://www.shop.example/service/app");

		// 非静默分享
		oks.setSilent(false);

		// 启动分享
		oks.show(activity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history. Only when there is no history does the
		// default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();// 返回前一个页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
