/*
 * Runs one HTTP request off the main thread and hands the decoded body to a callback on the main
 * thread. The address used is the first argument given to execute, while the body and method come
 * from the constructor.
 */
package com.dordevo.http;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把content作为UTF-8的XML请求体发送到url，返回内容交给postExecute；请求失败时交出空串。
 */
public class RequestTask extends AsyncTask<String, Integer, String> {
	private final RequestTaskInterface callback;
	private final String content;
	private final String method;

	public RequestTask(RequestTaskInterface callback, String url, String content, String method) {
		this.callback = callback;
		this.content = content;
		this.method = method;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			InputStream in = open(urls[0]).getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** 建立连接，POST时写入请求体 */
	protected HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			byte[] body = content.getBytes("UTF-8");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// Must be set before getOutputStream is called; it sends the exact byte count as
			// Content-Length.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn;
	}

	@Override
	protected void onPostExecute(String result) {
		callback.postExecute(result);
	}
}
