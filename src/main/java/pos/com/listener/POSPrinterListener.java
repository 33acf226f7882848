/*
 * Single callback through which a printer status is handed on.
 */
package pos.com.listener;

import pos.com.data.PrinterStatus;

public interface POSPrinterListener {
    void onStatusChange(PrinterStatus status);
}
