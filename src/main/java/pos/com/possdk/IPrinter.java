/*
 * One contract for both printer back ends, so a page can hold an IPrinter and choose the
 * implementation once. Most calls return nothing; openPrinter and getPrinterPaperStatus return
 * booleans, while writeAndRead and getPrinterStatus return ints. printBitmap has six overloads
 * taking a Bitmap, a byte buffer or a file path, each with or without a leading algorithm argument
 * and all with fitX and align. doCut comes with and without a cut mode.
 */
package pos.com.possdk;

import android.graphics.Bitmap;

import java.io.File;

/** The printer calls the demo makes, on the built-in printer (POSPrinter) or a USB one (POSPrinterUsbManager). */
public interface IPrinter {
    boolean openPrinter(int printWidth);

    void closePrinter();

    boolean getPrinterPaperStatus();

    int writeAndRead(byte[] writeData, int writeLen, byte[] readData);

    int getPrinterStatus();

    void printNormal(int fontWidth, String txt);

    void printPDF(File pdfFile, int printerWidth);

    void doOpenDrawer();

    void doCut();

    void doCut(int cutMode);

    void doFeed(int feed);

    void printBitmap(int algorithm, Bitmap bmp, int fitX, int align);

    void printBitmap(byte[] bitmapBuffer, int fitX, int align);

    void printBitmap(Bitmap bmp, int fitX, int align);

    void printBitmap(String bitmapPath, int fitX, int align);

    void printBitmap(int algorithm, byte[] bitmapBuffer, int fitX, int align);

    void printBitmap(int algorithm, String bitmapPath, int fitX, int align);

    void printBarcode(String hriTxt, int barcodeFormat, int height, int contentWidth, int align, int hriPosition, int font);

    void printBarcode(int barcodeFormat, String data);

    void sendEscPosData(byte[] data, int len);

    void sendBitmap(Bitmap bmp);

    void setAlignMode(int alignMode);

    void setVirtualPrint(boolean isVirtual);

    int getLineWidthDot();
}
