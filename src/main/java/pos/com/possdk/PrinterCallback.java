/*
 * Turns the USB printer's listener events into state on the owning manager. A connect sets
 * connected and a result of 0, then starts the manager's status thread. A disconnect stores -1 and
 * an error stores its code; both clear connected. Status events reach the demo's listener only
 * when the manager's status object reports a change and a listener is set.
 */
package pos.com.possdk;

import com.telrinix.printer.TelrinixPrinter;

/** The USB printer's events, kept in its POSPrinterUsbManager. */
class PrinterCallback implements TelrinixPrinter.PrinterListener {
    final POSPrinterUsbManager manager;

    PrinterCallback(POSPrinterUsbManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnected() {
        manager.connected = true;
        manager.connectResult = 0;
        manager.startStatusThread();
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onDisConnected() {
        manager.connected = false;
        manager.connectResult = -1;
    }

    @Override
    public void onDownLoadProgressChanged(int progressPercent, boolean started) {
    }

    @Override
    public void onError(int error, String message) {
        manager.connected = false;
        manager.connectResult = error;
    }

    @Override
    public void onStatusChange(TelrinixPrinter.PrinterStatus printerStatus) {
        if (manager.status.isChange(printerStatus) && manager.listener != null) {
            manager.listener.onStatusChange(manager.status);
        }
    }
}
