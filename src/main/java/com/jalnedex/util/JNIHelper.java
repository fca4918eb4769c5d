/*
 * Static entry points that most callers reach without effect, since most bodies are empty;
 * exitGame kills the current process, and nativeLoadAllPlugins runs native code.
 */
package com.jalnedex.util;

public class JNIHelper {

	public static void setUserInfo(long userID, String nickName, int sex,
			int gold, int loginType, int payTime, int regDay)
	{
	}
	//游戏是否通知SDK进行登陆
	public static void onLoginCallBack(boolean isLoginSuccess)
	{
		
	}
	
	public static void exitGame()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static void showNotice(String noticeText)
	{
		
	}
	
	public static void setEntries(int port, String ip)
	{
	}
	
	public static native void nativeLoadAllPlugins();
}
