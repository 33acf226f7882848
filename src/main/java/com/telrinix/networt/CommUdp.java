/*
 * Exchanges UDP datagrams for the ComDevice contract. open parses a parameter string into host,
 * remote port and optional local port. It binds a reusable socket to the local port with a receive
 * timeout and resolves the host. writeData then sends each byte array as one datagram to that host
 * and port. readData receives one datagram and, depending on its timeout argument, either appends
 * the sender address to the data or rejects packets from other hosts. close releases the socket
 * and clears the ready flag.
 */
package com.telrinix.networt;

import android.content.Context;
import android.util.Log;

import com.telrinix.peripheral.St_PrinterRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class CommUdp  implements ComDevice {
	private final String tag="";
	private DatagramSocket socket=null;
	private InetAddress address=null;
	/**
	 * Static, so a third parameter field passed to open changes the local port for every CommUdp
	 * instance opened afterwards.
	 */
	private static int localPort=9102;
	private boolean ready=false;
	private int remotePort=9100;
	private String host="";
	private int timeout=500;
	public String strParam="";
	public CommUdp(int timeout)
	{
		this.timeout=timeout;
	}	
	private void logError(String content) {
		PPXLogUtil.loge(tag, content);
	}
	private void logDebug(String content) {
		PPXLogUtil.logd(tag, content);
	}
	@Override
	public int close() {
		if (socket!=null)
		{
			socket.close();
			socket =null;
		}
		ready=false;
		address=null;
		logDebug(St_PrinterRecorder.decodeString(""));
		return 0;
	}
	public String getPara()
	{
		return host;
	}
	@Override
	public int init(Context context, ComDeviceListener listener) {
		address=null;
		return 0;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public int open(String address) {
		// A null argument falls back to the last stored parameter string; null with nothing stored
		// returns -1.
		if (address==null&&strParam.length()>0) {
			address = strParam;
		}
		if (address==null||address.isEmpty()) return -1;
		String[] parms=address.split(FutureThreadPool.decodeString(""));
		if (parms.length<1) return -1;
		strParam = address;
		if (parms.length>0)
			host=parms[0];
		if (parms.length>1)
			remotePort=Integer.valueOf(parms[1]);
		if (parms.length>2)
			localPort=Integer.valueOf(parms[2]);
		// With a socket already open, the new host and ports are stored but nothing is rebound or
		// resolved, and the call returns -1.
		if (socket ==null)
		{			
			try {
				socket = new DatagramSocket(null);
				// The socket was created unbound with a null address, so address reuse can still
				// be set before bind takes effect.
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(localPort));
				// receive then blocks at most this many milliseconds (the constructor's value) and
				// throws SocketTimeoutException, which readData turns into -1.
				socket.setSoTimeout(timeout);
				this.address = InetAddress.getByName(host);
				ready=true;
				logDebug(St_PrinterRecorder.decodeString("")+host+ FutureThreadPool.decodeString("")+remotePort+ St_PrinterRecorder.decodeString("")+localPort+ FutureThreadPool.decodeString("")+timeout);
				return 0;
			} catch (Exception e) {
				if (socket != null)
					socket.close();
				socket =null;
				ready=false;
				e.printStackTrace();
				logError(St_PrinterRecorder.decodeString("")+host+ FutureThreadPool.decodeString("")+localPort+ St_PrinterRecorder.decodeString("")+e.toString());
				return -2;
			}
		}

		return -1;
	}
	@Override
	public int readData(byte[] buffer, int size, int timeout) {
		if (socket!=null ) {
			DatagramPacket packet = new DatagramPacket(buffer, size);
			int len=-1;
			try {
				socket.receive(packet);
				byte[] data= packet.getData();
				len=packet.getLength();
				String strIP=packet.getAddress().toString();
				if (timeout==1)
				{
					// append the sender address (without the leading '/') after a newline
					byte[]byIP=strIP.getBytes();


					if ((len+byIP.length)<size)
					{
						data[len]='\n';
						System.arraycopy(byIP, 1, data, len+1, byIP.length-1);
						len+=byIP.length;
					}


					Log.d(tag, St_PrinterRecorder.decodeString("")+strIP+ FutureThreadPool.decodeString("")+data.length+ St_PrinterRecorder.decodeString("")+len);
				}
				else
				{
					if (!strIP.contains(host)) {
						Log.d(tag, FutureThreadPool.decodeString("")+len+ St_PrinterRecorder.decodeString("")+strIP+ FutureThreadPool.decodeString(""));
						return -1;
					}
					else
					{
						Log.d(tag, FutureThreadPool.decodeString("")+data.length+ St_PrinterRecorder.decodeString("")+len);
					}	
				}
				return len;

			} catch (Exception e) {
				// A receive timeout lands here with len still -1.
				return len;
			}
		}
		return -1;
	}
	@Override
	public int type() {
		return Udp;
	}

	@Override
	public int writeData(byte[] data) {
		int len=-1;
		// Requires a successful open first; with socket null, send throws NullPointerException,
		// which none of the handlers below catch.
		DatagramPacket packet = new DatagramPacket(data, data.length, address, remotePort);
		String strError="";
		try {
			socket.send(packet);
			len = data.length;
			logDebug(FutureThreadPool.decodeString("")+data.length);
			return len;
		} catch (SocketException e) {
			strError=St_PrinterRecorder.decodeString("")+e.toString();
		} catch (UnknownHostException e) {
			strError=FutureThreadPool.decodeString("");
		} catch (IOException e) {
			strError=St_PrinterRecorder.decodeString("");
		}
		logError(strError);
		return len;
	}
}
