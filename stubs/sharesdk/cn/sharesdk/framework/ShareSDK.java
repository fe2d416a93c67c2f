/*
 * Stand-in for the share SDK (cn.sharesdk.framework), an outside service no registry serves.
 * Written for this app from its callers; it shares nowhere and only reports back.
 */
package cn.sharesdk.framework;

import android.content.Context;

/**
 * Holds the platforms offered for sharing while the SDK is started.
 */
public class ShareSDK {

	private static final String[] PLATFORM_NAMES = { "Wechat", "WechatMoments",
			"QQ", "QZone", "SinaWeibo" };

	private static Platform[] platforms;

	public static synchronized void initSDK(Context context) {
		if (platforms == null) {
			platforms = new Platform[PLATFORM_NAMES.length];
			for (int i = 0; i < PLATFORM_NAMES.length; i++) {
				platforms[i] = new Platform(PLATFORM_NAMES[i]);
			}
		}
	}

	public static synchronized void stopSDK(Context context) {
		platforms = null;
	}

	/** The platforms to share to; starts the SDK when it is not started. */
	public static synchronized Platform[] getPlatformList(Context context) {
		initSDK(context);
		return platforms.clone();
	}
}
