/*
 * Turns image files into smaller JPEG copies in a cache folder on external storage and deletes
 * files by path.
 */
package com.mirevo.bw.library.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片处理：缩略图、删除文件
 */
public class ImageTools {
	/** 缓存目录（更多->清除缓存 清理的目录） */
	private static final String CACHE_DIR = "bw_b";

	/**
	 * 生成缩小的 JPEG 副本，保存在存储卡的缓存目录中。
	 * 
	 * @param srcPath
	 *            原图路径
	 * @param maxWidth
	 *            最大宽度
	 * @param maxHeight
	 *            最大高度
	 * @param quality
	 *            JPEG 质量（0-100）
	 * @param forUpload
	 *            true: 上传用的副本（上传后删除），原图无法读取时抛出异常；false: 显示用的缩略图，原图无法读取时返回原图
	 * @return 副本的 file:// 网址
	 */
	public static String createThumb(String srcPath, int maxWidth,
			int maxHeight, int quality, boolean forUpload) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only decode reads the size into outWidth and outHeight without loading any
		// pixels.
		BitmapFactory.decodeFile(srcPath, options);
		// 按 2 的倍数缩小，直到不超过最大宽高
		int sampleSize = 1;
		// Example: for a 4000x3000 image and an 800x800 limit, the loop stops at a sample size of
		// 8, because 4000/8 = 500 and 3000/8 = 375 are both under 800.
		while (options.outWidth / (sampleSize * 2) >= maxWidth
				|| options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		// New options are needed because inJustDecodeBounds would otherwise stay on and the full
		// decode would load no bitmap.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		// If the decode fails, upload copies throw an error, while display thumbnails fall back to
		// the original file.
		if (bitmap == null) {
			if (forUpload) {
				throw new IllegalArgumentException("无法读取图片：" + srcPath);
			}
			return "file://" + srcPath;
		}

		// The scale is capped at 1, so images are never enlarged. For 500x375 pixels and an
		// 800x800 limit, the scale is 1 and no rescale happens.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight()));
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			// createScaledBitmap may return the same object, which must not be recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}

		String dirPath = SDCardHelper.getSDCardRootDirectory() + File.separator
				+ CACHE_DIR + File.separator + (forUpload ? "upload" : "thumb");
		SDCardHelper.createDirectory(dirPath);
		// The time prefix keeps names unique. The regex drops only the last extension, so
		// IMG_1.png becomes <millis>_IMG_1.jpg.
		File file = new File(dirPath, System.currentTimeMillis() + "_"
				+ new File(srcPath).getName().replaceAll("\\.\\w+$", "") + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			throw new RuntimeException("无法保存图片：" + file.getPath(), e);
		} finally {
			// The bitmap is freed whether or not saving succeeds, and a failed save is rethrown as
			// a RuntimeException.
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "file://" + file.getPath();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Returns false for a missing path or a directory, which is never deleted.
		return file.isFile() && file.delete();
	}
}
