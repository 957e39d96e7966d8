/*
 * Writes and deletes rows in the system call log through the content resolver, to record calls the
 * app places and to clear history by number or entirely.
 */
package com.dordevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

/** 通过ContentResolver读写系统通话记录 */
public class PhoneUtilsFunction {

	/** 回拨和IP拨号由软件发起，手机不会记下拨出的号码，这里补一条拨出记录 */
	public static void insertRecentContact(Context context, String number) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		// NEW and DURATION are both 0, so the record is not flagged as unseen and shows no call
		// length.
		values.put(CallLog.Calls.NEW, 0);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** 删除号码（去掉空格和横线后）以number开头的记录；私人号码按原样"-2"比较。有记录被删除时返回true */
	public static boolean deleteCallLogByNumber(Context context, String number) {
		Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER }, null, null, null);
		int count = 0;
		while (c.moveToNext()) {
			String rowNumber = c.getString(1);
			// For example, number "13900002222" matches a stored "139 0000 2222". An empty number
			// matches every row, because every string starts with "".
			if (rowNumber.equals(number) || rowNumber.replace(" ", "").replace("-", "").startsWith(number)) {
				// Rows are removed one at a time by _ID while the cursor is still open, and count
				// adds up the row count each delete reports.
				count += context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
						CallLog.Calls._ID + "=?", new String[] { c.getString(0) });
			}
		}
		c.close();
		return count > 0;
	}

	/** 删除全部通话记录，失败时返回false */
	public static boolean clearCallLog(Context context) {
		try {
			context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
