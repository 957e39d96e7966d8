/*
 * Walks the app's other screens with Robolectric: first-run welcome and binding, contacts, the
 * More and recharge menus, offers, call-log detail, card recharge, and the main tab that toggles
 * the keypad. Screens pass data through static Common fields, the settings file and Bundle extras
 * stored under key. Tests check these together with started intents and toasts. Where a flow needs
 * the network, a server from Start.bindAccount answers, and Start.loopUntil waits for the result.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevo.setting.BangDingActivity;
import com.dordevo.setting.NewFavourableActivity;
import com.dordevo.stubs.Start;
import com.dordevo.stubs.VoipServerStub;
import com.dordevo.tools.DatabaseHelper;
import com.dordevo.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class ScreensTest extends AppTestBase {

	@Test
	public void firstRunGoesThroughWelcomeAndTheBindTipToBinding() {
		YaloeActivity first = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		// With no saved settings, the main screen finishes itself and starts WelcomeActivity.
		assertTrue(first.isFinishing());
		assertEquals(WelcomeActivity.class.getName(), nextStarted(first).getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_start).performClick();
		Intent toMain = nextStarted(welcome);
		// The welcome button sends back to the main screen with visit 1 in the key bundle.
		assertEquals(1, toMain.getBundleExtra("key").getInt("visit"));

		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class, toMain).setup().get();
		// Built with that intent, the main screen shows the app_update_tip3 dialog; confirming it
		// opens BangDingActivity.
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.app_update_tip3), shadowOf(tip).getMessage().toString());
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BangDingActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		BangDingActivity bind = Robolectric.buildActivity(BangDingActivity.class).setup().get();
		bind.findViewById(R.id.bangding_ok).performClick();
		// Submitting with empty fields is refused with the phone-number toast.
		assertEquals(bind.getString(R.string.app_msg_phone_number_1), ShadowToast.getTextOfLatestToast());
		((EditText) bind.findViewById(R.id.bangding_number)).setText("13800001111");
		((EditText) bind.findViewById(R.id.bangding_account)).setText("8001");
		((EditText) bind.findViewById(R.id.bangding_password)).setText("secret");
		bind.findViewById(R.id.bangding_ok).performClick();
		assertTrue(bind.isFinishing());
		// The fields are cleared and reloaded, so the asserts pass only if the bind screen wrote
		// all three to the settings file.
		Common.iMyPhoneNumber = Common.iAccount = Common.iPassword = "";
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals("13800001111", Common.iMyPhoneNumber);
		assertEquals("8001", Common.iAccount);
		assertEquals("secret", Common.iPassword);
	}

	@Test
	public void contactTapOpensItsDetailAndADeleteThereReloads() {
		Start.addContact(resolver, "张三", "139 0000 2222", Phone.TYPE_MOBILE);
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		ListView list = contacts.getListView();
		// Tapping the first contact copies its name, and its number exactly as stored with spaces,
		// into Common before ContactDetail opens.
		list.performItemClick(null, 0, 0);
		assertEquals("张三", Common.iCallName);
		assertEquals("139 0000 2222", Common.iCallNumber);
		assertEquals(ContactDetail.class.getName(), nextStarted(contacts).getComponent().getClassName());

		// The contact is removed straight from the provider and the flag is set by hand, the state
		// a delete in ContactDetail leaves. onRestart then reloads the empty list and clears the
		// flag.
		resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id=?", new String[] { "1" });
		Common.deleteContactFlag = true;
		contacts.onRestart();
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(!Common.deleteContactFlag);
	}

	@Test
	public void moreRowsOpenBindingAndOffers() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		ListView menu = (ListView) more.findViewById(R.id.chongzhi_list);
		// Row 0 opens binding and row 1 opens the offers screen.
		menu.performItemClick(null, 0, 0);
		assertEquals(BangDingActivity.class.getName(), nextStarted(more).getComponent().getClassName());
		menu.performItemClick(null, 1, 1);
		assertEquals(NewFavourableActivity.class.getName(), nextStarted(more).getComponent().getClassName());
	}

	@Test
	public void offersShowTheStoredAnnouncement() {
		NewFavourableActivity none = Robolectric.buildActivity(NewFavourableActivity.class).setup().get();
		// With no type 6 announcement stored, favourable_none is shown; once one is in msg_db, a
		// newly built screen shows its text.
		assertEquals(none.getString(R.string.favourable_none),
				((TextView) none.findViewById(R.id.favourable_text)).getText().toString());
		new DatabaseHelper(app, "msg_db", null, 1).insert(6, "1.1", "充值送话费");
		NewFavourableActivity shown = Robolectric.buildActivity(NewFavourableActivity.class).setup().get();
		assertEquals("充值送话费", ((TextView) shown.findViewById(R.id.favourable_text)).getText().toString());
	}

	@Test
	public void callLogDetailListsThatNumbersCalls() {
		// Two calls share one number in different formats, and the third belongs to another
		// number.
		Start.addCall(resolver, "138-0000-1111", CallLog.Calls.INCOMING_TYPE, 1000);
		Start.addCall(resolver, "13800001111", CallLog.Calls.MISSED_TYPE, 2000);
		Start.addCall(resolver, "13900002222", CallLog.Calls.OUTGOING_TYPE, 3000);
		Intent intent = new Intent(app, CallLogDetail.class).putExtra("number", "13800001111").putExtra("inphone", 0);
		CallLogDetail detail = Robolectric.buildActivity(CallLogDetail.class, intent).setup().get();
		ListView calls = (ListView) detail.findViewById(R.id.calllog_detail_list);
		// Only the requested number's two calls are listed, and the later missed call at 2000
		// comes before the incoming one at 1000.
		assertEquals(2, calls.getAdapter().getCount());
		assertEquals(detail.getString(R.string.calllog_missed),
				((java.util.Map<?, ?>) calls.getAdapter().getItem(0)).get("type"));
		// With inphone 0 the button offers to insert a new contact for the number; with inphone 1
		// it opens ContactDetail instead.
		detail.findViewById(R.id.calllog_detail_button).performClick();
		Intent insert = nextStarted(detail);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13800001111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		intent.putExtra("inphone", 1);
		CallLogDetail inPhone = Robolectric.buildActivity(CallLogDetail.class, intent).setup().get();
		inPhone.findViewById(R.id.calllog_detail_button).performClick();
		assertEquals(ContactDetail.class.getName(), nextStarted(inPhone).getComponent().getClassName());
	}

	@Test
	public void rechargeMenuRowsOpenTheCardScreenWithTheirTypes() {
		ChongZhiListActivity unbound = Robolectric.buildActivity(ChongZhiListActivity.class).setup().get();
		((ListView) unbound.findViewById(R.id.chongzhi_list)).performItemClick(null, 0, 0);
		assertEquals(unbound.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());

		// Setting Common.iMyPhoneNumber alone is enough for a newly built menu to open its rows.
		Common.iMyPhoneNumber = "13800001111";
		ChongZhiListActivity menu = Robolectric.buildActivity(ChongZhiListActivity.class).setup().get();
		ListView rows = (ListView) menu.findViewById(R.id.chongzhi_list);
		// Rows 0 to 3 map to card types 1, 2, 4 and 3 in that order, each with its matching name
		// string; row 4 opens the offers screen.
		int[] types = { 1, 2, 4, 3 };
		int[] names = { R.string.app_chongzhika_1, R.string.app_chongzhika_2, R.string.app_chongzhika_4,
				R.string.app_chongzhika_3 };
		for (int row = 0; row < 4; row++) {
			rows.performItemClick(null, row, row);
			Intent intent = nextStarted(menu);
			assertEquals(ChongzhiActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[row], intent.getBundleExtra("key").getInt("m_Type"));
			assertEquals(menu.getString(names[row]), intent.getBundleExtra("key").getString("m_Name"));
		}
		rows.performItemClick(null, 4, 4);
		assertEquals(NewFavourableActivity.class.getName(), nextStarted(menu).getComponent().getClassName());
	}

	@Test
	public void cardRechargeKeepsTheOrderAndStartsTheStatusQuery() throws Exception {
		VoipServerStub server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
		// The main screen is built first because a successful recharge has to start the status
		// query on it.
		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		Bundle key = new Bundle();
		key.putInt("m_Type", 3);
		key.putString("m_Name", "本公司充值卡");
		Intent intent = new Intent(app, ChongzhiActivity.class).putExtra("key", key);
		ChongzhiActivity recharge = Robolectric.buildActivity(ChongzhiActivity.class, intent).setup().get();
		assertEquals("本公司充值卡", ((TextView) recharge.findViewById(R.id.index_center_tx2)).getText().toString());

		recharge.findViewById(R.id.chongzhi_submit).performClick();
		// An empty card number and password are refused with chongzhi_empty.
		assertEquals(recharge.getString(R.string.chongzhi_empty), ShadowToast.getTextOfLatestToast());
		((EditText) recharge.findViewById(R.id.chongzhi_card_no)).setText("900100200");
		((EditText) recharge.findViewById(R.id.chongzhi_card_pwd)).setText("123456");
		recharge.findViewById(R.id.chongzhi_submit).performClick();
		// Submitting sends the card to the server, and the screen finishes once the reply is
		// handled.
		Start.loopUntil(() -> recharge.isFinishing());

		// The reply's order id is kept in Common, the server account now reads 62.50, and the main
		// screen's task field is set, which shows the status query was started.
		assertEquals("order1", Common.iChongZhiOrderId);
		assertEquals("62.50", server.accounts.get("8001").balance.toPlainString());
		assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
		Field task = YaloeActivity.class.getDeclaredField("task");
		task.setAccessible(true);
		assertNotNull(task.get(main));

		Field isQuery = YaloeActivity.class.getDeclaredField("isQuery");
		isQuery.setAccessible(true);
		// The status query ends on its success toast, after which the private isQuery flag is back
		// to false.
		Start.loopUntil(() -> "充值成功，到账50元".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("充值成功，到账50元", ShadowToast.getTextOfLatestToast());
		assertFalse((Boolean) isQuery.get(main));
		server.stop();
	}

	@Test
	public void latestCallsTabButtonTogglesTheKeypad() {
		LatestActivity latest = Robolectric.buildActivity(LatestActivity.class).setup().get();
		// A phone number is saved before the main screen is built, as in the tel: link test.
		Common.iMyPhoneNumber = "13800001111";
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		// The keypad is read from the LatestActivity built above; each click on main_tab_zjth
		// flips it between GONE and VISIBLE.
		View keypad = latest.findViewById(R.id.latest_sd_content);
		assertEquals(View.GONE, keypad.getVisibility());
		main.findViewById(R.id.main_tab_zjth).performClick();
		assertEquals(View.VISIBLE, keypad.getVisibility());
		main.findViewById(R.id.main_tab_zjth).performClick();
		assertEquals(View.GONE, keypad.getVisibility());
	}
}
