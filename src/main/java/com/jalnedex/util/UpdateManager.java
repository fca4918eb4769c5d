/*
 * Checks a server for a newer app package, then downloads, verifies and installs it. checkUpdate
 * posts the version, channel, app and device parameters on a worker thread and stores the JSON
 * reply in fields. It signals updateHandler, which may show the update dialog. Choosing to update
 * calls downloadPackage, which resumes or restarts the file, checks its MD5 and reports progress
 * two ways: every chunk to updateHandler for the progress dialog, and every 500 ms through a timer
 * task to noticeHandler for the notification. On success the package installer is opened and the
 * process exits.
 */
package com.jalnedex.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UpdateManager {
	
	/**
	 * Values of the server's utype field, stored in uType; they decide the dialog text and which
	 * cancel callback runs.
	 */
	private final static int U_TYPE_FORCE = 1;
	private final static int U_TYPE_TIP = 2;
	/**
	 * Values of the uinterval field, deciding how often showUpdateDialog actually shows the
	 * prompt.
	 */
	private final static int U_TIP_INTERVAL_DEFAULT = 0;
	private final static int U_TIP_INTERVAL_LOGIN = 1;
	private final static int U_TIP_INTERVAL_DAY = 2;
	/**
	 * Message codes (msg.what) shared by updateHandler and noticeHandler.
	 */
	private final static int U_CHECK_COMPLETED = 1;
	private final static int U_CHECK_ERROR = 2;
	private final static int U_DOWNLOADING = 3;
	private final static int U_DOWNLOAD_ERROR = 4;
	private final static int U_DOWNLOAD_COMPLETED = 5;
	private final static int U_DOWNLOAD_CANCELED = 6;
	
	/**
	 * Values of the rcode field in the check response; any other value sends no message at all.
	 */
	public final static int RESULT_NO_UPDATE = 1002;
	public final static int RESULT_UPDATE = 1001;
	public final static int RESULT_ERROR = 1003;
	/**
	 * One fixed id, so each notify call replaces the same download notification and cancel removes
	 * it.
	 */
	private final int notificationID = 1;
	
	private NotificationManager notificationManager;
	private Notification notification;
	
	private UpdateCallback callback;
	
	
	private RemoteViews remoteViews;
	private TimerTask task;
	
	private Context ctx;
	private String checkUrl;
	/**
	 * Written by the check thread and read by updateHandler when U_CHECK_COMPLETED arrives.
	 */
	private Boolean hasNew;
	
	/**
	 * Polled by the download loop after each chunk is written; set by cancelDownload.
	 */
	private Boolean canceled;
	
	private ProgressDialog updateProgressDialog;
	
	private String updateInfo;
	private String downUrl;
	private int newVersionCode;
	private String newVersion;
	private String md5;
	
	private int chn;
	private int appId;
	
	private String curVersion;
	private int curVersionCode;
	
	/**
	 * Expected package size in bytes from the server; used for the Range header, the progress
	 * percentage and the already-downloaded test.
	 */
	private long size;
	/**
	 * Percentage 0–100 written by the download thread and read by both handlers.
	 */
	private int progress;
	private int uType;
	private int uInterval;
	/**
	 * Set by the download thread from downUrl; update() needs it and savefolder to locate the
	 * package.
	 */
	private String fileName;
	private File savefolder;
	
	private Toast checkToast;
	
	public interface UpdateCallback{
		public void onForceUpdateCancel();
		public void onTipUpdateCancel();
		public void onDownloadCanceled();
	}
	
	public UpdateManager(Context ctx, UpdateCallback callback) {
		this.ctx = ctx;
		this.callback = callback;
		this.canceled = false;
		init();
	}

	/**
	 * Reads the current version, app id and channel from AppData and the check URL from manifest
	 * meta-data, then prepares the notification and timer. Setup stops at the first exception,
	 * which is only logged.
	 */
	private void init() {
		try {
			this.curVersion = AppData.getInstance().getVerName();
			this.curVersionCode = AppData.getInstance().getVer();
			this.appId = AppData.getInstance().getAid();
			this.chn = AppData.getInstance().getCh();

			checkUrl = (String) AppUtil.getMetaData(ctx,"check_update_url");
			notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notification = new Notification();
			notification.icon = AppUtil.getAppIcon(ctx);
			notification.tickerText = "正在下载更新中...";
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// The notification's tap intent relaunches the class of ctx as a launcher task.
			intent.setClass(ctx, ctx.getClass());
			notification.contentIntent = PendingIntent.getActivity(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			int updateLayoutID = AppUtil.getResourseIdByName(
					ctx.getPackageName(), "layout", "update_noti_progress");
			remoteViews = new RemoteViews(ctx.getPackageName(), updateLayoutID);

			// Drives the periodic noticeHandler refreshes during downloads.
			timer = new Timer();
		} catch (Exception e) {
			Log.e("update", e.getMessage());
		}
	}

	public void setUpdateChechURL(String url) {
		this.checkUrl = url;
	}

	public String getNewVersionName() {
		return newVersion;
	}

	public String getUpdateInfo() {
		return updateInfo;
	}

	public void setChn(int chn) {
		this.chn = chn;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setCheckUrl(String url) {
		this.checkUrl = url;
	}

	@SuppressLint("HandlerLeak")
	Handler updateHandler = new Handler() {
		
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateManager.U_CHECK_ERROR:
				Toast.makeText(ctx,
						ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "update_check_error")),
						Toast.LENGTH_SHORT).show();
				break;
			case UpdateManager.U_CHECK_COMPLETED:
				// checkToast is always created in checkUpdate before the worker starts, so it
				// exists here.
				checkToast.cancel();
				if (hasNew) {
					showUpdateDialog();
				}
				break;
			case UpdateManager.U_DOWNLOADING:
				if (updateProgressDialog != null
						&& updateProgressDialog.isShowing()) {
					updateProgressDialog.setProgress(progress);
				}
				break;

			case UpdateManager.U_DOWNLOAD_COMPLETED:
				downloadCompleted(true, "");
				break;

			case UpdateManager.U_DOWNLOAD_ERROR:
				// msg.obj carries the exception message sent by the download thread.
				downloadCompleted(false, msg.obj.toString());
				break;
			case UpdateManager.U_DOWNLOAD_CANCELED:
				callback.onDownloadCanceled();
				break;
			}
		}
	};
	private Timer timer;

	/**
	 * Resets hasNew, shows the "checking" toast, then performs the request off the calling thread;
	 * results arrive only through updateHandler messages.
	 */
	public void checkUpdate() {
		hasNew = false;
		if (checkToast == null) {
			checkToast = Toast.makeText(ctx,
					ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "update_check_ing")),
					Toast.LENGTH_SHORT);
		}
		checkToast.show();
		new Thread() {
			@Override
			public void run() {
				try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("ver", String
								.valueOf(curVersionCode)));
						params.add(new BasicNameValuePair("ch", String
								.valueOf(chn)));
						params.add(new BasicNameValuePair("aid", String
								.valueOf(appId)));
						params.add(new BasicNameValuePair("did", AppUtil.getImei(ctx)));
						params.add(new BasicNameValuePair("vern", curVersion));

						String resp = NetUtil.httpPost(checkUrl, params);
						Log.i("UPDATE", "resp:" + resp);
						JSONObject datas = new JSONObject(resp);
						if (datas != null) {
							try {
								int resultCode = datas.getInt("rcode");
								// For an rcode outside the three known values no message is sent,
								// so no dialog appears and the toast simply times out.
								switch (resultCode) {
								case UpdateManager.RESULT_NO_UPDATE:
									hasNew = false;
									updateHandler.sendEmptyMessage(UpdateManager.U_CHECK_COMPLETED);
									break;
								case UpdateManager.RESULT_ERROR:
									updateHandler.sendEmptyMessage(UpdateManager.U_CHECK_ERROR);
									break;
								case UpdateManager.RESULT_UPDATE:
									JSONObject result = datas.getJSONObject("rmsg");
									// The version arrives as a string; a missing key or a
									// non-numeric value falls into the inner catch, which blanks
									// the version fields and reports a check error.
									newVersionCode = Integer.parseInt(result.getString("ver"));
									newVersion = result.getString("vern");
									updateInfo = result.getString("udesc");
									downUrl = result.getString("downurl");
									size = result.getLong("size");
									uType = result.getInt("utype");
									md5 = result.getString("md5");
									uInterval = result.getInt("uinterval");
									
									hasNew = true;
									updateHandler.sendEmptyMessage(UpdateManager.U_CHECK_COMPLETED);
									break;
								}
							} catch (Exception e) {
								newVersionCode = -1;
								newVersion = "";
								updateInfo = "";
								updateHandler.sendEmptyMessage(UpdateManager.U_CHECK_ERROR);
							}
						}
				} catch (Exception e) {
					updateHandler.sendEmptyMessage(UpdateManager.U_CHECK_ERROR);
				}
			}
		}.start();
	}

	/**
	 * Opens the system package installer on the saved file, and relies on downloadPackage having
	 * already set savefolder and fileName.
	 */
	public void update() {
		notificationManager.cancel(notificationID);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(savefolder, fileName);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@SuppressLint("HandlerLeak")
	Handler noticeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateManager.U_DOWNLOADING:
				remoteViews.setTextViewText(AppUtil.getResourseIdByName(
						ctx.getPackageName(), "id", "tvProcess"), "已下载"
						+ progress + "%");
				remoteViews.setProgressBar(AppUtil.getResourseIdByName(
						ctx.getPackageName(), "id", "pbDownload"), 100,
						progress, false);
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;

			case UpdateManager.U_DOWNLOAD_COMPLETED:
				// Stops the periodic task first, so a later tick cannot overwrite the final text
				// with a progress percentage.
				cancelNoticeTask();
				remoteViews.setTextViewText(AppUtil.getResourseIdByName(
						ctx.getPackageName(), "id", "tvProcess"), "下载完成");
				remoteViews.setProgressBar(AppUtil.getResourseIdByName(
						ctx.getPackageName(), "id", "pbDownload"), 100, 100,
						false);
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;
			case UpdateManager.U_DOWNLOAD_CANCELED:
				cancelNoticeTask();
				remoteViews.setTextViewText(AppUtil.getResourseIdByName(
						ctx.getPackageName(), "id", "tvProcess"), "已取消");
				notification.contentView = remoteViews;
				notificationManager.notify(notificationID, notification);
				break;

			case UpdateManager.U_DOWNLOAD_ERROR:
				cancelNoticeTask();
				notificationManager.cancel(notificationID);
				break;
			}
		}

	};

	/**
	 * A fresh TimerTask is built on each call because java.util.Timer rejects a task that was
	 * already scheduled or cancelled, and a retry would otherwise throw.
	 */
	public void downloadPackage() {
		canceled = false;
		task = new TimerTask() {
			@Override
			public void run() {
				UpdateManager.this.noticeHandler
						.sendEmptyMessage(UpdateManager.U_DOWNLOADING);
			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					long lReadedLength = 0;
					if (AppUtil.checkExistSDCard()) {
						// External storage is used when present; otherwise a private "update"
						// directory opened world-readable.
						savefolder = Environment.getExternalStorageDirectory();
					} else {
						savefolder = ctx.getDir("update",
								Context.MODE_WORLD_READABLE);
					}

					URL url = new URL(downUrl);
					// The file name is the text after the last slash, e.g. ".../pkg/game.apk"
					// gives "game.apk", so the same URL resumes into the same file.
					fileName = downUrl
							.substring(downUrl.lastIndexOf("/") + 1);
					File file = new File(savefolder, fileName);

					if (file.exists())
						lReadedLength = file.length();

					// A file already at the expected size is accepted without any network access
					// if its MD5 matches or no MD5 was supplied; otherwise the download restarts
					// from byte 0.
					if (lReadedLength == size) {
						String existFileMd5 = FileUtil.getFileMD5(file);
						if (md5 == null || md5.length() == 0 || md5.equals(existFileMd5)) {
							progress = 100;
							updateHandler
									.sendEmptyMessage(UpdateManager.U_DOWNLOAD_COMPLETED);
							noticeHandler
									.sendEmptyMessage(UpdateManager.U_DOWNLOAD_COMPLETED);
							return;
						}
						lReadedLength = 0;
					}

					// 从已下载的位置继续下载
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					// Asks only for the missing part, e.g. 4096 of 10000 bytes already saved gives
					// "bytes=4096-10000".
					connection.addRequestProperty("Range", "bytes="
							+ lReadedLength + "-" + size);
					connection.connect();
					// Any reply other than 206 Partial Content carries the whole body, so writing
					// restarts at offset 0.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
						lReadedLength = 0;

					InputStream is = connection.getInputStream();
					// Opening in "rw" mode keeps the existing bytes; seek positions the writes
					// just after the part already saved.
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					fos.seek(lReadedLength);

					int l = -1;
					byte[] buffer = new byte[512];

					while (true) {
						l = is.read(buffer);

						lReadedLength += l;
						// Percentage of size read so far, e.g. 2560 of 10240 bytes gives 25.
						progress = (int) (((float) lReadedLength / size) * 100);

						updateHandler
								.sendMessage(updateHandler
										.obtainMessage(UpdateManager.U_DOWNLOADING));
						// At end of stream the whole file's MD5 is compared when one was given; a
						// mismatch is thrown as an IOException and so follows the normal error
						// path.
						if (l <= 0) {
							if (md5 != null && md5.length() > 0 && !md5.equals(FileUtil.getFileMD5(file)))
								throw new IOException("md5 mismatch");
							updateHandler
									.sendEmptyMessage(UpdateManager.U_DOWNLOAD_COMPLETED);
							noticeHandler
									.sendEmptyMessage(UpdateManager.U_DOWNLOAD_COMPLETED);
							break;
						}
						fos.write(buffer, 0, l);
						// Cancellation is checked only after a chunk is written, so the loop stops
						// at most one 512-byte read later.
						if (canceled)
							break;
					}
					if (canceled) {
						updateHandler.sendEmptyMessage(UpdateManager.U_DOWNLOAD_CANCELED);
						noticeHandler.sendEmptyMessage(UpdateManager.U_DOWNLOAD_CANCELED);
					}
					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UpdateManager.U_DOWNLOAD_ERROR, e.getMessage()));
					noticeHandler.sendMessage(noticeHandler.obtainMessage(UpdateManager.U_DOWNLOAD_ERROR, e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					updateHandler.sendMessage(updateHandler.obtainMessage(UpdateManager.U_DOWNLOAD_ERROR, e.getMessage()));
					noticeHandler.sendMessage(noticeHandler.obtainMessage(UpdateManager.U_DOWNLOAD_ERROR, e.getMessage()));
				}
			}
		}.start();
		// Starts the notification refresh immediately, repeating every 500 ms until
		// cancelNoticeTask stops it.
		timer.schedule(task, 0, 500);
	}

	public void cancelDownload() {
		canceled = true;
	}

	private void cancelNoticeTask() {
		if (task != null) {
			task.cancel();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void showUpdateDialog() {
		Boolean isShow = false;
		switch (this.uInterval) {
		case U_TIP_INTERVAL_DEFAULT:
			isShow = true;
			break;
		case U_TIP_INTERVAL_LOGIN:
			isShow = true;
			break;
		case U_TIP_INTERVAL_DAY:
			SharedPreferences spf = ctx.getSharedPreferences("ddz", Context.MODE_PRIVATE);
			String tipDay = spf.getString("tip_day", "");
			// In SimpleDateFormat, "D" is the day of the year, so the stored string is year, month
			// and day of the year.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMDD");
			String nowDate = sdf.format(new Date());
			int updateVerCode = spf.getInt("update_ver_code", 0); 
			if((!tipDay.equals(nowDate) && newVersionCode == updateVerCode) || newVersionCode != updateVerCode)
			{
				isShow = true;
				spf.edit().putString("tip_day", nowDate).putInt("update_ver_code", newVersionCode).commit();
			}
			break;
		}
		if (isShow) {
			String msg = "";
			String title = ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(),"string", "dialog_force_update_title")).toString();
			// For a forced update the force message is put ahead of the server's description;
			// other types show the description alone.
			if(uType == U_TYPE_FORCE){
				msg = ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_force_update_msg")).toString();
			}
			Log.i("update",updateInfo);
			msg += updateInfo;
			DialogUtil.Confirm(
					ctx,
					title, msg,
					ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_update_btnupdate")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The progress dialog is created only when the user chooses to update;
							// U_DOWNLOADING updates it while it is showing.
							updateProgressDialog = new ProgressDialog(ctx);
							updateProgressDialog.setMessage(ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(),"string", "dialog_downloading_msg")));
							updateProgressDialog.setIndeterminate(false);
							updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							updateProgressDialog.setMax(100);
							updateProgressDialog.setProgress(0);
							updateProgressDialog.show();
							updateProgressDialog.setCanceledOnTouchOutside(false);
							
							downloadPackage();
						}
					},
					ctx.getText(AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_update_btnnext")),
					false, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The "next" button reports the cancel through the callback matching
							// uType; any other uType value does nothing.
							switch (uType) {
							case U_TYPE_FORCE:
								callback.onForceUpdateCancel();
								break;
							case U_TYPE_TIP:
								callback.onTipUpdateCancel();
								break;
							}
						}
					});
		}
	}

	/**
	 * Dismisses the progress dialog. On success it opens the installer and ends the process at
	 * once. On failure it offers a retry, which reshows the existing progress dialog and calls
	 * downloadPackage again, resuming from the saved bytes.
	 */
	private void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
		if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
			updateProgressDialog.dismiss();
		}
		if (sucess) {
			update();
			System.exit(0);
		} else {
			DialogUtil.Confirm(
					ctx,
					AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_error_title"),
					AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_downfailed_msg"),
					AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_downfailed_btndown"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateProgressDialog.show();
							downloadPackage();
						}
					},
					AppUtil.getResourseIdByName(ctx.getPackageName(), "string", "dialog_downfailed_btnnext"),
					false, null);
		}
	}

}
