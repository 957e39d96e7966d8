/*
 * Holds the app's process-wide state as static fields that screens read and write directly instead
 * of passing values to each other. Two SharedPreferences files back part of it: InitSettingsFile
 * and updateSettingFile load and save the account settings, and InitCallSetData loads the dialing
 * options. The other fields live only in memory. The path helpers are joined to iServerUrl to form
 * request addresses, and the number helpers normalise numbers before dialing decisions.
 */
package com.dordevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * 全局数据：屏幕与SIM信息、配置文件、呼叫设置、服务器接口路径和呼叫状态。
 */
public class Common {
	// 屏幕与SIM卡
	public static int iWidthPixels;
	public static int iHeightPixels;
	public static int iSIM_TYPE = -1;
	public static String iImsi = "";

	// 手机型号与系统版本
	public static String iPhoneModel = "";
	public static String iOsVersion = "";

	// 系统配置文件
	private static final String SETTINGS_FILE = "yaloe_settings";
	public static String iMyPhoneNumber = "";
	public static String iAccount = "";
	public static String iPassword = "";
	/**
	 * InitSettingsFile falls back to this field's current value when no serverUrl has been saved.
	 */
	public static String iServerUrl = "http://server.voipcall.example:8888";

	// 软拨号呼叫设置文件
	private static final String CALLSET_FILE = "yaloe_callset";
	public static int iCallType = 0; // 1：加IP前缀拨号
	public static String iCallIPprf = "";
	public static String iCallIPdiv = "";
	public static int iCallShowNumber = -1; // 1：显号，0：隐号，其他：不加前缀
	public static String iShowNumberPrefix = "";
	public static String iHideNumberPrefix = "";
	public static boolean iHideCallBack = false;

	// 呼叫状态
	public static String iCallNumber = "";
	public static String iCallName = "";
	public static String iCallPlatform = "";
	public static int iAutoAnswerFlag = 0;
	public static boolean iShowAnswerCount = false;
	public static int iOutgoingChooserFlag = 0;
	public static int iSubmitCall = 0;
	public static boolean deleteContactFlag = false;
	public static boolean deleteCalllogFlag = false;
	public static boolean insertCalllogFlag = false;

	// 余额、升级、充值
	public static String account_balance = "0";
	public static String iUpdateUrl = "";
	public static String iUpdateType = "";
	public static String iChongZhiOrderId = "";
	/**
	 * Download progress, written by DownloadRequestTask as bytes arrive; the total is -1 when the
	 * server sends no length.
	 */
	public static double iDownloadFileSize = 0;
	public static double iDownloadFileCurrentSize = 0;

	public static void InitSettingsFile(Context context, int mode) {
		SharedPreferences sp = context.getSharedPreferences(SETTINGS_FILE, mode);
		iMyPhoneNumber = sp.getString("myPhoneNumber", "");
		iAccount = sp.getString("account", "");
		iPassword = sp.getString("password", "");
		iServerUrl = sp.getString("serverUrl", iServerUrl);
	}

	public static void updateSettingFile(Context context, int mode) {
		// commit writes synchronously, so the values are on disk when this returns, and all four
		// keys are rewritten every time.
		context.getSharedPreferences(SETTINGS_FILE, mode).edit()
				.putString("myPhoneNumber", iMyPhoneNumber)
				.putString("account", iAccount)
				.putString("password", iPassword)
				.putString("serverUrl", iServerUrl)
				.commit();
	}

	public static void InitCallSetData(Context context, int mode) {
		SharedPreferences sp = context.getSharedPreferences(CALLSET_FILE, mode);
		iCallType = sp.getInt("callType", 0);
		iCallIPprf = sp.getString("ipPrefix", "");
		iCallIPdiv = sp.getString("ipDivider", "");
		iCallShowNumber = sp.getInt("showNumber", -1);
		iShowNumberPrefix = sp.getString("showPrefix", "");
		iHideNumberPrefix = sp.getString("hidePrefix", "");
		iHideCallBack = sp.getBoolean("hideCallBack", false);
	}

	// 服务器接口路径，接在iServerUrl之后
	public static String iLoginPath() { return "/appserver/login.do"; }
	public static String iCallPath() { return "/appserver/call.do"; }
	public static String iQueryPath() { return "/appserver/query.do"; }
	public static String iCommendFriendPath() { return "/appserver/commend.do"; }
	public static String iGetMsgPath() { return "/appserver/getmsg.do"; }
	public static String iQueryChongZhiStatusPath() { return "/appserver/chongzhistatus.do"; }
	public static String iChongZhiPath() { return "/appserver/chongzhi.do"; }

	/** 去掉空格、横线和括号，以及开头的+86或0086 */
	public static String analysePhoneNumber(String number) {
		// For example, "+86 139-0000 (2222)" loses its spaces, dashes and parentheses to become
		// "+8613900002222", then its country prefix to become "13900002222". Only one prefix, at
		// the very start, is removed.
		String n = number.replaceAll("[\\s\\-()（）]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("0086")) {
			n = n.substring(4);
		}
		return n;
	}

	/** 系统电话（特服号、紧急号码等短号码）由手机直接拨打；判断的是iCallNumber，不是参数 */
	public static boolean isSystemPhoneCall(String number) {
		// A number of six digits or fewer after normalising, such as a three-digit service number,
		// counts as a system call; an 11-digit mobile number does not.
		return analysePhoneNumber(iCallNumber).length() <= 6;
	}

	public static void androidOsInfo() {
		iPhoneModel = Build.MODEL;
		iOsVersion = Build.VERSION.RELEASE;
	}
}
