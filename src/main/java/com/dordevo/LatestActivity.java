/*
 * Shows the phone's call log as a list with one row per number, plus a slide-out dial pad that
 * filters the phone's contacts by the digits typed. A header shows an account balance and
 * refreshes it from a server. onCreate loads contacts into contactList and the call log into
 * calllogList. The list then shows either calllogAdapter (itemType 0) or a new adapter over
 * searchList (itemType 1), and the row-click handler uses itemType to pick which list a position
 * indexes. Calls go through submitCall, which reads dialing settings from Common and then places a
 * system call, an IP-prefixed call, or opens CallWaitActivity. onRestart reloads both lists when
 * flags set by the add and dial paths ask for it.
 */
package com.dordevo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.http.Net;
import com.dordevo.http.RequestTask;
import com.dordevo.http.RequestTaskInterface;
import com.dordevo.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

// 最近联系人
public class LatestActivity extends ListActivity implements
			YaloeActivity.KeyInterface,View.OnClickListener,RequestTaskInterface{
	
    protected String sort = "DESC";
    
    TextView mLeftTextView;
    TextView mRightButton;
    LinearLayout btn_ly;
    ImageView mRightImage;
    
    /**
     * Adapter over calllogList, rebuilt by setListItemAdapter. It is put back on the list when the
     * dial text becomes empty or when the drawer handle is tapped.
     */
    CalllogAdapter calllogAdapter=null;

    private SlidingLayout mSlidingDraw;
    
    EditText numberTextView=null;
    Button btn1=null;
    Button btn2=null;
    Button btn3=null;
    Button btn4=null;
    Button btn5=null;
    Button btn6=null;
    Button btn7=null;
    Button btn8=null;
    Button btn9=null;
    Button btn10=null;
    Button btn11=null;
    Button btn12=null;
    
    ImageView btnHide=null;
    Button btnCall = null;
    ImageView btnDel=null;
    Button btnAdd=null;

    /**
     * Contacts whose number contains the typed text. The text watcher rebuilds it on each change,
     * and it is shown while itemType is 1.
     */
    ArrayList<CallLogData> searchList=new ArrayList<CallLogData>();
    /**
     * Call-log rows merged so that each normalized number appears once. With the default order the
     * newest row for each number comes first.
     */
    ArrayList<CallLogData> calllogList=new ArrayList<CallLogData>();
    /**
     * Every contact phone number with dashes and spaces removed, filled by getPhoneContacts. Only
     * the dial-pad filter reads it.
     */
    ArrayList<CallLogData> contactList=new ArrayList<CallLogData>();
    
    /**
     * 0 while the list shows calllogList and 1 while it shows searchList. onListItemClick depends
     * on this value to index the right list.
     */
    private int itemType=0;

    
    private static final String TAG = "LatestActivity";

	/**
	 * Column order matters: getPhoneContacts reads index 1 as the display name and index 2 (DATA1)
	 * as the number.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
		Phone._ID, Phone.DISPLAY_NAME, Phone.DATA1, Phone.SORT_KEY_PRIMARY,
		Phone.PHOTO_ID, Phone.CONTACT_ID };
	
	/**
	 * Loaded once in onCreate and shared by every row. They mark incoming, outgoing and missed
	 * calls.
	 */
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.latest);
		
        // Registers this activity as the KeyInterface receiver in YaloeActivity.KeyCallback.
        YaloeActivity.KeyCallback.SetKeyCallback(this);
        
        mLeftTextView=(TextView)findViewById(R.id.index_left_tx);
        mLeftTextView.setText(R.string.bar_zjth);
        
        findViewById(R.id.index_btn_ly).setVisibility(View.VISIBLE);
        mRightButton=(TextView)findViewById(R.id.index_btn_tx);
        
        // Shows the last known Common.account_balance followed by a resource suffix. onRestart and
        // the balance parser rewrite this text.
        String tmp=Common.account_balance+this.getString(R.string.balance_20);
        mRightButton.setText(tmp);
        
        btn_ly = (LinearLayout) findViewById(R.id.index_btn_ly);
		mRightButton.setVisibility(View.VISIBLE);
		// A balance query is sent only when both Common.iMyPhoneNumber and Common.iAccount are
		// non-empty. Otherwise a toast asks the user to bind. submitQuery repeats the same check.
		btn_ly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(Common.iMyPhoneNumber!=null&&Common.iMyPhoneNumber.length()>0
						&&Common.iAccount!=null&&Common.iAccount.length()>0){	
					submitQuery();
				}else{
					String tip=LatestActivity.this.getString(R.string.app_tip_bangding);
		    		Toast.makeText(LatestActivity.this, tip, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mRightImage=(ImageView)findViewById(R.id.index_btn_img);
		mRightImage.setBackgroundResource(R.drawable.more_balance_inquiry);
		
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
			
		// Contacts must be loaded before the text watcher filters them. They load once here, and
		// again in onRestart when a flag asks for it.
		getPhoneContacts();
		
		Resources r = getResources();
		drawableIncoming = r.getDrawable(R.drawable.ic_call_log_list_incoming_call);
		drawableOutgoing = r.getDrawable(R.drawable.ic_call_log_list_outgoing_call);
		drawableMissed = r.getDrawable(R.drawable.ic_call_log_list_missed_call);
		
		// Gives the drawer the ids of its handle, of two other views (the number field and the
		// delete key) and of its content.
		mSlidingDraw = (SlidingLayout) findViewById(R.id.latest_sd);
		mSlidingDraw.setHandleid(R.id.latest_sd_hide);
		final int[] otherViews={R.id.latest_sd_text,R.id.latest_sd_del};
		mSlidingDraw.setOtherID(otherViews);
		mSlidingDraw.setContentID(R.id.latest_sd_content);

	    mSlidingDraw.setOnClickListener(this);
	      
		// The close and open listeners swap the handle icon between show and hide. The null check
		// is needed because btnHide is only assigned further down in onCreate.
		mSlidingDraw.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				if(btnHide!=null)
					btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
			}
		});

		mSlidingDraw.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				if(btnHide!=null)
					btnHide.setBackgroundResource(R.drawable.kbnn_hide_selector);
			}
		});
		
		numberTextView = (EditText)findViewById(R.id.latest_sd_text);
		// TYPE_NULL stops the system keyboard from supplying text, so digits arrive only through
		// keyPressed.
		numberTextView.setInputType(EditorInfo.TYPE_NULL);

		numberTextView.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text keeps each contact whose number contains it as a substring. For
				// example, typing "138" keeps both "13812345678" and "02113899". A fresh adapter
				// is built on every keystroke. Empty text restores the call-log adapter.
				if(s.length()!=0){
					searchList.clear();
					for(int i=0;i<contactList.size();i++){
						CallLogData data = contactList.get(i);
						if(data.number.contains(s)){
							searchList.add(data);
						}
					}
					CalllogAdapter adapter = new CalllogAdapter(LatestActivity.this,searchList);
			        setListAdapter(adapter);
					itemType=1;
				}else{
					setListAdapter(calllogAdapter);
					itemType=0;
				}
			}
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}
			public void afterTextChanged(Editable s) {
			}
		});
		
		// All twelve pad keys route to onClick, which maps each view id to a key code.
		btn1 = (Button)findViewById(R.id.popup_key_btn1);
		btn1.setOnClickListener(this);
		btn2 = (Button)findViewById(R.id.popup_key_btn2);
		btn2.setOnClickListener(this);
		btn3 = (Button)findViewById(R.id.popup_key_btn3);
		btn3.setOnClickListener(this);
		btn4 = (Button)findViewById(R.id.popup_key_btn4);
		btn4.setOnClickListener(this);
		btn5 = (Button)findViewById(R.id.popup_key_btn5);
		btn5.setOnClickListener(this);
		btn6 = (Button)findViewById(R.id.popup_key_btn6);
		btn6.setOnClickListener(this);
		btn7 = (Button)findViewById(R.id.popup_key_btn7);
		btn7.setOnClickListener(this);
		btn8 = (Button)findViewById(R.id.popup_key_btn8);
		btn8.setOnClickListener(this);
		btn9 = (Button)findViewById(R.id.popup_key_btn9);
		btn9.setOnClickListener(this);
		btn10 = (Button)findViewById(R.id.popup_key_btn_star);
		btn10.setOnClickListener(this);
		btn11 = (Button)findViewById(R.id.popup_key_btn0);
		btn11.setOnClickListener(this);
		btn12 = (Button)findViewById(R.id.popup_key_btn_hash);
		btn12.setOnClickListener(this);
		
		btnHide = (ImageView) findViewById(R.id.latest_sd_hide);
		btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
		btnHide.setOnClickListener(this);
		
		btnCall = (Button)findViewById(R.id.popup_key_btn_call);
		btnCall.setOnClickListener(this);
		
		btnAdd=(Button)findViewById(R.id.popup_key_btn_add);
		btnAdd.setOnClickListener(this);
		
		btnDel = (ImageView)findViewById(R.id.latest_sd_del);
		btnDel.setOnClickListener(this);
		// An empty selection and a null order load every call-log row, sorted by "date DESC".
		setListItemAdapter("",null);
		
		// Refreshes the balance 8000 ms after start on a separate thread. submitQuery itself skips
		// the request if the account is not bound.
		new Thread(new Runnable(){
			public void run(){
				try {//延时8秒后向服务器查询余额，更新界面
					Thread.sleep(8000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				submitQuery();
			}   
        }).start();
    }

    protected void onStart() {
        super.onStart();
        Log.e(TAG, "start onRestart~~~");
    }
    
    protected void onRestart() {
        super.onRestart();
        // Each flag is cleared before its cleanup runs, so one restart handles it only once. The
        // contact and call-log lists are reloaded only if at least one flag was set.
        if(Common.deleteCalllogFlag||Common.insertCalllogFlag){        	
       	    if(Common.deleteCalllogFlag){
       	    	Common.deleteCalllogFlag = false;
       	    	// deleteCalllogFlag is set by the add-to-contacts button. It removes entries
       	    	// stored under the private number "-2".
       	    	PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this, "-2");
       	    }
       	    if(Common.insertCalllogFlag){
       	    	Common.insertCalllogFlag=false;
       	        // insertCalllogFlag is set by the IP-prefixed dial path in submitCall. It removes
       	        // log entries matched by the IP prefix through deleteCallLogByNumber.
       	        if(Common.iCallIPprf!=null&&Common.iCallIPprf.length()>0)
       	            PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this, Common.iCallIPprf);
       	    }
       	    
       	    getPhoneContacts();
       	    setListItemAdapter("",null);
       	}
        // The header is rewritten on every restart because the balance may have changed while
        // away.
        String tmp=Common.account_balance+this.getString(R.string.balance_20);
        mRightButton.setText(tmp);
        Log.e(TAG, "start onRestart~~~");
	}
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "start onResume~~~");
    }
    
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "start onPause~~~");
    }
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "start onStop~~~");
    }
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "start onDestroy~~~");
    }

    /**
     * Rebuilds calllogList from the system call log. where is passed as the selection, and a null
     * order means "date DESC". Each number is normalized by dropping "-" and spaces, so "138-1234
     * 5678" becomes "13812345678". Rows sharing a normalized number collapse into the first one
     * seen, which keeps its name, date and type, while later rows only raise its times count.
     */
    public void setListItemAdapter(String where,String order){
    	String s = "date DESC";
    	if (order!=null)
    		s = order;
    	
		calllogList.clear();
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER,
						CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE }, where, null, s);

		startManagingCursor(cursor);
          
		while(cursor.moveToNext()){
    		Log.d(TAG,"cc:"+cursor.getString(cursor.getColumnIndex(
    				CallLog.Calls.NUMBER)));
    		
    		String num = cursor.getString(cursor.getColumnIndex(
    				CallLog.Calls.NUMBER)).replace("-", "").replace(" ", "");
    		// A private call is stored as "-2"; its row carries the private label, which the call,
    		// detail and delete handlers recognise.
    		if(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)).equals("-2"))
    			num = getString(R.string.number_private);
    		// Numbers shorter than three characters after normalization, such as "10" or an empty
    		// number, are dropped.
    		if(num.length()>=3){
    		    //同一个号码记录合并
    		    boolean find=false;
    		    for(int i=0;i<calllogList.size();i++){
    		    	if(calllogList.get(i).number.equals(num)){
    		    		calllogList.get(i).times++;
    		    		find=true;
    		    		break;
    		    	}
    		    }
    		    if(!find){
            		CallLogData datatmp = new CallLogData();
            		datatmp.number = num;
            		datatmp.name = cursor.getString(cursor.getColumnIndex(
    				     CallLog.Calls.CACHED_NAME));
            		datatmp.date = cursor.getString(cursor.getColumnIndex(
    				     CallLog.Calls.DATE));
            		datatmp.type = cursor.getString(cursor.getColumnIndex(
    					CallLog.Calls.TYPE));
            		// In_Phone is set to 0 when the log has no cached name. Otherwise it keeps the
            		// value CallLogData gives it.
            		if(datatmp.name==null||datatmp.name.equals(""))
            			datatmp.In_Phone=0;
            		calllogList.add(datatmp);
    		    }
    		}
    	}
		// Replacing the adapter also resets itemType, so later clicks index calllogList.
		calllogAdapter = new CalllogAdapter(LatestActivity.this,calllogList);
        setListAdapter(calllogAdapter);
        itemType=0;
    }
    
    /**
     * Picks the source list by itemType and stores the row's name in Common.iCallName before
     * opening the detail screen. Search results always pass inphone 1 because they come from
     * contacts. Call-log rows pass their own In_Phone value.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        com.dordevo.csipsimple.utils.Log.i(TAG,"pos:"+position+" id:"+id);
       	String numberText="";
       	if(itemType==0){
       		numberText=calllogList.get(position).number;
       		Common.iCallName=calllogList.get(position).name;
        	if (numberText != null) {
        		switchDetailActivity(numberText,calllogList.get(position).In_Phone);
			}
       	}else{
       		numberText=searchList.get(position).number;
       		Common.iCallName=searchList.get(position).name;
        	if (numberText != null) {
        		switchDetailActivity(numberText,1);
			}
       	}
    }

	public void onCreateContextMenu(
			ContextMenu menu, 
			View v,
			ContextMenu.ContextMenuInfo menuInfo){
		menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);	
        menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.callLog_delete_all);	
    }
    
    public static final int MENU_ITEM_DELETE_CALL = 1;
    public static final int MENU_ITEM_DELETE_ALL = 2;
    
    public boolean onContextItemSelected(MenuItem item){

       	AdapterView.AdapterContextMenuInfo menuInfo;
        
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e1) {
        	e1.printStackTrace();
            return false;
        }

        // Reads the item from whichever adapter is current, so the position resolves against
        // searchList or calllogList as shown.
        CallLogData data = (CallLogData) getListAdapter().getItem(menuInfo.position);
        
        if (data == null) {
            return false;
        }

        switch (item.getItemId()) {
        	
        	case MENU_ITEM_DELETE_CALL:
        		//删除这个号码的呼叫记录
        		String number = data.number;
        		if(number!=null&&number.length()>0){
        			String pNumber=this.getString(R.string.number_private);
        			// The private label shown in the list is mapped back to "-2", the value the
        			// log stores for private calls.
        			if( number.equals(pNumber) )
        				number = "-2";
        			// The list holds numbers with dashes and spaces stripped. They are passed
        			// through PhoneNumberUtils.formatNumber before the delete lookup.
        			number = PhoneNumberUtils.formatNumber(number);
					Log.d(TAG, "Format:" + number);
        			boolean ret = PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this, number);
        			if(ret){
        				String tip=this.getString(R.string.callLog_delete_success);
        				Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
        				setListItemAdapter("",null);
        			}else{
        				String tip=this.getString(R.string.callLog_delete_fail);
        				Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
        			}
        		}        		
        		// The single delete consumes the event. The delete-all branch only shows a dialog
        		// and then falls through to return false.
        		return true;
        		
        	case MENU_ITEM_DELETE_ALL:
        		//删除呼叫记录
        		
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.callLog_delDialog_title);
				alertDialog.setMessage(this.getString(R.string.callLog_delDialog_message));
				// Only the positive button clears the log. The negative button has a null
				// listener, so it just dismisses the dialog.
				alertDialog.setButton(this.getString(R.string.callLog_delDialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						clearCallLog();
					}
				});
				alertDialog.setButton2(this.getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener)null);
				try{
					alertDialog.show();
				}catch(Exception e){
					e.printStackTrace();
				}
        			
        		break;
        	default:
        		break;
        }
    	return false;
    }
    //删除呼叫记录
	private void clearCallLog() {
		// The list is reloaded only on success. A failure leaves the old rows and shows a toast.
		boolean ret = PhoneUtilsFunction.clearCallLog(LatestActivity.this);
		if(ret){
			String tip=this.getString(R.string.callLog_delete_success);
			Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			setListItemAdapter("",null);
		}else{
			String tip=this.getString(R.string.callLog_delete_fail);
			Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
	}
	//打开通话记录详细信息界面
	public void switchDetailActivity(String number,int inphone){
		com.dordevo.csipsimple.utils.Log.i(TAG,"NO"+number);
		String pNumber=this.getString(R.string.number_private);
		// Private numbers have no detail screen, so a toast is shown instead. Other numbers go to
		// CallLogDetail with "number" and "inphone" extras.
		if(number.equals(pNumber)){
			//隐藏号码无法查看详单
			String tip=this.getString(R.string.app_net_tip1);
			Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			Intent i = new Intent();
	        i.setClass(LatestActivity.this, CallLogDetail.class);
	        i.putExtra("number", number);
	        i.putExtra("inphone",inphone);
	        com.dordevo.csipsimple.utils.Log.i("----InPhone:",String.valueOf(inphone));
	        startActivity(i);
		}
    }
	//检查网络状态
	private boolean checkNetWorkStatus() {
		boolean netStatus =false;
		// A network type of 0 is treated as no connection. In that case a toast is shown and false
		// is returned.
		int type = Net.getNetType(this);
		if(type==0){
			String tip=this.getString(R.string.app_net_tip);
			Toast.makeText(this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			netStatus = true;
		}
		return netStatus;
	}
	public void submitCall(){
		// Loads the dialing settings into Common before any of them are read below.
		Common.InitCallSetData(this, MODE_PRIVATE);
        if(Common.isSystemPhoneCall(Common.iCallNumber)){
        	//系统电话直接拨打
	    	Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+Common.iCallNumber));
			startActivity(intent);
        }else if(Common.iCallType==1
        		&&Common.iCallIPprf!=null&&Common.iCallIPprf.length()>0
        		&&Common.iCallIPdiv!=null&&Common.iCallIPdiv.length()>0){
        	//加IP前缀拨号
            Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
            Common.iOutgoingChooserFlag ++;
            PhoneUtilsFunction.insertRecentContact(this, Common.iCallNumber);
            // Tells onRestart to remove the log entries this dial creates under the prefix.
            Common.insertCalllogFlag=true;
            String phonenumber = Common.iCallIPprf+Common.iCallIPdiv+Common.iCallNumber+"%23";
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:"+phonenumber));
            startActivity(intent);
        }else{
        	// Every other number opens CallWaitActivity and passes no extras.
        	Intent intent = new Intent();
        	intent.setClass(this, CallWaitActivity.class);
        	startActivity(intent);
        }
	}
	public boolean onKeyDown(int keyCode,KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
	//获取所有联系人的电话号码
	private void getPhoneContacts() {
		 contactList.clear();
		 ContentResolver resolver = this.getContentResolver();
		 Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION, 
				 null, null, null);
		         
		 startManagingCursor(phoneCursor);

		 while (phoneCursor.moveToNext()){   
			 if (phoneCursor.isNull(2)) {
				 continue;
			 }
			 CallLogData data = new CallLogData();
		     //列2：号码，列1：姓名
		     data.number = phoneCursor.getString(2).replaceAll("-", "").replace(" ", "");
		     com.dordevo.csipsimple.utils.Log.i(TAG,"Contact number: "+data.number);
             data.name = phoneCursor.getString(1);
             data.date = "";
         	 data.type = "";
		     contactList.add(data);
		 } 
		
	}
	/**
	 * Binds CallLogData rows to latest_list_item, reusing each inflated row through a viewholder
	 * tag.
	 */
	class CalllogAdapter extends BaseAdapter{

		final int DAY = 1440;
		Context context;
		private ArrayList<CallLogData> arraylist;
		
		public CalllogAdapter(Context context, ArrayList<CallLogData> list) {
			this.context = context;
			this.arraylist = list;
		}
		
		public int getCount() {
			return arraylist == null ? 0 : arraylist.size();
		}
		
		public Object getItem(int position) {
			return arraylist == null ? null : arraylist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			viewholder holder;
			CallLogData data = arraylist.get(position);
			if (convertView == null) {
				holder = new viewholder();
				convertView = LayoutInflater.from(context).inflate(R.layout.latest_list_item,null);
			    holder.number = (TextView) convertView.findViewById(R.id.TextNumber);
			    holder.name = (TextView) convertView.findViewById(R.id.TextName);
			    holder.date = (TextView) convertView.findViewById(R.id.TextDuration);
			    holder.mailButton = (ImageView)convertView.findViewById(R.id.MailButton);
			    holder.type = (ImageView)convertView.findViewById(R.id.call_type_icon);
				convertView.setTag(holder);
			}else {
				holder = (viewholder)convertView.getTag();
			}
			
			// Rows whose number is "-2" or empty show the private label. Otherwise the row shows
			// the cached name if there is one, else the number.
			if(!data.number.equals("-2") && data.number!=null && !data.number.equals("")){
				if(data.name!=null&&!data.name.equals(""))
					holder.name.setText(data.name);
				else
				    holder.name.setText(data.number);
			}
			else
				holder.name.setText(context.getString(R.string.number_private));
			
			if(data.date!=null&&data.date!=""){
				// The stored date is epoch milliseconds. It is shown relative to now at minute
				// resolution, for example "5 minutes ago".
				Long date = Long.parseLong(data.date);
			    int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
			    holder.date.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), 
			     DateUtils.MINUTE_IN_MILLIS, flags));
			}
			
			if(data.number!=null&&!data.number.equals("-2")&&!data.number.equals("")){
			     // A number merged from three log rows shows as "13800000000(3)".
			     if(data.times>1)
			    	 holder.number.setText(data.number+"("+data.times+")");
			     else
			    	 holder.number.setText(data.number);
			}else
				 holder.number.setText(context.getString(R.string.number_private));
		    
		    if(data.type!=null&&data.type!=""){
		        // The call-log TYPE column is a number compared with the CallLog.Calls constants.
		        // Any other value leaves whatever icon the reused view already had.
		        int type = Integer.parseInt(data.type);

		 		if (CallLog.Calls.INCOMING_TYPE == type) {
		 			holder.type.setImageDrawable(drawableIncoming);
				} else if (CallLog.Calls.OUTGOING_TYPE == type) {
					holder.type.setImageDrawable(drawableOutgoing);
				} else if (CallLog.Calls.MISSED_TYPE == type) {
					holder.type.setImageDrawable(drawableMissed);
				}
		    }
		    // Listeners are rebound on every bind because a recycled view may belong to a
		    // different row. The final copy lets the listeners capture this row's number.
		    final String number = data.number;
		    holder.mailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//发短信
					Uri smsToUri = Uri.parse("smsto://" + number);
					
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					
					context.startActivity(smsIntent);
				}
			});
		    
		    // The call button is not cached in the holder, so it is looked up on every bind.
		    ImageView imgvw = (ImageView)convertView.findViewById(R.id.latest_btn_call);
		    
	    	imgvw.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Common.iCallNumber is set before the checks run. The network check runs, and
	            	// may toast, even for a private row.
	            	Common.iCallNumber = number;
	            	//打电话
	            	String pNumber=LatestActivity.this.getString(R.string.number_private);
	            	boolean ret=checkNetWorkStatus();
                    if(number.equals(pNumber)){
                    	String tip=LatestActivity.this.getString(R.string.app_net_tip1);
             			Toast.makeText(LatestActivity.this.getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                    }else if(ret){
                    	submitCall();
                    }
            	}	
	    	}); 		
			return convertView;
		}
	}
	/**
	 * Holds a row's child views so findViewById runs only once per inflated row.
	 */
	public class viewholder{
        public TextView number;
        public TextView name;
        public TextView date;
        public ImageView mailButton;
        public ImageView type;
    }
	//响应按键
	public void onClick(View v) {
		int view_id = v.getId();
		Log.i(TAG,"onclick:"+view_id);
		switch(view_id){
		case R.id.latest_sd_hide:
			mSlidingDraw.animateToggle();
			setListAdapter(calllogAdapter);
			itemType=0;
		
			break;
		case R.id.latest_sd_text:
			if(numberTextView.length()!=0)
				numberTextView.setCursorVisible(true);
			break;
		case R.id.latest_sd_del:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		case R.id.popup_key_btn1:
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.popup_key_btn2:
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.popup_key_btn3:
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.popup_key_btn4:
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.popup_key_btn5:
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.popup_key_btn6:
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.popup_key_btn7:
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.popup_key_btn8:
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.popup_key_btn9:
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.popup_key_btn_star:
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.popup_key_btn0:
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.popup_key_btn_hash:
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.popup_key_btn_add:
		{
			//添加到联系人
			Log.i(TAG,"onclick:add");
			String number = numberTextView.getText().toString();
			if(number!=null&&number.length()>0){
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				startActivity(intent);
				// deleteCalllogFlag makes onRestart remove "-2" entries and reload both lists
				// after returning from the contact editor.
				Common.deleteCalllogFlag=true;
        	    Common.deleteContactFlag=true;
			}
			break;
		}
		case R.id.popup_key_btn_call:
			// A call needs non-empty text and a working network. Empty text shows a toast instead.
			if(numberTextView.getText()!=null&&!numberTextView.getText().toString().equals("")){
				//检测网络状态
				boolean ret = checkNetWorkStatus();
				if(ret){
					String number = numberTextView.getText().toString();
					if(number !=null){
						Common.iCallNumber = number;
					}
					submitCall();
					// Clearing the field triggers the watcher's empty branch, which restores
					// calllogAdapter and itemType 0.
					numberTextView.setText("");
				}
			}else{
				com.dordevo.csipsimple.utils.Log.i(TAG,"null number");
				String tip=this.getString(R.string.app_msg_phone_number_1);
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adds the parent's on-screen position to the view's hit rect, which is in parent coordinates.
	 * For example, a parent at (0,100) and a hit rect (10,20,50,60) give (10,120,50,160). If the
	 * parent is not a View, the view's own position is used instead.
	 */
	public Rect getRectOnScreen(View v) {
	    Rect rc = new Rect();
	    int[] loc = new int[2];
	    View pv = v;
	    if (v.getParent() instanceof View) {
	        pv = (View)v.getParent();
	    }
	    pv.getLocationOnScreen(loc);
	    v.getHitRect(rc);
	    rc.offset(loc[0], loc[1]);
	    return rc;
	}
	
	private void keyPressed(int keyCode) {
		com.dordevo.csipsimple.utils.Log.i(TAG,"keycode:"+keyCode);
		// Sends a synthetic ACTION_DOWN to the EditText. The EditText inserts the digit or deletes
		// one character, which fires the text watcher.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		boolean b = numberTextView.onKeyDown(keyCode, event);
		com.dordevo.csipsimple.utils.Log.i(TAG,"keycode result:"+b);
		int len = Common.iCallNumber.length();
		if(len>0){
		    String tmp=Common.iCallNumber.substring(0, len-1);
		    Common.iCallNumber=tmp;
		}
	}
	
	 /**
	  * Builds an XML request holding the account and msisdn and POSTs it to Common.iServerUrl plus
	  * iQueryPath(). RequestTask returns the reply through postExecute.
	  */
	 private void submitQuery(){
			if(Common.iMyPhoneNumber!=null&&Common.iMyPhoneNumber.length()>0
					&&Common.iAccount!=null&&Common.iAccount.length()>0){
				String path = Common.iServerUrl+Common.iQueryPath();
				String content="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				   +"<request><account>"+Common.iAccount+"</account>"
				   +"<msisdn>"+ Common.iMyPhoneNumber+"</msisdn></request>";
				
				RequestTask task = new RequestTask(this,path,content,"POST");
				task.execute(path);
			}
		}
	 
		/**
		 * Returns -2 for an empty or null reply. Otherwise the document must start with "Root".
		 * Inside each "ret" element, code "0" gives 0 and any other non-empty, non-"null" code
		 * gives -1. balance updates Common.account_balance and the header, while the other known
		 * children are read and ignored. For example,
		 * <Root><ret><code>0</code><balance>12.5</balance></ret></Root> returns 0 and the header
		 * shows "12.5" plus the suffix.
		 */
		private int parserXmlBalance(String Result){		
			int ret=-1;
			if(Result!=null&&Result.length()>0){
				ByteArrayInputStream bais=null;
				InputStreamReader isrx=null;
				XmlReader parser=null;
		     	try {
		     		bais = new ByteArrayInputStream(Result.getBytes("UTF-8"));
		     		isrx = new InputStreamReader(bais,"UTF-8");
		            parser = new XmlReader(isrx);
		            
			        parser.next();
			    	
			        parser.require(XmlPullParser.START_TAG, "Root");
			        
			        while(parser.next() != XmlPullParser.END_DOCUMENT){
			             String tagname = parser.getName();
	                     if ("ret".equals(tagname)) {
	                    	 parser.require(XmlPullParser.START_TAG, tagname);
	 						 // Each child is consumed from its start tag through its text to its
	 						 // end tag, so the next loop step lands on the following sibling.
	 						 while(parser.next() == XmlPullParser.START_TAG){
	 							String name=parser.getName();
	    						if("code".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							String text = parser.readText();
	    							if (text.length() > 0
	    									&& !text.equals("null")) {
	    								if(text.equals("0"))
	    									ret = 0;
	    								else
	    									ret = -1;
	    							}
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}else if("balance".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							String text = parser.readText();
	    							if (text.length() > 0
	    									&& !text.equals("null")) {
	    								Common.account_balance=text;
	    								String tmp=text+this.getString(R.string.balance_20);
	    			                	mRightButton.setText(tmp);
	    							}
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}else if("valid".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							parser.readText();
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}else if("series".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							parser.readText();
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}else if("integral".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							parser.readText();
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}else if("grade".equalsIgnoreCase(name)){
	    							parser.require(XmlPullParser.START_TAG, name);
	    							parser.next();
	    							parser.readText();
	    							parser.require(XmlPullParser.END_TAG, name);
	    						}
	 						}
	 						parser.require(XmlPullParser.END_TAG, tagname);
	                     }
			        }
			        parser.require(XmlPullParser.END_DOCUMENT, null);
		     	} catch (Exception e) {
		     		e.printStackTrace();
		     	} finally {
		     		// Both readers are closed whether or not parsing succeeded, and close errors
		     		// are ignored.
		     		try {
	 					if (isrx != null)
	 						isrx.close();
	 					if (bais != null)
	 						bais.close();
	 				} catch (IOException e) {

	 				}
	 				isrx = null;
	 				bais = null;
	 			}
			}else{
				ret = -2;//无返回内容
			}
	     	return ret;
		}
		@Override
		public void postExecute(String Result) {
			// The parser writes the balance into Common and the header itself.
			parserXmlBalance(Result);
			Log.i(TAG, "rrr:"+Result);
		}

		@Override
		public void popup() {
			// Acts like a tap on the drawer handle: it toggles the drawer and goes back to the
			// call log.
			onClick(btnHide);
		}
}
