/*
 * Records the result in the static USBPort.permissionState, 1 granted or 0 not, which every
 * USBPort shares, then passes the same value to the port's listener.
 */
package com.telrinix.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the answer to USBPort.requestPermission. */
class UsbPermissionReceiver extends BroadcastReceiver {
    final USBPort port;

    UsbPermissionReceiver(USBPort port) {
        this.port = port;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The PendingIntent is immutable from API 31, so the grant is read from the manager itself.
        USBPort.permissionState = port.usbManager.hasPermission(port.usbDevice) ? 1 : 0;
        if (port.listener != null) {
            port.listener.onPermissionChanged(USBPort.permissionState);
        }
    }
}
