package com.mailin.ddz.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.jalnedex.util.UpdateManager;
import com.mailin.ddz.R;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpdateServer server;
	/**
	 * Seed 1 in setUp fills this the same way on every run, so the served bytes and their MD5
	 * never change.
	 */
	private byte[] pkgData = new byte[2000000];
	private File pkg;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(pkgData);
		// The server puts this name in the download URL, and updateFile expects the app to save
		// under the same name.
		pkg = tmp.newFile("ddz_2.apk");
		Files.write(pkg.toPath(), pkgData);
		// System.exit throws instead of ending the test JVM
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@After
	public void tearDown() {
		System.setSecurityManager(null);
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the update manager's threads have ended and their messages are handled. */
	private static void awaitUpdate() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Only threads whose class is declared inside UpdateManager are joined, each for at most 5
		// seconds; the first idle lets queued work start them, and the second handles what they
		// posted back.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getEnclosingClass() == UpdateManager.class) {
				t.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void serve(int ver, int utype, int uinterval) throws Exception {
		// The old server must stop first, since the new one binds the same port.
		if (server != null) {
			server.stop();
		}
		// App id 101 and version name "2.0" are fixed; only version, update type and interval vary
		// between tests.
		server = new UpdateServer(8090, 101, ver, "2.0", utype, uinterval, "修复若干问题", pkg);
	}

	private AlertDialog start(int ver, int utype, int uinterval) throws Exception {
		serve(ver, utype, uinterval);
		activity = Robolectric.setupActivity(MainActivity.class);
		awaitUpdate();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return ((TextView) shadowOf(nm).getNotification(1).contentView.apply(activity, null)
				.findViewById(R.id.tvProcess)).getText().toString();
	}

	private void awaitExit() throws InterruptedException {
		// Passes only if System.exit(0) runs on the main thread during one of awaitUpdate's idles,
		// where the security manager's exception reaches this catch.
		try {
			awaitUpdate();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startChecksForUpdateAndShowsDialog() throws Exception {
		// Server version 2 is above the app's version 1, so an update of type 2 with interval 0 is
		// offered.
		AlertDialog dialog = start(2, 2, 0);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\ndialog: " + shadowOf(dialog).getTitle()
				+ " / " + message(dialog) + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		// TreeMap sorts the keys so send order does not matter; did arrives without a value, which
		// the server stores as null.
		assertEquals("{aid=101, ch=1, did=null, ver=1, vern=1.0}", new TreeMap<>(server.lastCheck).toString());
		assertEquals("修复若干问题", message(dialog));
	}

	@Test
	public void checkResults() throws Exception {
		assertEquals(null, start(1, 2, 0));
		// App id 7 does not match the server's 101, so the check fails and the failure toast
		// appears.
		activity.updateManager.setAppId(7);
		activity.updateManager.checkUpdate();
		awaitUpdate();
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
		activity.updateManager.setAppId(101);
		// Pointing the check at the package download gives an answer that is not a check reply,
		// and the later round with the server stopped cannot connect; both end in the same toast.
		activity.updateManager.setCheckUrl("http://127.0.0.1:8090/download/ddz_2.apk");
		activity.updateManager.checkUpdate();
		awaitUpdate();
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
		server.stop();
		server = null;
		activity.updateManager.checkUpdate();
		awaitUpdate();
		assertEquals("检查更新失败", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void dailyTipShowsOncePerDayAndVersion() throws Exception {
		// With interval 2, a repeated check for the same version shows no new dialog, while
		// version 3 does.
		AlertDialog first = start(2, 2, 2);
		activity.updateManager.checkUpdate();
		awaitUpdate();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		serve(3, 2, 2);
		activity.updateManager.checkUpdate();
		awaitUpdate();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void declinedTipLetsGameGoOn() throws Exception {
		click(start(2, 2, 0), AlertDialog.BUTTON_NEGATIVE);
		awaitUpdate();
		assertTrue(ShadowLog.getLogsForTag("update").stream().anyMatch(l -> l.msg.equals("tip update canceled")));
	}

	@Test
	public void declinedForceUpdateEndsGame() throws Exception {
		AlertDialog dialog = start(2, 1, 0);
		assertEquals(activity.getString(R.string.dialog_force_update_msg) + "修复若干问题", message(dialog));
		// Declining a forced update must end in exit code 0 and a killed process.
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		awaitExit();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private File updateFile() {
		return new File(activity.getDir("update", Context.MODE_PRIVATE), "ddz_2.apk");
	}

	private File saved(byte[] existing) throws Exception {
		File file = updateFile();
		Files.write(file.toPath(), existing);
		return file;
	}

	private void assertInstalled(File file) throws Exception {
		awaitExit();
		assertArrayEquals(pkgData, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(file), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadResumesPartialFileAndInstalls() throws Exception {
		AlertDialog dialog = start(2, 2, 0);
		// The first 1000 bytes are already saved; the result must still match the package byte for
		// byte.
		File file = saved(Arrays.copyOf(pkgData, 1000));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertInstalled(file);
		// The progress dialog is the second dialog shown, after the tip, and it must reach at
		// least 99.
		assertTrue(((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).getProgress() >= 99);
	}

	@Test
	public void completeFileIsNotFetchedAgain() throws Exception {
		AlertDialog dialog = start(2, 2, 0);
		// A complete, matching file is saved and the served one is deleted, so any fetch would get
		// 404; installing proves that no fetch happened.
		File file = saved(pkgData);
		pkg.delete();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertInstalled(file);
	}

	@Test
	public void downloadErrorShowsRetryDialog() throws Exception {
		AlertDialog dialog = start(2, 2, 0);
		// Without the package the download gets 404; the failure dialog appears and the progress
		// dialog is closed.
		pkg.delete();
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		awaitUpdate();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载失败", shadowOf(error).getTitle().toString());
		assertEquals(activity.getString(R.string.dialog_downfailed_msg), message(error));
		assertTrue(!ShadowDialog.getShownDialogs().get(1).isShowing());
		// a download that does not match the checksum is not installed
		byte[] damaged = pkgData.clone();
		// Changing one byte keeps the size but changes the MD5 that the check reported.
		damaged[0]++;
		Files.write(pkg.toPath(), damaged);
		click(error, AlertDialog.BUTTON_POSITIVE);
		awaitUpdate();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(error, again);
		// and the damaged file, though complete, is fetched again
		Files.write(pkg.toPath(), pkgData);
		click(again, AlertDialog.BUTTON_POSITIVE);
		assertInstalled(updateFile());
	}

	@Test
	public void wholeAnswerToRangeReplacesPartialFile() throws Exception {
		AlertDialog dialog = start(2, 2, 0);
		// The server now ignores Range and sends the whole package with 200; appending it to the
		// 1000 saved bytes would make the file too long.
		server.ranges = false;
		File file = saved(Arrays.copyOf(pkgData, 1000));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertInstalled(file);
	}

	@Test
	public void cancelStopsDownloadAndALaterOneCompletes() throws Exception {
		click(start(2, 2, 0), AlertDialog.BUTTON_POSITIVE);
		// the stand-in answers the download only once it has been canceled
		synchronized (server) {
			shadowOf(Looper.getMainLooper()).idle();
			activity.updateManager.cancelDownload();
		}
		awaitUpdate();
		assertTrue(ShadowLog.getLogsForTag("update").stream().anyMatch(l -> l.msg.equals("download canceled")));
		// The progress notification shows the canceled label, and the partial file stays shorter
		// than the package.
		assertEquals("已取消", notificationText());
		assertTrue(updateFile().length() < pkgData.length);
		activity.updateManager.downloadPackage();
		assertInstalled(updateFile());
	}

	/** Sends a connectivity broadcast with only the given type connected; returns what the listener logged. */
	private List<String> network(int type) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each type gets connection info that is connected only when it equals type, so -1 leaves
		// neither connected.
		for (int t : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(null, t, 0, true,
					t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		}
		ShadowLog.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowLog.getLogsForTag("NetListener").stream().map(l -> l.msg)
				.filter(m -> m.startsWith("network is")).collect(Collectors.toList());
	}

	@Test
	public void networkChangesAreLoggedOnceWhileOnTop() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(activity, MainActivity.class);
		// The logged output depends on which activity is on top, so the task list is set to show
		// MainActivity there.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// The first change is logged as coming from 3G; a repeated mobile state logs nothing, and
		// losing all connections logs lost.
		assertEquals(Arrays.asList("network is 3G to wifi", "network is wifi"), network(ConnectivityManager.TYPE_WIFI));
		assertEquals(Arrays.asList("network is wifi to 3G", "network is 3G"), network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(Arrays.asList(), network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(Arrays.asList("network is lost"), network(-1));
		task.topActivity = new ComponentName(activity, Activity.class);
		assertEquals(Arrays.asList(), network(ConnectivityManager.TYPE_WIFI));
	}
}
