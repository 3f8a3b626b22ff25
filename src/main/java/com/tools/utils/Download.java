/*
 * Fetches an apk off the main thread and hands it to the package installer: doInBackground streams
 * the first URL into a file at the top of external storage, and onPostExecute, run on the main
 * thread with that result, starts the install view only for a non-null file.
 */
package com.tools.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads an apk to external storage under the given file name, then hands it to the package
 * installer.
 */
public class Download extends AsyncTask<String, Void, File> {

	private final Context mContext;
	private final String mFileName;

	public Download(Context context, String fileName) {
		mContext = context;
		mFileName = fileName;
	}

	@Override
	protected File doInBackground(String... urls) {
		File file = new File(Environment.getExternalStorageDirectory(), mFileName);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Only urls[0] is read, so execute() needs at least one address; copy closes the
				// network stream, and the finally closes the file even when copying fails.
				HttpHelper.copy(new URL(urls[0]).openStream(), out);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed or partial download leaves no file behind, and the null result keeps
			// onPostExecute from starting the installer.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Required because the stored Context need not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
}
