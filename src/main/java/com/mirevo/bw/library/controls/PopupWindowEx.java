package com.mirevo.bw.library.controls;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 弹出菜单：点在 rootId 所指的面板之外时关闭，返回键也关闭。
 * 包装一个 PopupWindow，只有 showAtLocation(View, ...) 一种显示方式（findViewById 的结果可直接传入）。
 */
public class PopupWindowEx {
	private PopupWindow mPopupWindow;

	public PopupWindowEx(View contentView, final int rootId, int width,
			int height, boolean focusable) {
		mPopupWindow = new PopupWindow(contentView, width, height, focusable);
		// 有背景时 PopupWindow 才处理返回键和外部点击
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
		mPopupWindow.setOutsideTouchable(true);
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View panel = v.findViewById(rootId);
				if (panel != null && event.getAction() == MotionEvent.ACTION_UP) {
					Rect rect = new Rect();
					panel.getHitRect(rect);
					if (!rect.contains((int) event.getX(), (int) event.getY())) {
						dismiss();
					}
				}
				return false;
			}
		});
	}

	public void setAnimationStyle(int animationStyle) {
		mPopupWindow.setAnimationStyle(animationStyle);
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
