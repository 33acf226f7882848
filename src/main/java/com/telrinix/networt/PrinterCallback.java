/*
 * Callback for printer search results and for the end of a search.
 */
package com.telrinix.networt;

public interface PrinterCallback {
    void onSearchFinish(int i);

    void onSearchPrinter(String str, int i);
}
