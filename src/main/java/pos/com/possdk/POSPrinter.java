/*
 * Drives a printer through the TelrinixDevice handle that TelrinixFactory returns for index 0.
 * Opening reads the printer's dot line width. All other calls write ESC/POS command bytes or
 * bitmap dot data with TelrinixWrite, whose third argument varies by kind of data: 0 for dot data,
 * 1 for commands, 2 for feed and 5 for virtual print. Bitmaps from byte arrays, files or PDF pages
 * are fitted to lineWidth before conversion. A listener set before openPrinter starts the
 * BaseThread loop, where onRun polls the status byte into the shared PrinterStatus and onHandle
 * reports changes.
 */
package pos.com.possdk;

import norlavio.TelrinixDevice;
import norlavio.TelrinixFactory;
import norlavio.TelrinixTool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import pos.com.base.BaseThread;
import pos.com.data.PrinterStatus;
import pos.com.listener.POSPrinterListener;

public class POSPrinter extends BaseThread implements IPrinter{
    /**
     * Stays null only when the factory returns null; every method except sendBitmapDot checks it
     * before use.
     */
    private TelrinixDevice device = null;
    /**
     * Dot width of one printed line: 576 until a successful open reads a two-byte width from the
     * device.
     */
    private int lineWidth = 576;
    /**
     * Holds the raw printWidth given to openPrinter, not the 0/1 sent to the device; it feeds
     * getBitmapDotData2 and PDF rendering.
     */
    private int mode = 0;
    private POSPrinterListener listener = null;
    private PrinterStatus status = new PrinterStatus();
    /**
     * Raw status last polled by onRun, including -2 when the read fails.
     */
    private int lastStatus = -1;

    public POSPrinter(){
        device = TelrinixFactory.getInstance().GetTelrinixDevice(0);
    }

    public POSPrinter(Context context){
        device = TelrinixFactory.getInstance().GetTelrinixDevice(0);
    }

    @Override
    public boolean openPrinter(int printWidth) {
        // With no port the open argument is just "0" or "1".
        return openDevice(printWidth, null);
    }

    /**
     *
     * @param printWidth 0 opens in mode 0, any other value in mode 1
     * @param uartPort optional, appended to the open argument after a comma
     * @return true: success, false: fail
     */
    private boolean openDevice(int printWidth, String uartPort) {
        boolean result = false;
        if (device != null) {
            // printWidth 0 gives "0" and any other value, such as 80, gives "1"; a port string P
            // makes it "1,P".
            String tmp = String.valueOf(printWidth == 0 ? 0 : 1);
            if (uartPort != null && uartPort.length() > 0) {
                tmp += "," + uartPort;
            }
            mode = printWidth;
            // Status is reset on every open attempt, including one where TelrinixOpen then fails.
            status.init();
            int ret = device.TelrinixOpen(tmp);
            if (ret >= 0) {
                result = true;
                byte[] data = new byte[2];
                // Read type 0 yields the line width; any size other than 2 leaves lineWidth at its
                // previous value.
                int size = device.TelrinixRead(data, 0);
                if (size == 2) {
                    lineWidth = TelrinixTool.getInstance().bytesToInt(data, size);
                    logDebug("get width:" + lineWidth);
                }
                // Polling starts only if setPrinterListener ran earlier; a listener set after
                // opening gets no updates until the next open.
                if (listener != null) {
                    startThread();
                }
            }
        }
        return result;
    }

    /**
     * close printer
     */
    @Override
    public void closePrinter() {
        if (device != null) {
            // The polling loop is stopped before the handle closes, so it does not read from a
            // closed device.
            stopThread();
            device.TelrinixClose();
        }
    }

    @Override
    public boolean getPrinterPaperStatus() {
        boolean result = false;
        if (device != null) {
            byte[] data = new byte[1];
            // Read type 1 is the paper flag: true only when a byte was read and equals 1; a
            // missing device or failed read gives false.
            int ret = device.TelrinixRead(data, 1);
            if (ret > 0) {
                if (data[0] == 1) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int writeAndRead(byte[] writeData, int writeLen, byte[] readData) {
        return -1;
    }

    @Override
    public int getPrinterStatus() {
        if (device != null) {
            byte[] data = new byte[1];
            // Read type 2 returns the status byte, which is signed, so values above 127 come back
            // negative; -2 marks no device or a failed read.
            int ret = device.TelrinixRead(data, 2);
            if (ret > 0) {
                return data[0];
            }
        }
        return -2;
    }

    @Override
    public void printNormal(int fontWidth, String txt) {

    }

    @Override
    public void printPDF(File pdfFile, int printerWidth) {
        // The width goes in as the rendering mode, with algorithm 0 and fitX 0, so pages keep
        // their rendered width before conversion.
        printPdfFile(pdfFile, printerWidth, 0, 0);
    }

    @Override
    public void doOpenDrawer() {
        if (device != null) {
            // One ESC p pulse command for each drawer pin (0x30 and 0x31), with the same timing
            // bytes; both are sent every call.
            byte[] data1 = {0x1B, 0x70, 0x30, 60, (byte) 255};
            byte[] data2 = {0x1B, 0x70, 0x31, 60, (byte) 255};
            device.TelrinixWrite(data1, data1.length, 1);
            device.TelrinixWrite(data2, data2.length, 1);
        }
    }

    @Override
    public void doCut() {
        if (device != null) {
            byte[] data = {0x1D, 0x56, 66, 0};
            device.TelrinixWrite(data, 4, 1);
        }
    }

    @Override
    public void doCut(int cutMode) {
        if (device != null) {
            // cutMode 100 selects function 65 and any other value selects 66, both with a trailing
            // 0.
            byte[] data = {0x1D, 0x56, (byte) (cutMode == 100 ? 65 : 66), 0};
            device.TelrinixWrite(data, data.length, 1);
        }
    }

    @Override
    public void doFeed(int feed) {
        if (device != null) {
            // The feed count is cast to one byte, so 300 becomes 44 and negative values wrap.
            byte[] data = {(byte) feed};
            device.TelrinixWrite(data, data.length, 2);
        }
    }

    @Override
    public void printBitmap(int algorithm, Bitmap bmp, int fitX, int align) {
        if (bmp != null) {
            // The bitmap is fitted to the device's line width before it is turned into dot data.
            Bitmap bitmap = adjustWidth(bmp, fitX, lineWidth, align);
            sendBitmapByMode(bitmap, algorithm);
        } else {
            Log.e("POSPrinter", "printBitmap bitmap null");
        }
    }

    @Override
    public void printBitmap(byte[] bitmapBuffer, int fitX, int align) {
        printBitmap(0, bitmapBuffer, fitX, align);
    }

    @Override
    public void printBitmap(Bitmap bmp, int fitX, int align) {
        printBitmap(0, bmp, fitX, align);
    }


    @Override
    public void printBitmap(String bitmapPath, int fitX, int align) {
        printBitmap(0, bitmapPath, fitX, align);
    }

    @Override
    public void printBitmap(int algorithm, byte[] bitmapBuffer, int fitX, int align) {
        // A null or undecodable buffer yields null, which the Bitmap overload logs and skips.
        Bitmap bitmap = decodeBitmap(bitmapBuffer);
        printBitmap(algorithm, bitmap, fitX, align);
    }

    @Override
    public void printBitmap(int algorithm, String bitmapPath, int fitX, int align) {
        printFromPath(algorithm, bitmapPath, fitX, align);
    }

    @Override
    public void printBarcode(String hriTxt, int barcodeFormat, int height, int contentWidth, int align, int hriPosition, int font) {
        // The settings commands go out before the GS k packet so the barcode prints with them in
        // force; each setter silently drops out-of-range values.
        setAlignMode(align);
        setBarcodeFont(font);
        setBarcodeHriPosition(hriPosition);
        setBarcodeHeight(height);
        setBarcodeWidth(contentWidth);
        printBarcode(barcodeFormat, hriTxt);
    }

    @Override
    public void printBarcode(int barcodeFormat, String data) {
        // Formats outside 0-6 and 65-73 are ignored. The packet is GS k, format, length byte, then
        // one byte per character; characters above 0xFF keep only their low byte, and over 255
        // characters wrap the length byte. A null data string throws.
        if ((barcodeFormat >= 0 && barcodeFormat <= 6)
                || (barcodeFormat >= 65 && barcodeFormat <= 73)) {
            byte[] dataTmp = new byte[data.length() + 4];
            dataTmp[0] = 0x1D;
            dataTmp[1] = 0x6B;
            dataTmp[2] = (byte) barcodeFormat;
            dataTmp[3] = (byte) data.length();
            for(int i=0; i<data.length(); i++){
                dataTmp[i+4] = (byte) data.charAt(i);
            }
            sendEscPosData(dataTmp, dataTmp.length);
        }
    }

    @Override
    public void sendEscPosData(byte[] data, int len) {
        if (device != null) {
            device.TelrinixWrite(data, len, 1);
        }
    }

    @Override
    public void sendBitmap(Bitmap bmp) {
        sendBitmapByMode(bmp, 0);
    }

    public void sendBitmap1(Bitmap bmp) {
        sendBitmapByMode(bmp, 1);
    }

    @Override
    public void setAlignMode(int alignMode) {
        // Accepts 0-2 or their ASCII digits 48-50; anything else sends nothing.
        if ((alignMode >= 0 && alignMode <= 2)
                || (alignMode >= 48 && alignMode <= 50)) {
            byte[] data = {0x1B, 0x61, 0};
            data[2] = (byte) alignMode;
            sendEscPosData(data, data.length);
        }
    }

    private void setBarcodeHeight(int height) {
        byte[] data = {0x1D, 0x68, 0};
        // Height is not range-checked; it is cast to one byte, so 300 becomes 44.
        data[2] = (byte) height;
        sendEscPosData(data, data.length);
    }

    private void setBarcodeWidth(int width) {
        // Module widths outside 2-6 send nothing.
        if (width >= 2 && width <= 6) {
            byte[] data = {0x1D, 0x77, 0};
            data[2] = (byte) width;
            sendEscPosData(data, data.length);
        }
    }

    private void setBarcodeFont(int font) {
        // Accepts fonts 0-1 or ASCII 48-49.
        if ((font >= 0 && font <= 1)
                || (font >= 48 && font <= 49)) {
            byte[] data = {0x1D, 0x66, 0};
            data[2] = (byte) font;
            sendEscPosData(data, data.length);
        }
    }

    private void setBarcodeHriPosition(int position) {
        // Accepts HRI positions 0-3 or ASCII 48-51.
        if ((position >= 0 && position <= 3)
                || (position >= 48 && position <= 51)) {
            byte[] data = {0x1D, 0x48, 0};
            data[2] = (byte) position;
            sendEscPosData(data, data.length);
        }
    }

    @Override
    public void setVirtualPrint(boolean isVirtual) {
        if (device != null) {
            byte[] data = {(byte) (isVirtual ? 1 : 0)};
            device.TelrinixWrite(data, 1, 5);
        }
    }

    @Override
    public int getLineWidthDot() {
        // Reports 384 when there is no device, otherwise the width read at open or the 576
        // default.
        int result = 384;
        if (device != null) {
            result = lineWidth;
        }
        return result;
    }

    public void setPrinterListener(POSPrinterListener listener) {
        this.listener = listener;
    }

    private void printPdfFile(File file, int mode, int algorithm, int fitX) {
        // The second parameter, named mode here, is forwarded as the printer width to printPDF,
        // with align 0 and no cuts between pages.
        printPDF(file, mode, algorithm, fitX, 0, 0);
    }

    /**
     * Converts the bitmap to dot data (0, 1 or other algorithm) and sends it.
     */
    private void sendBitmapByMode(Bitmap bitmap, int algorithm) {
        if (device != null) {
            byte[] data = null;
            if (algorithm == 0) {
                data = TelrinixTool.getInstance().getBitmapDotData2(bitmap, mode, 160);
            } else if (algorithm == 1) {
                data = TelrinixTool.getInstance().getBitmapDotData1(bitmap, lineWidth);
            } else {
                data = TelrinixTool.getInstance().getBitmapDotData(bitmap, lineWidth);
            }
            sendBitmapDot(data);
        }
    }

    /**
     * Writes dot data as write type 0; the calls inside this class reach it only after checking
     * device.
     */
    public void sendBitmapDot(byte[] data) {
        device.TelrinixWrite(data, data.length, 0);
    }

    /**
     * Fits bmp onto a white dotWidth-wide canvas of the same height without scaling. fitX <= 0
     * means the bitmap's own width. Equal widths return bmp unchanged. A wider width is cropped
     * evenly: 640 into 576 gives margin 64, drawn at x=-32. A narrower one is placed by align: 384
     * into 576 gives x=96 for 1, 192 for 2, and 0 otherwise.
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
        logDebug("bmp w:" + bmp.getWidth() + "" + bmp.getHeight() + "" + fitted.getWidth() + "" + fitted.getHeight() + " left:" + left + " MARGIN:" + margin + " iWidth:" + iWidth);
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
            // Any path containing ".pdf" anywhere is treated as a PDF and rendered with the open
            // mode as its width.
            if (path.contains(".pdf")) {
                File file = new File(path);
                printPDF(file, mode, algorithm, fitX, align, 0);
            } else {
                Bitmap bitmap = getBmpByPath(path);
                printBitmap(algorithm, bitmap, fitX, align);
            }
        }
    }

    private Bitmap getBmpByPath(String path) {
        Bitmap mBitmap = null;
        // Any failure, such as a missing file, is printed and yields null, which printBitmap then
        // logs.
        try (FileInputStream in = new FileInputStream(path)) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    private void logDebug(String txt) {
        Log.d("POSPrinter", txt);
    }

    private void printPDF(File file, int printerWidth, int algorithm, int fitX, int align, int sCut) {
        // Each rendered page is sent in turn; with sCut 1 a cut goes between pages but not after
        // the last, so three pages get two cuts.
        ArrayList<Bitmap> bitmaps = TelrinixTool.getInstance().getBitmaps(file, printerWidth, fitX, align);
        if (bitmaps != null) {
            int count = bitmaps.size();
            Log.d("POSPrinter", "printPDF bit:" + count);
            for (int i = 0; i < count; i++) {
                sendBitmapByMode(bitmaps.get(i), algorithm);
                if (sCut == 1 && i != count - 1) {
                    doCut(90);
                }
            }
        }
    }

    @Override
    protected boolean onRun() {
        boolean result = false;
        // A failed read stores -2 and passes it to isChange like any other value.
        lastStatus = getPrinterStatus();
        // Returning true signals that status changed; the listener is then informed through
        // onHandle.
        if(status.isChange(lastStatus)){
            result = true;
            logDebug("isChange status:"+lastStatus+" "+status.toString());
        }
        return result;
    }

    @Override
    protected void onHandle() {
        if(listener!=null){
            listener.onStatusChange(status);
        }
    }

}
