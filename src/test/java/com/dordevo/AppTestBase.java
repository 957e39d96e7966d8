/*
 * Shared Robolectric setup that runs before each test. It fixes the locale to China, takes a
 * content resolver from Start.phoneProviders, resets Common's account, call and flag fields, and
 * reloads the call settings.
 */
package com.dordevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.dordevo.stubs.Start;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Common's static state outlives a test under Robolectric: each test starts it afresh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected ContentResolver resolver;

	@Before
	public void resetApp() {
		Locale.setDefault(Locale.CHINA);
		app = RuntimeEnvironment.getApplication();
		resolver = Start.phoneProviders();
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		// A local address, so no request reaches the default server unless a test sets its own.
		Common.iServerUrl = "http://127.0.0.1:9";
		Common.iCallNumber = "";
		Common.iCallName = "";
		Common.iUpdateUrl = "";
		Common.iUpdateType = "";
		Common.account_balance = "0";
		Common.deleteCalllogFlag = false;
		Common.deleteContactFlag = false;
		Common.insertCalllogFlag = false;
		// Call settings are reloaded from preferences rather than assigned directly, so they
		// follow whatever the fresh preferences contain.
		Common.InitCallSetData(app, Context.MODE_PRIVATE);
	}

	/**
	 * Returns the next intent the activity started, as recorded by Robolectric.
	 */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
