/*
 * Both branches write the printer's shared currentStatus and then call notifyStatus; null or empty
 * data changes nothing and notifies no one.
 */
package com.telrinix.printer;

/** Turns the status bytes CommThread receives into the printer's current status. */
class CommThreadStatusListener implements CommThread.CommmThreadListener {
    final TelrinixPrinter printer;

    CommThreadStatusListener(TelrinixPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void onRecvData(byte[] data, int length) {
        if (data == null || length <= 0) {
            return;
        }
        // The status is reset before a single byte is applied, so flags left from an earlier byte
        // don't linger; longer data replaces the status through setData.
        if (length == 1) {
            printer.currentStatus.init();
            printer.applyStatusByte(printer.currentStatus, data[0]);
        } else {
            printer.currentStatus.setData(data, length);
        }
        printer.notifyStatus();
    }
}
