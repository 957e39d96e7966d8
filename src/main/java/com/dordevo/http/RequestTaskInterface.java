/*
 * Receives a request's reply text, where an empty string signals failure.
 */
package com.dordevo.http;

/** 网络请求结束后在主线程收到服务器的返回内容（失败时为空串） */
public interface RequestTaskInterface {
	void postExecute(String Result);
}
