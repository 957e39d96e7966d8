/*
 * Streams the response for the first execute argument into the file path given at construction. It
 * reuses RequestTask's open for the connection and any POST body, and updates Common's progress
 * counters from the background thread.
 */
package com.dordevo.http;

import android.content.Context;

import com.dordevo.Common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 把url下载到file，边下载边更新Common.iDownloadFileSize和iDownloadFileCurrentSize；
 * 结束后把文件路径（失败时为空串）交给postExecute。
 */
public class DownloadRequestTask extends RequestTask {
	private final String file;

	public DownloadRequestTask(Context context, String file, RequestTaskInterface callback,
			String url, String content, String method) {
		super(callback, url, content, method);
		this.file = file;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			HttpURLConnection conn = open(urls[0]);
			Common.iDownloadFileSize = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream. A 10000-byte body may arrive as 4096, 4096
			// and 1808 bytes, and the counter rises by each amount.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				Common.iDownloadFileCurrentSize += n;
			}
			out.close();
			in.close();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
