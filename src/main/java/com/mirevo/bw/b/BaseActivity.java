package com.mirevo.bw.b;

import android.app.Activity;
import android.os.AsyncTask;

import com.mirevo.bw.library.controls.LoadingDialog;

/**
 * 各界面的基类
 */
public class BaseActivity extends Activity {

	/**
	 * For onDestroy: the load is dropped, and writes the user asked for run to their end without
	 * their result shown; the loading dialog is closed.
	 */
	protected static void release(LoadingDialog loadingDialog, AsyncTask<?, ?, ?> load,
			AsyncTask<?, ?, ?>... writes) {
		if (load != null) {
			load.cancel(true);
		}
		for (AsyncTask<?, ?, ?> write : writes) {
			if (write != null) {
				write.cancel(false);
			}
		}
		loadingDialog.stop();
	}
}
