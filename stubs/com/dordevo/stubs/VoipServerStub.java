package com.dordevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's VoIP server, which calls telephones back and is not rebuilt. A small HTTP
 * server on 127.0.0.1 that answers the app's XML protocol (../shared/SERVER.md) from its own
 * state: accounts, recharge cards, announcements and an optional update file, read from a data
 * file (stubs/server-data.txt). It checks passwords, reports balances, records each callback
 * request and each recommended number, takes a card once and credits its value, and tells
 * recharge orders as done once credited, with the value in the message. No reply is canned.
 */
public class VoipServerStub {
	public static class Account {
		public final String number;
		public final String password;
		public BigDecimal balance;

		Account(String number, String password, BigDecimal balance) {
			this.number = number;
			this.password = password;
			this.balance = balance;
		}
	}

	public final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String[]> cards = new HashMap<>(); // number -> password, value
	private final Set<String> usedCards = new HashSet<>();
	private final Map<String, String> doneOrders = new HashMap<>(); // order id -> value credited
	private final Map<String, String[]> messages = new HashMap<>(); // type -> version, text
	private File updateFile;
	private String updateType = "";
	/** Every request as "path body", in the order received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Each callback asked for, as "own number -> called number". */
	public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
	/** Each number recommended by an account. */
	public final List<String> recommended = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public VoipServerStub(File data, int port) throws IOException {
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("account")) {
				accounts.put(f[1], new Account(f[2], f[3], new BigDecimal(f[4])));
			} else if (f[0].equals("card")) {
				cards.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("msg")) {
				messages.put(f[1], new String[] { f[2], f[3] });
			} else if (f[0].equals("update")) {
				updateType = f[1];
				updateFile = new File(data.getParentFile(), f[2]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** http://127.0.0.1:port, what the app's settings file points iServerUrl at. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(path + " " + body);
		if (path.equals("/update.apk") && updateFile != null) {
			byte[] file = Files.readAllBytes(updateFile.toPath());
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
			return;
		}
		String reply;
		switch (path) {
		case "/appserver/login.do":
			reply = login(body);
			break;
		case "/appserver/call.do":
			reply = call(body);
			break;
		case "/appserver/query.do":
			reply = balance(body);
			break;
		case "/appserver/commend.do":
			reply = commend(body);
			break;
		case "/appserver/getmsg.do":
			reply = message(body);
			break;
		case "/appserver/chongzhi.do":
			reply = recharge(body);
			break;
		case "/appserver/chongzhistatus.do":
			reply = status(body);
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		exchange.close();
	}

	private static String field(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : "";
	}

	/** The account named in the body when the password in it is right, else null. */
	private Account checked(String body) {
		Account a = accounts.get(field(body, "account"));
		return a != null && a.password.equals(field(body, "password")) ? a : null;
	}

	private synchronized String login(String body) {
		Account a = checked(body);
		String update = updateFile == null ? "" : url() + "/update.apk";
		return "<Root><ret><code>" + (a != null ? 0 : 1) + "</code><number>" + (a != null ? a.number : "")
				+ "</number></ret><host></host><updateUrl>" + update + "</updateUrl><updateType>" + updateType
				+ "</updateType><msg></msg></Root>";
	}

	private synchronized String call(String body) {
		Account a = accounts.get(field(body, "account"));
		if (a == null || !a.number.equals(field(body, "mynumber"))) {
			return "<Root><code>0</code><message>unknown account</message></Root>";
		}
		callbacks.add(a.number + " -> " + field(body, "callnumber"));
		return "<Root><code>1</code><useplatform>stub</useplatform><message></message><updateUrl></updateUrl></Root>";
	}

	private synchronized String balance(String body) {
		Account a = accounts.get(field(body, "account"));
		if (a == null || !a.number.equals(field(body, "msisdn"))) {
			return "<Root><ret><code>1</code></ret></Root>";
		}
		return "<Root><ret><code>0</code><balance>" + a.balance.toPlainString() + "</balance></ret></Root>";
	}

	private synchronized String commend(String body) {
		if (checked(body) == null) {
			return "<Root><ret><code>1</code></ret></Root>";
		}
		recommended.add(field(body, "commendnumber"));
		return "<Root><ret><code>0</code></ret></Root>";
	}

	private synchronized String message(String body) {
		String[] m = messages.get(field(body, "msg_type"));
		String asked = field(body, "msg_version");
		if (m == null || (!asked.isEmpty() && new BigDecimal(m[0]).compareTo(new BigDecimal(asked)) <= 0)) {
			return "<Root><ret><code>1</code></ret></Root>";
		}
		return "<Root><ret><code>0</code><msg>" + m[1] + "</msg><msg_version>" + m[0] + "</msg_version></ret></Root>";
	}

	private synchronized String recharge(String body) {
		Account a = accounts.get(field(body, "account"));
		String number = field(body, "cardno");
		String[] card = cards.get(number);
		if (a == null || card == null || !card[0].equals(field(body, "cardpwd")) || !usedCards.add(number)) {
			return "<Root><code>1</code><orderid></orderid><msg>卡号或密码错误</msg></Root>";
		}
		a.balance = a.balance.add(new BigDecimal(card[1]));
		String order = "order" + usedCards.size();
		doneOrders.put(order, card[1]);
		return "<Root><code>0</code><orderid>" + order + "</orderid><msg>充值成功</msg></Root>";
	}

	private synchronized String status(String body) {
		String value = doneOrders.get(field(body, "orderid"));
		return value == null ? "<Root><code>-10000</code><msg></msg></Root>"
				: "<Root><code>0</code><msg>充值成功，到账" + value + "元</msg></Root>";
	}
}
