/*
 * Runs the camera scan screen. The surface callbacks and onResume both reach openCamera, which
 * needs a live holder and opens the camera only once, while onPause releases it. Frames come
 * through one-shot preview callbacks: a frame without a code re-arms the callback, and a decoded
 * one stops the loop, is stored through HistoryManager and opens ResultActivity with its time,
 * type and text.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.tools.dcode.HistoryActivity;
import com.tools.dcode.HistoryManager;
import com.tools.dcode.HistoryManager.CodeDetail;
import com.tools.dcode.MoreActivity;
import com.tools.dcode.R;
import com.tools.dcode.ResultActivity;

/**
 * The scanner: shows the camera preview and decodes its frames one at a time until one holds a
 * code, which is saved to the history and shown in ResultActivity.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		View.OnClickListener {

	/**
	 * Non-null only between a successful openCamera and the next onPause.
	 */
	private Camera mCamera;
	/**
	 * The preview surface while it exists; onResume reopens the camera only when this is set,
	 * since setPreviewDisplay needs it.
	 */
	private SurfaceHolder mHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_scan_history).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from another screen the surface is still there, but the camera was released.
		if (mHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// Cleared, stopped and released, so the camera is free for other apps and openCamera
			// can open it again on resume.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Dropping the holder keeps onResume from opening the camera with no surface.
		mHolder = null;
	}

	private void openCamera() {
		// On a first start onResume runs while mHolder is still null, so surfaceCreated opens the
		// camera; back from another screen onResume opens it, and this guard stops a later
		// surfaceCreated from calling Camera.open a second time.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// One-shot: only the next frame is delivered, so frames are decoded one at a time.
			mCamera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			// no camera, or another app holds it
			e.printStackTrace();
			// A camera that opened but then failed is released rather than held, and mCamera ends
			// null either way.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only the luminance plane, the first width*height bytes of the frame, is read: for
		// 640x480 that is 307200 bytes, taken whole with no crop and no mirroring.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		String text;
		try {
			text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			// no code in this frame: ask for the next one
			camera.setOneShotPreviewCallback(this);
			return;
		}
		// No callback is armed after a hit, so scanning pauses until onPause and onResume reopen
		// the camera.
		CodeDetail code = HistoryManager.transFromMsg(text);
		HistoryManager.saveHistory(code, this);
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra(ResultActivity.SHOW_TIME, code.getCodeDate());
		intent.putExtra(ResultActivity.SHOW_TYPE, code.getType());
		intent.putExtra(ResultActivity.SHOW_MSG, code.getCodeMsg());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Any other view id is ignored.
		switch (v.getId()) {
		case R.id.btn_scan_history:
			startActivity(new Intent(this, HistoryActivity.class));
			break;
		case R.id.btn_about:
			startActivity(new Intent(this, MoreActivity.class));
			break;
		case R.id.btn_cancel_scan:
			finish();
			break;
		}
	}
}
