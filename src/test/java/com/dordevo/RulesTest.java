/*
 * Checks the helpers the screens rely on, one per test. They cover number normalising in Common,
 * the settings file, the XmlReader pull parser, the msg_db DatabaseHelper, call-log edits in
 * PhoneUtilsFunction and contact-name lookup in ContactTool. Each test uses the application
 * context and content resolver from AppTestBase.
 */
package com.dordevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dordevo.contacts.ContactTool;
import com.dordevo.stubs.Start;
import com.dordevo.tools.DatabaseHelper;
import com.dordevo.tools.XmlReader;

import org.junit.Test;

import java.io.StringReader;

public class RulesTest extends AppTestBase {

	@Test
	public void analysePhoneNumberDropsSeparatorsAndCountryCode() {
		// Spaces, dashes and brackets are removed and a leading +86 or 0086 is dropped, while a
		// leading 0 of an area code is kept.
		assertEquals("13800001111", Common.analysePhoneNumber("+86 138-0000 1111"));
		assertEquals("13800001111", Common.analysePhoneNumber("0086(138)00001111"));
		assertEquals("01012345678", Common.analysePhoneNumber("010-1234 5678"));
	}

	@Test
	public void systemPhoneCallIsDecidedByCommonCallNumber() {
		// The result depends on Common.iCallNumber, not on the argument. 110 and the normalised
		// 10086 count as system calls whatever is passed, while 13800001111 does not, even with
		// 110 as the argument.
		Common.iCallNumber = "110";
		assertTrue(Common.isSystemPhoneCall("13800001111"));
		Common.iCallNumber = "+86 10086";
		assertTrue(Common.isSystemPhoneCall(""));
		Common.iCallNumber = "13800001111";
		assertFalse(Common.isSystemPhoneCall("110"));
	}

	@Test
	public void settingsFileIsSavedAndLoadedAndOverridesTheServer() {
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals("", Common.iMyPhoneNumber);
		assertEquals("http://127.0.0.1:9", Common.iServerUrl);
		Common.iMyPhoneNumber = "13800001111";
		Common.iAccount = "8001";
		Common.iPassword = "secret";
		Common.iServerUrl = "http://127.0.0.1:8888";
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		// All four fields are blanked, so the reload can only have taken them from the saved file,
		// including the server URL that replaces the earlier one.
		Common.iMyPhoneNumber = Common.iAccount = Common.iPassword = Common.iServerUrl = "";
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals("13800001111", Common.iMyPhoneNumber);
		assertEquals("8001", Common.iAccount);
		assertEquals("secret", Common.iPassword);
		assertEquals("http://127.0.0.1:8888", Common.iServerUrl);
	}

	@Test
	public void xmlReaderReadsTextAndEmptyElements() throws Exception {
		XmlReader parser = new XmlReader(new StringReader("<Root><code>0</code><msg></msg></Root>"));
		// The parser is stepped past Root and into code. readText then returns the element's text
		// and leaves the parser on the end tag of code.
		parser.next();
		parser.require(XmlReader.START_TAG, "Root");
		parser.next();
		parser.next();
		assertEquals("0", parser.readText());
		parser.require(XmlReader.END_TAG, "code");
		parser.next();
		parser.require(XmlReader.START_TAG, "msg");
		parser.next();
		// For the empty msg element readText returns an empty string.
		assertEquals("", parser.readText());
		parser.require(XmlReader.END_TAG, "msg");
	}

	@Test
	public void databaseHelperKeepsOneAnnouncementAType() {
		DatabaseHelper db = new DatabaseHelper(app, "msg_db", null, 1);
		db.insert(6, "1.0", "old");
		db.insert(7, "1.0", "other type");
		// delete(6) removes only type 6 rows, so after the reinsert type 6 holds just version 1.1
		// and the type 7 row survives.
		db.delete(6);
		db.insert(6, "1.1", "new");
		Cursor c = db.getCursor(6);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1.1", c.getString(c.getColumnIndex("version")));
		assertEquals("new", c.getString(c.getColumnIndex("string")));
		c.close();
		assertEquals(1, db.getCursor(7).getCount());
		db.close();
	}

	@Test
	public void callLogDeletesByPrefixIgnoringDashesAndClears() {
		Start.addCall(resolver, "138-0000 1111", CallLog.Calls.INCOMING_TYPE, 1);
		Start.addCall(resolver, "17951-13800001111", CallLog.Calls.OUTGOING_TYPE, 2);
		Start.addCall(resolver, "13900002222", CallLog.Calls.MISSED_TYPE, 3);
		// The first delete removes only the spaced and dashed entry; the prefixed one survives,
		// and a second try finds nothing and returns false.
		assertTrue(PhoneUtilsFunction.deleteCallLogByNumber(app, "13800001111"));
		assertFalse(PhoneUtilsFunction.deleteCallLogByNumber(app, "13800001111"));
		// The prefix 17951 removes the prefixed entry, leaving only the 139 call.
		assertTrue(PhoneUtilsFunction.deleteCallLogByNumber(app, "17951"));
		assertEquals(1, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
		// insertRecentContact adds an outgoing call for the number, and clearCallLog then empties
		// the log.
		PhoneUtilsFunction.insertRecentContact(app, "13700003333");
		Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, "number=?", new String[] { "13700003333" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)));
		assertTrue(PhoneUtilsFunction.clearCallLog(app));
		assertEquals(0, resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void contactNameIgnoresSpacesAndDashes() {
		Start.addContact(resolver, "李四", "138 0000-1111", Phone.TYPE_MOBILE);
		// Matching ignores the space and dash in the stored number but needs every digit: a number
		// one digit short gives an empty name.
		assertEquals("李四", ContactTool.getContactName(app, "13800001111"));
		assertEquals("", ContactTool.getContactName(app, "1380000111"));
	}
}
