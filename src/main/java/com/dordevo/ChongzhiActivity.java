/*
 * Takes a recharge card number and password and posts them as an XML request, together with the
 * bound account and phone number, then reads back an XML reply. The card type and the screen title
 * come from a Bundle stored under the "key" extra, which must be present or onCreate fails. When
 * the reply has code 0, the order id is kept in Common and the main activity is told to start
 * polling the recharge status before this screen closes.
 */
package com.dordevo;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.http.RequestTask;
import com.dordevo.http.RequestTaskInterface;
import com.dordevo.tools.XmlReader;

import java.io.StringReader;

/**
 * 充值卡充值：提交卡号和密码，成功后保存订单号，由主界面查询充值状态。
 */
public class ChongzhiActivity extends Activity implements RequestTaskInterface {
	private int m_Type;
	private EditText cardNoView;
	private EditText cardPwdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);
		Bundle bundle = getIntent().getBundleExtra("key");
		m_Type = bundle.getInt("m_Type");
		TextView title = (TextView) findViewById(R.id.index_center_tx2);
		title.setVisibility(View.VISIBLE);
		title.setText(bundle.getString("m_Name"));
		cardNoView = (EditText) findViewById(R.id.chongzhi_card_no);
		cardPwdView = (EditText) findViewById(R.id.chongzhi_card_pwd);
		findViewById(R.id.chongzhi_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				submitChongZhi();
			}
		});
	}

	/* 提交充值 */
	private void submitChongZhi() {
		String cardNo = cardNoView.getText().toString().trim();
		String cardPwd = cardPwdView.getText().toString().trim();
		// Both fields are checked after trimming, so input of only spaces counts as empty and no
		// request is sent.
		if (cardNo.length() == 0 || cardPwd.length() == 0) {
			Toast.makeText(this, R.string.chongzhi_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		String url = Common.iServerUrl + Common.iChongZhiPath();
		// Each user or settings value is HTML-escaped, so characters such as < or & cannot break
		// the request XML.
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
				+ "<account>" + TextUtils.htmlEncode(Common.iAccount) + "</account>"
				+ "<msisdn>" + TextUtils.htmlEncode(Common.iMyPhoneNumber) + "</msisdn>"
				+ "<cardtype>" + m_Type + "</cardtype>"
				+ "<cardno>" + TextUtils.htmlEncode(cardNo) + "</cardno>"
				+ "<cardpwd>" + TextUtils.htmlEncode(cardPwd) + "</cardpwd></request>";
		RequestTask task = new RequestTask(this, url, content, "POST");
		task.execute(url);
	}

	/* 解析充值结果：<Root><code/><orderid/><msg/></Root> */
	@Override
	public void postExecute(String Result) {
		String code = "";
		String orderId = "";
		String msg = "";
		try {
			XmlReader parser = new XmlReader(new StringReader(Result));
			parser.next();
			parser.require(XmlReader.START_TAG, "Root");
			// Walks the children of Root. For <code>0</code> the steps are: the start tag, the
			// text taken by readText, then the end-tag check. For an empty element such as
			// <msg></msg> there is no text, so readText returns "" and the end-tag check still
			// passes. The loop stops at the first event that is not a start tag.
			while (parser.next() == XmlReader.START_TAG) {
				String name = parser.getName();
				parser.next();
				String text = parser.readText();
				if ("code".equals(name)) {
					code = text;
				} else if ("orderid".equals(name)) {
					orderId = text;
				} else if ("msg".equals(name)) {
					msg = text;
				}
				parser.require(XmlReader.END_TAG, name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (msg.length() > 0) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
		}
		if (code.equals("0")) {
			Common.iChongZhiOrderId = orderId;
			YaloeApplication.getInstance().mainActivity.startQueryChongZhiStatus();
			finish();
		}
	}
}
