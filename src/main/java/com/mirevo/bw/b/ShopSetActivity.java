/*
 * Settings menu screen with a custom title bar. The left button closes it, and two rows open the
 * shop data screen and the shop logo screen. initView wires all three views to this activity's
 * onClick, which routes by view id.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ShopSetActivity extends BaseActivity implements
		OnClickListener {

	private ShopSetActivity activity = this;

	private TextView tvTitle;
	private Button btnLeft;

	private View shopDataView;
	private View shopLogoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_shopset);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar_default);

		initView();
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.titlebar_tvTitle);
		btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		tvTitle.setText(R.string.title_activity_shopset);
		btnLeft.setText(R.string.titlebar_btnHome);

		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		shopDataView = findViewById(R.id.shopset_view_shopData);
		shopLogoView = findViewById(R.id.shopset_view_shopLogo);
		shopDataView.setOnClickListener(this);
		shopLogoView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.titlebar_btnLeft:
			finish();
			break;
		case R.id.shopset_view_shopData:
			// The new screen is stacked over this one, which stays open, so Back returns here.
			intent = new Intent(activity, ShopDataActivity.class);
			startActivity(intent);
			break;
		case R.id.shopset_view_shopLogo:
			intent = new Intent(activity, ShopLogoActivity.class);
			startActivity(intent);
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}

}
