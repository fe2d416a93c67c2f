/*
 * Modal loading dialog with a spinning icon and a message. start shows it with the animation
 * running, and stop clears the animation and closes it.
 */
package com.mirevo.bw.library.controls;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevo.bw.b.R;

/**
 * 加载提示框：转动的图标和一行提示文字
 */
public class LoadingDialog extends Dialog {
	private ImageView iconLoading;
	private TextView tvMessage;

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		setContentView(R.layout.loadingdialog);
		// The back key cannot cancel the dialog. Only stop or dismiss closes it.
		setCancelable(false);
		iconLoading = (ImageView) findViewById(R.id.loadingdialog_loadingicon);
		tvMessage = (TextView) findViewById(R.id.loadingdialog_message);
	}

	/**
	 * Restarts the animation on every call, so calling start again while showing only resets the
	 * spin and the text.
	 */
	public void start(String message) {
		setMessage(message);
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
		// A linear interpolator gives an even rotation speed instead of the default acceleration.
		anim.setInterpolator(new LinearInterpolator());
		iconLoading.startAnimation(anim);
		show();
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	/**
	 * Safe to call when the dialog is not showing: the animation is cleared, and dismiss runs only
	 * if the dialog is visible.
	 */
	public void stop() {
		iconLoading.clearAnimation();
		if (isShowing()) {
			dismiss();
		}
	}
}
