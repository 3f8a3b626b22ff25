/*
 * Shows a splash screen for 1.5 seconds, then hands off to the scanning screen, CaptureActivity,
 * while two update checks run alongside it. The Umeng agent reports through a listener that may
 * show its own dialog or a toast. A background thread separately fetches this package's record
 * from an update server and compares dotted version numbers. When the server is newer, it posts a
 * status-bar notification that opens UpdateDialogActivity. The delayed handler message is the only
 * path to the next screen, and onDestroy cancels it.
 */
package com.tools.dcode;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.tools.utils.HttpHelper;
import com.tools.utils.Tools;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.zxing.activity.CaptureActivity;

import java.util.Date;

import org.json.JSONObject;

public class MainSplashActivity extends Activity {

    /**
     * Runs on the main thread; any message starts the capture screen and finishes the splash, so
     * the splash is not left on the back stack.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent splashIntent = new Intent(MainSplashActivity.this,
                    CaptureActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(splashIntent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main_splash);
        UmengUpdateAgent.update(this);
        // Auto popup is turned off so that the listener below decides what to show for each status
        // code.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus,
                    UpdateResponse updateInfo) {
                switch (updateStatus) {
                case 0: // has update
                    UmengUpdateAgent.showUpdateDialog(MainSplashActivity.this,
                            updateInfo);
                    break;
                case 1: // has no update
                    break;
                case 2: // none wifi
                    Toast.makeText(MainSplashActivity.this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
                    
                    break;
                case 3: // time out
                    Toast.makeText(MainSplashActivity.this, "超时", Toast.LENGTH_SHORT).show();
                    
                    break;
                }
            }
        });

        // Message what 0 is the one removed in onDestroy; 1500 ms is how long the splash stays
        // visible.
        mHandler.sendEmptyMessageDelayed(0, 1500);
        
        // Network work has to stay off the main thread; the thread keeps a reference to the
        // activity until checkUpdate returns, and its only visible result is a notification.
        new Thread() {
            @Override
            public void run() {
                checkUpdate(MainSplashActivity.this);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending launch if the splash is closed within 1.5 s, so CaptureActivity is
        // not started from a destroyed activity.
        mHandler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * The stored day defaults to 0, which never matches getDate's 1 to 31, so the first run always
     * checks. The day is saved only when an update is found, so while there is no update the
     * server is asked on every launch.
     */
    private void checkUpdate(Context context) {
        // 每天第一次打开时检查更新.
        Date date = new Date();
        int curDay = date.getDate();
        int cacheDay = Tools.getSprInt(context, "showupdate", 0);
        if (HttpHelper.isNetworkAvailable(getApplicationContext())
                && curDay != cacheDay) {
            String url = "http://www.updates.example/ftadapps/apps/admin/eam/searchbypkname/"
                    + getPackageName();
            String result = HttpHelper.parserHttpResponseToString(url);
            try {
                // Any JSON error, including a missing data object or any of the fields read below,
                // lands in the outer catch and no notification is posted.
                JSONObject retobj = new JSONObject(result);
                JSONObject data = retobj.getJSONObject("data");
                data.getString("appName");
                String apkName = data.getString("apkName");
                String intro = data.getString("intro");

                String version = data.getString("version");
                // Parts that are missing stay 0, so a version of "2.1" is compared as 2.1.0.
                int sv1 = 0, sv2 = 0, sv3 = 0; // servers
                int lv1 = 0, lv2 = 0, lv3 = 0; // local
                boolean hasUpdate = false;

                // A non-numeric part makes Integer.valueOf throw; the empty catch then skips the
                // comparison and hasUpdate stays false.
                try {
                    if (!TextUtils.isEmpty(version)) {
                        String[] args = version.split("\\.");
                        if (args.length > 0) {
                            sv1 = Integer.valueOf(args[0]);
                        }
                        if (args.length > 1) {
                            sv2 = Integer.valueOf(args[1]);
                        }
                        if (args.length > 2) {
                            sv3 = Integer.valueOf(args[2]);
                        }
                    }

                    String vName = Tools.getAppVersionName(context);
                    if (!TextUtils.isEmpty(vName)) {
                        String[] args = vName.split("\\.");
                        if (args.length > 0) {
                            lv1 = Integer.valueOf(args[0]);
                        }
                        if (args.length > 1) {
                            lv2 = Integer.valueOf(args[1]);
                        }
                        if (args.length > 2) {
                            lv3 = Integer.valueOf(args[2]);
                        }
                    }

                    // Compares major, then minor, then patch, and a later part only counts when
                    // the earlier ones are not lower. Example: server 1.3.0 against local 1.2.9
                    // fails the first test, then 3 > 2 with 1 >= 1 sets hasUpdate; server 1.2.0
                    // against 2.0.0 sets nothing.
                    if (sv1 > lv1) {
                        hasUpdate = true;
                    } else if (sv2 > lv2 && sv1 >= lv1) {
                        hasUpdate = true;
                    } else if (sv3 > lv3 && sv1 >= lv1 && sv2 >= lv2) {
                        hasUpdate = true;
                    }
                } catch (Exception e) {
                }

                if (hasUpdate) {
                    // 缓存检测时间.
                    Tools.saveSprInt(getApplicationContext(),
                            "showupdate", curDay);
                    Tools.LogD("has new version");
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // Set the icon, scrolling text and timestamp
                    Notification updateNoti = new Notification(
                            R.drawable.ic_launcher,
                            getString(R.string.app_name),
                            System.currentTimeMillis());
                    // Auto-cancel removes the notification once the user taps it.
                    updateNoti.flags = Notification.FLAG_AUTO_CANCEL;
                    RemoteViews contentView = new RemoteViews(getPackageName(),
                            R.layout.layout_noti_update);
                    updateNoti.contentView = contentView;
                    Intent notificationIntent = new Intent(
                            getApplicationContext(), UpdateDialogActivity.class);
                    notificationIntent.putExtra(
                            "version", version);
                    notificationIntent
                            .putExtra("apkName", apkName);
                    notificationIntent.putExtra("intro",
                            intro);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // replaces its extras with the latest version data.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            getApplicationContext(), 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    updateNoti.contentIntent = pendingIntent;
                    // The version text is set on the RemoteViews after it was attached; the fixed
                    // id passed to notify means a later post replaces this notification instead of
                    // adding another.
                    updateNoti.contentView.setTextViewText(R.id.tv_app_version, version);
                    // 发Notification通知
                    nm.notify(493849, updateNoti);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
