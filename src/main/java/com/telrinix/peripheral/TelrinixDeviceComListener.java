/*
 * Forwards connection events from a ComDevice to a TelrinixDevice. Connecting, disconnect and
 * need-disconnect each become a numeric state passed to setState. A permission result is forwarded
 * only while the device's closed flag is set.
 */
package com.telrinix.peripheral;

import com.telrinix.networt.ComDevice;
import com.telrinix.printer.CommThread;
import com.telrinix.util.LogThread;

class TelrinixDeviceComListener implements ComDevice.ComDeviceListener {
    final TelrinixDevice telrinixDevice;

    TelrinixDeviceComListener(TelrinixDevice device) {
        this.telrinixDevice = device;
    }

    @Override
    public void onConnectFinished(int error) {
        telrinixDevice.logError(LogThread.decodeString("") + error);
    }

    @Override
    public void onConnecting() {
        telrinixDevice.setState(0);
    }

    @Override
    public void onDisconnect() {
        telrinixDevice.setState(2);
    }

    @Override
    public void onNeedDisconnect() {
        telrinixDevice.setState(3);
    }

    @Override
    public void onPermissionChanged(int result) {
        // The closed flag is cleared before posting, so the result is logged and posted once per
        // time the flag is raised. Later permission changes are ignored until the flag is set
        // again.
        if (telrinixDevice.closed) {
            telrinixDevice.closed = false;
            telrinixDevice.logError(CommThread.decodeString("") + result);
            // Message code 4 matches the branch in TelrinixDeviceHandler that reopens the LCD only
            // when the result in arg1 equals 1.
            telrinixDevice.postMessage(4, result, null);
        }
    }
}
