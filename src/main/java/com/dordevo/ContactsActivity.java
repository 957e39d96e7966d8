/*
 * Shows every phone-number row from the contacts provider, sorted by the primary sort key, as a
 * name above a number. Choosing a row stores its name and number in Common and opens
 * ContactDetail. When Common.deleteContactFlag is set on return, the list is reloaded.
 */
package com.dordevo;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** 通讯录：联系人姓名和号码，点击进入联系人详情 */
public class ContactsActivity extends ListActivity {
	private ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		TextView title = (TextView) findViewById(R.id.index_left_tx);
		title.setText(R.string.bar_txl);
		loadContacts();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 在联系人详情中删除或编辑过联系人，重新读取
		if (Common.deleteContactFlag) {
			// The flag is reset before reloading, so a later return without changes skips the
			// query.
			Common.deleteContactFlag = false;
			loadContacts();
		}
	}

	private void loadContacts() {
		// The list is cleared first so a reload replaces entries rather than adding to them. Each
		// phone row is a separate entry, so a contact with two numbers appears twice.
		contacts.clear();
		Cursor c = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.SORT_KEY_PRIMARY);
		while (c.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", c.getString(0));
			map.put("number", c.getString(1));
			contacts.add(map);
		}
		c.close();
		setListAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Common.iCallName = contacts.get(position).get("name");
		Common.iCallNumber = contacts.get(position).get("number");
		startActivity(new Intent(this, ContactDetail.class));
	}
}
