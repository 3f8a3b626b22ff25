/*
 * Shows one decoded scan result passed in by intent extras: a type, a scan time and the raw
 * message text. onCreate picks the layout by type: type 1 is shown as a tappable web address, type
 * 2 is parsed into a CardDetail and shown field by field through showCard, and any other value is
 * shown as plain text. The shared fields mType, mCodeMsg and mCard are set once in onCreate and
 * read later by the click handlers. openUrl, openEmail and addCardToContacts all depend on those
 * fields. The copy button copies text for most types, but adds a contact for type 2.
 */
package com.tools.dcode;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.dcode.HistoryManager.CardDetail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One onClick serves the copy button, the share button and the URL text view, and tells them apart
 * by view id.
 */
public class ResultActivity extends Activity implements OnClickListener {
	
	/**
	 * Extra keys that callers must use when they build the intent that starts this screen.
	 */
	public static String SHOW_TIME = "result time";
	public static String SHOW_MSG = "result content";
	public static String SHOW_TYPE = "result type";
	
	private TextView mScanTime;
	private TextView mCopyBtn,mShareBtn;
	private ImageView mDogShow;
	private View mMsgText;
	private View mMsgCard;
	
	/**
	 * Only set when mType is 2. openUrl reads it in that case, so it must be built before any card
	 * row can be clicked.
	 */
	private CardDetail mCard = null;
	
	/**
	 * Value 1 means web address, 2 means card, and anything else means plain text. It decides both
	 * the layout and what the copy button does.
	 */
	private int mType = 0; //扫描类型
	/**
	 * The raw decoded text with no label. It is copied, shared, opened as a URL for type 1 and
	 * parsed for type 2.
	 */
	private String mCodeMsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The framework only accepts window features before content is set, so this must come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result);
		
		View mBackBtn = findViewById(R.id.result_back_btn);
		mBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mScanTime = (TextView) findViewById(R.id.result_time);
		mDogShow = (ImageView) findViewById(R.id.logo_img);
		mMsgText = findViewById(R.id.text_url_msg_show);
		mMsgCard = findViewById(R.id.mecard_msg_view);
		mCopyBtn = (TextView) findViewById(R.id.result_copy);
		mShareBtn = (TextView) findViewById(R.id.result_share);
		
		mCopyBtn.setOnClickListener(this);
		mShareBtn.setOnClickListener(this);
		
		// With no intent, mType stays 0 and mCodeMsg stays null, and the views keep their layout
		// defaults.
		Intent intent = getIntent();
		if (intent != null) {
			mType = intent.getIntExtra(SHOW_TYPE, 0);
			// A missing extra yields 0, which the check below treats as "no time given".
			long time = intent.getLongExtra(SHOW_TIME, 0);
			mCodeMsg = intent.getStringExtra(SHOW_MSG);
			
			// The pattern writes year, month and day, each followed by a Chinese unit character.
			// It then writes the time as 24-hour hour:minute.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm");
			Date date;
			// A time of zero or less falls back to the current moment, so the label always shows
			// some time.
			if (time > 0) {
				date = new Date(time);
			} else {
				date = new Date();
			}
			mScanTime.setText(formatter.format(date));
			
			// The default branch comes first in the source, but it still only catches values other
			// than 1 and 2.
			switch (mType) {
			default: // 普通文本
				mMsgText.setVisibility(View.VISIBLE);
				TextView textMsg = (TextView) mMsgText.findViewById(R.id.result_text);
				textMsg.setVisibility(View.VISIBLE);
				
				SpannableStringBuilder textSS = new SpannableStringBuilder("文本：" + mCodeMsg);
                // The span runs from 0 to 3, which covers exactly the three-character label: two
                // characters and a full-width colon. For example, with "文本：abc", only the label
                // turns green and "abc" keeps the default colour. Exclusive bounds stop text
                // inserted at the edges from taking on the colour.
                textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textMsg.setText(textSS);
				// Plain text is not tappable, so onClick never sends it to openUrl.
				mMsgText.setClickable(false);
				mCopyBtn.setBackgroundResource(R.drawable.btn_result_copy);
				break;
				
			case 2: // 名片
				// The CardDetail constructor parses the raw text. showCard then reveals only the
				// fields that came out non-empty.
				mCard = new CardDetail(mCodeMsg);
				showCard(mCard);
				// onClick sends this button to addCardToContacts for type 2, so it gets the "add"
				// look instead of "copy".
				mCopyBtn.setBackgroundResource(R.drawable.btn_result_add);
				break;
				
			case 1: // 网址
				mMsgText.setVisibility(View.VISIBLE);
				TextView webMsg = (TextView) mMsgText.findViewById(R.id.result_text);
				webMsg.setVisibility(View.VISIBLE);
				
				SpannableStringBuilder webSS = new SpannableStringBuilder("网址：" + mCodeMsg);
				webSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				webMsg.setText(webSS);
				// Making the text clickable and wiring it to this activity routes a tap through
				// onClick to openUrl, which opens mCodeMsg.
				mMsgText.setClickable(true);
				mMsgText.setOnClickListener(this);
				
				// The extra URL indicator is shown only for web addresses. It stays in its layout
				// state for the other types.
				View urlBtn = findViewById(R.id.result_url_btn);
				urlBtn.setVisibility(View.VISIBLE);
				
				mCopyBtn.setBackgroundResource(R.drawable.btn_result_copy);
				break;
			}
		}
	}
	
	/**
	 * Copies the raw message without its label, through the text-only clipboard API, and confirms
	 * with a short toast.
	 */
	private void copyMsg() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(mCodeMsg);
		Toast.makeText(this, "复制成功!", Toast.LENGTH_SHORT).show();
	}
	
	private void shareMsg() {
		// Sends the raw message as plain text to whichever app the user picks. The chooser is
		// titled with this activity's title.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);  
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mCodeMsg);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, getTitle()));
	}
	
	/**
	 * Picks the address by type: the raw message for type 1, or the card's homepage for type 2.
	 * For any other type the address stays null and nothing is launched.
	 */
	private void openUrl() {
		String url = null;
		if (mType == 1) {
			url = mCodeMsg;
		} else if (mType == 2) {
			url = mCard.getMain();
		}
		// Skips the launch when the address is null or empty, for example a card with no homepage.
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);  
			Intent i = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(i);  
		}
	}
	
	/**
	 * Only the email row of a card view calls this. The address goes in as a one-element array
	 * because EXTRA_EMAIL expects a list of recipients.
	 */
	private void openEmail() {
		if (mType == 2 && mCard != null) {
			if (!TextUtils.isEmpty(mCard.getEmail())) {
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mCard.getEmail()});
				emailIntent.setType("application/octet-stream");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
				emailIntent.setType("text/html");
				startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void addCardToContacts() {
		if (mType == 2 && mCard != null) {
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType("vnd.android.cursor.item/person");

			intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, mCard.getName());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.COMPANY, mCard.getOrg());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, mCard.getPhone());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.JOB_TITLE, mCard.getTitle());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, mCard.getEmail());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.NOTES, mCard.getNote());
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, mCard.getAdr());

			startActivity(intent);
		}
	}
	
	private void addContact(Context context,String name,String organisation,String phone,String fax,String email,String address,String website){  
        ContentValues values = new ContentValues();  
        //首先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId  
        Uri rawContactUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);  
        long rawContactId = ContentUris.parseId(rawContactUri);  
        values.clear();  
          
        values.put(StructuredName.RAW_CONTACT_ID, rawContactId);  
        values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);  
        values.put(StructuredName.GIVEN_NAME, "zhangsan");  
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);  
           
       // 创建一个空的ContentProviderOperation集合  
       ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();  
       int rContactID = 0;  
         
       // 新建一个插入RawContact的ContentProviderOperation，并将其加入到集合当中  
       // 后面的操作通过withValueBackReference的第二个参数（操作下标0）引用它生成的ID  
       ContentProviderOperation op = ContentProviderOperation  
               .newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)  
               .withValue(RawContacts.ACCOUNT_TYPE, null)  
               .withValue(RawContacts._ID, 0)  
               .withValue(RawContacts.ACCOUNT_NAME, null)  
               .withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED)  
               .build();  
       ops.add(op);  
        
       // 在data表中插入联系人的名字  
       if(!name.equals("")){  
            ContentProviderOperation rawOp = ContentProviderOperation  
            .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)  
            .withValue("mimetype", "vnd.android.cursor.item/name")  
            .withValue(StructuredName.DISPLAY_NAME,name)  
            .build();  
            ops.add(rawOp);  
       }  
       // 在data表中插入昵称  
       op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)  
               .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,rContactID)  
               .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)  
               .withValue(ContactsContract.CommonDataKinds.Nickname.NAME,"Jordan昵称")  
               .build();  
       ops.add(op);  
       // 在data表中插入公司、电话、传真、邮箱、地址和网址  
       if(!organisation.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE,android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,organisation)  
                   .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)  
                   .build();  
           ops.add(op);  
       }  
       if(!phone.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)  
                   .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)  
                   .build();  
           ops.add(op);  
       }  
       if(!fax.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, fax)  
                   .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)  
                   .build();  
           ops.add(op);  
       }  
       if(!email.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.Email.DATA1, email)  
                   .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)  
                   .build();  
           ops.add(op);  
       }  
       if(!address.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA4,address)  
                   .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)  
                   .build();     
           ops.add(op);  
       }  
       if(!website.equals("")){  
           op = ContentProviderOperation  
                   .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)  
                   .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rContactID)  
                   .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)  
                   .withValue(ContactsContract.CommonDataKinds.Website.URL,website)  
                   .withValue(ContactsContract.CommonDataKinds.Website.TYPE,ContactsContract.CommonDataKinds.Website.TYPE_WORK)  
                   .build();     
           ops.add(op);  
       }  
         
       //批量执行上面构建的ContentProviderOperation  
       try {  
           context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);  
       } catch (Exception e) {  
           e.printStackTrace();  
       }  
    }  
	
	/**
	 * Fills the card view one field at a time. A field is shown only when its value is non-empty
	 * and its TextView exists, and it is prefixed by a three-character label that the span colours
	 * green. Fields with no value leave their views as the layout set them. The email and homepage
	 * rows also reveal a clickable container that leads to openEmail or openUrl.
	 */
	private void showCard(CardDetail card) {
		if (mMsgCard != null) {
			mMsgCard.setVisibility(View.VISIBLE);
			
			TextView text = (TextView) mMsgText.findViewById(R.id.result_text);
			
			String oneMsg = card.getName();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textName = (TextView) mMsgCard.findViewById(R.id.mecard_name);
				if (textName != null) {
					textName.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("姓名：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textName.setText(textSS);
				}
			}
			
			oneMsg = card.getPhone();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textTel = (TextView) mMsgCard.findViewById(R.id.mecard_tel);
				if (textTel != null) {
					textTel.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("电话：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textTel.setText(textSS);
				}
			}
			
			oneMsg = card.getTitle();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textTitle = (TextView) mMsgCard.findViewById(R.id.mecard_title);
				if (textTitle != null) {
					textTitle.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("职位：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textTitle.setText(textSS);
				}
			}
			
			oneMsg = card.getOrg();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textOrg = (TextView) mMsgCard.findViewById(R.id.mecard_org);
				if (textOrg != null) {
					textOrg.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("公司：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textOrg.setText(textSS);
				}
			}
			
			oneMsg = card.getEmail();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textEmail = (TextView) mMsgCard.findViewById(R.id.mecard_email);
				// This container is looked up from the whole activity rather than from mMsgCard,
				// so its id must be unique in the result layout.
				View emailBtn = findViewById(R.id.mecard_email_layout);
				if (textEmail != null) {
					emailBtn.setVisibility(View.VISIBLE);
					textEmail.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("邮箱：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textEmail.setText(textSS);
					// openEmail checks the type and the address again before it builds the intent.
					emailBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							openEmail();
						}
					});
				}
			}
			
			oneMsg = card.getMain();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textMain = (TextView) mMsgCard.findViewById(R.id.mecard_main);
				View mainBtn = findViewById(R.id.mecard_main_layout);
				if (textMain != null) {
					mainBtn.setVisibility(View.VISIBLE);
					textMain.setVisibility(View.VISIBLE);
					
					SpannableStringBuilder textSS = new SpannableStringBuilder("主页：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textMain.setText(textSS);
					// With mType 2, openUrl reads mCard.getMain(), which is the same homepage
					// value shown in this row.
					mainBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							openUrl();
						}
					});
				}
			}
			
			oneMsg = card.getAdr();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textAdr = (TextView) mMsgCard.findViewById(R.id.mecard_adr);
				if (textAdr != null) {
					textAdr.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("地址：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textAdr.setText(textSS);
				}
			}
			
			oneMsg = card.getNote();
			if (!TextUtils.isEmpty(oneMsg)) {
				TextView textNote = (TextView) mMsgCard.findViewById(R.id.mecard_note);
				if (textNote != null) {
					textNote.setVisibility(View.VISIBLE);
					SpannableStringBuilder textSS = new SpannableStringBuilder("备注：" + oneMsg);
					textSS.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.greentext)), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textNote.setText(textSS);
				}
			}
			
		}
	}

	/**
	 * Dispatches by id. The URL text only reaches here in type 1, because only that branch makes
	 * it clickable.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_url_msg_show:
			openUrl();
			break;
			
		case R.id.result_copy:
			// For card results the copy button saves a contact instead of copying, which matches
			// the "add" background set in onCreate.
			if (mType == 2) {
				addCardToContacts();
			} 
			else {
				copyMsg();
			}
			break;
			
		case R.id.result_share:
			shareMsg();
			break;
		default:
			break;
		}
	}
}
