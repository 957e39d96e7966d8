/*
 * Runs at process start: it stores itself as the process-wide instance, then writes the screen
 * size in pixels and a carrier code derived from the SIM's IMSI into static fields of Common for
 * other code to read.
 */
package com.dordevo;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class YaloeApplication extends Application{
	private DisplayMetrics displayMetrics;
	public YaloeActivity mainActivity;
	private static YaloeApplication instance;
	
	public void onCreate() {
		super.onCreate();		
	
		// Assigned before anything else so that getInstance returns this object; before onCreate
		// runs, it returns null.
		instance = this;
		
		displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
	
		systemInfo();
	}

	public static YaloeApplication getInstance() {
		return instance;
	}	
	
	private void systemInfo()
	{
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iHeightPixels = displayMetrics.heightPixels;
		
		//获取电话的IMSI号,判断SIM卡类型（中国移动为：46000, 46002,中国联通为：46001,中国电信为：46003）
    	TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String imsi = telManager.getSubscriberId();
    	// When no IMSI is available, only the type is set, and Common.iImsi keeps whatever value
    	// it already had.
    	if(imsi != null)
    	{
    		if(imsi.startsWith("46000") || imsi.startsWith("46002"))
    		{
    			Common.iSIM_TYPE = 1; //中国移动
    		}else if(imsi.startsWith("46001"))
    		{
    			Common.iSIM_TYPE = 2; //中国联通
    		}else if(imsi.startsWith("46003"))
    		{
    			Common.iSIM_TYPE = 3; //中国电信
    		}else
    		{
    			Common.iSIM_TYPE = 100; //其他运营商
    		}
    		Common.iImsi = imsi;
    	}else
    	{
    		Common.iSIM_TYPE = -1; //无法获取IMSI
    	}
	}
}
