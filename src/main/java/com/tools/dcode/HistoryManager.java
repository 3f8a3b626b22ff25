/*
 * Loads, saves and deletes scan history through MsgDBHelper. Each record is a CodeDetail holding
 * the raw message, a millisecond timestamp and a type: 1 for an http or https link, 2 for a MECARD
 * contact, 0 otherwise. transFromMsg classifies a new scan for saveHistory, which stores it in
 * time, msg and type columns; getCodeList reads rows back, and deleteCode removes one by
 * timestamp. CodeDetail.toString and Str2Code convert records to and from a plus-separated string,
 * and a config preferences file holds a separate count.
 */
package com.tools.dcode;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.tools.utils.MsgDBHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryManager {

	private static final String FLAG_HISTORY_NUM = "number";
	private static final String FLAG_HISTORY_STORE = "history";

	/**
	 * Reads the count stored under key number in the config preferences; returns 0 when it is
	 * absent or the context is null.
	 */
	public static int getCodeNum(Context c) {
		int ret = 0;
		if (c != null) {
			SharedPreferences sp = c.getSharedPreferences("config", Context.MODE_PRIVATE);
			if (sp != null) {
				ret = sp.getInt(FLAG_HISTORY_NUM, 0);
			}
		}

		return ret;
	}

	private static SharedPreferences.Editor getEditor(Context c) {
		SharedPreferences.Editor ret = null;
		if (c != null) {
			SharedPreferences sp = c.getSharedPreferences("config", Context.MODE_PRIVATE);
			if (sp != null) {
				ret = sp.edit();
			}
		}

		return ret;
	}

	/**
	 * Fields split out of a MECARD-style contact string by tag name.
	 */
	public static class CardDetail {

		String mName;
		String mPhone;
		String mEmail;
		String mMain;
		String mOrg;
		String mTitle;
		String mAdr;
		String mNote;

		public String getName() {
			return mName;
		}

		public String getPhone() {
			return mPhone;
		}

		public String getEmail() {
			return mEmail;
		}

		public String getMain() {
			return mMain;
		}

		public String getOrg() {
			return mOrg;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getAdr() {
			return mAdr;
		}

		public String getNote() {
			return mNote;
		}

		// A field stays null when its tag is absent, and is empty when the tag has no value
		public CardDetail(String src) {
			int n, i;

			// Each tag is found by its first occurrence anywhere in the string, and n > 0 skips a
			// match at index 0. The value runs from past the tag and its separator to the next
			// semicolon. In "MECARD:N:abc;TEL:123;", N sits at 7 and the semicolon at 12, giving
			// "abc"; TEL at 13 gives "123".
			n = src.indexOf("N");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 1) {
					mName = src.substring(n + 2, i);
				} else
					mName = "";
			}

			n = src.indexOf("TEL");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 3) {
					mPhone = src.substring(n + 4, i);
				} else
					mPhone = "";
			}

			n = src.indexOf("EMAIL");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 5) {
					mEmail = src.substring(n + 6, i);
				} else
					mEmail = "";
			}

			n = src.indexOf("URL");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 3) {
					mMain = src.substring(n + 4, i);
				} else
					mMain = "";
			}

			n = src.indexOf("ORG");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 3) {
					mOrg = src.substring(n + 4, i);
				} else
					mOrg = "";
			}

			n = src.indexOf("TITLE");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 5) {
					mTitle = src.substring(n + 6, i);
				} else
					mTitle = "";
			}

			n = src.indexOf("ADR");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 3) {
					mAdr = src.substring(n + 4, i);
				} else
					mAdr = "";
			}

			n = src.indexOf("NOTE");
			if (n > 0) {
				if ((i = src.indexOf(";", n)) > n + 4) {
					mNote = src.substring(n + 5, i);
				} else
					mNote = "";
			}
		}

	}

	/**
	 * One history record; only type 2 parses its message into a CardDetail.
	 */
	public static class CodeDetail {
		private String mMsg;
		private long mDate;// 时间
		private int mType;// 类型 默认 文本

		private CardDetail mCard;// 名片解析

		/**
		 * Selection flag for the history screen; it is not saved to the database.
		 */
		public boolean mIsSelected;

		public CodeDetail(String msg, long date, int type) {
			mMsg = msg;
			mDate = date;
			mType = type;
			if (type == 2) {
				mCard = new CardDetail(msg);
			} else {
				mCard = null;
			}
			mIsSelected = false;
		}

		/**
		 * Contact name, or null for records other than type 2.
		 */
		public String getName() {
			return mCard != null ? mCard.getName() : null;
		}

		public String getCodeMsg() {
			return mMsg;
		}

		public long getCodeDate() {
			return mDate;
		}

		public int getType() {
			return mType;
		}

		@Override
		public String toString() {
			String ret = "msg+";
			switch (mType) {
			case 1:
				ret += "h+";
				break;
			case 2:
				ret += "m+";
				break;

			default:
				ret += "t+";
				break;
			}
			if (!TextUtils.isEmpty(mMsg)) {
				ret += mMsg + "+";
			}
			ret += mDate;
			return ret;
		}
	}

	/**
	 * 获取历史记录列表
	 */
	public static List<CodeDetail> getCodeList(Context c) {
		// Null only for a null context. A database error is printed, and the list holds whatever
		// rows were read before it.
		List<CodeDetail> ret = null;
		if (c != null) {
			ret = new ArrayList<CodeDetail>();
			MsgDBHelper helper = null;
			Cursor cur = null;
			try {
				helper = new MsgDBHelper(c);
				cur = helper.query();
				while (cur.moveToNext()) {
					// Columns 1, 2 and 3 are read as time, message and type.
					long time = cur.getLong(1);
					String msg = cur.getString(2);
					int type = cur.getInt(3);
					CodeDetail detail = new CodeDetail(msg, time, type);
					// Inserting at the front reverses cursor order, so the last row read comes
					// first.
					ret.add(0, detail);
				}
				helper.setTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
				if (helper != null)
					helper.close();
			}
		}
		return ret;
	}

	public static void deleteCode(CodeDetail c, Context context) {
		MsgDBHelper helper = null;
		try {
			helper = new MsgDBHelper(context);
			if (helper != null) {
				// The record is identified to MsgDBHelper.del by its timestamp alone; errors are
				// printed and swallowed.
				helper.del(c.getCodeDate());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null)
				helper.close();
		}
	}

	public static CodeDetail transFromMsg(String msg) {
		long lDate = new Date().getTime();
		int type = 0;
		if (!TextUtils.isEmpty(msg)) {
			String lower = msg.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				type = 1;
			} else if (lower.startsWith("mecard")) {
				type = 2;
			}
		}
		return new CodeDetail(msg, lDate, type);
	}

	/**
	 * Reverses toString only for exactly four plus-separated parts and returns null for any other
	 * count or an unknown type letter. A message containing +, or one dropped for being empty,
	 * changes the count and is rejected. A non-numeric time makes Long.valueOf throw.
	 */
	public static CodeDetail Str2Code(String src) {
		CodeDetail ret = null;
		if (!TextUtils.isEmpty(src) && src.startsWith("msg")) {
			String[] params = src.split("\\+");
			if (params.length == 4) {
				int type = 0;
				if (params[1].equals("t"))
					type = 0;
				else if (params[1].equals("h"))
					type = 1;
				else if (params[1].equals("m"))
					type = 2;
				else
					return ret;
				ret = new CodeDetail(params[2], Long.valueOf(params[3]), type);
			}
		}
		return ret;
	}

	/**
	 * 保存扫描的代码信息
	 */
	public static boolean saveHistory(CodeDetail code, Context c) {
		if (code == null || c == null)
			return false;
		MsgDBHelper helper = null;
		try {
			helper = new MsgDBHelper(c);
			ContentValues values = new ContentValues();
			values.put("time", code.getCodeDate());
			values.put("msg", code.getCodeMsg());
			values.put("type", code.getType());
			// True only when the insert returns a row id other than -1; null input or an exception
			// gives false.
			return helper.insert(values) != -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null)
				helper.close();
		}

		return false;
	}

	/**
	 * Inserts each record through one helper and returns true whatever the insert results,
	 * including for a null or empty list.
	 */
	private static boolean saveHistoryList(List<CodeDetail> historyList, Context c) {
		if (historyList == null || historyList.isEmpty())
			return true;
		MsgDBHelper helper = new MsgDBHelper(c);
		for (CodeDetail code : historyList) {
			ContentValues values = new ContentValues();
			values.put("time", code.getCodeDate());
			values.put("msg", code.getCodeMsg());
			values.put("type", code.getType());
			helper.insert(values);
		}
		return true;
	}
}
