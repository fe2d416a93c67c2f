/*
 * Self-update flow. checkAndUpdateDirectly starts a background version check. If the returned
 * Version has a higher code than the installed one, a second task downloads the APK with a
 * progress dialog and hands it to the system installer. The host must forward its resume and pause
 * calls, because mResumed decides whether installation happens at once or waits in mPendingApk for
 * the next callOnResume. Every failure ends in a toast rather than an exception.
 */
package com.mirevo.service.autoupdate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.mirevo.bw.b.R;
import com.mirevo.bw.b.api.HttpUtils;
import com.mirevo.bw.library.helper.FunctionHelper;
import com.mirevo.service.autoupdate.internal.SimpleJSONParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;

/**
 * 检查新版本，下载安装包并交给系统安装程序
 */
public class AppUpdate {
	private static final String TAG = "AppUpdate";

	private Context mContext;
	/**
	 * Starts false, so a download that finishes before the first callOnResume waits in
	 * mPendingApk.
	 */
	private boolean mResumed = false;
	/** 界面不在前台时下载完成的安装包，回到前台时再安装 */
	private File mPendingApk;

	AppUpdate(Context context) {
		this.mContext = context;
	}

	public void callOnResume() {
		mResumed = true;
		if (mPendingApk != null) {
			File apk = mPendingApk;
			// The field is cleared before installing, so a later resume does not start the
			// installer a second time.
			mPendingApk = null;
			install(apk);
		}
	}

	public void callOnPause() {
		mResumed = false;
	}

	/**
	 * 取 url 处的版本信息，比本机版本新时下载其安装包并安装；否则告诉用户
	 */
	public void checkAndUpdateDirectly(String url, SimpleJSONParser parser) {
		// Both tasks run their post-execute steps on the thread that started them, so call this
		// from the UI thread.
		new CheckVersionTask(url, parser).execute((Void) null);
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// getResponseCode opens the connection. Any status other than 200, including a redirect
		// status, becomes an exception with the URL and the code.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception(MessageFormat.format("{0} 返回 {1}", url,
					conn.getResponseCode()));
		}
		return conn;
	}

	private class CheckVersionTask extends AsyncTask<Void, Void, Object> {
		private String url;
		private SimpleJSONParser parser;

		CheckVersionTask(String url, SimpleJSONParser parser) {
			this.url = url;
			this.parser = parser;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				String json = HttpUtils.readAll(open(url).getInputStream());
				Log.i(TAG, json);
				// A successful parse returns the parser's result. Any failure instead returns the
				// error message as a string, and onPostExecute tells the two cases apart by type.
				return parser.parse(json);
			} catch (Exception e) {
				Log.e(TAG, MessageFormat.format("获取版本信息失败：{0}", e));
				return e.getMessage() == null ? "" : e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			if (!(result instanceof Version)) {
				Toast.makeText(mContext, "无法获取最新版本信息", Toast.LENGTH_SHORT)
						.show();
			} else if (((Version) result).code <= FunctionHelper.GetAppVersionCode(mContext)) {
				Toast.makeText(mContext, R.string.is_latest_version_label,
						Toast.LENGTH_SHORT).show();
			} else {
				new DownloadTask((Version) result).execute((Void) null);
			}
		}
	}

	private class DownloadTask extends AsyncTask<Void, Integer, String> {
		private Version version;
		private File apk;
		private ProgressDialog progressDialog;

		DownloadTask(Version version) {
			this.version = version;
			// Falls back to internal cache when external storage is unavailable. The file name
			// uses the version code, so a download of the same version overwrites the earlier
			// file.
			File dir = mContext.getExternalCacheDir();
			if (dir == null) {
				dir = mContext.getCacheDir();
			}
			apk = new File(dir, mContext.getPackageName() + "-" + version.code
					+ ".apk");
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(mContext.getString(R.string.app_downloading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				HttpURLConnection conn = open(version.targetUrl);
				// Returns -1 when the length is unknown, and progress is then not published.
				int length = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(apk);
				try {
					byte[] buffer = new byte[8192];
					int n, done = 0;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						if (length > 0) {
							// The percentage is integer arithmetic: 500,000 bytes of 2,000,000
							// gives 25.
							publishProgress(done * 100 / length);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				return "OK";
			} catch (Exception e) {
				Log.e(TAG, MessageFormat.format("下载安装包失败：{0}", e));
				// The partial file is removed, so no broken APK is installed later.
				apk.delete();
				return e.getMessage() == null ? "" : e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			// Only the exact string OK counts as success. Any error message leads to the failure
			// toast.
			if (!"OK".equals(result)) {
				Toast.makeText(mContext, R.string.download_failure,
						Toast.LENGTH_SHORT).show();
			} else if (mResumed) {
				install(apk);
			} else {
				// Installation is deferred until callOnResume when the host is in the background.
				mPendingApk = apk;
			}
		}
	}
}
