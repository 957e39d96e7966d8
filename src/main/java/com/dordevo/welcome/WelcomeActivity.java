/*
 * Shows a start button that opens YaloeActivity with a Bundle under "key" holding visit=1, then
 * finishes so Back does not return here.
 */
package com.dordevo.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dordevo.R;
import com.dordevo.YaloeActivity;

/**
 * 未绑定本机号码时代替主界面显示；进入主界面时带上visit=1，主界面就不再转回这里。
 */
public class WelcomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		findViewById(R.id.welcome_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(WelcomeActivity.this, YaloeActivity.class);
				Bundle bundle = new Bundle();
				// The key name and value must match what the main screen reads from its "key"
				// bundle.
				bundle.putInt("visit", 1);
				intent.putExtra("key", bundle);
				startActivity(intent);
				finish();
			}
		});
	}
}
