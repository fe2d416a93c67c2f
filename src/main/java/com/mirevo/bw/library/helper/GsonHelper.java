/*
 * Converts JSON to objects and objects to JSON through one shared Gson instance, which Gson
 * supports across threads.
 */
package com.mirevo.bw.library.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Json 与对象的转换
 */
public class GsonHelper {
	private static final Gson gson = new Gson();

	/**
	 * Gson returns null for null or empty JSON rather than throwing.
	 */
	public static <T> T jsonToObject(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}

	/**
	 * Use this overload for generic targets such as lists, because a Class loses the element type.
	 */
	public static <T> T jsonToObject(String json, TypeToken<T> typeToken) {
		return gson.fromJson(json, typeToken.getType());
	}

	public static String objectToJson(Object obj) {
		return gson.toJson(obj);
	}
}
