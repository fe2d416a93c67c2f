/*
 * Sends HTTP POST requests. httpPost form-encodes a parameter map and posts it under the API base
 * address, optionally with a cookie. uploadFile reads a local file fully and posts its bytes as a
 * JPEG. Both go through send, which returns the body on status 200 and otherwise throws with the
 * error body, or with a status message if that body is empty. readAll turns a stream into UTF-8
 * text.
 */
package com.mirevo.bw.b.api;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form fields to the API server and returns the reply body. A status other than 200 is
 * thrown as an exception whose message is the reply body (e.g. "401:..." or "not_registered:...").
 */
public class HttpUtils {
	private static final String API_BASE = "http://api.shop.example/";
	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT = 30000;

	public static String httpPost(String path, Map<String, String> params)
			throws Exception {
		// An empty cookie means no Cookie header is set.
		return httpPost(path, params, "");
	}

	public static String httpPost(String path, Map<String, String> params,
			String cookie) throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// Null values are skipped, so callers can put optional fields freely; e.g. {name=A B,
			// qq=null} becomes name=A+B.
			if (entry.getValue() == null) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(entry.getValue(), CHARSET));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(API_BASE + path)
				.openConnection();
		conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		if (!TextUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return send(conn, body.toString().getBytes(CHARSET));
	}

	/**
	 * 上传文件：把文件内容 POST 到图片服务器的网址
	 */
	public static void uploadFile(String url, String localPath)
			throws Exception {
		File file = new File(localPath);
		// The whole file is held in memory; the loop repeats because one read may return fewer
		// bytes than asked, and it stops early at end of stream.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
		} finally {
			in.close();
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setRequestProperty("Content-Type", "image/jpeg");
		send(conn, data);
	}

	private static String send(HttpURLConnection conn, byte[] data)
			throws Exception {
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			// Error replies are read from the error stream, which can be null; readAll then
			// returns an empty string.
			InputStream in = status == HttpURLConnection.HTTP_OK ? conn
					.getInputStream() : conn.getErrorStream();
			String reply = readAll(in);
			if (status != HttpURLConnection.HTTP_OK) {
				// The message is the server's body; e.g. a 404 with an empty body gives the fixed
				// prefix followed by 404.
				throw new Exception(TextUtils.isEmpty(reply) ? "服务器错误：" + status
						: reply);
			}
			return reply;
		} finally {
			// Runs on success and on failure, including when connecting or writing throws.
			conn.disconnect();
		}
	}

	/**
	 * 读出全部内容（UTF-8 文本）并关闭流；流为 null 时为空串
	 */
	public static String readAll(InputStream in) throws Exception {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString(CHARSET);
		} finally {
			in.close();
		}
	}

	/**
	 * 把服务器返回的结果代码转成文字
	 */
	public static String returnDataToString(int data) {
		// Codes 1 and 0 have fixed messages; any other code is placed in parentheses in the
		// failure text, e.g. -1 gives the failure text ending in (-1).
		switch (data) {
		case 1:
			return "修改成功";
		case 0:
			return "原密码错误";
		default:
			return "操作失败（" + data + "）";
		}
	}
}
