/*
 * Holds one eagerly created shared instance with the app's version name, version code and the
 * integer "aid" and "ch" manifest meta-data values; init must run first, because until then the
 * getters return null or 0.
 */
package com.jalnedex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppData {

	private static AppData instance = new AppData();

	private String verName;
	private int ver;
	private int aid;
	private int ch;

	public static AppData getInstance() {
		return instance;
	}

	public void init(Context ctx) throws NameNotFoundException {
		PackageInfo info = ctx.getPackageManager().getPackageInfo(
				ctx.getPackageName(), 0);
		this.verName = info.versionName;
		this.ver = info.versionCode;
		// A missing meta-data key gives null here, and unboxing that null throws
		// NullPointerException.
		this.aid = (Integer) AppUtil.getMetaData(ctx, "aid");
		this.ch = (Integer) AppUtil.getMetaData(ctx, "ch");
	}

	public String getVerName() {
		return verName;
	}

	public int getVer() {
		return ver;
	}

	public int getAid() {
		return aid;
	}

	public int getCh() {
		return ch;
	}
}
