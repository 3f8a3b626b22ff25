/*
 * A manual run rather than an assertion test: it starts a local UpdateServer on a catalogue file,
 * routes HTTP to it with proxy settings, launches the app's launcher activity, and prints the
 * first toast, the screen that follows the splash after 1.5 s, and any update notification the
 * splash posted.
 */
package com.tools.dcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tools.updateserver.UpdateServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its users do, under Robolectric (README: mvn -q test -Dtest=AppStart): the
 * manifest's launcher activity, with the update server stand-in answering from
 * stubs/update-catalogue.json. Prints what shows. Not part of the test run (not named *Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer(new File("stubs/update-catalogue.json"));
		// Java's URL connections read these properties, so the app's plain-HTTP requests to the
		// update host reach the local server.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launcher comes from the manifest's launch intent rather than a named class, so
			// the run follows whatever the manifest declares.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("launcher: " + launcher.getName());
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			// Runs the main looper's delayed work for 1.5 s of simulated time, long enough for the
			// splash to start its next screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			Intent next = shadowOf(app).getNextStartedActivity();
			Class<? extends Activity> shown = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Robolectric.buildActivity(shown, next).setup();
			System.out.println("after 1.5 s: " + shown.getName() + " shown, splash " + (splash.isFinishing() ? "closed" : "open"));
			// The update check runs on its own thread, so notifications are only complete once it
			// has ended.
			UpdateTest.awaitSplashCheck();
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// The notification's remote views are inflated so the version it shows can be
				// read.
				TextView version = n.contentView.apply(app, null).findViewById(R.id.tv_app_version);
				System.out.println("notification: new version " + version.getText() + ", tap opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			}
		} finally {
			// The server stops even when a step throws.
			server.stop();
		}
	}
}
