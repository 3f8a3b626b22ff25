/*
 * Small network helpers: a connectivity check, and a GET that reads the whole body through copy,
 * which Download also uses to write an apk into a file.
 */
package com.tools.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class HttpHelper {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs the address and gives the body as UTF-8 text, or null when the request fails.
	 */
	public static String parserHttpResponseToString(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// The body is decoded as UTF-8 whatever the server declares; any failure to open or
			// read gives null, so callers must handle null.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies the stream to its end, then closes it.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// The loop ends when read returns -1 at end of stream; the input is closed in every
			// case, while the output is left to the caller.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
