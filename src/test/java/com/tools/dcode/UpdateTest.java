/*
 * Robolectric tests of the update flow against a local UpdateServer serving a catalogue file from
 * a temporary folder: the proxy properties send the app's plain-HTTP requests to it, serve()
 * rewrites the catalogue between steps, and await and awaitSplashCheck wait for work the app does
 * off the main thread. The installed version is 1.0.0 throughout, as the More screen shows.
 */
package com.tools.dcode;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tools.updateserver.UpdateServer;
import com.tools.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check, the More screen and the update dialog, against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The apk address in the served record; the server answers it from app.apk in the same folder,
	 * which the download test writes.
	 */
	private static final String APK = "http://www.updates.example/apk/app.apk";

	private final Application app = RuntimeEnvironment.getApplication();
	private File dir;
	private UpdateServer server;

	@Before
	public void startServer() throws IOException {
		// A fresh folder per test, so catalogues and apks never carry over between tests.
		dir = Files.createTempDirectory("updates").toFile();
		// serve() writes the catalogue later and rewrites it between checks, and each request sees
		// the latest contents.
		server = new UpdateServer(new File(dir, "catalogue.json"));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so later tests don't route HTTP to the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void serve(String version) throws IOException {
		// One record keyed by this package; the app reads it back under data, and its version,
		// apkName and intro are what the update dialog gets.
		String record = "{\"appName\":\"QR\",\"apkName\":\"" + APK + "\",\"intro\":\"faster\",\"version\":\"" + version + "\"}";
		Files.write(new File(dir, "catalogue.json").toPath(), ("{\"com.tools.dcode\":" + record + "}").getBytes(UTF_8));
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 tries 10 ms apart, about five seconds, running main-looper work between them
		// so results posted from background threads land; the final assert fails the test on
		// timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void startSplash() throws InterruptedException {
		// setup() runs create through resume, which starts the splash's check thread.
		Robolectric.buildActivity(MainSplashActivity.class).setup();
		awaitSplashCheck();
	}

	/** Waits for the splash's update check, which runs on a thread of its own. */
	static void awaitSplashCheck() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The check thread's class is nested in MainSplashActivity, which is how it is found
			// among all live threads; one that has already ended is absent, so this returns at
			// once when there is nothing to wait for.
			if (thread.getClass().getEnclosingClass() == MainSplashActivity.class) {
				thread.join();
			}
		}
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void splashNotifiesOnceADayOfANewerVersion() throws Exception {
		// Same as installed: no notification, and the daily mark stays unset.
		serve("1.0.0");
		startSplash();
		assertTrue(notifications().isEmpty());
		// showupdate holds the day of the month of the last notice; 0 means none yet.
		assertEquals(0, Tools.getSprInt(app, "showupdate", 0));

		// 1.2.0 is newer than 1.0.0, so the splash posts one notification whose tap opens the
		// update dialog with the record's fields.
		serve("1.2.0");
		startSplash();
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		View content = notification.contentView.apply(app, null);
		assertEquals("1.2.0", ((TextView) content.findViewById(R.id.tv_app_version)).getText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UpdateDialogActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1.2.0", open.getStringExtra("version"));
		assertEquals(APK, open.getStringExtra("apkName"));
		assertEquals("faster", open.getStringExtra("intro"));
		// The splash stores today's day of the month under showupdate.
		assertEquals(new Date().getDate(), Tools.getSprInt(app, "showupdate", 0));

		// Checked already today: no second notification.
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// With today's day stored, the splash posts nothing although the server still offers
		// 1.2.0.
		startSplash();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void checkAppUpdateComparesVersionsPartByPart() throws Exception {
		// Against 1.0.0: 2.0.0 wins on the first part, 1.1 (read as 1.1.0) on the second, 1.0.1 on
		// the third.
		for (String newer : new String[] { "2.0.0", "1.1", "1.0.1" }) {
			serve(newer);
			assertTrue(newer, Tools.checkAppUpdate(app));
		}
		// 1.0 reads as 1.0.0 and ties; 1.x.1 fails to parse and counts as no update.
		for (String notNewer : new String[] { "1.0.0", "0.9.9", "1.0", "1.x.1" }) {
			serve(notNewer);
			assertFalse(notNewer, Tools.checkAppUpdate(app));
		}
		serve("2.0.0");
		// Even with a newer version served, no network gives false before any request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Tools.checkAppUpdate(app));
	}

	@Test
	public void moreShowsTheBadgeAndRunsItsButtons() throws Exception {
		serve("1.2.0");
		final MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// The installed version shows at once; the badge appears only after the background check
		// sees 1.2.0.
		assertEquals("1.0.0", ((TextView) more.findViewById(R.id.more_update_version)).getText().toString());
		await(() -> more.findViewById(R.id.more_update_new).getVisibility() == View.VISIBLE);

		more.findViewById(R.id.more_update).performClick();
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateDialogActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("1.2.0", dialog.getStringExtra("version"));
		// Each click checks again: with 1.0.0 served, the no-update toast shows.
		serve("1.0.0");
		more.findViewById(R.id.more_update).performClick();
		assertEquals(app.getString(R.string.update_no), ShadowToast.getTextOfLatestToast());
		// Offline, the click toasts the network error without making a request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		more.findViewById(R.id.more_update).performClick();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		more.findViewById(R.id.more_rate).performClick();
		// Rating opens the market details page for this package.
		assertEquals("market://details?id=com.tools.dcode", shadowOf(app).getNextStartedActivity().getDataString());
		// From here only activities that something can handle are started, so the rate button
		// shows a toast instead.
		shadowOf(app).checkActivities(true); // no app store installed
		more.findViewById(R.id.more_rate).performClick();
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());
		more.findViewById(R.id.more_about).performClick();
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// About gets the installed version as CURRENT_VERSION.
		assertEquals("1.0.0", about.getStringExtra(AboutActivity.CURRENT_VERSION));
		more.findViewById(R.id.more_feedback).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		more.findViewById(R.id.more_back_btn).performClick();
		assertTrue(more.isFinishing());
	}

	@Test
	public void moreHidesTheBadgeWithoutANewerVersion() throws Exception {
		serve("1.0.0");
		ActivityController<MoreActivity> controller = Robolectric.buildActivity(MoreActivity.class).create();
		final View badge = controller.get().findViewById(R.id.more_update_new);
		// Made visible before start, so the test proves the check hides it rather than the
		// layout's default.
		badge.setVisibility(View.VISIBLE);
		controller.start().resume().visible();
		await(() -> badge.getVisibility() == View.GONE);
	}

	@Test
	public void updateDialogDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
		// Arbitrary bytes: the test only compares the downloaded file with them.
		byte[] apk = { 'P', 'K', 0, 1, (byte) 0xff };
		Files.write(new File(dir, "app.apk").toPath(), apk);
		serve("1.2.0");
		Intent intent = new Intent(app, UpdateDialogActivity.class).putExtra("version", "1.2.0")
				.putExtra("apkName", APK).putExtra("intro", "faster");

		UpdateDialogActivity cancelled = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
		assertEquals("faster", ((TextView) cancelled.findViewById(R.id.tv_dialog_content)).getText().toString());
		// Merely opening the dialog stores today's day under showupdate, as the splash does.
		assertEquals(new Date().getDate(), Tools.getSprInt(app, "showupdate", 0));
		cancelled.findViewById(R.id.btn_dialog_cancel).performClick();
		assertTrue(cancelled.isFinishing());

		UpdateDialogActivity dialog = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
		// OK closes the dialog at once while the download runs in the background, so the installer
		// intent arrives later, hence the await.
		dialog.findViewById(R.id.btn_dialog_ok).performClick();
		assertTrue(dialog.isFinishing());
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File file = new File(installer.getData().getPath());
		// The file is named by the app name and the version joined by an underscore.
		assertEquals(app.getString(R.string.app_name) + "_1.2.0", file.getName());
		// The bytes arrive unchanged.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
	}
}
