/*
 * Looks up a contact's display name by scanning every phone row in the contacts provider and
 * comparing each stored number, with spaces and hyphens removed, to the given number.
 */
package com.dordevo.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dordevo.csipsimple.utils.Log;

public class ContactTool {
	private final static String TAG = "ContactTool";
	

	public static String getContactName(Context c, String phonenumber){
		// Returned as is when no row matches, so callers get an empty string rather than null.
		String realname = "";

		Log.i(TAG, "number: " + phonenumber);

		ContentResolver cr = c.getContentResolver();
		Cursor phone = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				null, null, null);
		int numberIndex = phone
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		int nameFieldColumnIndex = phone
				.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

		while (phone.moveToNext()) {
			if (phone.isNull(numberIndex)) {
				continue;
			}
			String telNumber = phone.getString(numberIndex)
					.replace(" ", "").replace("-", "");
			// Only the stored number is normalised, so "555 12-34" matches the argument "5551234"
			// but not "555 1234"; the first match ends the scan.
			if (telNumber.equals(phonenumber)){
				realname = phone.getString(nameFieldColumnIndex);
				Log.i(TAG, "number name: " + realname);
				break;						
			}
		}
		phone.close();

		return realname;

	}	
}
