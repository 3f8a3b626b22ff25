/*
 * Robolectric tests of ResultActivity for each record type and of AboutActivity: each builds the
 * screen from an intent with the extras the scanner and the history send, clicks its buttons and
 * checks the clipboard, toasts and started intents.
 */
package com.tools.dcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Result screen for each type, and About. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ResultActivity showResult(int type, String msg) {
		// The time goes in as a long, as the history and the scanner send it.
		Intent intent = new Intent(app, ResultActivity.class).putExtra(ResultActivity.SHOW_TIME, 1000L)
				.putExtra(ResultActivity.SHOW_TYPE, type).putExtra(ResultActivity.SHOW_MSG, msg);
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	private static String text(ResultActivity result, int id) {
		TextView view = result.findViewById(id);
		// Hidden views read as null, so one call checks both that a field is shown and what it
		// says.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void textResultCopiesSharesAndCloses() {
		ResultActivity result = showResult(0, "hello");
		// The text view puts a type label before the message.
		assertEquals("文本：hello", text(result, R.id.result_text));
		result.findViewById(R.id.result_copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts only the message, without the label, on the clipboard.
		assertEquals("hello", clipboard.getText().toString());
		assertEquals("复制成功!", ShadowToast.getTextOfLatestToast());

		result.findViewById(R.id.result_share).performClick();
		// Sharing goes through a chooser wrapping a plain-text send intent, found under
		// EXTRA_INTENT.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
		result.findViewById(R.id.result_back_btn).performClick();
		assertTrue(result.isFinishing());
	}

	@Test
	public void addressResultOpensTheBrowser() {
		ResultActivity result = showResult(1, "http://example.com/a");
		assertEquals("网址：http://example.com/a", text(result, R.id.result_text));
		assertEquals(View.VISIBLE, result.findViewById(R.id.result_url_btn).getVisibility());
		// result_url_btn is only checked for visibility; the tap goes to the shown address text,
		// which starts a view intent on the address.
		result.findViewById(R.id.text_url_msg_show).performClick();
		Intent browse = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/a", browse.getDataString());
	}

	@Test
	public void cardResultShowsItsFieldsAndAddsAContact() {
		// The trailing ;; ends the card; ORG is absent so its line is hidden, and the address text
		// view stays hidden for cards.
		ResultActivity result = showResult(2, "MECARD:N:Ann;TEL:12;EMAIL:ann@example.com;URL:http://example.com;;");
		assertEquals("姓名：Ann", text(result, R.id.mecard_name));
		assertEquals("电话：12", text(result, R.id.mecard_tel));
		assertNull(text(result, R.id.mecard_org));
		assertEquals(View.GONE, result.findViewById(R.id.text_url_msg_show).getVisibility());

		// E-mail also goes through a chooser, the address travelling as a one-element EXTRA_EMAIL
		// array.
		result.findViewById(R.id.mecard_email_layout).performClick();
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "ann@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The card's URL field opens as a view intent on its address.
		result.findViewById(R.id.mecard_main_layout).performClick();
		assertEquals("http://example.com", nextStarted().getDataString());
		// For a card the copy button starts an insert-or-edit contact with the name and phone
		// instead of copying.
		result.findViewById(R.id.result_copy).performClick();
		Intent contact = nextStarted();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("Ann", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("12", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Intent intent = new Intent(app, AboutActivity.class).putExtra(AboutActivity.CURRENT_VERSION, "1.0.0");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The version line is the app name, a space, then CURRENT_VERSION.
		assertEquals(app.getString(R.string.app_name) + " 1.0.0",
				((TextView) about.findViewById(R.id.about_version)).getText().toString());
		about.findViewById(R.id.about_back_btn).performClick();
		assertTrue(about.isFinishing());
	}
}
