/*
 * Callback contract for HttpManage: an event code, the response text (null on failure) and the
 * caller's request flag.
 */
package com.example.myfirstmui;

public interface HttpRequestListener {
	public static final int EVENT_BASE = 0x20000;
	public static final int EVENT_GET_DATA_FAIL = EVENT_BASE + 1;
	public static final int EVENT_GET_DATA_SUCCESS = EVENT_BASE + 2;
	
	public void action(int actionCode,String jsonData,int flag);
}
