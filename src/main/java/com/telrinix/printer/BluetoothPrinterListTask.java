/*
 * Runs BlueTooth.getPrinterList on a fresh, uninitialised BlueTooth for an executor. It returns
 * the bonded printers, or an empty list when there is no Bluetooth adapter.
 */
package com.telrinix.printer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Lists the bonded Bluetooth printers, named as a scan names them. */
class BluetoothPrinterListTask implements Callable<List<String>> {
    @Override
    public List<String> call() {
        List<String> list = new ArrayList<>();
        new BlueTooth().getPrinterList(list);
        return list;
    }
}
