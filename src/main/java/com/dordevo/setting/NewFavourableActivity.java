/*
 * Opens the msg_db database, reads the first stored row of type 6 and shows its text. When no such
 * row exists, the favourable_none message stays on screen. The database name must match the one
 * used when the rows were written.
 */
package com.dordevo.setting;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordevo.R;
import com.dordevo.tools.DatabaseHelper;

/** 显示主界面保存的公告（msg_db，类型6） */
public class NewFavourableActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_favourable);
		TextView title = (TextView) findViewById(R.id.index_center_tx2);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.more_title_1);
		TextView text = (TextView) findViewById(R.id.favourable_text);
		text.setText(R.string.favourable_none);
		DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor c = dbHelper.getCursor(6);
		if (c.moveToFirst()) {
			text.setText(c.getString(c.getColumnIndex("string")));
		}
		c.close();
		dbHelper.close();
	}
}
