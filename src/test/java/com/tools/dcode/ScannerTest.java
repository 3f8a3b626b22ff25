/*
 * Robolectric tests of the start and the scan: the launcher splash hands over to CaptureActivity
 * after 1.5 s, and the shadow camera feeds CaptureActivity NV21 frames carrying QR codes drawn
 * with ZXing's writer, checking what is saved, which screen opens, the buttons and the camera
 * release on pause.
 */
package com.tools.dcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The start through the splash, and scanning with the shadow camera as the device. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openScanner so tests can click the scanner's views and drive its lifecycle.
	 */
	private ActivityController<CaptureActivity> scanner;

	@Test
	public void launcherShowsTheSplashThenOpensTheScanner() throws InterruptedException {
		// No network: no update check, and the update agent reports "no Wi-Fi".
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainSplashActivity.class.getName(), launch.getComponent().getClassName());

		MainSplashActivity splash = Robolectric.buildActivity(MainSplashActivity.class, launch).setup().get();
		UpdateTest.awaitSplashCheck();
		assertEquals("没有wifi连接， 只在wifi下更新", ShadowToast.getTextOfLatestToast());
		// Nothing starts before the 1.5 s delay has run in the looper.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	/** Starts the scanner and gives it its preview surface; returns the camera it opened. */
	private Camera openScanner() throws Exception {
		scanner = Robolectric.buildActivity(CaptureActivity.class).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
				(SurfaceView) scanner.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// The fake holder creates no surface by itself; calling each registered callback mirrors
		// the surface appearing, which makes CaptureActivity open the camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// mCamera is private, so reflection fetches the camera the activity opened in order to
		// drive its shadow.
		Field camera = CaptureActivity.class.getDeclaredField("mCamera");
		camera.setAccessible(true);
		Camera opened = (Camera) camera.get(scanner.get());
		assertTrue(shadowOf(opened).isPreviewing());
		return opened;
	}

	/** A 640x480 NV21 preview frame, white, with the QR code of text drawn on it when text isn't null. */
	private static byte[] frame(String text) throws Exception {
		// An NV21 frame is a full-size luminance plane plus a half-size interleaved chroma plane:
		// 307200 bytes of Y and 153600 of chroma, 460800 in all.
		byte[] data = new byte[640 * 480 * 3 / 2];
		Arrays.fill(data, (byte) 255);
		// Chroma 128 is neutral, so the image is plain white except where modules are drawn.
		Arrays.fill(data, 640 * 480, data.length, (byte) 128);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 400; x++) {
					if (code.get(x, y)) {
						// Dark modules set luminance 0; the 400x400 code spans x 120 to 519 and y
						// 40 to 439, centred in the frame.
						data[(y + 40) * 640 + x + 120] = 0;
					}
				}
			}
		}
		return data;
	}

	@Test
	public void scannedCodeIsSavedAndShown() throws Exception {
		// The frame is decoded during this call, so the result intent can be checked straight
		// after.
		shadowOf(openScanner()).invokePreviewCallback(frame("http://example.com/a"));
		Intent result = shadowOf(app).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// HistoryManager gives type 1 to an address text.
		assertEquals(1, result.getIntExtra(ResultActivity.SHOW_TYPE, -1));
		assertEquals("http://example.com/a", result.getStringExtra(ResultActivity.SHOW_MSG));
		HistoryManager.CodeDetail saved = HistoryManager.getCodeList(app).get(0);
		assertEquals("http://example.com/a", saved.getCodeMsg());
		// The time sent to ResultActivity is the one stored with the record.
		assertEquals(saved.getCodeDate(), result.getLongExtra(ResultActivity.SHOW_TIME, 0));
	}

	@Test
	public void blankFramesCardsButtonsAndPause() throws Exception {
		Camera camera = openScanner();
		// A blank frame starts nothing and re-arms the one-shot callback for the next frame.
		shadowOf(camera).invokePreviewCallback(frame(null));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(camera).invokePreviewCallback(frame("MECARD:N:Ann;TEL:12;;"));
		// A MECARD text is stored as type 2.
		assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra(ResultActivity.SHOW_TYPE, -1));

		scanner.get().findViewById(R.id.btn_scan_history).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		scanner.get().findViewById(R.id.btn_about).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// pause() runs onPause, which must release the camera.
		scanner.pause();
		assertTrue(shadowOf(camera).isReleased());
		scanner.get().findViewById(R.id.btn_cancel_scan).performClick();
		assertTrue(scanner.get().isFinishing());
	}
}
