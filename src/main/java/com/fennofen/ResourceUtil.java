/*
 * Looks up resource ids by name in the running app's package, so the code needs no generated R
 * class.
 */
package com.fennofen;

import android.content.Context;

/**
 * 按名称查找资源（SDK 的资源合并在接入方应用的包内）
 */
public class ResourceUtil {

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists, and callers get that
	 * 0 unchanged.
	 */
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
