/*
 * Robolectric tests of application start-up and the main screen's tabs. The first test rereads SIM
 * data for several IMSIs by rerunning the application's onCreate. The second saves a bound number
 * so the main screen opens directly, then checks the four tabs and the radio-button switching.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

public class AppStartTest extends AppTestBase {

	@Test
	public void startRecordsScreenAndSimTypeFromImsi() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		String[] imsis = { "460001234", "460021234", "460011234", "460031234", "310260123", null };
		// Expected SIM types: IMSIs starting 46000 or 46002 give 1, 46001 gives 2, 46003 gives 3,
		// any other gives 100, and a null IMSI gives -1.
		int[] types = { 1, 1, 2, 3, 100, -1 };
		for (int i = 0; i < imsis.length; i++) {
			shadowOf(tm).setSubscriberId(imsis[i]);
			app.onCreate();
			assertEquals(imsis[i], types[i], Common.iSIM_TYPE);
		}
		// The null IMSI ran last, yet iImsi still holds the previous value, so a null IMSI leaves
		// iImsi unchanged.
		assertEquals("310260123", Common.iImsi);
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, Common.iWidthPixels);
		assertTrue(Common.iHeightPixels > 0);
	}

	@Test
	public void mainScreenOpensOnLatestCallsAndRadiosSwitchTabs() {
		Common.iMyPhoneNumber = "13800001111";
		// A saved number is needed here; without one the main screen hands over to
		// WelcomeActivity.
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		TabHost host = main.getTabHost();
		ShadowTabHost tabs = shadowOf(host);
		for (String tag : new String[] { "mgrsc_tab", "mzjth_tab", "mtxl_tab", "more_tab" }) {
			assertNotNull(tag, tabs.getSpecByTag(tag));
		}
		// The recent-calls tab is the one selected at start.
		assertEquals("mzjth_tab", host.getCurrentTabTag());
		assertTrue(((RadioButton) main.findViewById(R.id.main_tab_zjth)).isChecked());

		((RadioButton) main.findViewById(R.id.main_tab_txl)).performClick();
		assertEquals("mtxl_tab", host.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_grsc)).performClick();
		assertEquals("mgrsc_tab", host.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.main_tab_more)).performClick();
		assertEquals("more_tab", host.getCurrentTabTag());
	}
}
