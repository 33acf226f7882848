/*
 * Drives a TCP connection for the ComDevice contract. open parses host, port and an optional
 * connect timeout, creates a Socket if none exists, and blocks on ConnectTask run by the shared
 * single-thread pool. readData polls the input stream in 10 ms steps, and writeData writes and
 * flushes. Both report I/O errors through the listener's onNeedDisconnect. close releases the
 * socket and streams, and calls onDisconnect only when a connection had been up.
 */
package com.telrinix.networt;

import android.content.Context;

import com.telrinix.peripheral.St_PrinterRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Future;

public class EthernetPort  implements ComDevice {
	private static final String tag = "";
	boolean connected=false;
	Context context;
	ComDeviceListener listener;
	String host;
	int port;
	int connectTimeout=3000;
	Socket socket=null;
	OutputStream output;
	InputStream input;
	public String strParam="";
	private int connect()
	{
		Future<Integer> future= FutureThreadPool.getInstance().executeTask(new ConnectTask(this));
		Integer result = -1;
		 try {
	    	  // Blocks the caller until ConnectTask finishes; if get throws, result stays -1 and
	    	  // the listener still receives onConnectFinished(-1).
	    	  result = future.get();
		 } catch (Exception e1) {
		        e1.printStackTrace();
		 }
		if (listener!=null)
			listener.onConnectFinished(result);
		return result;
	}
	final void logDebug(String content) {
		PPXLogUtil.logd(St_PrinterRecorder.decodeString(""), content);
	}
	/**
	 * Returns null for null or empty src or a negative maxlen, and clips maxlen to src.length;
	 * each byte becomes two lowercase hex digits followed by a separator, e.g. 0x0A gives "0a".
	 */
	public static String bytesToHexString(byte[] src,int maxlen){
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		if (maxlen < 0) {
			return null;
		} else if (maxlen > src.length) {
			maxlen = src.length;
		}
		for (int i = 0; i < maxlen; i++) {
			// Masking turns signed byte -1 into 255, so it prints "ff" rather than "ffffffff".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
			stringBuilder.append(St_PrinterRecorder.decodeString(""));
		}
		return stringBuilder.toString();
	}
	@Override
	public int close() {
		if (socket!=null)
		{
			try {
				socket.close();
				socket = null;
				logDebug(St_PrinterRecorder.decodeString(""));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		input = null;
		output = null;
		// Closing a port that never connected therefore sends no onDisconnect.
		if (listener!=null && connected)
		{
			listener.onDisconnect();
		}
		connected = false;
		logDebug(St_PrinterRecorder.decodeString(""));
		return 0;
	}

	@Override
	public int init(Context context, ComDeviceListener listener) {
		this.context = context;
		this.listener = listener;
		connected = false;
		input = null;
		output = null;
		return 0;
	}

	@Override
	public boolean isReady() {
		return connected;
	}

	@Override
	public int open(String address) {
		if (address==null&&strParam.length()>0) {
			address = strParam;
		}
		if (address==null) return -1;
		String[] parms = address.split(St_PrinterRecorder.decodeString(""));
		// At least host and port fields are required; a third one is the connect timeout in
		// milliseconds.
		if (parms.length<2) return -1;
		strParam = address;
		if (listener!=null)
			listener.onConnecting();
		if (socket==null)
			socket=new Socket();
		host = parms[0];
		// A non-numeric port or timeout throws NumberFormatException to the caller after
		// onConnecting has already fired.
		port = Integer.parseInt(parms[1]);
		connectTimeout = 3000;
		if (parms.length>2)
			connectTimeout = Integer.parseInt(parms[2]);
		int iResult=connect();
		logDebug(St_PrinterRecorder.decodeString("")+host+St_PrinterRecorder.decodeString("")+port+St_PrinterRecorder.decodeString("")+iResult);
		return iResult;
	}

	@Override
	public int readData(byte[] buffer, int size, int timeout) {
		if (socket==null || !socket.isConnected() || input==null) return -1;
		// The timeout in milliseconds becomes 10 ms polls: 500 gives 50 polls, and anything under
		// 10 still gets one poll.
		int nCount=timeout/10;
		if (nCount<1) nCount=1;
		while (nCount>0)
		{
			nCount--;
			try {
				// Reading only when bytes are available keeps read from blocking past the polling
				// budget.
				if (input.available()>0)
				{
					int iLen = input.read(buffer, 0, size);
					logDebug(St_PrinterRecorder.decodeString("")+iLen+St_PrinterRecorder.decodeString("")+EthernetPort.bytesToHexString(buffer, iLen));
					return iLen;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (listener!=null)
					listener.onNeedDisconnect();
				return -1;
			}
			try {
				Thread.sleep(10);
			} catch (Exception e2) {
			}
		}
		return -1;
	}

	@Override
	public int type() {
		return Ethernet;
	}

	@Override
	public int writeData(byte[] data) {
		if (socket==null || output==null || data==null)
		{
			logDebug(St_PrinterRecorder.decodeString(""));
			return -1;
		}
		// A disconnected socket is reported to the listener, yet the write below is still
		// attempted.
		if (!socket.isConnected()) {
			if (listener!=null)
				listener.onNeedDisconnect();
		}
		if (output == null) {
			logDebug(St_PrinterRecorder.decodeString(""));
			return -1;
		}
		try {
			output.write(data);
			output.flush();
			return data.length;
		} catch (IOException e) {
			logDebug(St_PrinterRecorder.decodeString("")+e.toString());
			if (listener!=null)
				listener.onNeedDisconnect();
		}
		return -1;
	}
}
