/*
 * Wraps two private SharedPreferences files. One holds boolean flags read with a default of false;
 * the other holds push records that can be read whole, removed by key or cleared. Writes use
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.ixnevio.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 两个记录文件：启动提示的标记，和推送记录（key为推送时间毫秒，value为内容）
 */
public class SharePreferenceUtl {
	private static final String FLAG_FILE = "ixnevio_flags";
	private static final String PUSH_FILE = "ixnevio_push";

	// 提示是否已经显示过
	public static boolean getValue(Context context, String key) {
		return context.getSharedPreferences(FLAG_FILE, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	public static void putValue(Context context, String key, boolean value) {
		context.getSharedPreferences(FLAG_FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
	}

	// 所有推送记录：时间 -> 内容
	public static Map<String, ?> getKeyValues(Context context) {
		return push(context).getAll();
	}

	public static void removeKey(Context context, String key) {
		push(context).edit().remove(key).apply();
	}

	public static void clear(Context context) {
		push(context).edit().clear().apply();
	}

	private static SharedPreferences push(Context context) {
		return context.getSharedPreferences(PUSH_FILE, Context.MODE_PRIVATE);
	}
}
