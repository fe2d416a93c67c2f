/*
 * Broadcast receiver that hands each received intent, extras included, to the single listener set
 * on it.
 */
package com.mirevo.bw.b.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 数据变化的广播，交给注册它的界面处理
 */
public class NotifyDataChangedReceiver extends BroadcastReceiver {
	private OnDataChangedListener mListener;

	public interface OnDataChangedListener {
		void onChanged(Intent data);
	}

	public void setOnDataChangedListener(OnDataChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before setOnDataChangedListener is called are ignored, not
		// queued.
		if (mListener != null) {
			mListener.onChanged(intent);
		}
	}
}
