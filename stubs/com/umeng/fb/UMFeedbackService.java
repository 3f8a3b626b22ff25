/*
 * Stand-in for Umeng's feedback SDK (not served by any registry). Umeng's feedback service can't
 * be reached here: openUmengFeedbackSDK shows a plain dialog to write feedback in, and its send
 * button hands it to the listener's onSubmitFB. No replies ever come, so none are announced.
 */
package com.umeng.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.umeng.fb.util.FeedBackListener;

public class UMFeedbackService {

	private static FeedBackListener sListener;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setFeedBackListener(FeedBackListener listener) {
		sListener = listener;
	}

	public static void openUmengFeedbackSDK(final Context context) {
		EditText input = new EditText(context);
		input.setHint("请写下您的意见");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is dropped: the listener gets only the Activity, and only
						// when the context is one, whereas Umeng's SDK sends the feedback to its
						// service.
						if (sListener != null && context instanceof Activity) {
							sListener.onSubmitFB((Activity) context);
						}
					}
				}).setNegativeButton("取消", null).show();
	}
}
