/*
 * Exercises LatestActivity, the recent-calls list with its dial keypad, plus entry into
 * YaloeActivity from a tel: link. Tests seed the call log and contacts through Start, build the
 * activity with Robolectric, and read rows by asking the list adapter for fresh views. Typing on
 * the keypad swaps the list adapter for contact search results, and the call-log adapter returns
 * once the field is empty. Calls, SMS, detail and insert screens are checked through the intents
 * nextStarted hands back. Shared state lives in static Common fields and in the yaloe_callset
 * preferences.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordevo.stubs.Start;
import com.dordevo.stubs.VoipServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LatestTest extends AppTestBase {

	private LatestActivity latest() {
		return Robolectric.buildActivity(LatestActivity.class).setup().get();
	}

	private static View row(LatestActivity latest, int position) {
		// The view is built straight from the adapter for the given position, so the row can be
		// read whether or not the ListView has laid out any children.
		ListView list = latest.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private void callLog() {
		// Seeds three calls: one number written with dashes (one minute ago) and without them (two
		// minutes ago), plus a missed call from -2. The first two merge into a single row, and the
		// list labels -2 as a private number.
		long now = System.currentTimeMillis();
		Start.addCall(resolver, "138-0000-1111", CallLog.Calls.INCOMING_TYPE, now - 60000);
		Start.addCall(resolver, "13800001111", CallLog.Calls.OUTGOING_TYPE, now - 120000);
		Start.addCall(resolver, "-2", CallLog.Calls.MISSED_TYPE, now - 180000);
	}

	@Test
	public void telLinkOpensTheLatestCallsTabWithTheNumber() {
		// A phone number is saved to the settings file before YaloeActivity is built, so the tel:
		// handling is checked on a bound setup.
		Common.iMyPhoneNumber = "13800001111";
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class, link).setup().get();
		// The number from the tel: URI lands in Common.iCallNumber, and the tab host switches to
		// mzjth_tab.
		assertEquals("10086", Common.iCallNumber);
		assertEquals("mzjth_tab", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void listMergesOneNumbersCallsAndLabelsPrivateOnes() {
		callLog();
		LatestActivity latest = latest();
		// Three calls give two rows because the dashed and plain forms of one number are merged.
		assertEquals(2, latest.getListAdapter().getCount());
		View merged = row(latest, 0);
		// The merged row shows the digits-only number with its call count in brackets. With no
		// matching contact, the name falls back to that number. The time comes from the newest
		// call, one minute old, giving 1分钟前, and the icon is that newest call's incoming type.
		assertEquals("13800001111(2)", text(merged, R.id.TextNumber));
		assertEquals("13800001111", text(merged, R.id.TextName));
		assertEquals("1分钟前", text(merged, R.id.TextDuration));
		assertEquals(R.drawable.ic_call_log_list_incoming_call,
				shadowOf(((ImageView) merged.findViewById(R.id.call_type_icon)).getDrawable()).getCreatedFromResId());
		View hidden = row(latest, 1);
		// The missed call from -2 shows the number_private string as both name and number.
		assertEquals(latest.getString(R.string.number_private), text(hidden, R.id.TextName));
		assertEquals(latest.getString(R.string.number_private), text(hidden, R.id.TextNumber));
	}

	@Test
	public void keypadTypesSearchesContactsAndDeletes() {
		callLog();
		// The first contact's number is stored with dashes; the search still has to match it from
		// typed digits.
		Start.addContact(resolver, "张三", "139-0000-2222", Phone.TYPE_MOBILE);
		Start.addContact(resolver, "李四", "13800001111", Phone.TYPE_MOBILE);
		LatestActivity latest = latest();
		ListAdapter callLogAdapter = latest.getListAdapter();
		EditText field = (EditText) latest.findViewById(R.id.latest_sd_text);
		// Key 2 and then key 1 type 21, which appears in neither contact number, so the search
		// adapter is empty.
		latest.findViewById(R.id.popup_key_btn2).performClick();
		latest.findViewById(R.id.popup_key_btn1).performClick();
		assertEquals("21", field.getText().toString());
		assertEquals(0, latest.getListAdapter().getCount());

		// Deleting back to 2 leaves one match, because only the first contact's number contains a
		// 2.
		latest.findViewById(R.id.latest_sd_del).performClick();
		assertEquals("2", field.getText().toString());
		assertEquals(1, latest.getListAdapter().getCount());
		assertEquals("张三", text(row(latest, 0), R.id.TextName));
		latest.findViewById(R.id.latest_sd_del).performClick();
		// Emptying the field restores the exact adapter instance the call log used, not a rebuilt
		// one.
		assertSame(callLogAdapter, latest.getListAdapter());
	}

	@Test
	public void callsGoToThePhoneThroughTheIpPrefixOrToTheCallbackScreen() {
		LatestActivity latest = latest();
		EditText field = (EditText) latest.findViewById(R.id.latest_sd_text);
		View call = latest.findViewById(R.id.popup_key_btn_call);
		// With an empty field, the call button only raises the phone-number toast.
		call.performClick();
		assertEquals(latest.getString(R.string.app_msg_phone_number_1), ShadowToast.getTextOfLatestToast());

		// 110 is one of the numbers Common treats as a system call; it goes out as an ACTION_CALL
		// tel: intent, and the field is cleared afterwards.
		field.setText("110");
		call.performClick();
		Intent phone = nextStarted(latest);
		assertEquals(Intent.ACTION_CALL, phone.getAction());
		assertEquals("tel:110", phone.getDataString());
		assertEquals("", field.getText().toString());

		// Under the default settings an ordinary mobile number goes to CallWaitActivity instead.
		field.setText("13800001111");
		call.performClick();
		assertEquals(CallWaitActivity.class.getName(), nextStarted(latest).getComponent().getClassName());

		// With callType 1 and an IP prefix and divider, the call goes to the phone. Spaces are
		// removed, prefix and divider are put in front, and the data ends with an encoded # (%23).
		app.getSharedPreferences("yaloe_callset", 0).edit().putInt("callType", 1)
				.putString("ipPrefix", "17951").putString("ipDivider", "*").commit();
		field.setText("138 0000 1111");
		call.performClick();
		assertEquals("tel:17951*13800001111%23", nextStarted(latest).getDataString());
		// That call also writes an outgoing call-log row (type 2) for the bare number and sets
		// Common.insertCalllogFlag, which onRestart clears.
		assertTrue(Common.insertCalllogFlag);
		assertEquals(1, resolver.query(CallLog.Calls.CONTENT_URI, null, "number=? AND type=?",
				new String[] { "13800001111", "2" }, null).getCount());
		latest.onRestart();
		assertFalse(Common.insertCalllogFlag);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The preferences still say callType 1, yet with no active network the call is refused
		// with app_net_tip. Nothing starts, and the typed number stays in the field.
		shadowOf(cm).setActiveNetworkInfo(null);
		field.setText("13800001111");
		call.performClick();
		assertEquals(latest.getString(R.string.app_net_tip), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(latest));
		assertEquals("13800001111", field.getText().toString());
	}

	@Test
	public void rowsSendSmsOpenTheDetailOrRefuseAPrivateNumber() {
		callLog();
		LatestActivity latest = latest();
		View first = row(latest, 0);
		first.findViewById(R.id.MailButton).performClick();
		Intent sms = nextStarted(latest);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto://13800001111", sms.getDataString());

		// Tapping that row opens CallLogDetail with the digits-only number and inphone 0.
		latest.getListView().performItemClick(null, 0, 0);
		Intent detail = nextStarted(latest);
		assertEquals(CallLogDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("13800001111", detail.getStringExtra("number"));
		assertEquals(0, detail.getIntExtra("inphone", -1));

		// Tapping the private-number row only shows app_net_tip1, and its call button starts
		// nothing.
		latest.getListView().performItemClick(null, 1, 1);
		assertEquals(latest.getString(R.string.app_net_tip1), ShadowToast.getTextOfLatestToast());
		row(latest, 1).findViewById(R.id.latest_btn_call).performClick();
		assertNull(nextStarted(latest));
	}

	@Test
	public void typedNumberIsAddedToContacts() {
		LatestActivity latest = latest();
		((EditText) latest.findViewById(R.id.latest_sd_text)).setText("13700003333");
		latest.findViewById(R.id.popup_key_btn_add).performClick();
		Intent insert = nextStarted(latest);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("13700003333", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	private static RoboMenuItem menuItem(int id, int position) {
		// The menu info carries the list position, which doubles as the row id; the view is left
		// null.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void contextMenuDeletesOneNumbersCallsOrAllAfterTheDialog() {
		callLog();
		// A fourth call from another number makes three rows: the merged number, the private one
		// and this one.
		Start.addCall(resolver, "13900002222", CallLog.Calls.INCOMING_TYPE, 1);
		LatestActivity latest = latest();
		// Deleting row 0 removes both calls merged into it, so two rows and two provider entries
		// remain.
		assertTrue(latest.onContextItemSelected(menuItem(LatestActivity.MENU_ITEM_DELETE_CALL, 0)));
		assertEquals(latest.getString(R.string.callLog_delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, latest.getListAdapter().getCount());
		assertEquals(2, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());

		// Row 0 now holds another number; deleting it leaves one row.
		latest.onContextItemSelected(menuItem(LatestActivity.MENU_ITEM_DELETE_CALL, 0));
		assertEquals(1, latest.getListAdapter().getCount());

		// Delete-all waits for its dialog: nothing is removed until the positive button is clicked
		// and the looper has idled.
		latest.onContextItemSelected(menuItem(LatestActivity.MENU_ITEM_DELETE_ALL, 0));
		assertEquals(1, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
		assertEquals(0, latest.getListAdapter().getCount());
	}

	@Test
	public void balanceButtonShowsTheServersBalanceOrTheBindTip() throws Exception {
		LatestActivity unbound = latest();
		// Without a bound account the balance button only shows the bind tip.
		unbound.findViewById(R.id.index_btn_ly).performClick();
		assertEquals(unbound.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());

		VoipServerStub server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
		LatestActivity latest = latest();
		TextView balance = (TextView) latest.findViewById(R.id.index_btn_tx);
		latest.findViewById(R.id.index_btn_ly).performClick();
		// The balance comes back asynchronously from the server query. The label shows the amount
		// followed by balance_20, and Common.account_balance keeps the bare amount.
		Start.loopUntil(() -> balance.getText().toString().startsWith("12.50"));
		assertEquals("12.50" + latest.getString(R.string.balance_20), balance.getText().toString());
		assertEquals("12.50", Common.account_balance);
		server.stop();
	}
}
