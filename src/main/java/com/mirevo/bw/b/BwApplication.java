/*
 * At process start, configures the shared ImageLoader singleton once, before any screen calls it.
 * It uses an unbounded disk cache in a bw_b folder under the SD card root, with the app's internal
 * cache directory as the reserve location.
 */
package com.mirevo.bw.b;

import android.app.Application;

import com.mirevo.bw.library.helper.SDCardHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 程序启动时初始化图片加载器，图片缓存存放在 SD 卡的 bw_b 目录（“更多”中可清除）
 */
public class BwApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		File cacheDir = new File(SDCardHelper.getSDCardRootDirectory() + "/bw_b");
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(cacheDir, getCacheDir()))
				.build();
		ImageLoader.getInstance().init(config);
	}
}
