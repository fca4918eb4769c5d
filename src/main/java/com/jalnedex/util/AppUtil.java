/*
 * Static helpers that read app and device state from a Context: the top task's activity, manifest
 * meta-data, the app icon, a resource id found by reflection, the telephony device id and whether
 * external storage is mounted.
 */
package com.jalnedex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.telephony.TelephonyManager;

public class AppUtil {

	public static String getActiveActivity(Context ctx) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first running task is read, so an empty task list throws instead of returning
		// null.
		return am.getRunningTasks(1).get(0).topActivity.getClassName();
	}

	public static Object getMetaData(Context ctx, String name) {
		try {
			return ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA).metaData
					.get(name);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

	public static int getAppIcon(Context ctx) {
		return ctx.getApplicationInfo().icon;
	}

	public static int getResourseIdByName(String pkg, String type, String name) {
		try {
			// For example, pkg "com.mailin.ddz", type "id" and name "tvProcess" read a static
			// field of class com.mailin.ddz.R$id; any failure gives 0.
			return Class.forName(pkg + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getImei(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static boolean checkExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
