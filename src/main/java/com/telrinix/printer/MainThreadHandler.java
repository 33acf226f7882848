/*
 * Maps msg.what codes 0 to 5 to PrinterListener calls, run on whatever looper it is built with.
 */
package com.telrinix.printer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Hands the printer's events to its listener on the main thread. */
class MainThreadHandler extends Handler {
    final TelrinixPrinter printer;

    MainThreadHandler(TelrinixPrinter printer, Looper looper) {
        super(looper);
        this.printer = printer;
    }

    @Override
    public void handleMessage(Message msg) {
        // The listener is read for each message, so one set or cleared later also applies to
        // messages already queued; with none, messages are dropped.
        TelrinixPrinter.PrinterListener listener = printer.printerListener;
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                listener.onDisConnected();
                break;
            case 1:
                listener.onConnected();
                break;
            case 2:
                listener.onConnecting();
                break;
            case 3:
            case 4: // idle: nothing is pending on the printer
                listener.onStatusChange(printer.currentStatus);
                break;
            // Code 5 carries the error code in arg1 and its text in obj, which must be a String or
            // null or the cast throws.
            case 5:
                listener.onError(msg.arg1, (String) msg.obj);
                break;
            default:
                break;
        }
    }
}
