/*
 * Hosts the main tab screen and drives a chain of XML-over-HTTP requests whose replies all return
 * through postExecute. onCreate builds four tabs and redirects to a welcome screen when no phone
 * number is stored. When online with an account and number set, it starts the login chain: login,
 * then either an update download or prompt, or an announcement fetch followed by a second login.
 * Each request is sent with replyAs(n), which stores n in request_type before postExecute
 * dispatches on it. A daemon Timer separately polls a top-up order's status, and fields such as
 * repeatCount and msg are shared between these flows.
 */
package com.dordevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.dordevo.http.DownloadRequestTask;
import com.dordevo.http.Net;
import com.dordevo.http.RequestTask;
import com.dordevo.http.RequestTaskInterface;
import com.dordevo.setting.BangDingActivity;
import com.dordevo.tools.DatabaseHelper;
import com.dordevo.tools.XmlReader;
import com.dordevo.welcome.WelcomeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class YaloeActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener, RequestTaskInterface {

	// 本类的名称
	private static final String TAG = "YaloeActivity";

	/**
	 * Counts requests sent; the status poll stops once it exceeds 10, and the login chain resets
	 * it to 0 before each next step because the same counter is shared.
	 */
	private int repeatCount = 0;
	/**
	 * Last non-empty msg text from a status reply; cleared on every poll request and shown as a
	 * toast when a reply reports success.
	 */
	private String msg = "";
	/**
	 * Read by the timer task on each tick; once postExecute sets it false, the next tick cancels
	 * the task instead of sending another request.
	 */
	private boolean isQuery = true;
	/**
	 * Created in onCreate and cancelled in onDestroy; startQueryChongZhiStatus schedules on it, so
	 * that method must not run before onCreate.
	 */
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Announcement body saved by parserXmlMsg and displayed by showMessageTip.
	 */
	private String message = "";
	/**
	 * Sent with the announcement request; getLocalMsg overwrites it with the cached row's version,
	 * so this default applies only when nothing is cached.
	 */
	private String msgVersion = "1.0";
	/**
	 * Row key in the local message database and the msg_type value sent to the server.
	 */
	private int msgType = 6;

	/* Intent & Activity */

	/** mTabHost */
	private TabHost mHost;

	/** 个人首页activity */
	private Intent mGRSCIntent;
	/** 最近通话 */
	private Intent mZJTHIntent;
	/** 通讯录 */
	private Intent mTXLIntent;
	/** 更多 */
	private Intent mMoreIntent;

	/**
	 * Static handle set in onCreate; instance() throws until then.
	 */
	private static YaloeActivity instance;

	static final boolean isInstantiated() {
		return instance != null;
	}

	public static final YaloeActivity instance() {
		if (instance == null) {
			throw new RuntimeException("YaloeActivity not instantiated yet");
		}
		return instance;
	}

	/** * 判断网络状态 */
	private boolean checkNetWorkStatus() {
		// Net.getNetType returning 0 is treated as offline: a toast is shown and false returned;
		// any other type returns true.
		boolean netStatus = false;
		int type = Net.getNetType(this);
		if (type == 0) { // 当前网络不可用
			String tip = this.getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
					.show(); // 提示
		} else {
			netStatus = true;
		}
		return netStatus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Set first so other classes calling instance() see this activity as soon as onCreate has
		// begun.
		instance = this;
		Common.iOutgoingChooserFlag = 0;
		YaloeApplication app = YaloeApplication.getInstance();
		app.mainActivity = this;

		// Daemon timer, so a pending poll never keeps the process alive; created before the
		// possible early finish below, so onDestroy can always cancel it.
		timer = new Timer(true);
		// 获得屏幕
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Screen size is kept in Common for use elsewhere.
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iHeightPixels = displayMetrics.heightPixels;

		/* 设置全局Intent */
		mGRSCIntent = new Intent(this, ChongZhiListActivity.class);
		/* 设置全局Intent */
		mZJTHIntent = new Intent(this, LatestActivity.class);
		/* 设置全局Intent */
		mTXLIntent = new Intent(this, ContactsActivity.class);
		/* 设置全局Intent */
		mMoreIntent = new Intent(this, MoreActivity.class);
		// 初始化RadioButton
		initRadios();
		// 初始化TabHost
		setupIntent();

		// The four intents must exist before setupIntent, because buildTabSpec passes them as tab
		// content; the tab tagged mzjth_tab is then selected and its radio checked to match.
		mHost.setCurrentTabByTag("mzjth_tab");
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);

		// 初始化数据
		Common.androidOsInfo();
		// These run before the checks below read Common.iMyPhoneNumber and Common.iAccount.
		Common.InitSettingsFile(this, MODE_PRIVATE); // 系统配置文件
		Common.InitCallSetData(this, MODE_PRIVATE);// 软拨号呼叫内容信息

		// 按钮事件
		((RadioButton) findViewById(R.id.main_tab_zjth))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicking this tab calls the registered KeyInterface; SetKeyCallback must
						// have been called first, since KeyRun dereferences it directly.
						KeyCallback.KeyRun();
					}
				});

		// 欢迎界面
		if (Common.iMyPhoneNumber == null
				|| Common.iMyPhoneNumber.length() == 0) {
			// Without a stored number, the launching intent's "key" bundle decides: a missing
			// bundle or a visit of 0 opens WelcomeActivity and finishes, and return skips the
			// login and binding prompt; any non-zero visit stays on this screen.
			int visitFlag = 0;
			Intent intent = this.getIntent();
			if (intent != null) {
				Bundle bundle = intent.getBundleExtra("key");
				if (bundle != null) {
					visitFlag = bundle.getInt("visit");
				}
			}

			if (visitFlag == 0) {
				Intent newintent = new Intent();
				newintent.setClass(this, WelcomeActivity.class);
				startActivity(newintent);

				finish();
				return;
			}

		}

		// 密码验证
		boolean ret = checkNetWorkStatus();
		// Login starts only when online and both account and number are non-empty; its reply is
		// handled by postExecute as type 1.
		if (ret && Common.iAccount != null && Common.iAccount.length() > 0
				&& Common.iMyPhoneNumber != null
				&& Common.iMyPhoneNumber.length() > 0) {
			submitLogin();
		}
		
		// Reached without a number only when visit was non-zero above, so the user is prompted to
		// bind one.
		if(Common.iMyPhoneNumber == null || Common.iMyPhoneNumber.length() == 0) {
			showBangdingTip();
		}

	}

	@Override
	protected void onStart() {
		// A tel: intent, or a pending Common.iSubmitCall flag of 1, switches to the keypad tab;
		// the flag is reset first so it acts only once.
		boolean ret = parseCallNumber();
		if (ret) {// 有呼叫信息，直接跳转到键盘页面
			switchToKeyboardActivityAndCall();
		} else if (Common.iSubmitCall == 1) {
			Common.iSubmitCall = 0;
			switchToKeyboardActivityAndCall();
		}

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
		// Stops the status poll; timer is never null here because onCreate creates it before any
		// early return.
		timer.cancel();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void showBangdingTip() {

		// OK opens BangDingActivity; Cancel only closes the dialog.
		String title = this.getString(R.string.app_tip);
		String ok = this.getString(R.string.app_ok);
		String cancel = this.getString(R.string.app_cancel);
		String content = this.getString(R.string.app_update_tip3);

		new AlertDialog.Builder(this).setTitle(title).setMessage(content)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						Intent intent = new Intent();
						intent.setClass(YaloeActivity.this, BangDingActivity.class);
						startActivity(intent);
						
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).show();

	}
	
	private void showMessageTip() {

		// Shows the message field, so parserXmlMsg must have set it first.
		String title = this.getString(R.string.app_tip);
		String ok = this.getString(R.string.app_ok);
		String content = message;

		new AlertDialog.Builder(this).setTitle(title).setMessage(content)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.show();

	}

	/** 定义TabRadios */
	private void initRadios() {
		((RadioButton) findViewById(R.id.main_tab_grsc))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_zjth))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_txl))
				.setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_more))
				.setOnCheckedChangeListener(this);
	}

	/** 设置RadioButton状态为false */
	private void setRadioButtonCheckedToFalse() {
		((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
	}

	/** 监听RadioButton状态变化 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button acts: all four are cleared, its tab is shown, and it is
		// checked again; the other buttons fire this listener with false, which the guard ignores.
		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_zjth:
				mHost.setCurrentTabByTag("mzjth_tab");
				((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
				break;
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(true);
				break;
			case R.id.main_tab_grsc:
				mHost.setCurrentTabByTag("mgrsc_tab");
				((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(true);
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more)).setChecked(true);
				break;
			}
		}
	}

	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	private DisplayMetrics displayMetrics;

	/* 获得呼叫信息 */
	private boolean parseCallNumber() {
		// Only a tel scheme with data counts; the URI is percent-decoded and the text after tel:
		// stored, e.g. tel:123%20456 becomes 123 456 in Common.iCallNumber.
		boolean ret = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			String scheme = intent.getScheme();
			if (scheme != null) {
				if (scheme.equals("tel")) { // 是tel数据
					Uri data = intent.getData();
					if (data != null) {
						String number = Uri.decode(data.toString());
						if (number.startsWith("tel:")) {
							Common.iCallNumber = number.substring(4);
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}

	/* 切换到呼叫界面 */
	public void switchToKeyboardActivityAndCall() {
		// Does nothing when offline, beyond the toast from checkNetWorkStatus.
		boolean ret = checkNetWorkStatus();
		if (ret) {
			mHost.setCurrentTabByTag("mbhjp_tab");
			((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
		}
	}

	/* 切换到键盘呼叫界面 */
	public void switchToKeyboardActivity() {
		mHost.setCurrentTabByTag("mbhjp_tab");
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
	}

	/** 初始化TabHost */
	private void setupIntent() {
		// These tags are the ones onCheckedChanged selects by name; tabs appear in addTab order.
		this.mHost = getTabHost();
		mHost.addTab(buildTabSpec("mgrsc_tab", R.string.bar_grsc,
				R.drawable.grsc, mGRSCIntent));
		mHost.addTab(buildTabSpec("mzjth_tab", R.string.bar_zjth,
				R.drawable.zjth, mZJTHIntent));
		mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl,
				R.drawable.txl, mTXLIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,
				R.drawable.more, mMoreIntent));
	}

	/** buildTabSpec */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		// Each tab shows a label string and an icon resource, and hosts the activity of the given
		// intent.
		return this.mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private boolean isDownloadFinish = false;
	private ProgressDialog progressDialog = null;
	private String apk_file = "";
	private String apk_url = "";
	int request_type = 1;// 1取密码，2下载APK，3查充值状态，4获得公告，5第二次登陆

	public void startQueryChongZhiStatus() {
		// Resets poll state and cancels any earlier task, then schedules a new one: first run
		// after 1 s, then every 10 s. Each run sends one request until isQuery goes false, which
		// postExecute does on success or after the 11th failed reply (repeatCount 11 > 10, about
		// 101 s in).
		isQuery = true;
		repeatCount = 0;
		msg = "";
		if (timer != null && task != null) {
			task.cancel();
		}
		task = new TimerTask() {
			@Override
			public void run() {
				try {
					if (isQuery == false) {
						task.cancel();
					} else {
						submitQueryStatus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		timer.schedule(task, 1000, 10000);
	}

	/* 转义XML特殊字符 */
	private static String escapeXml(String value) {
		// Null maps to the literal text null. & is replaced first so the entities added later are
		// not escaped again: a<b&c gives a&lt;b&amp;c, whereas replacing < first would turn &lt;
		// into &amp;lt;.
		if (value == null) {
			return "null";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/* 提交查充值状态 */
	private void submitQueryStatus() {
		// Runs on the timer thread and posts the order id, with the reply handled as type 3;
		// repeatCount counts these requests for the stop rule in postExecute.
		String url = Common.iServerUrl + Common.iQueryChongZhiStatusPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><orderid>"
				+ Common.iChongZhiOrderId + "</orderid></request>";
		RequestTask task = new RequestTask(replyAs(3), url, content, "POST");
		task.execute(url);
		repeatCount++;
		msg = "";
	}

	/* 解析XML数据 */
	private int parserXmlQueryStatus(String content) {
		// Returns -10000 when the reply is empty, has no usable code, or fails to parse; a code of
		// -10000 gives -1; any other code gives 1, which postExecute treats as success, e.g. code
		// 0 returns 1. Any msg text is stored in the msg field as a side effect.
		int ret = -10000;
		if (content != null && content.length() > 0) {
			InputStream in = null;
			Reader rd = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				rd = new InputStreamReader(in, "UTF-8");
				XmlReader parser = new XmlReader(rd);
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				// Scans every event to the end, matching code and msg by tag name wherever they
				// appear after Root.
				while (parser.next() != XmlReader.END_DOCUMENT) {
					String tagname = parser.getName();
					if ("code".equals(tagname)) { // code
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							if (text.equals("-10000")) {
								ret = -1;
							} else {
								ret = 1;
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("msg".equals(tagname)) { // msg
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							msg = text;
						}
						parser.require(XmlReader.END_TAG, tagname);
					}
				}
				parser.require(XmlReader.END_DOCUMENT, null);
				rd.close();

			} catch (Exception e) {
				// A parse failure is only printed, and ret keeps whatever value it had reached, so
				// callers see the default unless code was already read.
				e.printStackTrace();
			} finally {
				try {
					if (rd != null) {
						rd.close();
					}
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/* 获得公告 */
	private void submitGetMsg() {
		// Called first so msgVersion holds the cached version before it is put into the request
		// body; the reply is handled as type 4.
		getLocalMsg();
		String url = Common.iServerUrl + Common.iGetMsgPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msg_type>"
				+ msgType + "</msg_type><msg_version>" + msgVersion + "</msg_version></request>";
		RequestTask task = new RequestTask(replyAs(4), url, content, "POST");
		task.execute(url);
		repeatCount++;
	}

	/* 解析数据 */
	private int parserXmlMsg(String content) {
		// Returns -101 for an empty reply, -100 when no code is read, 0 for code 0 and -1 for any
		// other code. Root and ret must be the first two start tags, else require throws and -100
		// comes back.
		String ver = "1.0";
		String msgBody = "";
		int ret = -100;
		if (content != null && content.length() > 0) {
			InputStream in = null;
			Reader rd = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				rd = new InputStreamReader(in, "UTF-8");
				XmlReader parser = new XmlReader(rd);
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				parser.next();
				parser.require(XmlReader.START_TAG, "ret");
				while (parser.next() != XmlReader.END_DOCUMENT) {
					String tagname = parser.getName();
					if ("code".equals(tagname)) { // code
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							if (text.equals("0")) {
								ret = 0;
							} else {
								ret = -1;
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("msg".equals(tagname)) { // msg
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							// Turns each two-character backslash-n sequence into a real line break
							// for the dialog.
							msgBody = text.replace("\\n", "\n");
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("msg_version".equals(tagname)) { // version
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							ver = text;
						}
						parser.require(XmlReader.END_TAG, tagname);
					}
				}

				// Only a code of 0 replaces the cached row for msgType with the new version and
				// body and sets message; a missing msg_version is stored as 1.0.
				if (ret == 0) {
					DatabaseHelper dbHelper = new DatabaseHelper(this,
							"msg_db", null, 1);
					dbHelper.delete(msgType);
					dbHelper.insert(msgType, ver, msgBody);
					message = msgBody;
					dbHelper.close(); // 关闭数据库
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rd != null) {
						rd.close();
					}
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		} else {
			ret = -101;
		}
		return ret;
	}

	/* 获得系统消息 */
	private String getLocalMsg() {
		// Reads the first cached row for msgType; a missing row leaves msgVersion unchanged and
		// returns null, and errors are printed and also give null.
		String introMsg = null;
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
			Cursor c = dbHelper.getCursor(msgType);
			if (c != null && c.moveToFirst()) {
				try {
					msgVersion = c.getString(c.getColumnIndex("version"));
					introMsg = c.getString(c.getColumnIndex("string"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (c != null) {
				c.close();
			}
			dbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return introMsg;
	}

	/* 初始化密码，并获得是否有升级信息 */
	private void submitLogin() {
		// Credentials are escaped so characters such as < or & stay text inside their elements;
		// the reply is parsed as type 1.
		String url = Common.iServerUrl + Common.iLoginPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"
				+ escapeXml(Common.iAccount)
				+ "</account><msisdn>"
				+ escapeXml(Common.iMyPhoneNumber)
				+ "</msisdn><password>" + escapeXml(Common.iPassword) + "</password></request>";
		RequestTask task = new RequestTask(replyAs(1), url, content, "POST");
		task.execute(url);
		repeatCount++;
	}

	// 备用登陆接口
	public static String iLoginPath = "http://server.voipcall.example:8888/appserver/login.do";

	/* 取密码第一次解析 */
	private int parserXmlLogin(String content) {
		// Returns -101 for an empty reply and -100 when no numeric code is read, otherwise the
		// code itself, e.g. 0. A non-numeric code throws in parseInt and leaves -100. Along the
		// way host, updateUrl and updateType overwrite Common fields, even when the code signals
		// failure.
		int ret = -100;
		if (content != null && content.length() > 0) {
			InputStream in = null;
			Reader rd = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				rd = new InputStreamReader(in, "UTF-8");
				XmlReader parser = new XmlReader(rd);
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				while (parser.next() != XmlReader.END_DOCUMENT) {
					String tagname = parser.getName();
					// Inside ret, child start tags are read until a non-start event arrives;
					// account and number are read and dropped.
					if ("ret".equals(tagname)) { // result
						parser.require(XmlReader.START_TAG, tagname);
						while (parser.next() == XmlReader.START_TAG) {
							String name = parser.getName();
							if ("code".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0
										&& !text.equals("null")) {
									ret = Integer.parseInt(text);
								}
								parser.require(XmlReader.END_TAG, name);
							} else if ("account".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								parser.readText(); // 返回的账号不使用
								parser.require(XmlReader.END_TAG, name);
							} else if ("number".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								parser.readText(); // 返回的号码不使用
								parser.require(XmlReader.END_TAG, name);
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("host".equals(tagname)) { // host
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							if (text.indexOf("http://") != -1) {
								Common.iServerUrl = text;
							} else {
								Common.iServerUrl = "http://" + text;
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("updateUrl".equals(tagname)) { // updateUrl
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							Common.iUpdateUrl = text;
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("updateType".equals(tagname)) { // updateType
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							Common.iUpdateType = text;
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("msg".equals(tagname)) { // msg
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						parser.readText(); // 返回的消息不使用
						parser.require(XmlReader.END_TAG, tagname);
					}
				}
				parser.require(XmlReader.END_DOCUMENT, null);
				rd.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rd != null) {
						rd.close();
					}
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		} else {
			ret = -101;
		}
		return ret;
	}

	@Override
	public void postExecute(String Result) {
		// Any parsed code, failure codes included, saves settings; then updateType 1 with a URL
		// downloads at once and 2 asks first, and in those two cases the chain stops here.
		// Otherwise, and also for -100 or -101, the announcement is fetched next.
		if (request_type == 1) { // 取密码
			int ret = parserXmlLogin(Result);
			if (ret != -100 && ret != -101) { // 密码OK，可以接着验证是否有升级
				Common.updateSettingFile(this, MODE_PRIVATE);
				if (Common.iUpdateType.equals("1") && Common.iUpdateUrl.length() > 0) {
					submitDownloadAPK();
				} else if (Common.iUpdateType.equals("2")
						&& Common.iUpdateUrl.length() > 0) {
					showTipUpdate();
				} else {
					repeatCount = 0;
					submitGetMsg(); // 获得公告信息
				}
			} else { // 密码验证失败
				repeatCount = 0;
				submitGetMsg(); // 获得公告信息
			}
		} else if (request_type == 2) { // 下载
			// Setting the flag lets the progress thread leave its loop even when the size was
			// never known. Installation starts only when the downloaded archive's signatures match
			// this app's; otherwise nothing more happens.
			isDownloadFinish = true;
			progressDialog.dismiss();
			// 安装下载后的apk文件（签名需与本应用一致）
			if (hasSameSignatureAsThisApp(apk_file)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(apk_file)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		} else if (request_type == 3) { // 查充值状态
			int ret = parserXmlQueryStatus(Result);
			// Success stops the poll at its next tick; the toast shows only when the reply carried
			// msg text.
			if (ret == 1) { // 充值成功
				isQuery = false;
				if(msg != null && msg.length() > 0) {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} else {// 充值不成功
				// repeatCount counts requests sent, so the 11th failed reply ends polling.
				if (repeatCount > 10) { // 超过10次停止查询
					isQuery = false;
				}
			}
		} else if (request_type == 4) { // 获得公告
			int ret = parserXmlMsg(Result);
			// The second login runs whether or not an announcement was shown; it does not wait for
			// the dialog.
			if (ret == 0) { // 显示公告
				showMessageTip();
			}
			repeatCount = 0;
			submitLogin2(); // 登陆第二次验证
		} else if (request_type == 5) { // 第二次登陆
			int ret = parserXmlLogin2(Result);
			// Only a code of 0 saves settings, keeping any host or updateUrl read from this reply.
			if (ret == 0) {
				Common.updateSettingFile(this, MODE_PRIVATE);
			}
		}
	}

	/* 返回内容按发出时的请求类型解析：request_type只在主线程上、解析前设置，并发的请求互不影响 */
	private RequestTaskInterface replyAs(final int type) {
		return new RequestTaskInterface() {
			@Override
			public void postExecute(String Result) {
				request_type = type;
				YaloeActivity.this.postExecute(Result);
			}
		};
	}

	/* 检查apk文件的签名是否与本应用一致 */
	private boolean hasSameSignatureAsThisApp(String path) {
		// An unreadable or unsigned archive returns false. Arrays.equals needs the same signatures
		// in the same order as the installed package, and any exception also returns false.
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/* 显示提示信息 */
	private void showTipUpdate() {
		String title = this.getString(R.string.app_tip);
		String ok = this.getString(R.string.app_ok);
		String cancel = this.getString(R.string.app_cancel);
		String content = this.getString(R.string.app_update_new);

		// OK starts the download; Cancel ends the login chain, since neither the announcement nor
		// the second login is then requested.
		new AlertDialog.Builder(this).setTitle(title).setMessage(content)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						submitDownloadAPK();
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/* 提交下载APK */
	private void submitDownloadAPK() {
		String title = this.getString(R.string.app_progress_title);
		String tip = this.getString(R.string.app_update_tip2);
		// Counters are reset before the progress thread starts so it does not read a previous
		// download's sizes; apk_url is taken from Common.iUpdateUrl as set by the login reply.
		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize = 0;
		apk_url = Common.iUpdateUrl;
		isDownloadFinish = false;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(tip);
		progressDialog.setProgress(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
		new Thread() {
			@Override
			public void run() {
				// Polls every 200 ms. With a known size the percentage drives the bar, and
				// reaching 100 (e.g. 1024 of 1024) or the finish flag ends the loop; with size 0
				// it waits only for isDownloadFinish, which postExecute sets for type 2.
				boolean runFlag = true;
				while (runFlag) {
					try {
						if (Common.iDownloadFileSize > 0) {
							double pre = Common.iDownloadFileCurrentSize
									/ Common.iDownloadFileSize * 100;
							progressDialog.setProgress((int) pre);
							if (pre >= 100 || isDownloadFinish) {
								runFlag = false;
							} else {
								sleep(200);
							}
						} else if (isDownloadFinish) { // 大小未知
							runFlag = false;
						} else {
							sleep(200);
						}
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.cancel();
						break;
					}
				}// while
			}// run
		}.start();

		File apkFile = null;
		// The target is the external storage root when mounted, else a private app directory;
		// apk_file keeps the path so postExecute checks and installs the same file.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			apkFile = new File(Environment.getExternalStorageDirectory(),
					"Yaloe.apk");
		} else {
			File file = this.getDir("abc", MODE_WORLD_READABLE);
			apkFile = new File(file.getPath() + "/" + "Yaloe.apk");
		}
		apk_file = apkFile.getPath();
		// The download's completion comes back as type 2.
		DownloadRequestTask task = new DownloadRequestTask(this, apk_file,
				replyAs(2), apk_url, "", "GET");
		task.execute(apk_url);
	}

	// 备用登陆接口
	private void submitLogin2() {
		// Posts the same credentials as submitLogin to the fixed iLoginPath rather than
		// Common.iServerUrl, so it does not follow a host rewritten by the first login; the reply
		// is parsed as type 5.
		String url = iLoginPath;
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"
				+ escapeXml(Common.iAccount)
				+ "</account><msisdn>"
				+ escapeXml(Common.iMyPhoneNumber)
				+ "</msisdn><password>" + escapeXml(Common.iPassword) + "</password></request>";
		RequestTask task = new RequestTask(replyAs(5), url, content, "POST");
		task.execute(url);
		repeatCount++;
	}

	/* 取密码第二次解析 */
	private int parserXmlLogin2(String content) {
		// Same codes and the same host and updateUrl handling as parserXmlLogin, but updateType is
		// read and dropped, so Common.iUpdateType keeps the first login's value; account and msg
		// are not matched.
		int ret = -100;
		if (content != null && content.length() > 0) {
			InputStream in = null;
			Reader rd = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				rd = new InputStreamReader(in, "UTF-8");
				XmlReader parser = new XmlReader(rd);
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				while (parser.next() != XmlReader.END_DOCUMENT) {
					String tagname = parser.getName();
					if ("ret".equals(tagname)) { // result
						parser.require(XmlReader.START_TAG, tagname);
						while (parser.next() == XmlReader.START_TAG) {
							String name = parser.getName();
							if ("code".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0
										&& !text.equals("null")) {
									ret = Integer.parseInt(text);
								}
								parser.require(XmlReader.END_TAG, name);
							} else if ("number".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								parser.readText(); // 返回的号码不使用
								parser.require(XmlReader.END_TAG, name);
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("host".equals(tagname)) { // host
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							if (text.indexOf("http://") != -1) {
								Common.iServerUrl = text;
							} else {
								Common.iServerUrl = "http://" + text;
							}
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("updateUrl".equals(tagname)) { // updateUrl
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !text.equals("null")) {
							Common.iUpdateUrl = text;
						}
						parser.require(XmlReader.END_TAG, tagname);
					} else if ("updateType".equals(tagname)) { // updateType
						parser.require(XmlReader.START_TAG, tagname);
						parser.next();
						parser.readText(); // 暂时不更新升级类型
						parser.require(XmlReader.END_TAG, tagname);
					}
				}
				parser.require(XmlReader.END_DOCUMENT, null);
				rd.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rd != null) {
						rd.close();
					}
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		} else {
			ret = -101;
		}
		return ret;
	}

	/**
	 * Static holder for a single KeyInterface; SetKeyCallback replaces any earlier one, and KeyRun
	 * calls popup on whichever is set.
	 */
	public static class KeyCallback {
		static KeyInterface keyInterface;

		public static void SetKeyCallback(KeyInterface callback) {
			keyInterface = callback;
		}

		public static void KeyRun() {
			keyInterface.popup();
		}
	}

	/**
	 * Implemented by whatever registers through SetKeyCallback; popup runs when the main_tab_zjth
	 * button is clicked.
	 */
	public interface KeyInterface {
		public void popup();
	}
}
