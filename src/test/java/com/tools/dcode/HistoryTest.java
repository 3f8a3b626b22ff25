/*
 * Robolectric tests of the history: HistoryActivity's list, opening and delete flow over records
 * saved through HistoryManager, the text form of a CodeDetail, MECARD fields read by CardDetail,
 * and the stored count. Deletes land in storage on another thread, so stored() polls until the
 * expected size shows.
 */
package com.tools.dcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tools.dcode.HistoryManager.CardDetail;
import com.tools.dcode.HistoryManager.CodeDetail;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history screen, and history records as text. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		// Rows aren't laid out on their own here; populateItems creates the children so getChildAt
		// finds them.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/** The stored history once it holds the given number of entries; the delete runs on its own thread. */
	private List<CodeDetail> stored(int size) throws InterruptedException {
		// Polls through UpdateTest.await, idling the main looper between tries, for about five
		// seconds.
		UpdateTest.await(() -> HistoryManager.getCodeList(app).size() == size);
		return HistoryManager.getCodeList(app);
	}

	@Test
	public void historyListsOpensAndDeletesEntries() throws InterruptedException {
		// Times 1000, 2000 and 3000 with types 0, 1 and 2; the list shows the newest first, so row
		// 0 is the card and row 2 the text.
		HistoryManager.saveHistory(new CodeDetail("hello", 1000, 0), app);
		HistoryManager.saveHistory(new CodeDetail("http://example.com", 2000, 1), app);
		HistoryManager.saveHistory(new CodeDetail("MECARD:N:Bob;", 3000, 2), app);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Lets posted main-thread work run for 150 ms of simulated time before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		View deleteButton = history.findViewById(R.id.history_delete_btn);
		assertEquals(View.VISIBLE, deleteButton.getVisibility());

		ListView list = history.findViewById(R.id.history_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("名字:", text(row(list, 0), R.id.history_item_type));
		// A card row shows the MECARD's name field rather than its raw text.
		assertEquals("Bob", text(row(list, 0), R.id.history_item_msg));
		assertEquals("网址:", text(row(list, 1), R.id.history_item_type));
		assertEquals("文本:", text(row(list, 2), R.id.history_item_type));
		// Row 1 is the address saved at 2000, so its time, type 1 and text travel as the
		// ResultActivity extras.
		row(list, 1).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2000, open.getLongExtra(ResultActivity.SHOW_TIME, 0));
		assertEquals(1, open.getIntExtra(ResultActivity.SHOW_TYPE, -1));
		assertEquals("http://example.com", open.getStringExtra(ResultActivity.SHOW_MSG));

		// Delete mode: check the newest entry and delete it.
		deleteButton.performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_delete_bar).getVisibility());
		row(list, 0).findViewById(R.id.history_item_check).performClick();
		// Runs the posted update so the delete label carries the number of checked rows, here 1.
		shadowOf(Looper.getMainLooper()).idle();
		TextView deleteAll = history.findViewById(R.id.history_btn_delete_all);
		assertEquals("删除(1)", deleteAll.getText().toString());
		deleteAll.performClick();
		// The adapter drops the row at once, while the stored delete finishes on another thread,
		// hence the wait in stored(2).
		assertEquals(2, list.getAdapter().getCount());
		List<CodeDetail> stored = stored(2);
		assertEquals(2, stored.size());
		// getCodeList is newest first too: with 3000 gone, 2000 leads.
		assertEquals(2000, stored.get(0).getCodeDate());

		// Select all and delete: the history is empty and the delete button goes.
		deleteButton.performClick();
		history.findViewById(R.id.history_select_all).performClick();
		deleteAll.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, stored(0).size());
		// With nothing left the delete button is hidden.
		assertEquals(View.GONE, deleteButton.getVisibility());
		history.findViewById(R.id.history_back_btn).performClick();
		assertTrue(history.isFinishing());
	}

	@Test
	public void recordsTurnIntoTextAndBack() {
		String[] letters = { "t", "h", "m" };
		for (int type = 0; type < 3; type++) {
			CodeDetail code = new CodeDetail("hi", 1000, type);
			// The text form is msg, the type letter, the text and the time joined by +, with t, h
			// and m for types 0, 1 and 2, and Str2Code reads it back.
			assertEquals("msg+" + letters[type] + "+hi+1000", code.toString());
			CodeDetail back = HistoryManager.Str2Code(code.toString());
			assertEquals("hi", back.getCodeMsg());
			assertEquals(1000, back.getCodeDate());
			assertEquals(type, back.getType());
		}
		// Null, empty, a wrong prefix, too few or too many parts and an unknown type letter all
		// give null.
		for (String bad : new String[] { null, "", "text+t+hi+1", "msg+t+1000", "msg+t+a+b+1000", "msg+x+hi+1000" }) {
			assertNull(bad, HistoryManager.Str2Code(bad));
		}
	}

	@Test
	public void cardDetailReadsAMecard() {
		CardDetail card = new CardDetail("MECARD:N:Ann;TEL:12;EMAIL:a@b.c;URL:http://x.y;ORG:Acme;TITLE:Boss;ADR:Road 1;NOTE:;");
		assertEquals("Ann", card.getName());
		assertEquals("12", card.getPhone());
		assertEquals("a@b.c", card.getEmail());
		assertEquals("http://x.y", card.getMain());
		assertEquals("Acme", card.getOrg());
		assertEquals("Boss", card.getTitle());
		assertEquals("Road 1", card.getAdr());
		// A field present but empty gives "", while one missing from the card gives null.
		assertEquals("", card.getNote());
		assertNull(new CardDetail("MECARD:N:Ann;").getPhone());
	}

	@Test
	public void codeNumReadsTheStoredCount() {
		// A null context reads as 0, as does an unset count; the count sits under "number" in the
		// same "config" preferences Tools uses.
		assertEquals(0, HistoryManager.getCodeNum(null));
		assertEquals(0, HistoryManager.getCodeNum(app));
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("number", 5).commit();
		assertEquals(5, HistoryManager.getCodeNum(app));
	}
}
