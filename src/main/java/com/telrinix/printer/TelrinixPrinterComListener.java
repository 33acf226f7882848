/*
 * Passes ComDevice connection events straight to the matching TelrinixPrinter methods, which
 * decide the printer's reaction. The connect-finished result is only logged.
 */
package com.telrinix.printer;

import com.telrinix.networt.ComDevice;
import com.telrinix.peripheral.St_PrinterRecorder;

class TelrinixPrinterComListener implements ComDevice.ComDeviceListener{
    final TelrinixPrinter printer;

    TelrinixPrinterComListener(TelrinixPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onConnectFinished(int result) {
        printer.logDebug(St_PrinterRecorder.decodeString("") + result);
    }

    @Override
    public void onConnecting() {
        // A connecting event is reported through notifyResponse, not through a connecting-specific
        // method.
        printer.notifyResponse();
    }

    @Override
    public void onDisconnect() {
        printer.notifyDisconnected();
    }

    @Override
    public void onNeedDisconnect() {
        printer.sendStopMessage();
    }

    @Override
    public void onPermissionChanged(int result) {
        printer.handlePermissionChanged(result);
    }
}
