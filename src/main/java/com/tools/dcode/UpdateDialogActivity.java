/*
 * Shows an update prompt with the version and intro text taken from intent extras. Every time it
 * opens, it also stores the current day of the month through Tools.saveSprInt under "showupdate".
 * Confirming starts a Download for apkName, named after the app and the version. Either button
 * closes the screen.
 */
package com.tools.dcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.tools.utils.Download;
import com.tools.utils.Tools;

import java.util.Date;

public class UpdateDialogActivity extends Activity implements OnClickListener{
	
	private String version;
	private String apkName;
	
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatedialog);
		
		// Any of these extras may be missing. A null version or intro leaves the layout's own text
		// in place.
		version = getIntent().getStringExtra("version");
		apkName = getIntent().getStringExtra("apkName");
		String intro = getIntent().getStringExtra("intro");
		
		TextView tv_dialog_content = (TextView) findViewById(R.id.tv_dialog_content);
		TextView tv_app_version = (TextView)findViewById(R.id.tv_app_version);
		View btn_dialog_ok = findViewById(R.id.btn_dialog_ok);
		View btn_dialog_cancel = findViewById(R.id.btn_dialog_cancel);
		
		if (tv_dialog_content != null && intro != null){
			tv_dialog_content.setText(intro);
		}
		
		if (tv_app_version != null && version != null) {
			tv_app_version.setText(version);
		}
		
		btn_dialog_cancel.setOnClickListener(this);
		btn_dialog_ok.setOnClickListener(this);
		
		Date myDate = new Date();   
		// getDate returns the day of the month from 1 to 31, so on the fifteenth the value 15 is
		// saved.
		int curDay = myDate.getDate(); 
		Tools.saveSprInt(getApplicationContext(), "showupdate", curDay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_dialog_cancel:
			finish();
			break;
		case R.id.btn_dialog_ok:
			try {
				// The download is labelled as app_name plus "_" plus the version, for example
				// "<app>_2.1", and apkName is its execute argument. The screen closes whether or
				// not starting the download throws.
				new Download(getApplicationContext(), getString(R.string.app_name) + "_" + version).execute(apkName);
			} catch (Exception e) {
			}
			finish();
			break;
		}
	}
}
