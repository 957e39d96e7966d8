/*
 * Plain mutable row holder for the recent-calls list, where times and In_Phone both start at 1.
 */
package com.dordevo;

/** 最近通话列表的一行：同一号码的多条记录合并，times为次数 */
public class CallLogData {
	public String number;
	public String name;
	public String date;
	public String type;
	public int times = 1;
	public int In_Phone = 1; // 0：不在通讯录中
}
