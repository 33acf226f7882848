/*
 * Connects to a paired Bluetooth printer over an RFCOMM socket and moves bytes through it for the
 * ComDevice interface. init stores the listener that open, readData and writeData report through.
 * open fills socket, input and output together, and close clears all three, so readData and
 * writeData return -1 whenever open hasn't succeeded. getPrinterList needs no init: it reads the
 * bonded devices straight from the default adapter.
 */
package com.telrinix.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.telrinix.networt.ComDevice;
import com.telrinix.util.LogThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/** A Bluetooth printer: an RFCOMM socket to the address it is opened with. */
public class BlueTooth implements ComDevice {
    /**
     * The standard Serial Port Profile UUID, which open asks the remote device's service record
     * for.
     */
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ComDeviceListener listener = null;
    private BluetoothSocket socket = null;
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Each entry is the formatted name, then the string LogThread.decodeString returns, then the
     * device address. With no Bluetooth adapter the list is left empty and 0 is returned.
     */
    public int getPrinterList(List<String> list) {
        list.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return 0;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            list.add(TelrinixPrinterManager.formatPrinterName(device.getType(), device.getName())
                    + LogThread.decodeString("") + device.getAddress());
        }
        return list.size();
    }

    @Override
    public int init(Context context, ComDeviceListener listener) {
        this.listener = listener;
        return BluetoothAdapter.getDefaultAdapter() != null ? 0 : -1;
    }

    @Override
    public int open(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null or malformed address fails with -1 before the listener hears anything, so
        // onConnecting is always followed by onConnectFinished.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return -1;
        }
        if (listener != null) {
            listener.onConnecting();
        }
        int result = 0;
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            // connect blocks until the link is up or fails, so open should not run on the main
            // thread.
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (Exception e) {
            // A failure in any socket step closes whatever was made and returns -2, leaving socket
            // and streams null.
            close();
            result = -2;
        }
        if (listener != null) {
            listener.onConnectFinished(result);
        }
        return result;
    }

    @Override
    public int readData(byte[] buffer, int readlen, int timeout) {
        if (input == null) {
            return -1;
        }
        try {
            // Waits in 10 ms steps until bytes arrive. Timeout 100 gives 10 checks, about 100 ms,
            // before -1. A timeout under 10 fails at once unless data is already waiting.
            for (int wait = timeout / 10; input.available() <= 0; wait--) {
                if (wait <= 0) {
                    return -1;
                }
                Thread.sleep(10);
            }
            return input.read(buffer, 0, readlen);
        } catch (Exception e) {
            // A stream error asks the listener to disconnect rather than closing here; the streams
            // stay set until close runs.
            if (listener != null) {
                listener.onNeedDisconnect();
            }
            return -1;
        }
    }

    @Override
    public boolean isReady() {
        return socket != null && socket.isConnected();
    }

    @Override
    public int writeData(byte[] data) {
        if (output == null || data == null) {
            return -1;
        }
        try {
            output.write(data);
            output.flush();
            return data.length;
        } catch (Exception e) {
            if (listener != null) {
                listener.onNeedDisconnect();
            }
            return -1;
        }
    }

    @Override
    public int close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        socket = null;
        input = null;
        output = null;
        return 0;
    }

    @Override
    public int type() {
        return ComDevice.BlueTooth;
    }
}
