/*
 * Thin wrapper over a PopupWindow that closes on an outside touch or the back key. It forwards the
 * animation style, show, dismiss and isShowing calls.
 */
package com.mirevo.bw.library.controls;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出菜单：点在面板（rootId 所指的 contentView）之外时关闭，返回键也关闭。
 * 包装一个 PopupWindow，只有 showAtLocation(View, ...) 一种显示方式（findViewById 的结果可直接传入）。
 */
public class PopupWindowEx {
	private PopupWindow mPopupWindow;

	public PopupWindowEx(View contentView, int rootId, int width,
			int height, boolean focusable) {
		mPopupWindow = new PopupWindow(contentView, width, height, focusable);
		// 有背景时 PopupWindow 才处理返回键和外部点击
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void setAnimationStyle(int animationStyle) {
		mPopupWindow.setAnimationStyle(animationStyle);
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	/**
	 * Gravity and offsets are passed to PopupWindow unchanged. The parent view only supplies the
	 * window token.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
