/*
 * Lists saved scan history from HistoryManager and lets the user pick entries to delete. A toggle
 * button switches selection mode, which slides a delete bar in or out and makes getView show check
 * marks. mList, mSelectNum, mAllSelected and mDeleteItems hold the selection state shared by the
 * click listeners, the adapter and the Handler. The Handler redraws the delete label, the
 * select-all icon and the empty-list background from that state, and the select-all, row check and
 * delete handlers post it a message after changing it. Deleting rebuilds mList in memory at once
 * and removes the chosen records from the database on a background thread.
 */
package com.tools.dcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tools.dcode.HistoryManager.CodeDetail;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Activity {

	/**
	 * Entries shown by the adapter. Delete-all swaps in a new list, so any older reference keeps
	 * the pre-delete entries.
	 */
	private List<CodeDetail> mList;

	private ListView mHistoryList;
	private TextView mHistoryNum;
	private TextView mBackBtn;

	private HistoryAdapter mAdapter;

	private RelativeLayout mDeleteBar;
	private View mDeleteBtn;
	private ImageView mSelectAll;
	private TextView mDeleteAllBtn;

	/**
	 * True while selection mode is on; only then does getView show the check marks.
	 */
	private boolean mDeleteItems = false;
	private boolean mAllSelected = false;
	/**
	 * Number of selected entries, shown as 删除(n) on the delete button.
	 */
	private int mSelectNum = 0;

	/**
	 * Ignores the message contents and refreshes from the fields. For example, 3 of 5 selected
	 * shows 删除(3) with the unselected select-all icon, while 5 of 5 shows the selected icon.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mSelectNum > 0)
				mDeleteAllBtn.setText("删除(" + mSelectNum + ")");
			else
				mDeleteAllBtn.setText("删除");

			if (mSelectNum < mList.size())
				mSelectAll.setImageResource(R.drawable.history_all_select_n);
			else
				mSelectAll.setImageResource(R.drawable.history_all_select_p);
			// An empty history gets the empty-state background and hides the selection toggle.
			if (mList == null || mList.size() == 0) {
				getWindow().setBackgroundDrawableResource(R.drawable.history_null_bg);
				mDeleteBtn.setVisibility(View.GONE);
			} else {
				getWindow().setBackgroundDrawableResource(R.drawable.result_bg);
				mDeleteBtn.setVisibility(View.VISIBLE);
			}

		};
	};

	private Window mMainWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flag are set before setContentView, as
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMainWindow = getWindow();
		mMainWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_history);
		mBackBtn = (TextView) findViewById(R.id.history_back_btn);
		mHistoryNum = (TextView) findViewById(R.id.history_num);
		mHistoryList = (ListView) findViewById(R.id.history_list);

		mDeleteBar = (RelativeLayout) findViewById(R.id.history_delete_bar);
		mDeleteBtn = findViewById(R.id.history_delete_btn);
		mSelectAll = (ImageView) findViewById(R.id.history_select_all);
		mDeleteAllBtn = (TextView) findViewById(R.id.history_btn_delete_all);

		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Leaving selection mode clears every entry's flag and resets the label, icon and count
		// directly before hiding the bar. Entering shows the bar first and then animates it in.
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDeleteItems) {
					mDeleteBtn.setBackgroundResource(R.drawable.btn_history_delete);
					mDeleteItems = false;
					mAllSelected = false;
					for (int i = 0; i < mList.size(); i++) {
						mList.get(i).mIsSelected = mAllSelected;
					}
					// Slides the bar down by 1.5 button heights over 400 ms; for example, an 80 px
					// button moves it 120 px.
					TranslateAnimation barAnim = new TranslateAnimation(0, 0, 0, mDeleteBtn.getHeight() * 3 / 2);
					barAnim.setDuration(400);

					mDeleteAllBtn.setText("删除");
					mSelectAll.setImageResource(R.drawable.history_all_select_n);
					mSelectNum = 0;

					mDeleteBar.startAnimation(barAnim);
					mDeleteBar.setVisibility(View.GONE);
				} else {
					mDeleteBtn.setBackgroundResource(R.drawable.history_quit);
					mDeleteItems = true;

					mDeleteBar.setVisibility(View.VISIBLE);
					// Starts one button height below its place and rises into it over 500 ms.
					TranslateAnimation barAnim = new TranslateAnimation(0, 0, mDeleteBtn.getHeight(), 0);
					barAnim.setDuration(500);
					mDeleteBar.startAnimation(barAnim);
				}
				// The select-all icon reacts to taps only in selection mode.
				mSelectAll.setClickable(mDeleteItems);
				mAdapter.notifyDataSetChanged();
			}
		});

		mSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selecting all sets the count to the list size and clearing sets it to 0; every
				// entry's flag follows.
				if (mAllSelected) {
					mAllSelected = false;
					mSelectAll.setImageResource(R.drawable.history_all_select_n);
					mSelectNum = 0;
				} else {
					mAllSelected = true;
					mSelectAll.setImageResource(R.drawable.history_all_select_p);
					mSelectNum = mList.size();
				}
				for (int i = 0; i < mList.size(); i++) {
					mList.get(i).mIsSelected = mAllSelected;
				}
				mAdapter.notifyDataSetChanged();
				mHandler.sendEmptyMessage(0);
			}
		});

		// Null only for a null context. With no entries no adapter is set, and the list stays
		// empty.
		mList = HistoryManager.getCodeList(this);

		if (mList != null && mList.size() != 0) {
			for (int i = 0; i < mList.size(); i++)
				mList.get(i).mIsSelected = false;
			mAdapter = new HistoryAdapter();
			mHistoryList.setAdapter(mAdapter);
		}

		// The first refresh runs about 150 ms after creation and sets the background and toggle
		// visibility for the loaded list.
		mHandler.sendEmptyMessageDelayed(0, 150);

		mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The old list keeps the selection flags that the background thread reads below,
				// while mList becomes only the unselected entries.
				final List<CodeDetail> deleteItems = mList;
				mList = new ArrayList<CodeDetail>();
				for (CodeDetail c : deleteItems) {
					if (!c.mIsSelected) {
						mList.add(c);
					}
				}
				// Deleting also leaves selection mode, like the toggle's exit path.
				mDeleteItems = false;
				mAllSelected = false;
				mDeleteBtn.setBackgroundResource(R.drawable.btn_history_delete);
				mAdapter.notifyDataSetChanged();
				mSelectNum = 0;
				mHandler.sendEmptyMessage(0);

				TranslateAnimation barAnim = new TranslateAnimation(0, 0, 0, mDeleteBtn.getHeight() * 3 / 2);
				barAnim.setDuration(400);
				mDeleteBar.startAnimation(barAnim);
				mDeleteBar.setVisibility(View.GONE);

				// Database deletes run off the UI thread, one deleteCode call per selected entry,
				// after the screen already shows the shorter list.
				new Thread(new Runnable() {

					@Override
					public void run() {
						for (CodeDetail c : deleteItems) {
							if (c.mIsSelected) {
								HistoryManager.deleteCode(c, HistoryActivity.this);
							}
						}

					}
				}).start();

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rows come straight from mList by position; getItem and getItemId return null and 0.
	 */
	private class HistoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses row views through a ViewHolder tag. Every call rebinds the text, check state and
		 * listeners, because a recycled view still holds whatever position it last showed.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final HistoryManager.CodeDetail code = mList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.history_item, null);
				holder = new ViewHolder();
				holder.mType = (TextView) convertView.findViewById(R.id.history_item_type);
				holder.mMsg = (TextView) convertView.findViewById(R.id.history_item_msg);
				holder.mDate = (TextView) convertView.findViewById(R.id.history_item_date);
				holder.mCheck = (ImageView) convertView.findViewById(R.id.history_item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The pattern gives year年month月day日 hour:minute in the device's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
			holder.mType.setText(String.valueOf(code.getType()));
			// Type 1 shows the link, type 2 the name parsed from the contact card, and any other
			// type the raw text.
			switch (code.getType()) {
			case 1:
				holder.mType.setText("网址:");
				holder.mMsg.setText(code.getCodeMsg());
				break;
			case 2:
				holder.mType.setText("名字:");
				holder.mMsg.setText(code.getName());
				break;
			default:
				holder.mMsg.setText(code.getCodeMsg());
				holder.mType.setText("文本:");
				break;
			}

			Date date = new Date(code.getCodeDate());
			holder.mDate.setText(formatter.format(date));

			// Hidden first so a recycled row never shows a check outside selection mode.
			holder.mCheck.setVisibility(View.GONE);
			holder.mCheck.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Keeps mSelectNum equal to the number of selected entries, and mAllSelected true
					// only while every entry is selected.
					if (mList.get(position).mIsSelected) {
						mList.get(position).mIsSelected = false;
						holder.mCheck.setImageResource(R.drawable.history_select_n);
						mSelectNum--;
					} else {
						mList.get(position).mIsSelected = true;
						holder.mCheck.setImageResource(R.drawable.history_select_p);
						mSelectNum++;
					}
					mAllSelected = mSelectNum == mList.size();
					mHandler.sendEmptyMessage(0);
				}
			});

			// In selection mode the icon reflects the entry's flag.
			if (mDeleteItems) {
				holder.mCheck.setVisibility(View.VISIBLE);
				if (mList.get(position).mIsSelected) {
					holder.mCheck.setImageResource(R.drawable.history_select_p);
				} else
					holder.mCheck.setImageResource(R.drawable.history_select_n);
			}

			// Tapping a row opens ResultActivity with the entry's time, type and raw message.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent(HistoryActivity.this, ResultActivity.class);
					resultIntent.putExtra(ResultActivity.SHOW_TIME, code.getCodeDate());
					resultIntent.putExtra(ResultActivity.SHOW_TYPE, code.getType());
					resultIntent.putExtra(ResultActivity.SHOW_MSG, code.getCodeMsg());
					startActivity(resultIntent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			private TextView mType;
			private TextView mMsg;
			private TextView mDate;
			private ImageView mCheck;
		}
	}

}
