/*
 * Callback for a tap on a row's swiped-out right part, passing the row's position.
 */
package com.mirevo.bw.b.event;

import android.view.View;

/**
 * 列表行向左滑出的右侧部分被点击
 */
public interface OnRightItemClickListener {
	void onRightItemClick(View v, int position);
}
