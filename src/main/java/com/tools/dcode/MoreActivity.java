/*
 * Settings-style screen offering feedback, rating in an app store, an update check and an about
 * page, and showing the installed version name. On creation a background thread asks
 * Tools.checkAppUpdate for a result, stores it in hasNewVersion and signals mHandler. The handler
 * runs on the main thread and shows or hides the new-version marker. Clicks go through one onClick
 * switch on view ids, and Umeng analytics is told of each resume and pause.
 */
package com.tools.dcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.util.FeedBackListener;

import java.util.Map;

public class MoreActivity extends Activity implements View.OnClickListener,
        FeedBackListener {

    private TextView mCurVersion;
    private View mBack;
    private View mVersionView;
    private View mVersionNew;

    private boolean hasNewVersion = false;
    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        findViewById(R.id.more_feedback).setOnClickListener(this);
        findViewById(R.id.more_rate).setOnClickListener(this);
        findViewById(R.id.more_about).setOnClickListener(this);
        mVersionView = findViewById(R.id.more_update);
        mVersionView.setOnClickListener(this);
        mVersionNew = findViewById(R.id.more_update_new);
        mCurVersion = (TextView) findViewById(R.id.more_update_version);
        mBack = findViewById(R.id.more_back_btn);
        mBack.setOnClickListener(this);

        appVersion = Tools.getAppVersionName(this);
        mCurVersion.setText(appVersion);

        // The check runs off the main thread; views are only touched later, in mHandler on the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                hasNewVersion = Tools.checkAppUpdate(getApplicationContext());
                // mHandler is set by its field initializer when the activity is constructed,
                // before onCreate runs, so it is already assigned here.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so analytics can time each visit.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Both feedback callbacks are required by FeedBackListener and do nothing; the listener is
     * registered in toUmengFeedBack.
     */
    @Override
    public void onResetFB(Activity activity, Map<String, String> oldInfo,
            Map<String, String> newInfo) {
    }

    @Override
    public void onSubmitFB(Activity activity) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.more_back_btn:
            finish();
            break;

        case R.id.more_feedback:
            toUmengFeedBack();
            break;
        case R.id.more_rate:
            toAppMarket();
            break;
        case R.id.more_update:
            Tools.showAppUpdate(this);
            break;
        case R.id.more_about:
            toAboutActivity();
            break;

        default:
            break;
        }
    }

    private void toUmengFeedBack() {
        // Replies to feedback are announced in the notification bar, and the listener is set
        // before the feedback screen opens.
        UMFeedbackService.enableNewReplyNotification(this,
                NotificationType.NotificationBar);
        UMFeedbackService.setFeedBackListener(this);
        UMFeedbackService.openUmengFeedbackSDK(this);
    }

    private void toAppMarket() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // market: URIs are handled only by installed store apps; with none, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        it.setData(Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有找到应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    private void toAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        // Reuses the version name read in onCreate instead of looking it up again.
        intent.putExtra(AboutActivity.CURRENT_VERSION, appVersion);
        startActivity(intent);
    }

    /**
     * The message content is ignored; every message just reflects hasNewVersion on the marker
     * view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (hasNewVersion) {
                mVersionNew.setVisibility(View.VISIBLE);
            } else {
                mVersionNew.setVisibility(View.GONE);
            }
        }
    };
}
