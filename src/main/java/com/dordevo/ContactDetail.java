/*
 * Shows the phone numbers of the contact named in Common.iCallName and lets the user call one,
 * send an invite SMS, edit the contact or delete it. onCreate loads the numbers into dataArray
 * through getContactphone, builds one tappable row per number and picks smsNum. A tapped row goes
 * to submitCall, which either dials through the system, dials with a prefix, or opens
 * CallWaitActivity. When the SMS screen returns, onActivityResult posts a recommendation to the
 * server through RequestTask, and the reply comes back in postExecute to be parsed by parserXml.
 * Edit and a successful delete both set Common.deleteContactFlag and Common.deleteCalllogFlag
 * before finishing.
 */
package com.dordevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.http.RequestTask;
import com.dordevo.http.RequestTaskInterface;
import com.dordevo.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ContactDetail extends Activity implements RequestTaskInterface{

	
	String mNumber;
	TextView mNameView;
	LinearLayout mLayout;
	LinearLayout mSMSButton;
	LinearLayout mDELButton;
	
	/**
	 * Request code passed to startActivityForResult for the SMS screen, matched again in
	 * onActivityResult.
	 */
	private final int SMS_SEND = 1412;
	
	/**
	 * One phone row read from the provider: the number text and its ContactsContract Phone.TYPE
	 * value.
	 */
	public class phoneData{
		public String number;
		public int type;
	}
	
	private Button title_btn_back;
	private Button title_btn_edit;
	
	/**
	 * Target of the invite SMS and the commendnumber sent to the server; while it is empty, the
	 * SMS button does nothing.
	 */
	String smsNum = "";
	
	/**
	 * Filled once by getContactphone during onCreate; the row-building code below reads it, so it
	 * must be filled first.
	 */
	ArrayList<phoneData> dataArray = new ArrayList<phoneData>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_detail);
        
        
        mNumber = Common.iCallNumber;
        
        mNameView = (TextView)findViewById(R.id.contact_detail_dispname);
        mLayout = (LinearLayout)findViewById(R.id.contact_detail_layout);
        mSMSButton = (LinearLayout)findViewById(R.id.contact_detail_sms_button);
        mDELButton = (LinearLayout)findViewById(R.id.contact_detail_del_button);
               
        mNameView.setText(Common.iCallName);
   
        title_btn_back = (Button)findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
        
        title_btn_edit = (Button)findViewById(R.id.title_btn4);
        title_btn_edit.setVisibility(View.VISIBLE);
        title_btn_edit.setText(R.string.contact_detail_edit);
        title_btn_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String contact_key;
				Intent intent;
				Uri lookUri;

				// 按姓名查询要编辑的联系人
		    	ContentResolver cr = getContentResolver();
				// Looks the contact up by display name, so if several contacts share the name,
				// only the first row returned is edited.
				final Cursor c = cr.query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + "=?", new String[]{Common.iCallName}, null);
				if (c.moveToFirst()) {
					// 需要"android.permission.READ_CONTACTS"权限
					contact_key = c.getString(c.getColumnIndex(Contacts.LOOKUP_KEY));
					lookUri = Contacts.getLookupUri(c.getLong(c.getColumnIndex(android.provider.BaseColumns._ID)), contact_key);
					intent = new Intent(Intent.ACTION_EDIT, lookUri);
		            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("addToDefaultDirectory", "");
					startActivity(intent);
					
					// Raises the same two shared flags as a successful delete, then closes this
					// screen after starting the editor.
					Common.deleteContactFlag = true;
					Common.deleteCalllogFlag = true;
					finish();
					

				}
				c.close();
				
			}
		});
        
        
        // Must run before the block below, which decides between the fallback row and one row per
        // stored number.
        getContactphone();
        
        
        // Fallback when no contact matched the name or it has no numbers: a single row labelled
        // other shows Common.iCallNumber, and smsNum stays empty.
        if (dataArray.isEmpty()) {
        	View numberview = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
			((TextView)numberview.findViewById(R.id.contact_detail_number_type)).setText(getString(R.string.phone_type_other));
			((TextView)numberview.findViewById(R.id.contact_detail_number_no)).setText(Common.iCallNumber);
			numberview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					submitCall(Common.iCallNumber);
				}
			});
			
			mLayout.addView(numberview);
        }
        else {
        	for (int i=0;i<dataArray.size();i++) {
        		
        		// Held in a final local so each row's listener captures its own number, not the
        		// loop index.
        		final String number = dataArray.get(i).number;
        		String type = parseType(dataArray.get(i).type);
        		// A mobile number always replaces the SMS target, and any other type is used only
        		// while nothing is set yet. For example, home then mobile gives the mobile number,
        		// and work then home gives the work number. With two mobiles, the last one wins.
        		if (dataArray.get(i).type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
        			smsNum = number;
        		}
        		else {
        			if (smsNum.equals("")) {
        				smsNum = number;
        			}
        		}
        		View numberview = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
        		((TextView)numberview.findViewById(R.id.contact_detail_number_type)).setText(type);
        		((TextView)numberview.findViewById(R.id.contact_detail_number_no)).setText(number);
        		numberview.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				submitCall(number);
        			}
        		});
        		
        		mLayout.addView(numberview);
        		
        	}
			
        }
        
        // 发送短信
        mSMSButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// An empty smsNum means no number was found, so no SMS screen is opened and no
				// recommendation is posted.
				if (!smsNum.equals("")) {
					Uri uri = Uri.parse("smsto:" + smsNum);
	    		    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
	    		    sendIntent.putExtra("sms_body", getString(R.string.invite_sms_conent));
	    	        // Started for a result so that onActivityResult fires with SMS_SEND when the
	    	        // SMS app returns.
	    	        startActivityForResult(sendIntent, SMS_SEND);
				}
				
			}
		});
        
        // 删除联系人
        mDELButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 提示是否要删除
				View vTitle = LayoutInflater.from(ContactDetail.this)
				.inflate(R.layout.dialog_title, null);
		        new AlertDialog.Builder(ContactDetail.this)
		        .setCustomTitle(vTitle)
		        .setMessage(R.string.contact_detail_dialog_del)
	        	.setNegativeButton(R.string.app_cancel,
	        			new DialogInterface.OnClickListener(){
	            	    @Override
	            	    public void onClick(DialogInterface dialog, int which) {
	            	    	
	            	    }
				})
	            .setPositiveButton(R.string.app_ok,
	            		new DialogInterface.OnClickListener(){
	                	    @Override
	                	    public void onClick(DialogInterface dialog, int which) {
							// 进行删除联系人操作
	                	    	ContentResolver cr = getContentResolver();
	                			// Stays -1 when no contact has this name; the delete below then
	                			// normally matches no raw contact, returns 0 and shows the failure
	                			// toast.
	                			int contactID = -1; 
		            			
		            			final Cursor c = cr.query(Contacts.CONTENT_URI, 
		            					new String[]{android.provider.BaseColumns._ID },
		            			    	Contacts.DISPLAY_NAME + "=?", new String[]{Common.iCallName}, null);
		            			if (c.moveToFirst()) {
		            				// 需要"android.permission.READ_CONTACTS"权限
		            				contactID = c.getInt(c.getColumnIndex(android.provider.BaseColumns._ID ));
		            				
		            			}
		            			c.close();
		            			Log.i("contact ","id:" + contactID);
		            			// Deletes every raw contact aggregated under the contact ID, which
		            			// removes the contact itself; result is the number of rows
		            			// deleted.
		            			int result = cr.delete(RawContacts.CONTENT_URI, 
		            					RawContacts.CONTACT_ID + "=?", 
		            					new String[]{String.valueOf(contactID) });
		            			
		            			if (result == 0) {
		            				// 删除失败
		            				Toast.makeText(ContactDetail.this, R.string.contact_detail_del_failed, Toast.LENGTH_SHORT).show();
		            			}
		            			else {
		            				// 删除成功
		            				Common.deleteContactFlag = true;
		            				Common.deleteCalllogFlag = true;
		            				finish();
		            			}
		            			
								
	                	    }
	            })
	            .show();
			}
		});

    }
    
    /**
     * Reloads call settings, stores the chosen number in the shared Common.iCallNumber, then picks
     * one of three paths: a plain system call, a prefixed network call, or the CallWaitActivity
     * screen.
     */
    protected void submitCall(String number) {
		Common.InitCallSetData(ContactDetail.this, MODE_PRIVATE);
		Common.iCallNumber = number;
		
		if (Common.isSystemPhoneCall(Common.iCallNumber)) {
			// 系统接口拨打电话
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + Common.iCallNumber));
			startActivity(intent);
		}
		else if ((Common.iCallType == 1)
				&& Common.iCallIPprf != null && Common.iCallIPprf.length() > 0
				&& Common.iCallIPdiv != null && Common.iCallIPdiv.length() > 0) {
			// 进行网络拨打
			Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
			// Counts this outgoing call in the shared counter and records the number as a recent
			// contact and in the call log flag before dialing.
			Common.iOutgoingChooserFlag = Common.iOutgoingChooserFlag + 1;
			PhoneUtilsFunction.insertRecentContact(this, Common.iCallNumber);
			Common.insertCalllogFlag = true;
			
			// 前缀 + 分隔符 + 号码 + "#"
	        String phonenumber = Common.iCallIPprf + Common.iCallIPdiv + Common.iCallNumber + "%23";
	        
            Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phonenumber));
			startActivity(intent);
			
			
		}
		else {
			// 界面提示
			Intent intent = new Intent();
			// Reached when the number is not a system call and the network-dial settings are
			// missing or iCallType is not 1.
			intent.setClass(ContactDetail.this, CallWaitActivity.class);
			startActivity(intent);
		}
			
			
	}

	/**
	 * Runs two managed queries, whose cursors the activity manages rather than this method. The
	 * first finds the contact ID by display name and whether it has numbers. The second reads
	 * every phone row for that ID into dataArray in provider order, and that order decides which
	 * number smsNum ends up with.
	 */
	private void getContactphone(){

		Uri uri1 = ContactsContract.Contacts.CONTENT_URI;
		   String[] projection1 = { ContactsContract.Contacts._ID,
		    ContactsContract.Contacts.HAS_PHONE_NUMBER };
		   String selection1 = ContactsContract.CommonDataKinds.Identity.DISPLAY_NAME
		    + "=?";
		   String[] selectionArgs1 = new String[] { Common.iCallName };
		   String sortOrder1 = null;
		   Cursor cursor1 = managedQuery(uri1, projection1, selection1,
		    selectionArgs1, sortOrder1);
		   
		   // No contact with this name leaves dataArray empty, which triggers the fallback row in
		   // onCreate.
		   if (cursor1.getCount() == 0) {
			   return;
		   }
		   cursor1.moveToFirst();
		   int id = cursor1.getInt(cursor1
		    .getColumnIndex(ContactsContract.Contacts._ID));
		   int phoneCount = cursor1
		    .getInt(cursor1
		      .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
		   // HAS_PHONE_NUMBER is 1 when the contact has at least one number; otherwise no phone
		   // rows are read.
		   if (phoneCount == 1) {
		    Uri uri2 = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		    String[] projection2 = null;
		    String selection2 = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
		      + "=" + id;
		    String[] selectionArgs2 = null;
		    String sortOrder2 = null;
		    Cursor cursor2 = managedQuery(uri2, projection2, selection2,
		      selectionArgs2, sortOrder2);
		    // cursor2即为此联系人的电话
		    while(cursor2.moveToNext()){

			phoneData pData = new phoneData();
			pData.number = cursor2.getString(cursor2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			pData.type = cursor2.getInt(cursor2
			      .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			
			
			dataArray.add(pData);
		    }
		   }
		 

		
	}
	
	/**
	 * Maps only home, work and mobile to their own labels; every other type, such as work fax or a
	 * custom type, shows the other label.
	 */
	private String parseType(int typeint){
		
		String hometype = getString(R.string.phone_type_home);
		String worktype = getString(R.string.phone_type_work);
		String mobiletype = getString(R.string.phone_type_mobile);
		String othertype = getString(R.string.phone_type_other);
	   
	    if (typeint == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
			return hometype;
		} else if (typeint == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
			return worktype;
		} else if (typeint == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
			return mobiletype;
		} else {
			return othertype;
		}
		
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The recommendation is posted whenever the SMS screen returns, whatever resultCode or
		// data it reports.
		if (requestCode == SMS_SEND) {
			submitCommend();
		}
		
	}

	@Override
	public void postExecute(String Result) {
		parserXml(Result);
	}
	
	/**
	 * Builds the recommendation request from the shared account fields and smsNum and posts it
	 * asynchronously. Each value is replaced by an empty string when null so the body never
	 * carries the text null.
	 */
	private void submitCommend() {
		String account;
		String msisdn;
		String commendnumber;
		String password;
		
		if (Common.iAccount == null) {
			account = "";
		}
		else {
			account = Common.iAccount;
		}
		
		if (Common.iMyPhoneNumber == null) {
			msisdn = "";
		}
		else {
			msisdn = Common.iMyPhoneNumber;
		}
		
		if (smsNum == null) {
			commendnumber = "";
		}
		else {
			commendnumber = smsNum;
		}
		
		
		if (Common.iPassword == null) {
			password = "";
		}
		else {
			password = Common.iPassword;
		}
		
		String post_url = Common.iServerUrl + Common.iCommendFriendPath();
		// Every value goes through htmlEncode so characters like & or < in an account or password
		// cannot break the XML body.
		String post_content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
			+ "<account>" + TextUtils.htmlEncode(account) + "</account>"
			+ "<msisdn>" + TextUtils.htmlEncode(msisdn) + "</msisdn>"
			+ "<password>" + TextUtils.htmlEncode(password) + "</password>" 
			+ "<commendnumber>" + TextUtils.htmlEncode(commendnumber) + "</commendnumber>" 
			+ "</request>";
		// This activity is passed as the RequestTaskInterface, so the response is delivered to
		// postExecute.
		RequestTask httpPost = new RequestTask(ContactDetail.this, post_url,
				post_content, "POST");
		httpPost.execute(post_url);
		
	}

	/**
	 * Expects a body shaped like <Root><ret><code>0</code></ret></Root>. It returns -2 for null or
	 * empty input, 0 when code reads "0", and -1 otherwise. A code of "5" gives -1, and an empty
	 * or "null" code keeps the initial -1. Any parse error is caught and returns the code found so
	 * far.
	 */
	private int parserXml(String result) {
		int returncode = -1;
		if (result != null && result.length() > 0) {
			// 解析xml文件
			ByteArrayInputStream stream_in = null;
			 InputStreamReader stringreader  = null;
			try {
				stream_in = new ByteArrayInputStream(result.getBytes("UTF-8"));
				stringreader = new InputStreamReader(stream_in,"UTF-8");
				XmlReader parser = new XmlReader(stringreader);

				parser.next();
				// The first event must be the Root start tag; anything else throws and is handled
				// by the catch below.
				parser.require(XmlPullParser.START_TAG, "Root");
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					String name = parser.getName();
					if ("ret".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						// Walks the children of ret while each next event is a start tag; only a
						// child named code, in any letter case, changes the result.
						while (parser.next() == XmlPullParser.START_TAG) {
							String nodename = parser.getName();
							if ("code".equalsIgnoreCase(nodename)) {
								parser.require(XmlPullParser.START_TAG, nodename);
								parser.next();
								String value = parser.readText();
								if (value.length() > 0 && !value.equals("null")) {
									if (value.equals("0")) {
										// 成功
										returncode = 0;
									}
									else {
										//返回码错误
										returncode = -1;
									}
								}
								parser.require(XmlPullParser.END_TAG, nodename);
							}
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
					
				}
				// Confirms the loop stopped at the end of the document; a mismatch throws into the
				// catch, which still returns the code already read.
				parser.require(XmlPullParser.END_DOCUMENT, null);
				stringreader.close();

			} catch (Exception ex) {
				ex.printStackTrace();
				return returncode;
			} finally{
				try {
					if(stringreader!=null)stringreader.close();
					if(stream_in!=null)stream_in.close();
				} catch (IOException e) {
				}
			}
			return returncode;
		}
		return -2;
	}
}
