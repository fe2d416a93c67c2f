/*
 * Static helpers for external storage: mount state, root and DCIM paths, an existence check,
 * directory creation and recursive folder deletion.
 */
package com.mirevo.bw.library.helper;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 存储卡操作
 */
public class SDCardHelper {

	public static boolean IsSDCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static String getSDCardRootDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getDCIMDirectory() {
		return Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getPath();
	}

	public static boolean checkFileExists(String path) {
		// Null or empty paths give false without touching the file system.
		return !TextUtils.isEmpty(path) && new File(path).exists();
	}

	/**
	 * 创建目录（含上级目录）
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		// Returns true if the directory already exists. A plain file at the path makes the result
		// false.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 删除文件夹及其中的全部文件
	 * 
	 * @return 1000-成功，1001-无需清理，其他为错误信息
	 */
	public static String deleteFolder(File folder) {
		// A missing folder or an empty directory returns code 1001. Otherwise the folder itself is
		// deleted as well.
		if (folder == null || !folder.exists()) {
			return "1001";
		}
		File[] files = folder.listFiles();
		if (folder.isDirectory() && (files == null || files.length == 0)) {
			return "1001";
		}
		if (!delete(folder)) {
			return "部分文件无法删除：" + folder.getPath();
		}
		return "1000";
	}

	private static boolean delete(File file) {
		boolean ok = true;
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				// Continues past failures so that as much as possible is deleted.
				ok &= delete(child);
			}
		}
		// delete runs before ok is read, so the parent is still tried even when a child failed.
		return file.delete() && ok;
	}
}
