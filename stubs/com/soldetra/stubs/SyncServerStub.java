/*
 * Stand-in for the app's own server (KBConfiguration.Socket_Host / Socket_Port), which can't be had.
 * It speaks SyncSocket's frame over TCP on 127.0.0.1, one request and one reply per connection:
 *   request and reply: 02 lenHi lenLo 01 01 <4-byte function> <JSON, UTF-8> <xor> 03
 *   len counts from the 01 through the 03 (JSON + 8); xor is the XOR of every byte from lenHi through
 *   the last JSON byte. A frame whose start byte, length, checksum or end byte is wrong gets result_code "98".
 * Functions: 2005 login (accounts added by the caller or read from a file; no account is built in; the
 * password arrives as MD5 and is compared with the MD5 of the stored one), 3006 a question (stored by
 * unique_code), 4004 the replies for the asked unique_codes, from what a doctor gave (reply(...) or a
 * "reply" line on stdin when run by main).
 */
package com.soldetra.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerStub {

	private final Map<String, String> mAccounts = Collections.synchronizedMap(new HashMap<String, String>()); // phone -> MD5
	private final List<JSONObject> mQuestions = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final Map<String, JSONObject> mReplies = Collections.synchronizedMap(new HashMap<String, JSONObject>());
	private ServerSocket mServer;

	public SyncServerStub() {
	}

	public void addAccount(String phone, String password) {
		mAccounts.put(phone, md5(password));
	}

	/** Lines "phone password"; blank lines and lines starting with # are skipped. */
	public void loadAccounts(File f) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				if (p.length >= 2 && !p[0].startsWith("#")) {
					addAccount(p[0], p[1]);
				}
			}
		} finally {
			r.close();
		}
	}

	/** A doctor's answer to the question with this unique_code. */
	public void reply(String uniqueCode, String author, String authorType, String content) {
		JSONObject o = new JSONObject();
		try {
			o.put("unique_code", uniqueCode);
			o.put("msg_status", "0");
			o.put("msg_status_describe", "已回复");
			o.put("msg_reply_content", content);
			o.put("msg_reply_author", author);
			o.put("msg_reply_author_type", authorType);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mReplies.put(uniqueCode, o);
	}

	/** The stored question requests, in arrival order. */
	public List<JSONObject> questions() {
		synchronized (mQuestions) {
			return new ArrayList<JSONObject>(mQuestions);
		}
	}

	/** Binds 127.0.0.1:port (0 = any free port) and serves on a background thread; returns the port. */
	public int start(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		final ServerSocket server = mServer;
		Thread t = new Thread("SyncServerStub") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						new Thread("SyncServerStub-conn") {
							public void run() {
								serve(s);
							}
						}.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			if (mServer != null) {
				mServer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[3];
			in.readFully(head);
			int len = (head[1] & 0xff) * 256 + (head[2] & 0xff);
			byte[] body = new byte[Math.max(len, 0)];
			in.readFully(body);
			String function = "0000";
			JSONObject reply;
			if (head[0] != 0x02 || len < 8 || body[0] != 0x01 || body[1] != 0x01 || body[len - 1] != 0x03
					|| xor(head, body, len - 2) != body[len - 2]) {
				reply = result("98", "数据包错误");
			} else {
				function = new String(body, 2, 4, StandardCharsets.US_ASCII);
				reply = handle(function, new JSONObject(new String(body, 6, len - 8, StandardCharsets.UTF_8)));
			}
			in.skip(in.available()); // a frame longer than its length says: drop the rest, so close sends no reset
			OutputStream out = s.getOutputStream();
			out.write(frame(function, reply));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** XOR of the length bytes and body[0 .. end-1]. */
	private static byte xor(byte[] head, byte[] body, int end) {
		int x = head[1] ^ head[2];
		for (int i = 0; i < end; i++) {
			x ^= body[i];
		}
		return (byte) x;
	}

	private static byte[] frame(String function, JSONObject reply) {
		byte[] json = reply.toString().getBytes(StandardCharsets.UTF_8);
		int len = json.length + 8;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0x01);
		body.write(0x01);
		body.write(function.getBytes(StandardCharsets.US_ASCII), 0, 4);
		body.write(json, 0, json.length);
		body.write(0); // checksum slot
		body.write(0x03);
		byte[] head = { 0x02, (byte) (len / 256), (byte) (len % 256) };
		byte[] b = body.toByteArray();
		b[len - 2] = xor(head, b, len - 2);
		byte[] all = new byte[3 + len];
		System.arraycopy(head, 0, all, 0, 3);
		System.arraycopy(b, 0, all, 3, len);
		return all;
	}

	private JSONObject handle(String function, JSONObject req) throws JSONException {
		if (function.equals("2005")) {
			String stored = mAccounts.get(req.optString("login_username"));
			if (stored == null) {
				return result("01", "用户不存在");
			}
			if (!stored.equalsIgnoreCase(req.optString("login_pwd"))) {
				return result("02", "密码错误");
			}
			return result("00", "");
		} else if (function.equals("3006")) {
			mQuestions.add(req);
			return result("00", "");
		} else if (function.equals("4004")) {
			JSONArray asked = req.optJSONArray("unique_code_array");
			JSONArray out = new JSONArray();
			for (int i = 0; asked != null && i < asked.length(); i++) {
				String code = asked.getJSONObject(i).optString("unique_code");
				JSONObject r = mReplies.get(code);
				if (r != null) { // an unanswered code is left out: its row keeps its status and describe
					out.put(r);
				}
			}
			return result("00", "").put("msg_reply_array", out);
		}
		return result("99", "不支持的功能");
	}

	private static JSONObject result(String code, String msg) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("result_code", code);
		o.put("err_msg", msg);
		return o;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** args: port [accountsFile]. Stdin lines: reply <unique_code> <author> <type> <text...> */
	public static void main(String[] args) throws Exception {
		SyncServerStub stub = new SyncServerStub();
		if (args.length > 1) {
			stub.loadAccounts(new File(args[1]));
		}
		int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("SyncServerStub listening on 127.0.0.1:" + port);
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null) {
			String[] p = line.trim().split("\\s+", 5);
			if (p.length == 5 && p[0].equals("reply")) {
				stub.reply(p[1], p[2], p[3], p[4]);
				System.out.println("reply stored for " + p[1]);
			} else if (line.trim().length() > 0) {
				System.out.println("usage: reply <unique_code> <author> <type> <text...>");
			}
		}
		// stdin closed: keep serving until killed
		Thread.currentThread().join();
	}
}
