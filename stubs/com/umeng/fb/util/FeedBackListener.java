/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): the app's hooks into the
 * feedback screen.
 */
package com.umeng.fb.util;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {

	void onResetFB(Activity activity, Map<String, String> oldInfo, Map<String, String> newInfo);

	void onSubmitFB(Activity activity);
}
