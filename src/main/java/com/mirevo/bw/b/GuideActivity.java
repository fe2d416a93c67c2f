/*
 * Shows a two-page introduction in a ViewPager. The last page's forward button opens login and
 * finishes this screen, so back does not return to it. Two footer views mark the current page.
 */
package com.mirevo.bw.b;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.mirevo.bw.b.adapter.HomeViewPagerAdapter;

import java.util.ArrayList;

/**
 * 首次使用的引导页，最后一页的按钮进入登录
 */
public class GuideActivity extends BaseActivity {
	private GuideActivity vThis = this;

	private View[] pageFooters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		LayoutInflater inflater = LayoutInflater.from(vThis);
		ArrayList<View> pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.layout_guide_item_1, null));
		View lastView = inflater.inflate(R.layout.layout_guide_item_end, null);
		pageViews.add(lastView);
		lastView.findViewById(R.id.guide_btnForward).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(vThis, LoginActivity.class));
						// Finishing here removes the guide from the back stack.
						finish();
					}
				});

		// Footer views are matched to pages by index, so this array must keep the same length and
		// order as pageViews.
		pageFooters = new View[] { findViewById(R.id.guide_viewPager_footer1),
				findViewById(R.id.guide_viewPager_footer2) };
		ViewPager viewPager = (ViewPager) findViewById(R.id.guide_viewPager);
		viewPager.setAdapter(new HomeViewPagerAdapter(pageViews));
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Every footer is reset on each selection, so only the one at position is focused.
				// Before the first page change, the layout's own backgrounds apply.
				for (int i = 0; i < pageFooters.length; i++) {
					pageFooters[i].setBackgroundResource(i == position
							? R.drawable.viewpager_footer_focused
							: R.drawable.viewpager_footer_unfocused);
				}
			}
		});
	}
}
