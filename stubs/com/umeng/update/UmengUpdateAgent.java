/*
 * Stand-in for Umeng's update SDK (not served by any registry). Umeng's update service can't be
 * reached here, so update() asks no server: it reports to the listener, on the main thread, 2 (no
 * Wi-Fi) when the active network is not Wi-Fi, else 3 (time out).
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;

	public static void update(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		final int status = info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 3 : 2;
		// The listener is read when the report arrives, so it may be set after this call.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sListener != null) {
					sListener.onUpdateReturned(status, null);
				}
			}
		});
	}

	/**
	 * No update is ever found here, so there is nothing to pop up either way.
	 */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
		// The response is ignored and the dialog shows only a fixed message, unlike Umeng's SDK,
		// whose update dialog shows the new version's details taken from the response.
		new AlertDialog.Builder(context).setMessage("有新版本可以更新").setPositiveButton(android.R.string.ok, null).show();
	}
}
