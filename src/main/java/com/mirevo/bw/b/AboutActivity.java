/*
 * Static about page; StaticPageActivity supplies its layout and title.
 */
package com.mirevo.bw.b;

/**
 * 关于本程序
 */
public class AboutActivity extends StaticPageActivity {

	public AboutActivity() {
		super(R.layout.activity_about, R.string.title_activity_about);
	}
}
