/*
 * Runs Updater against an HTTP update server in a separate JVM, so the check and the download go
 * over a real socket. Each test starts that server offering a version, calls checkUpdate with
 * installed version "1.0", and answers the prompt dialogs by their titles and button labels. The
 * test keeps idling the main Looper so that dialogs and callbacks posted there can run. Every
 * UpdateInterface callback lands in one queue that the assertions read, and the server process is
 * destroyed after each test.
 */
package com.telrira.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Filled from whichever thread Updater calls back on, and drained by nextCallback with timed
	 * polls, so callbacks from the background check reach the test thread in order.
	 */
	private final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();
	private final UpdateInterface callback = new UpdateInterface() {
		public void onSuccess() { callbacks.add("onSuccess"); }
		public void onFail() { callbacks.add("onFail"); }
		public void onCancel() { callbacks.add("onCancel"); }
		public void onContinue() { callbacks.add("onContinue"); }
	};
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private Process server;
	private File apk;
	private String serverUrl;

	@After
	public void stopServer() {
		// In failedCheckCancels the process has already been destroyed and waited for before this
		// runs.
		server.destroy();
	}

	/** Starts the stand-in update server offering serverVersion and points Updater at it. */
	private void startServer(String serverVersion) throws Exception {
		apk = folder.newFile("game.apk");
		Files.write(apk.toPath(), "new game".getBytes("UTF-8"));
		int port;
		// Binding port 0 gets a free port from the OS; the socket is closed again at once so the
		// server JVM can bind that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub as a single-file source program on the same JDK, passing port, offered
		// version, APK path and prompt message in the order it reads them.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				"" + port, serverVersion, apk.getPath(), "新版本").redirectErrorStream(true).start();
		// Blocks until the server prints its listening line. Because stderr is merged, a startup
		// error also unblocks it instead of hanging the test.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		serverUrl = "http://127.0.0.1:" + port;
		// The stub answers this path with JSON whose url points back at the APK's own file name on
		// the same host.
		Updater.setUrlBase(serverUrl + "/update");
	}

	/** Calls checkUpdate as a game does, from a thread with no Looper (its GL thread). */
	private void checkUpdate() {
		new Thread(new Runnable() {
			public void run() {
				// Installed version "1.0" is compared with the server's version: "1.0" leads to
				// onContinue, and "2.0" leads to the update prompt.
				Updater.checkUpdate(new RequestParams("game", "demo"), "1.0", activity, callback);
			}
		}).start();
	}

	private AlertDialog awaitDialog(String title, String message) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 s. Each round idles the main Looper so a dialog
		// posted by the background thread gets shown.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Matching on title skips an older dialog still reported as latest, such as the prompt
			// before the error dialog in failedDownloadShowsErrorAndFails.
			if (dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle())) {
				assertEquals(message, shadowOf(dialog).getMessage());
				return dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private void click(AlertDialog dialog, int button, String label) {
		assertEquals(label, dialog.getButton(button).getText());
		dialog.getButton(button).performClick();
	}

	/** Waits for the next callback, running what the main thread is handed meanwhile. */
	private String nextCallback() throws InterruptedException {
		String next = null;
		// Up to 400 polls of 50 ms, about 20 s. On timeout it returns null, which the caller's
		// assertEquals then reports.
		for (int i = 0; i < 400 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = callbacks.poll(50, TimeUnit.MILLISECONDS);
		}
		return next;
	}

	/**
	 * Accepts a newer version whose APK is signed with apkKey, the installed app's key being 0a0b
	 * (what the installer reads from each, stated for Robolectric), and returns the callback.
	 */
	private String updateSignedWith(String apkKey) throws Exception {
		startServer("2.0");
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] { new Signature(apkKey) };
		// Set before the download so that Robolectric returns this signature for the file at that
		// path when the installer inspects it.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded().getPath(), archive);
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b") };
		checkUpdate();
		click(awaitDialog("更新提示", "发现新版本，是否要更新"), AlertDialog.BUTTON_POSITIVE, "更新");
		return nextCallback();
	}

	private File downloaded() {
		return new File(activity.getFilesDir(), "temp.apk");
	}

	@Test
	public void sameVersionContinuesWithoutDialog() throws Exception {
		startServer("1.0");
		checkUpdate();
		assertEquals("onContinue", nextCallback());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionPromptsAndCancelCancels() throws Exception {
		startServer("2.0");
		checkUpdate();
		AlertDialog prompt = awaitDialog("更新提示", "发现新版本，是否要更新");
		click(prompt, AlertDialog.BUTTON_NEGATIVE, "取消");
		assertEquals("onCancel", nextCallback());

		// The test thread is Robolectric's main thread, so this covers the caller that already has
		// a Looper; the server still offers 2.0.
		Updater.checkUpdate(new RequestParams("game", "demo"), "1.0", activity, callback); // from the main thread
		click(awaitDialog("更新提示", "发现新版本，是否要更新"), AlertDialog.BUTTON_NEGATIVE, "取消");
		assertEquals("onCancel", nextCallback());
	}

	@Test
	public void updateDownloadsApkSignedLikeTheAppAndStartsItsInstall() throws Exception {
		assertEquals("onSuccess", updateSignedWith("0a0b"));
		assertEquals("new game", new String(Files.readAllBytes(downloaded().toPath()), "UTF-8"));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloaded()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void updateSignedByAnotherKeyIsDeletedAndFails() throws Exception {
		assertEquals("onFail", updateSignedWith("0c0d"));
		assertFalse(downloaded().exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void failedDownloadShowsErrorAndFails() throws Exception {
		startServer("2.0");
		checkUpdate();
		AlertDialog prompt = awaitDialog("更新提示", "发现新版本，是否要更新");
		// Removing the file after the prompt makes the stub answer the download with 404.
		assertTrue(apk.delete());
		click(prompt, AlertDialog.BUTTON_POSITIVE, "更新");
		click(awaitDialog("错误", "升级失败"), AlertDialog.BUTTON_POSITIVE, "确定");
		assertEquals("onFail", nextCallback());
	}

	@Test
	public void failedCheckCancels() throws Exception {
		startServer("2.0");
		// Pointing the check at the APK path returns the bytes "new game" instead of the JSON the
		// check expects.
		Updater.setUrlBase(serverUrl + "/" + apk.getName());
		checkUpdate();
		assertEquals("not that JSON", "onCancel", nextCallback());

		server.destroy();
		// Waiting for exit ensures nothing listens on the port when the second check connects.
		server.waitFor();
		Updater.setUrlBase(serverUrl + "/update");
		checkUpdate();
		assertEquals("nothing listening", "onCancel", nextCallback());
	}
}
