/*
 * Drives ContactDetail through Robolectric. Each test seeds the contacts provider with
 * Start.addContact, then detailOf opens the screen for a name. It then clicks views and checks the
 * started intents, toasts, the static Common fields and the provider rows left behind. The
 * screen's contact is chosen through the static Common.iCallName, so that field has to be set
 * before the activity is built.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordevo.stubs.Start;
import com.dordevo.stubs.VoipServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactDetailTest extends AppTestBase {

	private ContactDetail detailOf(String name) {
		// The name is written first so it is already in place when setup() takes the activity from
		// create to resume.
		Common.iCallName = name;
		return Robolectric.buildActivity(ContactDetail.class).setup().get();
	}

	/**
	 * Clicks delete and presses the positive button of the latest alert dialog. It then idles the
	 * main looper so work the confirmation posts has run before the caller asserts.
	 */
	private static void confirmDelete(ContactDetail detail) {
		detail.findViewById(R.id.contact_detail_del_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void numbersAreListedWithTypesAndATapCalls() {
		Start.addContact(resolver, "张三", "13900002222", Phone.TYPE_MOBILE);
		// Adds a home-type number under contact id 1, the id the first Start.addContact call gets
		// here, as the lookup URI in editOpensTheContactsEditor confirms.
		ContentValues home = new ContentValues();
		home.put(Phone.CONTACT_ID, 1);
		home.put(Phone.NUMBER, "01012345678");
		home.put(Phone.TYPE, Phone.TYPE_HOME);
		resolver.insert(Phone.CONTENT_URI, home);
		ContactDetail detail = detailOf("张三");
		ViewGroup numbers = (ViewGroup) detail.findViewById(R.id.contact_detail_layout);
		// Rows follow insertion order: the mobile number first, then the home number, each
		// labelled with its own type string.
		assertEquals(2, numbers.getChildCount());
		assertEquals(detail.getString(R.string.phone_type_mobile),
				((TextView) numbers.getChildAt(0).findViewById(R.id.contact_detail_number_type)).getText().toString());
		assertEquals(detail.getString(R.string.phone_type_home),
				((TextView) numbers.getChildAt(1).findViewById(R.id.contact_detail_number_type)).getText().toString());

		// Tapping the second row stores that row's number in Common.iCallNumber and starts
		// CallWaitActivity.
		numbers.getChildAt(1).performClick();
		assertEquals("01012345678", Common.iCallNumber);
		assertEquals(CallWaitActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
	}

	@Test
	public void smsInviteSendsTheRecommendationOnReturn() throws Exception {
		VoipServerStub server = Start.bindAccount(Start.DATA, "8001", "13800001111", "secret");
		Start.addContact(resolver, "张三", "13900002222", Phone.TYPE_MOBILE);
		ContactDetail detail = detailOf("张三");
		detail.findViewById(R.id.contact_detail_sms_button).performClick();
		Intent sms = nextStarted(detail);
		assertEquals("smsto:13900002222", sms.getDataString());
		assertEquals(detail.getString(R.string.invite_sms_conent), sms.getStringExtra("sms_body"));

		// The SMS app's result comes back as RESULT_CANCELED, and the recommendation must still
		// reach the server, so a cancelled result is enough to trigger it.
		shadowOf(detail).receiveResult(sms, Activity.RESULT_CANCELED, null);
		// The recommendation is sent asynchronously, so the looper is pumped until the server has
		// recorded exactly one number.
		Start.loopUntil(() -> server.recommended.size() == 1);
		assertEquals("[13900002222]", server.recommended.toString());
		server.stop();
	}

	@Test
	public void editOpensTheContactsEditor() {
		Start.addContact(resolver, "张三", "13900002222", Phone.TYPE_MOBILE);
		ContactDetail detail = detailOf("张三");
		detail.findViewById(R.id.title_btn4).performClick();
		Intent edit = nextStarted(detail);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent targets the lookup URI for contact id 1 with key key1, and the detail
		// screen finishes itself after starting it.
		assertEquals(ContactsContract.Contacts.getLookupUri(1, "key1"), edit.getData());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void deleteRemovesTheContactOrReportsTheFailure() {
		Start.addContact(resolver, "张三", "13900002222", Phone.TYPE_MOBILE);
		// No contact has this name, so confirming the delete only raises the failure toast.
		ContactDetail unknown = detailOf("王五");
		confirmDelete(unknown);
		assertEquals(unknown.getString(R.string.contact_detail_del_failed), ShadowToast.getTextOfLatestToast());

		ContactDetail detail = detailOf("张三");
		confirmDelete(detail);
		// A successful delete finishes the screen, sets Common.deleteContactFlag for the list to
		// reload, and leaves no phone rows in the provider.
		assertTrue(detail.isFinishing());
		assertTrue(Common.deleteContactFlag);
		assertEquals(0, resolver.query(Phone.CONTENT_URI, null, null, null, null).getCount());
	}
}
