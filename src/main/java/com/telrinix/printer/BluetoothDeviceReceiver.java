/*
 * Handles each discovery broadcast for one Bluetooth device. It logs the device, keeps only
 * classic and dual-mode devices, and records each address once in the manager's shared
 * discoveredDevices map. For a first sighting it builds a formatted name/address/RSSI string and
 * passes it to the scan listener.
 */
package com.telrinix.printer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telrinix.util.LogThread;

class BluetoothDeviceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice btDev = intent.getParcelableExtra(LogThread.decodeString(""));
        int btClass = btDev.getType();
        TelrinixPrinterManager.logDebug("", LogThread.decodeString("") + btClass + LogThread.decodeString("") + btDev.getName() + LogThread.decodeString("") + btDev.getAddress());
        // LE-only and unknown device types are logged but never recorded or reported.
        if (btClass == BluetoothDevice.DEVICE_TYPE_CLASSIC || btClass == BluetoothDevice.DEVICE_TYPE_DUAL) {
            // HashMap.put returns null only when the address was absent, so a device rediscovered
            // during the same scan updates its stored name but is not reported again.
            if (TelrinixPrinterManager.discoveredDevices.put(btDev.getAddress(), btDev.getName()) == null) {
                // String.valueOf turns a missing extra into the text "null" instead of throwing.
                String rssi = String.valueOf(intent.getExtras().get(LogThread.decodeString("")));
                String deviceInfo = TelrinixPrinterManager.formatPrinterName(btClass, btDev.getName()) + LogThread.decodeString("") + btDev.getAddress() + LogThread.decodeString("") + rssi;
                // The major device class is used only in the log line, not to filter devices.
                int btClassDev = btDev.getBluetoothClass().getMajorDeviceClass();
                TelrinixPrinterManager.logDebug("", LogThread.decodeString("") + TelrinixPrinterManager.discoveredDevices.size() + LogThread.decodeString("") + deviceInfo + LogThread.decodeString("") + Integer.toHexString(btClassDev));
                if (TelrinixPrinterManager.onOpenBluetoothListener != null)
                    TelrinixPrinterManager.onOpenBluetoothListener.onScanDevices(deviceInfo);
            }
        }
    }
}
