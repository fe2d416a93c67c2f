/*
 * Stand-in for the share SDK (cn.sharesdk.framework), an outside service no registry serves.
 * Written for this app from its callers; it shares nowhere and only reports back.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * A platform to share to, known by its name (e.g. "Wechat"). Sharing reports to the listener at
 * once, with what was shared.
 */
public class Platform {

	public static final int ACTION_SHARE = 9;

	private String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Shares the given fields (title, text, imageUrl or imageData, url, ...). The listener gets
	 * them back, with the platform's name, as the result. Image data must be a live bitmap: one
	 * already recycled can't be encoded to send, and the share fails.
	 */
	public void share(HashMap<String, Object> params) {
		if (listener == null) {
			return;
		}
		Object image = params.get("imageData");
		if (image instanceof Bitmap && ((Bitmap) image).isRecycled()) {
			listener.onError(this, ACTION_SHARE, new IllegalStateException("Can't compress a recycled bitmap"));
			return;
		}
		HashMap<String, Object> res = new HashMap<String, Object>(params);
		res.put("platform", name);
		listener.onComplete(this, ACTION_SHARE, res);
	}
}
