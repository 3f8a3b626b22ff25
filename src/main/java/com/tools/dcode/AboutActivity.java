/*
 * Shows a title-less about screen whose version label ends up as the app name, a space and the
 * version name from Tools.getAppVersionName, and whose back button just finishes the activity. Its
 * Handler, on any message, starts CaptureActivity in a new task and finishes this screen.
 */
package com.tools.dcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tools.utils.Tools;
import com.zxing.activity.CaptureActivity;

public class AboutActivity extends Activity {

	/**
	 * Intent extra key looked up in onCreate for a version string.
	 */
	public static String CURRENT_VERSION = "version";

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			Intent i = new Intent(AboutActivity.this, CaptureActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		};

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ablout);
		Intent i = getIntent();
		TextView t = (TextView) findViewById(R.id.about_version);
		if (i != null) {
			String version = i.getStringExtra(CURRENT_VERSION);
			if (TextUtils.isEmpty(version))
				t.setText(version);
		}
		String appVersion = Tools.getAppVersionName(this);
		t.setText(getResources().getString(R.string.app_name) + " " + appVersion);
		findViewById(R.id.about_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
