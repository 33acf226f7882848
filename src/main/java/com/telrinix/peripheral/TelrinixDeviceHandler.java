/*
 * Runs device notifications on the Looper given at construction and turns message codes into
 * PeripheralListener calls. Code 4 instead reopens the LCD. Codes 1, 2, 3 and 5 need a listener
 * and do nothing without one, and any other code is ignored.
 */
package com.telrinix.peripheral;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrinix.networt.FutureThreadPool;

class TelrinixDeviceHandler extends Handler {
    final TelrinixDevice telrinixDevice;

    /**
     * The chosen Looper decides which thread runs handleMessage and therefore which thread the
     * listener callbacks run on.
     */
    TelrinixDeviceHandler(TelrinixDevice device, Looper msgLooper) {
        super(msgLooper);
        this.telrinixDevice = device;
    }

    @Override
    public void handleMessage(Message msg) {
        // Return and break behave the same here, because nothing follows the switch.
        switch (msg.what) {
            case 5:
                if (telrinixDevice.listener != null) {
                    telrinixDevice.listener.onError(msg.arg1, (String) msg.obj);
                    break;
                }
                break;

            case 4:
                // Only a result of 1 reopens the LCD, using the device's stored lcdType and a null
                // first argument; any other result is dropped.
                if (msg.arg1 == 1) {
                    telrinixDevice.openLcd(null, telrinixDevice.lcdType);
                    break;
                }
                break;

            case 3:
                if (telrinixDevice.listener != null) {
                    // A stop or error message has no payload of its own, so the listener receives
                    // the fixed code -6.
                    telrinixDevice.listener.onError(-6, FutureThreadPool.decodeString(""));
                    return;
                }
                break;

            case 2:
                if (telrinixDevice.listener != null) {
                    telrinixDevice.listener.onDisConnected();
                    return;
                }
                break;

            case 1:
                if (telrinixDevice.listener != null) {
                    telrinixDevice.listener.onConnected();
                    return;
                }
                break;
        }
    }
}
