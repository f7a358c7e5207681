/*
 * Wraps one blocking TCP client connection per instance. Calls run in this order: Socketconnect,
 * SetSendData, Socketsend, Socketrecv, GetRecvData, then Socketclose. A reply is framed as a
 * 3-byte header, whose last two bytes give the body length high byte first, followed by that many
 * body bytes. Methods report results as int codes: 0 for success, -1 for failure, 26 for an
 * unresolved host, and Socketrecv returns the body length.
 */
package com.soldetra.net;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnect {

	private String Host = null; // Host地址
	private byte[] SendData; // 发送的原始数据
	private int mSendLen = 0; // 要发送的数据长度
	private int mRecvLen = 0; // 接收的数据长度
	private int SendMaxLen = 2048; // 发送数据长度的最大长度
	private int RecvMaxLen = 2048; // 接收数据长度的最大长度
	private long RecvtimeOutMs = 20000; // 接收数据的时间
	private Socket Client = null; // 定义一个单连接的客户端
	private byte[] RecvData; // 接收的数据
	private int Port; // 端口号

	public SocketConnect(String Host, int Port) {
		this.Host = Host;
		this.Port = Port;
	}

	public byte[] GetRecvData() {
		// RecvData is assigned only by Socketrecv, so call this after a positive receive.
		Log.d("GetRecvData--c", "RecvData =" + RecvData.length);
		return RecvData;
	}

	public void SetSendData(byte[] Send, int len) {
		// 设置发送数据的值
		this.SendData = Send;
		this.mSendLen = len;
	}

	public int Socketconnect() {
		// 连接服务器端程序
		SendData = new byte[SendMaxLen];

		try {
			Client = new Socket();
			if (Client == null) {
				return 26;
			} else {
				// 设置读取超时时间，单位为毫秒
				Client.setSoTimeout(5000);
				// 将Host和Port转换为 SocketAddress
				InetSocketAddress remoteAddr = new InetSocketAddress(Host, Port);
				// 连接服务器
				Client.connect(remoteAddr);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// connect throws UnknownHostException when the host cannot be resolved.
			return 26;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		Log.d("Socketconnect", "Socketconnect success");
		return 0;
	}

	public static char abcd_to_asc1(char ucBcd) {
		char ucAsc;
		// Keeps the low nibble and maps it to an uppercase hex digit. For example, 0x3C gives 12,
		// which becomes 'C'.
		ucBcd &= 0x0f;

		if (ucBcd <= 9) {
			ucAsc = (char) (ucBcd + 0x30);
		} else {
			ucAsc = (char) (ucBcd + 0x41 - 10);
		}

		return ucAsc;
	}

	public int Socketsend() {
		// 发送数据
		try {
			if (Client == null) {
				return -1;
			} else {
				OutputStream os = Client.getOutputStream();
				DataOutputStream dataout = new DataOutputStream(os); // 写字节到一个目标输出流
				OutputStreamWriter osw = new OutputStreamWriter(os); // os把OutputStream转换为OutputStreamWriter
				BufferedWriter bw = new BufferedWriter(osw);

				// Writes only the first mSendLen bytes of the buffer.
				dataout.write(SendData, 0, mSendLen);
				dataout.flush();

			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		Log.d("Socketsend", "Socketsend suecee");
		return 0;
	}

	public int Socketrecv() {
		// 接收数据：先读3字节头，其中后两字节为数据长度，再读数据体
		InputStream is;
		byte[] header;
		int ReadLen = 0;
		try {
			if (Client == null) {
				return -1;
			} else {
				is = Client.getInputStream(); // 从“设定的套接字”获取输入流
				if (is == null) {
					return -1;
				} else {
					header = new byte[3]; 

					int WantLen = 3; // 待读取的长度
					long oldtimeMillis = System.currentTimeMillis(); // 返回当前系统时间
																		
					int RecvLen = 0;
					// End of stream (-1) counts as zero bytes, so a closed peer keeps the loop
					// running until the 20 s limit returns -1.
					while (WantLen > 0) {
						try {
							ReadLen = is.read(header, RecvLen, WantLen); // 读取数据
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("Socketrecv", "IOException 1");
							ReadLen = 0;
						}
						if (ReadLen == -1) {
							ReadLen = 0;
						}

						RecvLen += ReadLen;
						WantLen -= ReadLen;
						long now = System.currentTimeMillis();
						if (now - oldtimeMillis > RecvtimeOutMs)
						{
							Log.e("BluetoochDeviceAccess", "tm.timeOut ");
							return -1;
						}
					}

					// Unsigned big-endian length. For example, bytes 0x01 0x2C give 300.
					mRecvLen = (header[1] & 0xff) * 256 + (header[2] & 0xff);
					RecvData = new byte[mRecvLen];

					WantLen = mRecvLen;
					RecvLen = 0;
					// The body gets its own 20 s window, separate from the header's.
					oldtimeMillis = System.currentTimeMillis();

					while (WantLen > 0) {
						try {
							ReadLen = is.read(RecvData, RecvLen, WantLen); // 读取数据
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("Socketrecv", "IOException 2");
							ReadLen = 0;
						}
						if (ReadLen == -1) {
							ReadLen = 0;
						}

						RecvLen += ReadLen;
						WantLen -= ReadLen;

						long now = System.currentTimeMillis();
						if (now - oldtimeMillis > RecvtimeOutMs) {
							Log.e("BluetoochDeviceAccess", "tm.timeOut ");
							return -1;
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		// Returns 0 when the header announces an empty body.
		return mRecvLen;
	}

	public int Socketclose() {
		// 关闭连接Socket
		try {
			Client.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

}
