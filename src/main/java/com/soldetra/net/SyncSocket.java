package com.soldetra.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSocket {

	private static String TAG = "SyncSocket";

	private SocketConnect mSocket = null;

	private int mFlag = -1000; // 网络接收标志
	private String mHost = null; // 连接的IP地址
	private int mPort; // 连接的端口地址
	private int MaxLen = 2048;

	private int mSendLen = 0; // 发送的数据长度
	private byte[] mSend = new byte[MaxLen]; // 待发送的数据
	private byte[] mRecv;// 服务器接收的数据

	private String mStrRecv = null; // 服务器接收的字符串
	private JSONObject mSendObject; // 发送的JSONObject对象
	private JSONObject mRecvObject; // 接收序列的JSONObject

	private HashMap<String, Object> mSendHashMap = null;// 用户输入的键值队
	private ArrayList<HashMap<String, Object>> mRecvHashMapList = null;

	private ArrayList<String> mSendList = new ArrayList<String>();// 用户依此提交要保持的上传数据
	// ，表地数组形式
	private ArrayList<String> mRecvList = new ArrayList<String>();

	private Iterator<String> mRecvIterList;
	private String mCode; // 厂商码

	public SyncSocket(String Host, int Port, String code) {

		mHost = Host;
		mPort = Port;

		mSendObject = new JSONObject();
		mRecvObject = new JSONObject();
		mSendHashMap = new HashMap<String, Object>();
		mRecvHashMapList = new ArrayList<HashMap<String, Object>>();

		// The code must have at least 4 bytes; only the first 4 are sent.
		mCode = code;
	}

	public int GetFlag() {
		// 获取服务器返回数据的接收标志
		return mFlag;
	}

	public ArrayList<String> GetRecvListMap() {

		return mRecvList;
	}

	public ArrayList<HashMap<String, Object>> GetRecvMap() {
		// 获取服务器返回数据
		return mRecvHashMapList;
	}

	public JSONObject GetRecvJSONObject() {

		return mRecvObject;
	}

	/**
	 * The frame is built from mSendObject, which this overload does not change.
	 */
	public void SyncSend(ArrayList<String> sendmap,
			HashMap<String, Object> send) {
		// 同步发送数据
		mSendList = sendmap;
		mSendHashMap = send;
		SyncPackage(); // 处理待发送的数据
		NetSocket();// 建立连接完成发送功能
	}

	public void SyncSend(JSONObject send) {
		mSendObject = send;
		SyncPackage();// 处理待发送的数据
		NetSocket(); // 建立连接完成发送功能
	}

	public ArrayList<String> SyncRecv() {

		return mRecvList;
	}

	public void SyncPackage() {
		// 处理待发送的数据

		String send = mSendObject.toString();// 将JSONObject数据转换成String
		// The length counts from byte 3 through the trailing 0x03: 6 fixed bytes, the JSON, the
		// checksum and 0x03. For example, "{}" gives 10, and 13 bytes are sent in total. getBytes
		// uses the default charset.
		int DataLen = send.getBytes().length + 8;// 协议要求的数据长度;

		mSend[0] = 0x02;
		mSend[1] = (byte) (DataLen / 256);
		mSend[2] = (byte) (DataLen % 256);
		mSend[3] = 0x01;
		mSend[4] = 0x01;// 功能码
		Log.d(TAG, "send = " + send);
		System.arraycopy(mCode.getBytes(), 0, mSend, 5, 4); // 拷贝复制厂商码
		// mSend holds 2048 bytes, so JSON longer than 2037 bytes throws IndexOutOfBoundsException.
		System.arraycopy(send.getBytes(), 0, mSend, 9, send.getBytes().length);

		// 异或校验码
		byte[] checked = new byte[DataLen];
		// The XOR runs over bytes 1 through the last JSON byte. The checksum slot is outside this
		// range, so leftovers from an earlier frame do not affect it.
		System.arraycopy(mSend, 1, checked, 0, DataLen);

		int checksum = checked[0] ^ checked[1];

		for (int i = 2; i < checked.length; i++) {
			checksum ^= checked[i];
		}

		mSend[send.getBytes().length + 9] = (byte) checksum;
		mSend[send.getBytes().length + 10] = 0x03;

		mSendLen = send.getBytes().length + 11;

	}

	/**
	 * mRecv is the body after the 3-byte header. The JSON is taken from body index 6 and excludes
	 * the last 2 bytes, e.g. a 50-byte body yields 42 bytes. Returns false when the body holds no
	 * JSON reply.
	 */
	public boolean SyncUnpack() {
		// 解包返回的数据成Java的类
		int DataLen = mRecv.length;
		Log.d(TAG, "DataLen = " + DataLen);
		if (DataLen < 8) {
			Log.e(TAG, "返回数据长度不足");
			return false;
		}
		byte[] json = new byte[DataLen - 8];
		System.arraycopy(mRecv, 6, json, 0, DataLen - 8);
		Log.d(TAG, "Tmep len= " + json.length);
		try {
			mStrRecv = new String(json, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			Log.e(TAG, "byte转换String异常");
		}

		Log.d(TAG, "mStrRecv = " + mStrRecv);
		// 将String转换成JsonObject
		try {
			mRecvObject = new JSONObject(mStrRecv);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "String转换JSONObject异常");
			return false;
		}
		return true;
	}

	/**
	 * mFlag becomes -2 when the connection fails, 0 after unpacking a reply, -1 for a receive
	 * timeout or a body that holds no JSON reply, and 1 for an empty body. Each request gets a new
	 * reply object; on every flag but 0 it holds result_code "-1" and err_msg.
	 */
	public void NetSocket() {

		mSocket = new SocketConnect(mHost, mPort);
		int ret = mSocket.Socketconnect(); // 连接到服务器
		mRecvObject = new JSONObject();

		if (ret != 0) {
			// 连接远程服务器端不成功

			mFlag = -2;
			try {
				mRecvObject.put("result_code", "-1");
			} catch (JSONException e) {
				e.printStackTrace();

				Log.e(TAG + "JSONException", " JSONException 1 ");
			}
			try {
				mRecvObject.put("err_msg", "网络超时!");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG + "JSONException", " JSONException 2 ");
			}
			Log.d("网络连接超时", " ret =" + " " + " mRecvObject ="
					+ mRecvObject.toString());
		} else {
			// This must follow Socketconnect, which replaces the socket's send buffer.
			mSocket.SetSendData(mSend, mSendLen);

			mSocket.Socketsend();
			ret = mSocket.Socketrecv();
			mSocket.Socketclose();

			Log.d("sync", " ret = " + ret);

			if (ret > 0) {
				mRecv = new byte[ret];

				mRecv = mSocket.GetRecvData();// 返回获取的数据
				mFlag = SyncUnpack() ? 0 : -1; // 解包
			} else {
				mFlag = ret == -1 ? -1 : 1;
			}
			if (mFlag != 0) {
				try {
					mRecvObject.put("result_code", "-1");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG + "JSONException", " JSONException 3 ");
				}
				try {
					mRecvObject.put("err_msg", "网络超时!");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG + "JSONException", " JSONException 4 ");
				}
				Log.d("网络接收超时", " ret = " + ret + " mRecvObject ="
						+ mRecvObject.toString());
			}

		}

	}
}
