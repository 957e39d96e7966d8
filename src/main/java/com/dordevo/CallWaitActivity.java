/*
 * Shows a waiting screen while a call request is sent to a server, in one of two modes chosen by
 * Common.iHideCallBack. When that flag is set, the screen offers end-call, speaker and mute
 * buttons and registers a call-state listener. Otherwise handler and runnable run a one-second
 * countdown that closes the screen once the count drops below zero. In both modes onCreate looks
 * up the contact name and calls submitCall, which posts an XML request through RequestTask.
 * postExecute then parses the reply with parserYaloeCall and marks success, retries or reports
 * failure, with much of the state kept in static fields of Common.
 */
package com.dordevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.dordevo.contacts.ContactTool;
import com.dordevo.http.Net;
import com.dordevo.http.RequestTask;
import com.dordevo.http.RequestTaskInterface;
import com.dordevo.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallWaitActivity extends Activity implements RequestTaskInterface {
	private static final String TAG = "CallWaitActivity";
	/**
	 * Set by toEnd each time it ends a call; static, so it is shared by every instance of this
	 * activity.
	 */
	private static ITelephony mITelephony = null;
	private ProgressDialog progressDialog = null;
	private String introMsg = "";
	private TextView numberTextView = null;
	private TextView nameTextView = null;
	private TextView waitTextView = null;
	private TextView statusTextView = null;
	/**
	 * Counts failed submits whose reply gave no parseable code; reset to 0 once three attempts
	 * have failed.
	 */
	private int submitCount = 0;
	private int requestType = 1;			//1：拨打
	private String tipMsg = "";
	/**
	 * Seconds left in the countdown; runnable decrements it before each tick, so the first value
	 * shown is 29.
	 */
	private int waitCount = 30;				//等待时间，默认30秒
	private String waitMsg = "";
	/**
	 * Chooses the countdown text the handler shows: call_wait_ok once a reply with code 1 has
	 * arrived, call_wait_init before that.
	 */
	private int retCode = -1;				//提交结果：-1 初始化  1：成功
	
	private Button cw_btn_end = null;
	private Button cw_btn_mt = null;
	private Button cw_btn_voice = null;
	
	/**
	 * Receives one message per tick, with what set to the remaining seconds. Starting from 30,
	 * ticks show 29 down to 0 and reschedule runnable; the next tick brings -1, which stops the
	 * countdown, drops the handler and closes the screen unless iHideCallBack is set. If
	 * Common.iShowAnswerCount has been cleared, the next non-negative tick closes the screen
	 * instead.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what>=0) {
				if (!Common.iHideCallBack) {
					if (Common.iShowAnswerCount) {
						if (retCode==1) {
							waitMsg = getString(R.string.call_wait_ok) + "(" + waitCount + ")";
						} else {
							waitMsg = getString(R.string.call_wait_init) + "(" + waitCount + ")";
						}
						waitTextView.setText(waitMsg);
						handler.postDelayed(runnable, 1000);
					}
					else
						finish();
				}
			} else {
				Common.iShowAnswerCount = false;
				// Setting the field to null also makes runnable skip any later send.
				if (handler!=null) {
					handler.removeCallbacks(runnable);
					handler = null;
				}
				if (!Common.iHideCallBack)
					finish();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Each run produces one tick; the countdown advances only while handleMessage keeps reposting
	 * this runnable.
	 */
	Runnable runnable = new Runnable(){
		public void run() {
			waitCount--;
			Message msg = new Message();
			msg.what = waitCount;
			if (handler!=null)
				handler.sendMessage(msg);
		}
	};
	
	private TelephonyManager telMgr = null;
	private stateListener callStateListener = new stateListener();
	private ITelephony iTelephony = null;
    private AudioManager audioMgr = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Call-control mode: initTelephone must run before the buttons are used, because the
		// speaker and mute toggles rely on the audioMgr it sets.
		if (Common.iHideCallBack) {
			setContentView(R.layout.callwait);
			initTelephone();
			statusTextView = (TextView)findViewById(R.id.cw_status_tip);
			nameTextView = (TextView)findViewById(R.id.cw_tv_name);
			numberTextView = (TextView)findViewById(R.id.cw_tv_number);
			numberTextView.setText(Common.iCallNumber);
			
			cw_btn_end = (Button)findViewById(R.id.cw_btn_end);
			cw_btn_end.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View v) {
					toEnd();
				}
			});
			
			cw_btn_mt = (Button)findViewById(R.id.cw_btn_mt);
			cw_btn_mt.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View v) {
					setSpeakerphoneOn();
				}
			});
			
			cw_btn_voice = (Button)findViewById(R.id.cw_btn_voice);
			cw_btn_voice.setOnClickListener(new OnClickListener () {
				@Override
				public void onClick(View v) {
					setMicrophoneMute();
				}
			});
		} else {
			// Countdown mode: the first tick arrives one second after creation.
			setContentView(R.layout.callwait1);
			numberTextView = (TextView)findViewById(R.id.cw_tv_number1);
			numberTextView.setText(Common.iCallNumber);
			nameTextView = (TextView)findViewById(R.id.cw_tv_name1);
			waitTextView = (TextView)findViewById(R.id.callwait_wait_tip1);
			Common.iShowAnswerCount = true;
			handler.postDelayed(runnable, 1000);
		}
		// The name is shown only when the contact lookup returns a non-empty string.
		Common.iCallName = ContactTool.getContactName(this, Common.iCallNumber);
		if (Common.iCallName.length()>0) {
			nameTextView.setText(Common.iCallName);
		}
		submitCall();
		// Set after submitting and cleared in onDestroy; onNewIntent sets it again when the
		// activity is reused.
		Common.iAutoAnswerFlag = 1;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undo the shared flags set in onCreate, stop the countdown and unregister the call-state
		// listener so no further callbacks reach this activity.
		Common.iAutoAnswerFlag = 0;
		Common.iShowAnswerCount = false;
		if (handler!=null) {
			handler.removeCallbacks(runnable);
			handler = null;
		}
		if (telMgr!=null)
			telMgr.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Common.iAutoAnswerFlag = 1;
	}
	
	private boolean checkNetWorkStatus() {
		//检查网络情况
		boolean netStatus = false;
		// Type 0 is treated as having no connection and shows app_net_tip; any other value counts
		// as connected.
		int type = Net.getNetType(this);
		if(type==0){
			String tip = getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
		} else {
			netStatus = true;
		}
		return netStatus;
	}
	
	public void submitCall() {
		//提交拨打请求
		if(Common.iMyPhoneNumber.length()==0){
			Common.InitSettingsFile(this, MODE_PRIVATE);
		}
		Common.InitCallSetData(this, MODE_PRIVATE);
		
		if(Common.iMyPhoneNumber.length()==0){
			String tip = getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
		} else {
			if (checkNetWorkStatus()) {
				// The number is normalised and the display updated before the request, so the
				// screen shows the number that is sent, without any prefix.
				Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
				numberTextView.setText(Common.iCallNumber);
				submitCallWithYaloe();
			}
		}
	}
	
	private void submitCallWithYaloe() {
		//提交拨打请求到服务器
		requestType = 1;
		String tNumber = Common.iCallNumber;
		// The prefix depends on iCallShowNumber: 1 adds iShowNumberPrefix, 0 adds
		// iHideNumberPrefix, and any other value sends the number unchanged. For example, with
		// value 1, prefix P and number N, the callnumber element holds PN.
		if (Common.iCallShowNumber==1) {
			tNumber = Common.iShowNumberPrefix + tNumber;
		} else if (Common.iCallShowNumber==0) {
			tNumber = Common.iHideNumberPrefix + tNumber;
		}
		String url = Common.iServerUrl + Common.iCallPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>" + Common.iAccount 
				+ "</account><mynumber>" + Common.iMyPhoneNumber + "</mynumber><callnumber>" + tNumber
				+ "</callnumber></request>";
		// The reply arrives asynchronously in postExecute, because this activity is passed as the
		// RequestTaskInterface.
		RequestTask task = new RequestTask(this,url,content,"POST");
		task.execute(url);
	}
	
	@Override
	public void postExecute(String Result) {
		//处理返回结果，网络失败时最多重试3次
		int code = parserYaloeCall(Result);
		// -99999 is the parser's default, meaning an empty or unreadable reply. Such replies are
		// retried: submitCount reaches 1 and then 2 with a new request each time, and at 3 the
		// attempts stop with call_msg_5, so at most three requests are sent. Any other code except
		// 1 fails at once.
		if (code == 1) {
			retCode = 1;
			// On success the dialled number is also added to recent contacts.
			if (Common.iCallNumber != null && Common.iCallNumber.length()>0)
				PhoneUtilsFunction.insertRecentContact(this, Common.iCallNumber);
			// Only the call-control layout has statusTextView; countdown mode shows success
			// through retCode in the handler's text.
			if (Common.iHideCallBack) {
				waitMsg = getString(R.string.cw_call_success);
				statusTextView.setText(waitMsg);
			}
        } else if (code == -99999){
        	submitCount++;
			if (submitCount<3) {
				submitCallWithYaloe();
			} else {
				submitCount = 0;
				String tip = getString(R.string.call_msg_5);
				Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
				// Countdown mode closes on failure; call-control mode keeps the screen open.
				if (!Common.iHideCallBack)
					finish();
			}
        } else {
			String tip = getString(R.string.call_msg_5);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			if (!Common.iHideCallBack)
				finish();
		}
	}
	
	private int parserYaloeCall(String content) {
		//解析拨打返回结果
		int ret = -99999;
		if (content != null && content.length()>0) {
			ByteArrayInputStream is = null;
			InputStreamReader buffer = null;
			try 
	        {
				is = new ByteArrayInputStream(content.getBytes("UTF-8"));
				buffer = new InputStreamReader(is, "UTF-8");
	            XmlReader parser = new XmlReader(buffer);
	            parser.next();
	        	parser.require(XmlPullParser.START_TAG, "Root");
	            // Elements with any other name are passed over without reading their text.
	            while (parser.next() != XmlPullParser.END_DOCUMENT) 
	            {
	            	String name = parser.getName();
	            	if ("code".equals(name)) 
	            	{
	            		parser.require(XmlPullParser.START_TAG, name);
		        		parser.next();
	            		String s = parser.readText();
	            		if (s.length() > 0 && !s.equals("null")) {
	            			ret = Integer.parseInt(s);
	            		}
	        			parser.require(XmlPullParser.END_TAG, name);
	            	}           	
	            	else if ("useplatform".equals(name)) 
	            	{
	            		parser.require(XmlPullParser.START_TAG, name);
		        		parser.next();
	            		String s = parser.readText();
	            		if (s.length() > 0 && !s.equals("null")) {
	            			Common.iCallPlatform = s;
	            		}
	        			parser.require(XmlPullParser.END_TAG, name);
	            	}
	            	else if ("message".equals(name)) 
	            	{
	            		parser.require(XmlPullParser.START_TAG, name);
		        		parser.next();
	            		String s = parser.readText();
	            		if (s.length() > 0 && !s.equals("null")) {
	            			tipMsg = s;
	            		}
	        			parser.require(XmlPullParser.END_TAG, name);
	            	}
	            	else if ("updateUrl".equals(name)) 
	            	{
	            		parser.require(XmlPullParser.START_TAG, name);
		        		parser.next();
	            		String s = parser.readText();
	            		if (s.length() > 0 && !s.equals("null")) {
	            			Common.iUpdateUrl = s;
	            		}
	        			parser.require(XmlPullParser.END_TAG, name);
	            	}
	            }
	        	parser.require(XmlPullParser.END_DOCUMENT, null);
	        	buffer.close();
			} catch (Exception e) {
	              e.printStackTrace();
	        } finally {
	        	try 
	        	{
	        		if (buffer!=null)
	        			buffer.close();
	        		if (is!=null)
	        			is.close();
	        	} 
	        	catch (IOException e) {}
	        }
		}
		return ret;
	}
	
	/**
	 * If reflection fails, the error is only logged and iTelephony stays null. The call-state
	 * listener is registered either way.
	 */
	public void initTelephone(){
		telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	   	audioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	   	//使用反射的方式，使其得到系统的电话服务。
	   	try {
	   		 // getITelephony is looked up on the runtime class of the TelephonyManager and invoked
	   		 // by reflection, and its result is kept in iTelephony.
	   		 Class<?> c = Class.forName(telMgr.getClass().getName());
	   		 Method m = c.getDeclaredMethod("getITelephony");
	   		 m.setAccessible(true);
	   		 iTelephony = (ITelephony) m.invoke(telMgr);
	   	} catch (ClassNotFoundException e) {
	   		 e.printStackTrace();
	   	} catch (SecurityException e) {
	   		 e.printStackTrace();
	   	} catch (NoSuchMethodException e) {
	   		 e.printStackTrace();
	   	} catch (IllegalArgumentException e) {
	   		 e.printStackTrace();
	   	} catch (IllegalAccessException e) {
	   		 e.printStackTrace();
	   	} catch (InvocationTargetException e) {
	   		 e.printStackTrace();
	   	}
	   	telMgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Fetches ITelephony again by reflection on TelephonyManager, ends the active call and then
	 * closes the screen. If telMgr is null the screen just closes; any exception skips finish and
	 * is only logged, leaving the screen open.
	 */
	private void toEnd() {
		try { 
			Method getITelephonyMethod = null; 
			if (telMgr!=null) {
				// Get the getITelephony() method 
				getITelephonyMethod = TelephonyManager.class 
				.getDeclaredMethod("getITelephony", (Class[]) null); 
				// Ignore that the method is supposed to be private 
				getITelephonyMethod.setAccessible(true); 
				// Invoke the method 
				mITelephony = (ITelephony) getITelephonyMethod.invoke(telMgr, (Object[]) null);
				// Stop call using endCall() method
				mITelephony.endCall(); 
			}
			finish();
		} catch (Exception e) { 
			e.printStackTrace(); 
		} 
	}
	
	/**
	 * Only forwards to the base class; it is registered in initTelephone and unregistered in
	 * onDestroy.
	 */
	private class stateListener extends PhoneStateListener{
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}
		
	}
	
	/**
	 * Flips the speaker state and then reads it back, so the button's selected state follows what
	 * AudioManager reports rather than the requested value.
	 */
	private void setSpeakerphoneOn(){
		audioMgr.setSpeakerphoneOn(!audioMgr.isSpeakerphoneOn());
	    if(audioMgr.isSpeakerphoneOn()){
	    	cw_btn_mt.setSelected(true);
	    } else {
	    	cw_btn_mt.setSelected(false);
	    }
	 }
	    
	 /**
	  * Uses the same toggle-and-read-back pattern as setSpeakerphoneOn, for the microphone mute
	  * and cw_btn_voice.
	  */
	 private void setMicrophoneMute(){
	    audioMgr.setMicrophoneMute(!audioMgr.isMicrophoneMute());
	    if(audioMgr.isMicrophoneMute()){
	    	cw_btn_voice.setSelected(true);
	    } else{
	    	cw_btn_voice.setSelected(false);
	    }
	 }
}
