package com.telrinix.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/** Receives the answer to USBPort.requestPermission. */
class UsbPermissionReceiver extends BroadcastReceiver {
    final USBPort port;

    UsbPermissionReceiver(USBPort port) {
        this.port = port;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        USBPort.permissionState = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? 1 : 0;
        if (port.listener != null) {
            port.listener.onPermissionChanged(USBPort.permissionState);
        }
    }
}
