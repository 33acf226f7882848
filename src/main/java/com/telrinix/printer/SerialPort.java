/*
 * Adapts TelrinixSerialPort to the ComDevice interface. open sets a ready flag that isReady
 * reports and close clears, and reads and writes pass straight to the port. The port list comes
 * from TelrinixTool's available UART list.
 */
package com.telrinix.printer;

import android.content.Context;

import com.telrinix.networt.ComDevice;

import java.util.List;

import norlavio.TelrinixSerialPort;
import norlavio.TelrinixTool;

/** A printer on a serial port, opened with the port and baud string TelrinixSerialPort takes. */
public class SerialPort implements ComDevice {
    private final TelrinixSerialPort port = new TelrinixSerialPort();
    private ComDeviceListener listener = null;
    private boolean ready = false;

    public int getPrinterList(List<String> list) {
        list.clear();
        list.addAll(TelrinixTool.getInstance().getAvailableUartList());
        return list.size();
    }

    @Override
    public int init(Context context, ComDeviceListener listener) {
        this.listener = listener;
        return 0;
    }

    @Override
    public int open(String strParam) {
        // Only a positive result from TelrinixOpen counts as open. The listener then hears 0 or
        // -1, with no onConnecting before it.
        ready = port.TelrinixOpen(strParam) > 0;
        if (listener != null) {
            listener.onConnectFinished(ready ? 0 : -1);
        }
        return ready ? 0 : -1;
    }

    @Override
    public int readData(byte[] buffer, int readlen, int timeout) {
        // The timeout is not passed on, so any waiting is up to TelrinixRead.
        return port.TelrinixRead(buffer, readlen);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int writeData(byte[] data) {
        // Any positive write result is reported as the full length; anything else gives -1.
        return port.TelrinixWrite(data, data.length, 0) > 0 ? data.length : -1;
    }

    @Override
    public int close() {
        ready = false;
        port.TelrinixClose();
        return 0;
    }

    @Override
    public int type() {
        return ComDevice.SerialPort;
    }
}
