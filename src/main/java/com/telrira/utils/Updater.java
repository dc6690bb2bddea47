/*
 * Runs an in-app update check: posts params to URL_BASE, reads a JSON reply with message, url and
 * version, and compares version to the caller's versionName. On a mismatch it asks the user on the
 * main thread, downloads the package at url behind a progress dialog, and saves it as temp.apk in
 * the app files directory. It then checks that file against the installed app's package name and
 * signatures and opens the system installer. Outcomes reach the caller through the UpdateInterface
 * callback, and pBar and URL_BASE are static fields shared by every call.
 */
package com.telrira.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Updater {
	/**
	 * Read when checkUpdate runs, so setUrlBase affects only checks started after it.
	 */
	private static String URL_BASE = "http://update.example";
	/**
	 * Assigned in the confirm-button handler; the download callbacks read whatever dialog this
	 * field holds at the moment they run.
	 */
	static ProgressDialog pBar;

	public static void setUrlBase(String urlBase) {
		URL_BASE = urlBase;
	}

	/**
	 * True only when the archive parses, has this app's package name, and its signature set equals
	 * the installed one; sets ignore order and repeats, so archive [A,B] matches installed [B,A],
	 * but [A] does not match [A,B].
	 */
	private static boolean isSignedLikeInstalled(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || !context.getPackageName().equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			// Looks up this app's own package, so the catch below is reached only if the lookup
			// fails.
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * The POST body is params; versionName is compared as a plain string with the server's
	 * version.
	 */
	public static void checkUpdate(RequestParams params, final String versionName,
			final Context context, final UpdateInterface callback) {
		AsyncHttpClient httpClient = new AsyncHttpClient();

		// The request is asynchronous, so checkUpdate returns at once and every result arrives
		// through the handler methods.
		httpClient.post(URL_BASE, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				Log.e("HTTP", "" + statusCode);
				String returnString = "";
				try {
					returnString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					callback.onCancel();
					return;
				}
				// Only status 200 goes on to parsing; any other success status falls to onCancel
				// below.
				if (statusCode == 200) {
					Log.e("", returnString);
					JSONTokener jsonParser = new JSONTokener(returnString);
					JSONObject updateInfo;
					String version;
					final String message;
					final String url;
					try {
						// The reply needs all three keys; a missing one throws JSONException,
						// which ends the check with onCancel.
						updateInfo = (JSONObject) jsonParser.nextValue();
						message = updateInfo.getString("message");
						url = updateInfo.getString("url");
						version = updateInfo.getString("version");
					} catch (JSONException e) {
						Log.e("E", "exception!");
						e.printStackTrace();
						callback.onCancel();
						return;
					}

					Log.e("version", version);

					// Any difference triggers the prompt, including an older server version;
					// "1.10" against "1.2" prompts because the strings differ, not because one is
					// newer.
					if (!versionName.equals(version)) {
						Log.e("", "需要更新");
						// The dialog is built on the main looper because the response callback may
						// not run on the UI thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
						// Not cancelable, so the dialog ends only through one of its two buttons.
						final AlertDialog alertDialog = new AlertDialog.Builder(
								context)
								.setTitle("更新提示")
								.setMessage("发现新版本，是否要更新")
								.setCancelable(false)
								.setPositiveButton("更新",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												pBar = new ProgressDialog(
														context);
												pBar.setTitle("软件更新");
												pBar.setCancelable(false);
												pBar.setMessage(message);
												pBar.show();
												AsyncHttpClient getClient = new AsyncHttpClient();
												// Fetches the server-supplied url; the whole package
												// arrives in memory as responseBody.
												getClient
														.get(url,
																new AsyncHttpResponseHandler() {

																	@Override
																	public void onSuccess(
																			int statusCode,
																			Header[] headers,
																			byte[] responseBody) {
																		Log.e("--",
																				"下载完毕");
																		FileService fService = new FileService(
																				context);
																		try {
																			// The byte[] overload of save writes through
																			// openFileOutput, whose files live under
																			// getFilesDir, so apkFile below names the same file.
																			fService
																					.save("temp.apk",
																							responseBody);
																			String apkFile = context
																					.getFilesDir()
																					.getAbsolutePath()
																					+ "/temp.apk";
																			Log.e("",
																					"文件保存到"
																							+ apkFile);
																			// The progress dialog closes before the check, so
																			// neither branch below leaves it showing.
																			pBar.dismiss();
																			// A mismatched or unparsable package is deleted and
																			// reported as onFail without reaching the installer.
																			if (!isSignedLikeInstalled(
																					context,
																					apkFile)) {
																				new File(apkFile)
																						.delete();
																				callback.onFail();
																				return;
																			}
																			// The APK MIME type routes the view intent to the
																			// package installer; onSuccess means the installer
																			// was launched, not that installation finished.
																			Intent intent = new Intent(
																					Intent.ACTION_VIEW);
																			intent.setDataAndType(
																					Uri.fromFile(new File(
																							apkFile)),
																					"application/vnd.android.package-archive");
																			context.startActivity(intent);
																			callback.onSuccess();
																		} catch (Exception e) {
																			callback.onFail();
																			e.printStackTrace();
																		}

																	}

																	@Override
																	public void onFailure(
																			int statusCode,
																			Header[] headers,
																			byte[] responseBody,
																			Throwable error) {
																		pBar.dismiss();
																		// The failure is reported to the caller only after
																		// the user confirms this error dialog.
																		final AlertDialog alertDialog = new AlertDialog.Builder(
																				context)
																				.setTitle(
																						"错误")
																				.setMessage(
																						"升级失败")
																				.setCancelable(
																						false)
																				.setPositiveButton(
																						"确定",
																						new DialogInterface.OnClickListener() {

																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								dialog.dismiss();
																								callback.onFail();
																							}
																						})
																				.create();

																		alertDialog
																				.show();
																	}

																	@Override
																	public void onProgress(
																			int load,
																			int max) {
																		// A percent format with zero fraction digits: load
																		// 512 of max 2048 gives 0.25, shown as "25%" after
																		// the server message.
																		NumberFormat percentFormat = NumberFormat
																				.getPercentInstance();
																		percentFormat.setMinimumFractionDigits(0);
																		String percent = percentFormat
																				.format((double) load / max);
																		Log.e("DOWNLOAD",
																				percent);
																		pBar.setMessage(message
																				+ percent);
																	}

																});
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Declining the update ends the check with onCancel.
												dialog.dismiss();
												callback.onCancel();
											}
										}).create();

						alertDialog.show();
						}
						});
					} else {
						// A matching version means no update, and the caller is told to go on.
						callback.onContinue();
					}
				} else {
					callback.onCancel();
				}
			}

			// A failed request, whether from the network or an error status, ends the check with
			// onCancel.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Log.e("HTTP", "" + statusCode);
				callback.onCancel();
			}
		});
	}
}
