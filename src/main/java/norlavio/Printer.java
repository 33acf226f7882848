/*
 * Drives a native printer library behind the TelrinixDevice open, read, write and close calls.
 * openPrinter parses a device string into platform id, USB device name and page or line mode,
 * opens the native port and starts a PrintWorker that carries all queued output. TelrinixWrite
 * turns each write type into a tagged entry on the worker's queue and requests a flush.
 * TelrinixRead reports dot width and status taken from the worker. wrapRasterData and WriteMix
 * split image bytes into bands of bandHeight rows, each led by an eight-byte header holding width
 * bytes and row count.
 */
package norlavio;

import GalroTec.AbstractGalroTec;
import GalroTec.USBPort;

import norlavio.data.St_FingerPrint;
import com.telrinix.peripheral.St_PrinterRecorder;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Future;

import com.telrinix.networt.FutureThreadPool;

public class Printer implements TelrinixDevice {
    /**
     * In page mode the worker switches print modes per entry, and cut commands get extra blank
     * feed.
     */
    boolean pageMode = false;
    /**
     * switchPrintMode compares against this before calling SetPrintMode.
     */
    int printMode = 0;
    int dotWidth = 384;
    private PrintWorker worker = null;
    //自动切纸标识
    boolean autoCut = false;
    private String deviceName = null;

    public final static int Status_OK = 0x00;
    public final static int Status_Busy = 0x01;
    public final static int Status_PaperOut = 0x02;
    public final static int Status_OverHot = 0x03;
    public final static int Status_CoverOpened = 0x04;
    public final static int Status_Closed = 0x05;
    public final static int Status_DeviceError = 0x06;
    public final static int Status_VerifyFailed = 0x07;
    public final static int Status_OtherError = 0x08;
    byte bandHeight = 24;

    /**
     * Set only after a successful openPrinter and cleared first in TelrinixClose; TelrinixWrite
     * refuses data while it is false.
     */
    private boolean opened = false;

    /**
     * Static, so isEpsonPrinter changes WriteMix for every instance.
     */
    private static boolean epsonMode = false;

    static {
        System.loadLibrary(St_FingerPrint.ALLATORIxDEMO(""));
    }

    /**
     * Equals b & 0xFF: (byte) 0xC8 gives 0x48 + 0x80 = 200.
     */
    int toUnsigned(byte b) {
        return (b & 0x7F) + ((b & 0x80) != 0 ? 0x80 : 0);
    }

    /**
     * Runs PrinterRetryTask on the shared pool and blocks until it ends. A failed wait leaves -1,
     * and the elapsed milliseconds are logged either way.
     */
    private int openDevice(String device) {
        int res = -1;
        long beginTime = System.currentTimeMillis();
        Future<Integer> future = FutureThreadPool.getInstance().executeTask(new PrinterRetryTask(this, device));
        try {
            res = future.get();//获取结果
        } catch (Exception e) {
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        TelrinixTool.showLog("TelrinixPrinter", St_PrinterRecorder.ALLATORIxDEMO("") + (endTime - beginTime));
        return res;
    }

    /**
     * Type 0 writes dotWidth low byte first and returns 2, so 384 gives 0x80, 0x01. Types 1 and 2
     * write one byte and return 1, or return -1 with no worker. Type 2 consumes the pending
     * status, so a repeat read before the next poll yields 0xFF. Type 1 can wait while the worker
     * prints.
     */
    private int readStatus(byte[] data, int type) {
        int res = -1;
        switch (type) {
            case 0:  //get dotwidth
                data[0] = (byte) (dotWidth % 256);
                data[1] = (byte) (dotWidth / 256);
                res = 2;
                break;
            case 1: //get status
                if (worker != null) {
                    data[0] = (byte) (worker.isOnline() ? 1 : 0);
                    res = 1;
                }
                break;
            case 2:  //get pending status
                if (worker != null) {
                    data[0] = (byte) worker.consumePendingStatus();
                    res = 1;
                }
                break;
            default:
                break;
        }
        return res;
    }

    final void logMessage(String p_sMessage) {
        TelrinixTool.showLog("TelrinixPrinter", p_sMessage);
    }

    void logBytes(String p_sFuncName, byte[] p_byMsgData, int p_iLen) {
        TelrinixTool.showLog(p_sFuncName, p_byMsgData, p_iLen);
    }

    //空白bitmap数据
    byte[] blankBitmap(int dotWidth, int iHeight) {
        // Any width other than 384 gets 72 bytes a row (576 dots); 384 dots and 100 rows give 4800
        // zero bytes.
        byte[] data = new byte[(dotWidth == 384 ? 48 : 72) * iHeight];
        Arrays.fill(data, 0, data.length, (byte) 0x00);
        return data;
    }

    /**
     * 总的bitmap数据转换成每24列的数据
     */
    private byte[] wrapRasterData(byte[] data, int len, int dotWidth) {
        if (data == null || data.length < len) return null;
        byte[] head = new byte[]{0x1d, 0x76, 0x30,
                0x00,
                0x00, 0x00,
                0x00, 0x00};
        int widthBytes = (dotWidth + 7) / 8;
        int imageHeight = this.bandHeight;
        int headLen = head.length;
        // Offsets 4-5 hold the width in bytes and 6-7 the row count, both low byte first;
        // writeLoop reads them back to size each chunk.
        head[headLen - 4] = (byte) widthBytes;
        head[headLen - 3] = (byte) (widthBytes >> 8);
        head[headLen - 2] = (byte) imageHeight;
        head[headLen - 1] = (byte) (imageHeight >> 8);

        int bandLen = widthBytes * imageHeight;
        int count = 0;
        byte[] band = new byte[headLen + bandLen];
        System.arraycopy(head, 0, band, 0, headLen);
        // The output holds len bytes plus one header per band: len 2500 at 384 dots needs
        // ceil(2500 / 1152) = 3 bands, so 8 * 3 + 2500 = 2524 bytes.
        byte[] out = new byte[headLen * ((len + bandLen - 1) / bandLen) + len];
        while (count < len) {
            int cnt = (count + bandLen <= len ? bandLen : len - count);
            // Only the last band can be short. Its row count is rounded up, so 196 leftover bytes
            // give ceil(196 / 48) = 5 rows.
            if (cnt < bandLen) {
                int h = (cnt + widthBytes - 1) / widthBytes;
                band[headLen - 2] = (byte) h;
                band[headLen - 1] = (byte) (h >> 8);
            }
            System.arraycopy(data, count, band, headLen, cnt);
            cnt += headLen;
            // Band k starts after k earlier headers, so counts 0, 1152 and 2304 land at 0, 1160
            // and 2320.
            System.arraycopy(band, 0, out, count + ((count + bandLen - 1) / bandLen) * headLen, cnt);
            count += bandLen;
        }
        return out;
    }


    //打开打印机
    final int openPrinter(String device) {
        int portType = 0;
        int iRet;
        int plat_id = 0;
        boolean setPrinter = false;

        // A string containing the marker is split into platform id, device name and an optional
        // port type. Only a third field fixes the mode here: port type 1 selects page mode, and
        // any other value selects line mode with autoCut off. Without the marker, the whole string
        // must parse as the platform id, or Integer.valueOf throws NumberFormatException.
        if (device != null) {
            if (device.contains(St_PrinterRecorder.ALLATORIxDEMO(""))) {
                String[] serialnums = device.split(St_FingerPrint.ALLATORIxDEMO(""));
                plat_id = Integer.valueOf(serialnums[0]);
                deviceName = serialnums[1];
                if (serialnums.length > 2) {
                    portType = Integer.valueOf(serialnums[2]);
                    if (portType == 1) {
                        printMode = 0;
                        pageMode = true;
                    } else {
                        printMode = 0;
                        pageMode = false;
                        autoCut = false;
                    }
                    setPrinter = true;
                }
            } else {
                plat_id = Integer.valueOf(device);
            }
        }
        if (deviceName == null) deviceName = USBPort.getDeviceName(USBPort.USBTYPE_PRINTER_RECEIPT);
        // Without a port type, a system property decides the mode. A match picks page mode when no
        // device name was found and line mode otherwise. No match sets print mode 1 and leaves
        // pageMode as it was.
        if (!setPrinter) {
            String sys_str = System.getProperty(St_PrinterRecorder.ALLATORIxDEMO("")).toUpperCase();
            if (sys_str.contains(St_FingerPrint.ALLATORIxDEMO(""))) {
                if (deviceName.length() == 0) {
                    this.printMode = 0;
                    this.pageMode = true;
                } else {
                    printMode = 0;
                    pageMode = false;
                    autoCut = false;
                }
            } else {
                this.printMode = 1;
            }
        }
        SetStdEpsonMode(1);
        AbstractGalroTec comDevice = null;
        if (deviceName.length() > 0) {
            Log.d("TelrinixPrinter", St_PrinterRecorder.ALLATORIxDEMO("") + deviceName);
            comDevice = new USBPort("", deviceName, "");
        } else {
            Log.d("TelrinixPrinter", St_FingerPrint.ALLATORIxDEMO(""));
        }
        iRet = this.Open(plat_id, comDevice);

        // A positive result from Open counts as success, and only then are the dot width read and
        // the worker started. A worker left from an earlier open without close is reused.
        if (iRet > 0) {
            if (pageMode) {
                SetPrintMode(printMode);
            }
            dotWidth = GetDotWidth();
            //启动线程
            if (worker == null) worker = new PrintWorker(this);
            worker.start();
            this.opened = true;
        }
        return iRet;
    }

    public static ArrayList<String> getPrinterList() {
        return USBPort.getSerialNumList();
    }

    public static boolean isEpsonPrinter(String serialNum) {
        epsonMode = serialNum.contains(St_FingerPrint.ALLATORIxDEMO("")) || serialNum.contains(St_PrinterRecorder.ALLATORIxDEMO(""));
        return epsonMode;
    }

    @Override
    public void TelrinixClose() {
        this.opened = false;
        if (worker != null) {
            worker.stopWorker();
            worker = null;
        }
        Close();
    }

    @Override
    public int TelrinixOpen(String path) {
        return openDevice(path);
    }

    @Override
    public int TelrinixRead(byte[] data, int type) {
        return readStatus(data, type);
    }

    @Override
    public int TelrinixWrite(byte[] data, int len, int writeType) {
        // Returns -1 before opening and 1 for every write type afterwards, including unknown types
        // and inputs that enqueue drops.
        if(!this.opened) return -1;
        int res = 1;
        switch (writeType) {
            case 0:
                // Page mode queues the bytes as they are under tag 1; line mode first wraps them
                // into headed bands and queues them under tag 0.
                if (pageMode) {
                    worker.enqueue(data, 0, len, 1);
                } else {
                    data = wrapRasterData(data, len, this.dotWidth);
                    worker.enqueue(data, 0, data.length, 0);
                }
                worker.requestFlush();
                break;
            case 1:
                // A page-mode cut command has its third byte changed in the caller's array, and a
                // 100-row blank is queued before it. With autoCut on, the command itself is not
                // queued, since the worker cuts after each buffer; otherwise only its first three
                // bytes are sent.
                if (pageMode && data[0] == 0x1D && data[1] == 0x56 && data[2] == 0x42) {
                    data[2] = 0x01; //打印模式下只切半刀
                    byte[] blank = blankBitmap(this.dotWidth, 100);
                    //打印空白
                    worker.enqueue(blank, 0, blank.length, 1);
                    if (autoCut) {
                        worker.requestFlush();
                        break;
                    }
                    len = 3; //只发送切刀指令
                }

                worker.enqueue(data, 0, len, 0);
                worker.requestFlush();
                break;
            case 2:
                worker.enqueue(data, 0, len, 2);
                worker.requestFlush();
                break;
            case 3:
                worker.enqueue(data, 0, len, 3);
                worker.requestFlush();
                break;
            case 4:  //自动切纸
                if (data == null) break;
                autoCut = data[0] == 1;
                break;
            case 5: //设置虚拟打印机
                if (data == null) break;
                boolean bEnable = data[0] == 1;
                String ssid;
                // Bytes after the flag form the name in the platform charset; with only the flag
                // byte, deviceName is used.
                if (len > 1) {
                    ssid = new String(data, 1, len - 1);
                    optVirtualPrinter(bEnable, ssid);
                } else {
                    optVirtualPrinter(bEnable, deviceName);
                }
                break;
            default:
                break;
        }
        return res;
    }

    public native int Open(int plat_id, AbstractGalroTec device);


    public native void Close();

    public native int Feed(int linecnt);

    public native int GetStatus();

    public native byte[] Read(int len);

    public native int Write(byte[] data);

    public native int Conitnue();

    public native int Stop();

    public native int SetContrast(int value);

    public native int SetPrintMode(int mode);

    public native int GetDotWidth();

    public native boolean IsPaperExist();

    public native void SetStdEpsonMode(int Printer);

    public native int sendAndReceive(byte[] writeBuff, byte[] readBuff);

    native private void setVirtualPrinter(int isEnable, byte[] ssid, int len);

    /**
     * Outside epsonMode, data is written directly. In epsonMode, a command shorter than 5 bytes
     * starting 0x1D 0x56 goes straight out. Other data is sent only when GetStatus reads 0, band
     * by band with headers, stopping at the first non-zero Write result and returning it. A
     * non-zero status returns -1 with nothing written.
     */
    public int WriteMix(byte[] wData) {
        int iRet = -1;
        if (!epsonMode) {
            iRet = Write(wData);
        } else {
            if (wData.length < 5 && wData[0] == 0x1D && wData[1] == 0x56) {
                iRet = Write(wData);
            } else {
                if (GetStatus() == 0) {
                    byte[] head = new byte[]{0x1d, 0x76, 0x30,
                            0x00,
                            0x00, 0x00,
                            0x00, 0x00};
                    int widthBytes = (GetDotWidth() + 7) / 8;
                    int imageHeight = bandHeight;
                    int headLen = head.length;
                    head[headLen - 4] = (byte) widthBytes;
                    head[headLen - 3] = (byte) (widthBytes >> 8);
                    head[headLen - 2] = (byte) imageHeight;
                    head[headLen - 1] = (byte) (imageHeight >> 8);

                    int bandLen = widthBytes * imageHeight;
                    int count = 0;
                    byte[] band = new byte[headLen + bandLen];
                    System.arraycopy(head, 0, band, 0, headLen);
                    iRet = 0;
                    while (count < wData.length) {
                        int cnt = (count + bandLen <= wData.length ? bandLen : wData.length - count);
                        // The last band gets a buffer of whole rows: 18 leftover bytes at 48 per
                        // row give 1 row and a 56-byte band, with the 30 unfilled bytes left as
                        // zero.
                        if (cnt < bandLen) {
                            int h = (cnt + widthBytes - 1) / widthBytes;
                            band = new byte[headLen + h * widthBytes];
                            System.arraycopy(head, 0, band, 0, headLen);
                            band[headLen - 2] = (byte) h;
                            band[headLen - 1] = (byte) (h >> 8);
                        }
                        System.arraycopy(wData, count, band, headLen, cnt);
                        iRet = Write(band);
                        if (iRet != 0) break;
                        count += bandLen;
                    }
                }
            }
        }
        return iRet;
    }

    public void optVirtualPrinter(boolean bEnable, String ssid) {
        setVirtualPrinter((bEnable ? 1 : 0), ssid != null ? ssid.getBytes() : null, ssid != null ? ssid.getBytes().length : 0);
    }
}
