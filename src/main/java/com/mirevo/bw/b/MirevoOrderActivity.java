/*
 * Static order information page; StaticPageActivity supplies its layout and title.
 */
package com.mirevo.bw.b;

/**
 * 拿货订单说明页
 */
public class MirevoOrderActivity extends StaticPageActivity {

	public MirevoOrderActivity() {
		super(R.layout.activity_nahuoorder, R.string.title_activity_nahuoorder);
	}
}
