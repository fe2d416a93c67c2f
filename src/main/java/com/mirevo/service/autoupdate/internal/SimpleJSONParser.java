/*
 * Turns a JSON response into a Version from only its versionCode and downloadUrl keys. org.json
 * throws when either key is missing or has the wrong type, and parse passes that on to the caller.
 */
package com.mirevo.service.autoupdate.internal;

import com.mirevo.service.autoupdate.Version;

import org.json.JSONObject;

/**
 * 解析 {"versionCode":int,"versionName":str,"downloadUrl":str,"releaseNote":str}
 */
public class SimpleJSONParser {

	public Version parse(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		return new Version(json.getInt("versionCode"),
				json.getString("downloadUrl"));
	}
}
