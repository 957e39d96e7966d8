/*
 * Saves the phone number, account and password entered here into Common and the settings file,
 * then closes. Only the phone number is required; the account and password may be empty.
 */
package com.dordevo.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.Common;
import com.dordevo.R;

/** 绑定本机号码、账号和密码 */
public class BangDingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding);
		TextView title = (TextView) findViewById(R.id.index_center_tx2);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.more_bangding);
		final EditText number = (EditText) findViewById(R.id.bangding_number);
		final EditText account = (EditText) findViewById(R.id.bangding_account);
		final EditText password = (EditText) findViewById(R.id.bangding_password);
		findViewById(R.id.bangding_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (number.getText().toString().trim().length() == 0) {
					Toast.makeText(BangDingActivity.this, R.string.app_msg_phone_number_1, Toast.LENGTH_SHORT).show();
					return;
				}
				Common.iMyPhoneNumber = number.getText().toString().trim();
				Common.iAccount = account.getText().toString().trim();
				// Unlike the other two fields, the password is not trimmed, so leading or trailing
				// spaces are kept.
				Common.iPassword = password.getText().toString();
				// Common already holds the new values, so later requests use them even before
				// anything rereads the file.
				Common.updateSettingFile(BangDingActivity.this, MODE_PRIVATE);
				finish();
			}
		});
	}
}
