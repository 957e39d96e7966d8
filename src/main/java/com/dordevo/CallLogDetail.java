/*
 * Lists every call-log entry for one number, newest first, showing a type label above a formatted
 * date and time. It then offers one button whose action depends on whether the launcher said the
 * number is in the contacts. The number and the inphone flag both arrive as intent extras. A
 * missing inphone is read as 0, so the button then offers to add the contact.
 */
package com.dordevo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 通话记录详情：号码及其每次通话的类型和时间。号码在通讯录中（inphone为1）时可查看联系人，否则可添加到联系人。
 */
public class CallLogDetail extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_detail);
		final String number = getIntent().getStringExtra("number");
		final int inphone = getIntent().getIntExtra("inphone", 0);
		((TextView) findViewById(R.id.index_left_tx)).setText(R.string.bar_zjth);
		((TextView) findViewById(R.id.calllog_detail_number)).setText(number);

		ArrayList<HashMap<String, String>> calls = new ArrayList<HashMap<String, String>>();
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE },
				null, null, "date DESC");
		// The whole call log is scanned and filtered in Java, so a stored "139-0000 2222" matches
		// a passed "13900002222". The passed number must already be in that stripped form to match
		// anything.
		while (c.moveToNext()) {
			// 与最近通话列表一样，去掉横线和空格后比较号码
			if (c.getString(0).replace("-", "").replace(" ", "").equals(number)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", getString(typeLabel(c.getInt(1))));
				map.put("time", DateUtils.formatDateTime(this, c.getLong(2),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
				calls.add(map);
			}
		}
		c.close();
		((ListView) findViewById(R.id.calllog_detail_list)).setAdapter(new SimpleAdapter(this, calls,
				android.R.layout.simple_list_item_2, new String[] { "type", "time" },
				new int[] { android.R.id.text1, android.R.id.text2 }));

		Button button = (Button) findViewById(R.id.calllog_detail_button);
		button.setText(inphone == 1 ? R.string.calllog_view_contact : R.string.calllog_add_contact);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (inphone == 1) {
					// The contact screen gets its number through Common.iCallNumber rather than an
					// intent extra, so the number is stored there before the screen starts.
					Common.iCallNumber = number;
					startActivity(new Intent(CallLogDetail.this, ContactDetail.class));
				} else {
					// Otherwise the system insert-contact screen opens with the phone field
					// already filled in.
					Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Any type other than incoming or outgoing falls back to the missed label, not only missed
	 * calls.
	 */
	private int typeLabel(int type) {
		if (type == CallLog.Calls.INCOMING_TYPE) {
			return R.string.calllog_in;
		} else if (type == CallLog.Calls.OUTGOING_TYPE) {
			return R.string.calllog_out;
		}
		return R.string.calllog_missed;
	}
}
