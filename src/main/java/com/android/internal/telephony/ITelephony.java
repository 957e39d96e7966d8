/*
 * Declares one hang-up method that reports through its boolean whether the call ended.
 */
package com.android.internal.telephony;

/** 系统电话服务的隐藏接口，CallWaitActivity通过反射取得它来挂断电话 */
public interface ITelephony {
	boolean endCall();
}
