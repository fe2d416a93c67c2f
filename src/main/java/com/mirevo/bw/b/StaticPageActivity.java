/*
 * Base for fixed-content screens: a subclass passes its layout and title string resources to the
 * constructor, and onCreate shows them under the default title bar, whose back button closes the
 * screen.
 */
package com.mirevo.bw.b;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 只有固定内容的页面：默认标题栏（标题和返回按钮）加一个布局
 */
public abstract class StaticPageActivity extends BaseActivity implements View.OnClickListener {
	private final int mLayoutId;
	private final int mTitleId;

	protected StaticPageActivity(int layoutId, int titleId) {
		mLayoutId = layoutId;
		mTitleId = titleId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView and its layout set
		// after it, or the title bar views looked up below would not exist yet.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(mLayoutId);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar_default);
		((TextView) findViewById(R.id.titlebar_tvTitle)).setText(mTitleId);
		Button btnLeft = (Button) findViewById(R.id.titlebar_btnLeft);
		btnLeft.setText(R.string.titlebar_btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
