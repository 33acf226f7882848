/*
 * Drives a printer through a TelrinixPrinter built with a PrinterCallback that receives this
 * manager. Each openPrinter refreshes the list of attached printers, picks an index with
 * selectPrinterIndex and connects. Text, ESC/POS bytes, cuts, feeds and bitmaps are then passed to
 * TelrinixPrinter methods. Status is not read on demand: getPrinterStatus and
 * getPrinterPaperStatus return fields of the shared PrinterStatus. Those fields change only when
 * startStatusThread opens a separate TelrinixDevice, which it does only while statusEnabled is
 * true, and the BaseThread loop then runs onRun and onHandle.
 */
package pos.com.possdk;

import norlavio.TelrinixTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.telrinix.peripheral.TelrinixDevice;
import com.telrinix.printer.TelrinixPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import pos.com.base.BaseThread;
import pos.com.data.PrinterStatus;
import pos.com.listener.POSPrinterListener;

/**
 * Printer USB 版本的 Manager 实现
 */
public class POSPrinterUsbManager extends BaseThread implements IPrinter {

    /**
     * Static, so the chosen index is shared by every instance and survives a later open whose
     * selection returns -1.
     */
    private static int selectedIndex = -1;
    /**
     * Derived from mode at open time (384 or 576); never read from the device here.
     */
    private int lineWidth = 576;

    private TelrinixPrinter printer = null;
    private int mode = 0;
    /**
     * Package-visible so other classes in this package can reach the listener and status.
     */
    POSPrinterListener listener = null;
    PrinterStatus status = new PrinterStatus();

    /**
     * An inner-class instance bound to printer; onRun fills it with ReadPrinterStatus.
     */
    private TelrinixPrinter.PrinterStatus printerStatus = null;
    private Context context = null;
    private List<String> printerList = new ArrayList<>();
    /**
     * Read by openPrinter and writeAndRead; in this class it is only ever set to false.
     */
    boolean connected = false;
    int connectResult = -1;

    private String logTag = "POSPrinterUsb";
    private TelrinixDevice device = null;
    /**
     * -1 means the status device is not open, 0 means it is open and polled; any other value is
     * the last failed Open result.
     */
    private int openResult = -1;

    /**
     * Gates both startStatusThread and stopStatusThread; while false neither does anything.
     */
    private boolean statusEnabled = false;


    public POSPrinterUsbManager(Context context) {
        this.context = context;
        printer = new TelrinixPrinter(1, context, new PrinterCallback(this));
        // Fills the list once at construction; openPrinter clears and refills it anyway.
        printer.getPrinterList(printerList);
        printerStatus = printer.new PrinterStatus();
    }

    private int selectPrinterIndex(List<String> list) {
        int index = -1;
        // A null or empty list yields -1, which leaves selectedIndex unchanged; a one-entry list
        // always yields 0.
        if (list != null && list.size() > 0) {
            if (list.size() > 1) {//两个以上printer设备
                for (int i = 0; i < list.size(); i++) {
                    String key = list.get(i);
                    logDebug("selectPrn i:" + i + " " + key);

                    if (key.contains("") || key.contains("DEV")) {
                        index = i;
                        break;
                    } else if (key.contains("")) {
                        if (i == 0) {
                            index = 1;
                        } else if (i == 1) {
                            index = 0;
                        }
                    }
                }
            } else {
                logDebug("selectPrn size 1 :" + list.get(0));
                index = 0;
            }
        }
        logDebug("selectPrn return:" + index);
        return index;
    }

    @Override
    public boolean openPrinter(int printWidth) {
        // The list is rebuilt on every open so printers attached since the last call are seen.
        printerList.clear();
        printer.getPrinterList(printerList);
        //每次打开时重新获取printer列表并自动选择
        int result = selectPrinterIndex(printerList);
        // A negative result keeps the previous selectedIndex, which may come from another
        // instance.
        if(result>=0){
            selectedIndex = result;
        }

        boolean opened = true;
        // Connecting is tried only when not connected and at least one printer is listed;
        // otherwise the current connected flag is returned, so an empty list gives false unless
        // already connected.
        if (!connected && printerList.size() > 0 && printer != null) {
            mode = printWidth;
            // Any mode other than 0 gives 576 dots, for example mode 80.
            lineWidth = mode == 0 ? 384 : 576;
            status.init();
            // An index never chosen (-1) falls back to the first printer.
            int ret = printer.connect(selectedIndex == -1 ? 0 : selectedIndex);
            logDebug("openPrinter----------m_iIndex:" + selectedIndex + "" + ret);
            boolean success = ret == 0;
            // Results: 0 returns true; -4 returns true with connectResult set; -2 closes the
            // printer first and returns false; any other nonzero value returns false.
            if (ret == -4) {
                // 连接忙时视为打开成功
                connectResult = -4;
                logDebug("MyWait openPrinter:" + success + " bFlagConnected:" + connected);
            } else {
                if (ret == -2) {
                    closePrinter();
                }
                opened = success;
            }
        } else {
            opened = connected;
        }
        return opened;
    }


    @Override
    public void closePrinter() {
        // The status thread stops before the printer disconnects, and connected is cleared even
        // when printer is null.
        stopStatusThread();
        if (printer != null)
            printer.disconnect();
        connected = false;
    }

    /**
     * 状态检测线程，仅在statusEnabled时通过TelrinixDevice读取printer状态
     */
    final void startStatusThread() {
        if (statusEnabled) {
            logDebug("startStatusThread");
            if (context != null) {
                if (openResult == -1) {
                    if (device == null) {
                        device = new TelrinixDevice();
                    }
                    device.Init(context, null);
                    openResult = device.Open(null);
                    if (openResult == 0) {
                        startThread();
                    }
                }
            }
            logDebug("startStatusThread:" + openResult);
        }
    }

    private void stopStatusThread() {
        if (statusEnabled) {
            // Resetting openResult to -1 lets a later startStatusThread open again; the loop stops
            // before the device closes.
            if (openResult == 0) {
                openResult = -1;
                stopThread();
                device.Close();
            }
            logDebug("stopStatusThread");
        }
    }

    @Override
    public boolean getPrinterPaperStatus() {
        // Returns the cached flag from the shared status, not a live read.
        return status.isPaperout;
    }

    @Override
    public int writeAndRead(byte[] cmd, int writeLen, byte[] retData) {
        int readlen = -1;
        if (connected) {
            // Returns -1 without sending while not connected; otherwise the receive length from
            // sendAndReceive.
            readlen = printer.sendAndReceive(cmd, writeLen, retData);
        }
        return readlen;
    }

    @Override
    public int getPrinterStatus() {
        // Returns the cached error code from the shared status.
        return status.m_iError;
    }

    @Override
    public void printNormal(int fontWidth, String txt) {
        // getBytes uses the platform default charset.
        if (printer != null)
            printer.writeData(txt.getBytes());
    }

    @Override
    public void printPDF(File pdfFile, int printerWidth) {
        // A printerWidth of 0 gives a fit width of 384 and any other value 576; the same
        // printerWidth is also the rendering mode, with algorithm 0, align 0 and no page cuts.
        if (printer != null) {
            int iWidth = 0;
            if (printerWidth == 0) {
                iWidth = 384;
            } else {
                iWidth = 576;
            }
            printPDF(pdfFile, printerWidth, 0, iWidth, 0, 0);
        }
    }

    @Override
    public void doOpenDrawer() {
        if (printer != null) {
            byte[] data1 = {0x1B, 0x70, 0x30, 60, (byte) 255};
            byte[] data2 = {0x1B, 0x70, 0x31, 60, (byte) 255};
            printer.writeData(data1);
            printer.writeData(data2);
        }
    }

    @Override
    public void doCut() {
        // Always cut function 66 with a trailing 0, the same as doCut with any mode except 100.
        if (printer != null)
            printer.cutPaper(66, 0);
    }

    @Override
    public void doCut(int cutMode) {
        if (printer != null)
            printer.cutPaper(cutMode == 100 ? 65 : 66, 0);
    }

    @Override
    public void doFeed(int feed) {
        if (printer != null)
            printer.feed(feed);
    }

    @Override
    public void printBitmap(int algorithm, byte[] bitmapBuffer, int fitX, int left) {
        if (printer != null) {
            Bitmap bitmap = decodeBitmap(bitmapBuffer);
            // A null decode result is skipped by the Bitmap overload without logging.
            printBitmap(algorithm, bitmap, fitX, left);
        }
    }

    @Override
    public void printBitmap(byte[] bitmapBuffer, int fitX, int left) {
        printBitmap(0, bitmapBuffer, fitX, left);
    }

    @Override
    public void printBitmap(Bitmap bmp, int fitX, int left) {
        printBitmap(0, bmp, fitX, left);
    }

    @Override
    public void printBitmap(int algorithm, Bitmap bmp, int fitX, int left) {
        if (printer != null && bmp != null) {
            // adjustWidth gets its own copy of left, so printBitmapNew still receives the original
            // align value.
            Bitmap bitmap = adjustWidth(bmp, fitX, lineWidth, left);
            // The third argument runs opposite to algorithm: 0 maps to 2, 1 maps to 1, and every
            // other value maps to 0.
            if (algorithm == 0) {
                printer.printBitmapNew(bitmap, mode, 2, left);
            } else if (algorithm == 1) {
                printer.printBitmapNew(bitmap, mode, 1, left);
            } else {
                printer.printBitmapNew(bitmap, mode, 0, left);
            }
        }
    }

    @Override
    public void printBitmap(String bitmapPath, int fitX, int left) {
        // This overload always decodes the file as an image with algorithm 0 and does not route
        // PDFs; the four-argument path overload does.
        if (printer != null && bitmapPath != null && bitmapPath.length() > 0) {
            printBitmap(getBmpByPath(bitmapPath), fitX, left);
        }
    }

    @Override
    public void printBitmap(int algorithm, String bitmapPath, int fitX, int left) {
        if (printer != null) {
            printFromPath(algorithm, bitmapPath, fitX, left);
        }
    }

    @Override
    public void printBarcode(String hriTxt, int barcodeFormat, int height, int contentWidth, int align, int hriPosition, int font) {
        if (printer != null) {
            setAlignMode(align);
            setBarcodeFont(font);
            setBarcodeHriPosition(hriPosition);
            setBarcodeHeight(height);
            setBarcodeWidth(contentWidth);
            printBarcode(barcodeFormat, hriTxt);
        }

    }

    @Override
    public void printBarcode(int mode, String data) {
        if (printer != null) {
            // Same packet as the other printer class: formats 0-6 or 65-73, GS k, format, one
            // length byte, one low byte per character; a null string throws.
            if ((mode >= 0 && mode <= 6)
                    || (mode >= 65 && mode <= 73)) {
                byte[] dataTmp = new byte[data.length() + 4];
                dataTmp[0] = 0x1D;
                dataTmp[1] = 0x6B;
                dataTmp[2] = (byte) mode;
                dataTmp[3] = (byte) data.length();
                for(int i=0; i<data.length(); i++){
                    dataTmp[i+4] = (byte) data.charAt(i);
                }
                sendEscPosData(dataTmp, dataTmp.length);
            }
        }
    }

    @Override
    public void sendEscPosData(byte[] data, int len) {
        if (printer != null) {
            // len equal to the array length sends it whole, a shorter len sends a copied prefix,
            // and a len beyond the array sends nothing.
            if (len == data.length) {
                printer.writeData(data);
            } else if (len < data.length) {
                byte[] temp = new byte[len];
                System.arraycopy(data, 0, temp, 0, len);
                printer.writeData(temp);
            }
        }
    }

    @Override
    public void sendBitmap(Bitmap bmp) {
        if (printer != null) {
            // Unlike printBitmap, this skips adjustWidth and goes straight to printer.printBitmap
            // with 0.
            printer.printBitmap(bmp, 0);
        }
    }

    @Override
    public void setAlignMode(int alignMode) {
        if (printer != null) {
            if ((alignMode >= 0 && alignMode <= 2)
                    || (alignMode >= 48 && alignMode <= 50)) {
                byte[] data = {0x1B, 0x61, 0};
                data[2] = (byte) alignMode;
                sendEscPosData(data, data.length);
            }
        }

    }

    @Override
    public void setVirtualPrint(boolean isVirtual) {

    }

    @Override
    public int getLineWidthDot() {
        // Reflects the mode of the last open; 576 before any open.
        return lineWidth;
    }

    private void setBarcodeHeight(int barcodeHeight) {
        byte[] data = {0x1D, 0x68, 0};
        data[2] = (byte) barcodeHeight;
        sendEscPosData(data, data.length);
    }

    private void setBarcodeWidth(int barcodeWidth) {
        if (barcodeWidth >= 2 && barcodeWidth <= 6) {
            byte[] data = {0x1D, 0x77, 0};
            data[2] = (byte) barcodeWidth;
            sendEscPosData(data, data.length);
        }
    }

    private void setBarcodeFont(int barcodeFont) {
        if ((barcodeFont >= 0 && barcodeFont <= 1)
                || (barcodeFont >= 48 && barcodeFont <= 49)) {
            byte[] data = {0x1D, 0x66, 0};
            data[2] = (byte) barcodeFont;
            sendEscPosData(data, data.length);
        }
    }

    private void setBarcodeHriPosition(int barcodeHriPosition) {
        if ((barcodeHriPosition >= 0 && barcodeHriPosition <= 3)
                || (barcodeHriPosition >= 48 && barcodeHriPosition <= 51)) {
            byte[] data = {0x1D, 0x48, 0};
            data[2] = (byte) barcodeHriPosition;
            sendEscPosData(data, data.length);
        }
    }

    public void setPrinterListener(POSPrinterListener printerListener) {
        this.listener = printerListener;
    }

    /**
     * Same fitting as the other printer class: no scaling, white canvas of dotWidth, even crop
     * when wider (640 into 576 draws at x=-32), and placement by align when narrower (384 into 576
     * gives 96 for 1, 192 for 2, otherwise 0).
     */
    private Bitmap adjustWidth(Bitmap bmp, int iWidth, int dotWidth, int left) {
        if (iWidth <= 0) {
            iWidth = bmp.getWidth();
        }
        int margin = 0;
        if(iWidth == dotWidth){
            return bmp;
        }else if (iWidth > dotWidth) {
            margin = iWidth - dotWidth;
            left = 0;
        } else if (iWidth < dotWidth) {
            margin = 0;
            if (left != 0) {
                if(left == 1){
                    left = (dotWidth - iWidth)/2;
                }else if(left == 2){
                    left = dotWidth - iWidth;
                }else{
                    left = 0;
                }
            }
        }

        Bitmap fitted = Bitmap.createBitmap(dotWidth, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fitted);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        canvas.drawBitmap(bmp, left - (margin / 2), 0, paint);
        Log.d(logTag, "bmp w:" + bmp.getWidth() + "" + bmp.getHeight() + "" + fitted.getWidth() + "" + fitted.getHeight() + " left:" + left + " MARGIN:" + margin + " iWidth:" + iWidth);
        return fitted;
    }

    private Bitmap decodeBitmap(byte[] data) {
        Bitmap bitmap = null;
        if (data != null && data.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    private void printFromPath(int algorithm, String path, int fitX, int align) {
        if (path != null && path.length() > 0) {
            // Any path containing ".pdf" anywhere goes to printPDF with the open mode as the
            // render width.
            if (path.contains(".pdf")) {
                File file = new File(path);
                printPDF(file, mode, algorithm, fitX, align, 0);
            } else {
                Bitmap bitmap = getBmpByPath(path);
                printBitmap(algorithm, bitmap, fitX, align);
            }
        }
    }

    public Bitmap getBmpByPath(String path) {
        Bitmap mBitmap = null;
        // Any exception is printed and yields null, which printBitmap skips.
        try (FileInputStream in = new FileInputStream(path)) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Each rendered page goes through printBitmap, so it is fitted again with fitX and align; with
     * sCut 1 a cut is sent between pages but not after the last.
     */
    public void printPDF(File file, int mode, int algorithm, int fitX, int align, int sCut) {
        if (printer != null) {
            ArrayList<Bitmap> bitmaps = TelrinixTool.getInstance().getBitmaps(file, mode, fitX, align);
            if (bitmaps != null) {
                int count = bitmaps.size();
                Log.d("POSPrinter", "printPDF bit:" + count);
                for (int i = 0; i < count; i++) {
                    printBitmap(algorithm, bitmaps.get(i), fitX, align);
                    if (sCut == 1 && i != count - 1) {
                        doCut(90);
                    }
                }
            }
        }
    }

    @Override
    protected boolean onRun() {
        // Short-circuits to false while the status device is not open, so device is only read
        // after Open succeeded; a change is judged by status.isChange against the freshly read
        // printerStatus.
        return openResult == 0 && device.ReadPrinterStatus(printerStatus) > 0 && status.isChange(printerStatus);
    }

    @Override
    protected void onHandle() {
        if (listener != null) {
            listener.onStatusChange(status);
        }
        // Logs on every handled change, even when no listener is set.
        logDebug("onHandle isChange status:" + status.toString());
    }

    private void logDebug(String txt) {
        Log.d(logTag, txt);
    }

}
