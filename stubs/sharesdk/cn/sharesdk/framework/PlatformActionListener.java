/*
 * Stand-in for the share SDK (cn.sharesdk.framework), an outside service no registry serves.
 * Written for this app from its callers; it shares nowhere and only reports back.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Told how a platform's action ended.
 */
public interface PlatformActionListener {

	void onComplete(Platform plat, int action, HashMap<String, Object> res);

	void onError(Platform plat, int action, Throwable t);

	void onCancel(Platform plat, int action);
}
