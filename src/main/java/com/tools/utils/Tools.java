/*
 * App-wide helpers: the version name, integer settings in the "config" preferences file,
 * debug-only logging, and the update check. checkAppUpdate and showAppUpdate both go through
 * getNewVersion, which fetches this package's record with HttpHelper and compares its version with
 * the installed versionName through parseVersion. Both do their network request on the calling
 * thread.
 */
package com.tools.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tools.dcode.BuildConfig;
import com.tools.dcode.R;
import com.tools.dcode.UpdateDialogActivity;

import org.json.JSONObject;

public class Tools {

	private static final String TAG = "dcode";
	private static final String CONFIG = "config";
	// The address that MainSplashActivity asks for the app's record too.
	private static final String UPDATE_URL = "http://www.updates.example/ftadapps/apps/admin/eam/searchbypkname/";

	/**
	 * The manifest's versionName, or "" when the package can't be read.
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static int getSprInt(Context context, String key, int defValue) {
		return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void saveSprInt(Context context, String key, int value) {
		// commit() writes before returning, so a following getSprInt sees the new value.
		context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void LogD(String msg) {
		// Release builds log nothing.
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * True when the update server has a newer version than the installed one; false with no
	 * network or on any error.
	 */
	public static boolean checkAppUpdate(Context context) {
		// The network check comes first, so no request is made while offline.
		return HttpHelper.isNetworkAvailable(context) && getNewVersion(context) != null;
	}

	/**
	 * Opens UpdateDialogActivity for a newer version, else toasts why there is none.
	 */
	public static void showAppUpdate(Context context) {
		if (!HttpHelper.isNetworkAvailable(context)) {
			Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject data = getNewVersion(context);
		if (data == null) {
			Toast.makeText(context, R.string.update_no, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(context, UpdateDialogActivity.class);
		// optString gives "" for a missing key, so the dialog always gets three non-null extras.
		intent.putExtra("version", data.optString("version"));
		intent.putExtra("apkName", data.optString("apkName"));
		intent.putExtra("intro", data.optString("intro"));
		context.startActivity(intent);
	}

	/**
	 * The server's record of this app when its version is newer than the installed one, else null.
	 * Versions are compared part by part, major first, a missing part counting as 0.
	 */
	private static JSONObject getNewVersion(Context context) {
		try {
			String result = HttpHelper.parserHttpResponseToString(UPDATE_URL + context.getPackageName());
			// A null body, or one without a data object, throws here, and the catch turns every
			// such failure into null.
			JSONObject data = new JSONObject(result).getJSONObject("data");
			int[] server = parseVersion(data.getString("version"));
			int[] local = parseVersion(getAppVersionName(context));
			// The first differing part decides: server 1.2.0 against local 1.10.0 compares 2 with
			// 10 and gives null, while 2.0.0 against 1.0.0 gives the record; equal versions fall
			// through to null.
			for (int i = 0; i < server.length; i++) {
				if (server[i] != local[i]) {
					return server[i] > local[i] ? data : null;
				}
			}
		} catch (Exception e) {
			// no answer, no record or a version that is not a number
		}
		return null;
	}

	private static int[] parseVersion(String version) {
		int[] ret = new int[3];
		if (!TextUtils.isEmpty(version)) {
			String[] args = version.split("\\.");
			for (int i = 0; i < args.length && i < ret.length; i++) {
				ret[i] = Integer.valueOf(args[i]);
			}
		}
		return ret;
	}
}
