/*
 * Defines the shared contract for a communication channel: numeric channel-type codes, a listener
 * for connection events, and the init, open, read, write and close calls a transport implements,
 * with type() returning its code.
 */
package com.telrinix.networt;

import android.content.Context;

public interface ComDevice {
	public static final int SerialPort = 0;
	public static final int USB = 1;
	public static final int Ethernet = 2;
	public static final int BlueTooth = 3;
	public static final int WiFi = 4;
	public static final int Wireless = 5;
	/**
	 * Udp has the same value 5 as Wireless, so a type() result of 5 matches both names.
	 */
	public static final int Udp=5;
	public interface ComDeviceListener
	{
		void onDisconnect();
		void onPermissionChanged(int nStatus);
		void onConnectFinished(int iResult);
		void onConnecting();
		void onNeedDisconnect();
	}
	abstract int init(Context context, ComDeviceListener listener);
	abstract int open(String strParam);
	abstract int readData(byte[] byte1, int readlen, int timeout);
	abstract boolean isReady();
	abstract int writeData(byte[] byte1);
	abstract int close();
	abstract int type();

}
