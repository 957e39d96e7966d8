package com.dordevo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.dordevo.Common;
import com.dordevo.YaloeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The start: does the host's part (the VoIP server stand-in, the phone's providers with a few
 * calls and contacts, a bound account in the app's settings file), then has Robolectric start
 * YaloeApplication and YaloeActivity as Android would and prints what the main screen and the
 * server saw. Run with `mvn -q test-compile exec:java`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The server stand-in's data file. */
	public static final File DATA = new File("stubs/server-data.txt");

	/** Starts the server stand-in on data and points the app's settings file and backup login at it. */
	public static VoipServerStub bindAccount(File data, String account, String number, String password) throws Exception {
		VoipServerStub server = new VoipServerStub(data, 0);
		Common.iAccount = account;
		Common.iMyPhoneNumber = number;
		Common.iPassword = password;
		Common.iServerUrl = server.url();
		Common.updateSettingFile(RuntimeEnvironment.getApplication(), Context.MODE_PRIVATE);
		YaloeActivity.iLoginPath = server.url() + Common.iLoginPath();
		return server;
	}

	/** Registers the providers' stand-in. */
	public static ContentResolver phoneProviders() {
		Robolectric.setupContentProvider(PhoneProviderStub.class, "call_log;com.android.contacts");
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	public static void addCall(ContentResolver resolver, String number, int type, long date) {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, number);
		call.put(CallLog.Calls.TYPE, type);
		call.put(CallLog.Calls.DATE, date);
		resolver.insert(CallLog.Calls.CONTENT_URI, call);
	}

	/** A contact with one number of the given Phone.TYPE each. */
	public static void addContact(ContentResolver resolver, String name, String number, int type) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		long id = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact).getLastPathSegment());
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
		resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void loopUntil(BooleanSupplier done) throws InterruptedException {
		// In Robolectric's paused mode the main looper runs posted work only when idled, while the
		// server answers on its own threads, so this idles it every 20 ms for up to 500 rounds,
		// ten seconds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		ContentResolver resolver = phoneProviders();
		long now = System.currentTimeMillis();
		addCall(resolver, "13900002222", CallLog.Calls.INCOMING_TYPE, now - 60000);
		addCall(resolver, "139-0000-2222", CallLog.Calls.OUTGOING_TYPE, now - 3600000);
		addCall(resolver, "10086", CallLog.Calls.MISSED_TYPE, now - 7200000);
		addContact(resolver, "张三", "139 0000 2222", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		VoipServerStub server = bindAccount(DATA, "8001", "13800001111", "secret");

		YaloeActivity main = Robolectric.buildActivity(YaloeActivity.class).setup().get();
		loopUntil(() -> server.requests.size() >= 3 && ShadowAlertDialog.getLatestAlertDialog() != null);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("screen: " + Common.iWidthPixels + "x" + Common.iHeightPixels
				+ ", SIM type " + Common.iSIM_TYPE);
		System.out.println("main screen tab: " + main.getTabHost().getCurrentTabTag());
		System.out.println("bound number: " + Common.iMyPhoneNumber + ", account " + Common.iAccount);
		System.out.println("announcement dialog: "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		System.out.println("server saw:");
		for (String request : server.requests) {
			System.out.println("  " + request);
		}
		server.stop();
	}
}
