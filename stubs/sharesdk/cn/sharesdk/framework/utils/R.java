/*
 * Stand-in for the share SDK (cn.sharesdk.framework), an outside service no registry serves.
 * Written for this app from its callers; it shares nowhere and only reports back.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;

/**
 * Looks up the app's resources by name; 0 when there is none.
 */
public class R {

	public static int getBitmapRes(Context context, String name) {
		return getRes(context, "drawable", name);
	}

	public static int getStringRes(Context context, String name) {
		return getRes(context, "string", name);
	}

	private static int getRes(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
