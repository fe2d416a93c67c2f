/*
 * Broadcast receiver that turns any intent it receives into a bare onFinish call on one listener.
 */
package com.mirevo.bw.b.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到关闭界面的广播时通知监听者
 */
public class FinishActivityReceiver extends BroadcastReceiver {

	public interface OnFinishActivityListener {
		void onFinish();
	}

	private OnFinishActivityListener mListener;

	public void setOnFinishActivityListener(OnFinishActivityListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before a listener is set are dropped silently.
		if (mListener != null) {
			mListener.onFinish();
		}
	}
}
