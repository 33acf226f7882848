/*
 * Treats every broadcast it receives as the end of discovery, without checking the action. It
 * marks the manager's scan idle, stops the Bluetooth scan, then tells the open-Bluetooth listener
 * the scan finished.
 */
package com.telrinix.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Ends a Bluetooth scan when discovery has finished. */
class BluetoothScanStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TelrinixPrinterManager.scanIdle = true;
        TelrinixPrinterManager.stopBluetoothScan(true);
        if (TelrinixPrinterManager.onOpenBluetoothListener != null) {
            TelrinixPrinterManager.onOpenBluetoothListener.onScanFinish();
        }
    }
}
