/*
 * Drives a printer over serial, USB, Ethernet, Bluetooth, WiFi or a wireless port. initDevice
 * picks a ComDevice for the connection type, and openPort opens it, starts the CommThread workers
 * and runs an echo handshake. Every command then goes through the synchronized sendAndReceive,
 * which either queues bytes or writes them and waits for a reply. Bitmaps are packed into rows of
 * bits, split into 24- or 48-row raster bands and queued in chunks. Firmware goes out packet by
 * packet with reply checks, restart waits and progress callbacks, and events reach the app through
 * a main-looper Handler and PrinterListener.
 */
package com.telrinix.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telrinix.peripheral.TelrinixDevice;
import com.telrinix.setting.TelrinixPrinterFile;
import norlavio.TelrinixTool;
import com.telrinix.networt.ComDevice;
import com.telrinix.networt.CommUdp;
import com.telrinix.networt.EthernetPort;
import com.telrinix.networt.FutureThreadPool;
import com.telrinix.networt.PPXLogUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance holds one connection at a time, and the fields below are shared by the connect,
 * send, image and firmware paths. A connect has to succeed before any command can reach the port,
 * and disconnect resets the reply counters and stops the threads.
 */
public class TelrinixPrinter {
    /**
     * Serves as the Android log tag in every Log.e call and as the start and reset value of
     * lastResponse and lastAddress.
     */
    private static final String EMPTY_TEXT = "";

    // ==================== Error codes ====================
    public static final int Err_Device = -1;
    /**
     * openPort returns this, and posts it to the listener, in two cases: the port opened but the
     * handshake failed, or the port did not open for a reason other than permission.
     */
    public static final int Err_Communication = -2;
    /**
     * sendAndReceive and sendAndReceiveUdp return this when a reply was expected but none came in
     * time. The miss is counted, so the late reply is drained before the next read.
     */
    public static final int Err_ReadData = -3;
    /**
     * openPort returns this when device.open reports it. The address is kept in lastResponse so
     * that handlePermissionChanged can open it again.
     */
    public static final int Err_Permission = -4;
    public static final int Err_WriteData = -5;
    /**
     * Posted by sendStopMessage, with an empty message text, through the same path as every other
     * error.
     */
    public static final int Err_NeedClose = -6;
    public static final int Err_ReadTimeOut = -7;

    // ==================== Connection types ====================
    public static final int Type_SerialPort = 0;
    public static final int Type_USB = 1;
    /**
     * Ethernet and WiFi are the two types that also get a CommUdp side channel in initDevice. They
     * also get a reply timeout of 1500 in sendWithRetry instead of 600.
     */
    public static final int Type_Ethernet = 2;
    public static final int Type_BlueTooth = 3;
    public static final int Type_WiFi = 4;

    // ==================== Barcode types ====================
    public static final int UPC_A = 0;
    public static final int UPC_E = 1;
    public static final int EAN13 = 2;
    public static final int EAN8 = 3;
    public static final int CODE39 = 4;
    public static final int ITF = 5;
    public static final int CODEBAR = 6;
    public static final int CODE93 = 7;
    public static final int CODE128 = 8;
    /**
     * printBarcode sends type + 65 as its code byte, so UPC_A goes out as 65, CODE128 as 73 and
     * QRCODE as 75. Value 9 does not appear in this list.
     */
    public static final int QRCODE = 10;
    public static final int AZTEC = 11;
    public static final int DATA_MATRIX = 12;
    public static final int MAXICODE = 13;
    public static final int PDF_417 = 14;

    // ==================== HRI position ====================
    public static final int NoHRI = 0;
    public static final int HRIOnTop = 1;
    public static final int HRIOnBottom = 2;
    public static final int HRITopAndBottom = 3;

    // ==================== Font enlarge ====================
    public static final int Normal = 0;
    public static final int DoubleWidth = 1;
    public static final int DoubleHeight = 2;
    public static final int Quadruple = 3;

    // ==================== Alignment ====================
    public static final int Align_Left = 0;
    public static final int Align_Middle = 1;
    public static final int Align_Right = 2;

    // ==================== Page mode direction ====================
    public static final int LeftToRight = 0;
    public static final int BottomToTop = 1;
    public static final int RightToLeft = 2;
    public static final int TopToBottom = 3;

    // ==================== Cut modes ====================
    public static final int FullCut = 48;
    /**
     * cutPaper sends the mode value itself as its third command byte, so these constants are the
     * bytes on the wire, not indexes.
     */
    public static final int PartialCut = 49;
    public static final int FeedFullCut = 65;
    public static final int FeedPartialCut = 66;

    // ==================== Character code pages ====================
    public static final int CODE_USA = 0;
    /**
     * setCharacterCode sends the chosen value unchanged as its last command byte. Values up to 255
     * fit that single byte.
     */
    public static final int CODE_Portuguese = 3;
    public static final int CODE_Canada = 4;
    public static final int CODE_Nordic = 5;
    public static final int CODE_Spanish = 7;
    public static final int CODE_Turkey = 8;
    public static final int CODE_Farsi = 10;
    public static final int CODE_Arabic = 14;
    public static final int CODE_Latin2 = 18;
    public static final int CODE_Greek = 20;
    public static final int CODE_Turkey2 = 25;
    public static final int CODE_Vietnam = 27;
    public static final int CODE_Israel = 32;
    public static final int CODE_Rumania = 33;
    public static final int CODE_Cyrillic = 59;
    public static final int CODE_Korean = 252;
    public static final int CODE_Japanese = 253;
    public static final int CODE_Traditional = 254;
    public static final int CODE_Simplified = 255;

    /**
     * Static switch read by openPort. When it is true and the open is not a USB name-only open,
     * the echo handshake runs and decides success. When it is false, openPort accepts the open
     * result as it is. Being static, it applies to every instance.
     */
    public static boolean SWITCH_CHECKACLAS = true;
    /**
     * When true, openPort calls setTelrinixFlag on the main CommThread after a successful open,
     * except for USB name-only opens. It is static, so all instances share it.
     */
    public static boolean SWITCH_STATUS = true;

    /** Shared instance of the printer API. */
    private static TelrinixPrinter instance;

    /**
     * connectSelected sets this before calling openPort. When it is true and the port is USB,
     * openPort also opens the helper device, and the presence of that device makes startThreads
     * build the CommThread with it.
     */
    private boolean useTelrinixDevice = false;
    /**
     * closeDevices runs one last echo check before closing only when this is true, directMode is
     * false and the caller asks for it.
     */
    private boolean checkOnClose = false;
    /** Empty placeholder used by health/status commands. */
    private final byte[] emptyData = {};
    /**
     * Chooses the handshake in openPort. False uses two sendWithRetry echoes; true sends a status
     * query and inspects the replies with containsBytes. It also suppresses the closing echo in
     * closeDevices.
     */
    private boolean directMode = false;

    /** Communication thread for reading/writing device data. */
    private CommThread commThread = null;
    /** Secondary communication thread for UDP data. */
    private CommThread udpCommThread = null;
    /** Last status reported to the listener. */
    private PrinterStatus lastStatus = null;
    /** Last response text. */
    private String lastResponse = EMPTY_TEXT;
    /**
     * openPort resets this with init at the start of every call, so flags from an earlier
     * connection never carry over.
     */
    PrinterStatus currentStatus = new PrinterStatus();
    /**
     * Given to the main CommThread only when openPort received a non-null address. The UDP thread
     * never gets a listener.
     */
    private CommThread.CommmThreadListener commListener = new CommThreadStatusListener(this);

    /** Main underlying communication device (serial/USB/network/Bluetooth). */
    private ComDevice device = null;
    /** Secondary UDP device used with Ethernet and WiFi. */
    private ComDevice netDevice = null;
    /**
     * openTelrinixDevice creates this lazily and then reuses it. closeDevices closes it but keeps
     * the reference, so a later open reuses the same object without calling Init again.
     */
    private TelrinixDevice telrinixDevice = null;
    /**
     * Built in initDevice and passed to device.init, so the port can report its events back to
     * this printer.
     */
    private ComDevice.ComDeviceListener deviceListener = null;
    /** Callback registered by the application for printer state changes. */
    PrinterListener printerListener = null;
    /** Callback to report firmware download progress to the app. */
    private PrinterDownLoadListener downLoadListener = null;
    /**
     * Stored by initDevice and reused by openTelrinixDevice when it initializes the helper device.
     */
    private Context context = null;
    /** Device connection type ID (e.g., serial, USB). */
    private int connectType = -1;
    /**
     * Bound to the main looper, so every notification posted here runs on the UI thread, whatever
     * thread sent it. Codes sent by this class: 0 from notifyDisconnected, 1 from notifyReady, 2
     * from notifyResponse, 3 from notifyStatus, 4 from sendIdleMessage with arg1, and 5 from
     * postError with the code in arg1 and the text in obj.
     */
    private Handler handler = new MainThreadHandler(this, Looper.getMainLooper());
    /** Last address used for connection. */
    private String lastAddress = EMPTY_TEXT;
    private final byte[] queryCommand = {81, 32, 0, 56, 5, 65, 67, 76, 65, 83, -98, 3};
    private final byte[] emptyCommand = {};
    boolean connected = true;
    /**
     * Gate for sendIdleMessage: only the first call after closeDevices sets this back to true
     * posts message 4.
     */
    private boolean idle = true;
    /** Buffer reused for the answers of short commands. */
    private byte[] responseBuffer = new byte[32];
    /** Chunked raster data given to the transport. */
    private ArrayList<byte[]> pageChunks = new ArrayList<>();
    /**
     * Number of 24-row bands per chunk in sendPageChunks. With 1 and a 384-dot page, each chunk is
     * 48 × 24 + 8 = 1160 bytes; with 2 it would be 2320.
     */
    private int chunkScale = 1;
    /** Grayscale threshold used during bitmap conversion. */
    public int GRAYSTD = 120;
    /** Downloading flag. */
    boolean updating = false;
    private int pendingCount = 0;
    /** Answer buffer for firmware download packets. */
    private byte[] readBuffer = new byte[512];
    /** Printer model / name. */
    private String printerName = EMPTY_TEXT;
    /**
     * readPrinterName sets this from the printer name. updatePrinter uses it to add a second
     * restart wait at packet 3 and to switch to the 15 s wait that checks without resetting.
     */
    private boolean firmwareOk = false;
    /** Unanswered reads on the main thread. */
    private int pendingReads = 0;
    /** Unanswered reads on the UDP thread. */
    private int readFailures = 0;
    /**
     * sendTelrinixCommand uses this for both the packed request and the unpacked answer. The
     * request is copied into its own array before the answer overwrites this buffer.
     */
    private byte[] responseBuf = new byte[512];
    /**
     * Holds the raw reply for sendTelrinixCommand before parseData unpacks it into responseBuf.
     * sendAndReceive cuts replies longer than 512 bytes to this size.
     */
    private byte[] rawReceiveBuf = new byte[512];
    /**
     * Receives the two length bytes from parseData. It is cleared before each parse, so no length
     * from an earlier parse survives.
     */
    private byte[] lengthBuf = new byte[2];
    private byte[] spareBuf = new byte[512];
    /**
     * Port of the UDP side channel that openPort opens for Ethernet and WiFi. It is read only when
     * the port opens, so change it with TelrinixSetUdpPort before connecting.
     */
    private int udpPort = 9100;

    /**
     * Only getInstance calls this. It leaves device null, so the shared instance needs
     * TelrinixInitPrinter before connect or any other call that touches the port.
     */
    private TelrinixPrinter() {

    }

    /**
     * 构造打印类
     * @param type  连接类型
     * @param context Android应用上下文
     * @param listener 打印机状态监听
     */
    public TelrinixPrinter(int type, Context context, PrinterListener listener) {
        super();

        // All setup happens in initDevice, which TelrinixInitPrinter can call again later to
        // switch the connection type.
        initDevice(type, context, listener);
    }

    /**
     * 内部连接函数,将实际操作交给各端口执行
     * @return 返回>=0 ->成功 返回<0 失败
     */
    private int openPort(String address) {
        PPXLogUtil.StartThread();
        // updatePrinter only logs this value. Reopening after a permission grant reads
        // lastResponse instead.
        lastAddress = address;
        int type = device.type();
        int result = 0;
        // A USB open counts as a plain name open when the address is null, empty or holds either
        // marker string. For such opens the handshake is skipped and the thread flag is not set.
        boolean usbPrintName = (type == Type_USB &&
                (address == null || address.length() == 0 || address.contains(TelrinixTool.ALLATORIxDEMO(""))
                        || address.contains(FutureThreadPool.ALLATORIxDEMO(""))));
        // Clears status from any earlier connection before the new port is tried.
        currentStatus.init();

        int openResult = device.open(address);
        // Ethernet and WiFi also open the UDP side channel on the host part of the address (the
        // text before the separator) plus udpPort. With a null address the side channel is opened
        // with null too. Its result is not checked here.
        if (netDevice != null) {//UDP mode
            if (address != null) {
                String[] parts = address.split(TelrinixTool.ALLATORIxDEMO(""));
                if (parts.length > 0) {
                    String ipPort = String.format(FutureThreadPool.ALLATORIxDEMO(""), parts[0], udpPort);
                    netDevice.open(ipPort);
                }
            } else {
                netDevice.open(null);
            }
        }

        // Only a non-negative open result starts the threads and the handshake. Negative results
        // fall through to the error branch below.
        if (openResult >= 0) {
            // A null address, as resetAndWait uses when reopening, starts the threads without the
            // listener, so those threads report no status events.
            boolean withListener = address != null;
            if (useTelrinixDevice && type == Type_USB) {
                openTelrinixDevice(address);
            }
            // With a UDP side channel, the main thread starts only when an address was given.
            // startThreads starts the UDP thread in both cases.
            if (netDevice != null) {
                startThreads(withListener, withListener);
            } else {
                startThreads(true, withListener);
            }

            byte[] data = {};
            byte[] check_status = {};
            byte[] expected = {};
            byte[] ret_data = new byte[128];
            // The handshake replaces the open result. In normal mode both sendWithRetry echoes
            // must pass, or the result is Err_Communication; when they pass, result keeps its
            // start value of 0.
            if (SWITCH_CHECKACLAS && !usbPrintName) {
                if (!directMode) {
                    if (!sendWithRetry(emptyData) || !sendWithRetry(data)) {
                        result = Err_Communication;
                    }
                } else {
                    // Direct mode sets result to openResult when the first reply is empty, or when
                    // both replies contain the expected bytes. Any other outcome gives
                    // Err_Communication.
                    int len = sendAndReceive(check_status, 1000, ret_data);
                    if (len <= 0 || containsBytes(ret_data, expected, len)
                            && containsBytes(ret_data, data, sendAndReceive(data, 1000, ret_data))) {
                        result = openResult;
                    } else {
                        result = Err_Communication;
                    }
                }
            } else {
                // The handshake is skipped here, so the open result is taken as it is.
                logDebug(TelrinixTool.ALLATORIxDEMO("") + address);
                result = openResult;
            }
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + result);
            // Success path: calls setTelrinixFlag on the main thread when allowed, posts message 1
            // through notifyReady and returns the result.
            if (result >= 0) {
                if (!usbPrintName && SWITCH_STATUS) {
                    commThread.setTelrinixFlag();
                }
                notifyReady();
                return result;
            }
            // Handshake failed: the error is posted, disconnect closes the port and threads, and
            // the negative result is returned.
            postError(Err_Communication, TelrinixTool.ALLATORIxDEMO(""));
            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + result);
            disconnect();
            return result;
        }
        // The main port did not open, so the side channel opened above is closed again.
        if (netDevice != null) {
            netDevice.close();
        }
        // A permission failure stores the address so handlePermissionChanged can retry with the
        // same text once access is granted. No error is posted on this path.
        if (openResult == Err_Permission) {
            setLastResponse(address);
            Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + address);
            return Err_Permission;
        }
        postError(Err_Communication, FutureThreadPool.ALLATORIxDEMO(""));
        Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + Err_Communication);
        return Err_Communication;
    }

    final void notifyStatus() {
        handler.sendEmptyMessage(3);
    }

    private void logError(String text) {
        PPXLogUtil.loge(text, EMPTY_TEXT);
    }

    /**
     * keepUdp true stops only the main thread, so the firmware paths on network ports can keep
     * sending over UDP. Each stopped thread's field is cleared, so startThreads can create a new
     * thread later.
     */
    private void stopThreads(boolean keepUdp) {
        if (commThread != null) {
            commThread.StopThread();
            commThread = null;
        }
        if (!keepUdp) {
            if (udpCommThread != null) {
                udpCommThread.StopThread();
                udpCommThread = null;
            }
        }
    }

    /**
     * Only answers longer than 250 bytes are unpacked. The name is the 8 bytes at offset 176 of
     * the 256-byte unpacked block, decoded with the platform charset, and firmwareOk is derived
     * from that name. A shorter answer or a failed unpack leaves both fields unchanged.
     */
    private void readPrinterName(byte[] bytes, int len) {
        if (len > 250) {
            byte[] strByte = new byte[256];
            if (TelrinixPrinterFile.getInstance().TelrinixUnpackagePecr(bytes, len, strByte) == 0) {
                printerName = new String(strByte, 176, 8);
                firmwareOk = isTelrinixName(printerName);
                logDebug(FutureThreadPool.ALLATORIxDEMO("") + printerName + TelrinixTool.ALLATORIxDEMO("") + firmwareOk
                        + FutureThreadPool.ALLATORIxDEMO("") + bytesToHexString(strByte, 256));
            }
        }
    }

    /**
     * An empty array counts as all zero. The trimming path of GetBitmapData2 uses this to detect
     * blank rows.
     */
    private boolean isAllZero(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** Dithers the whole bitmap and packs it into rows of bits. */
    private byte[] ditherToBits(Bitmap bitmap) {
        // Works on a mutable ARGB_8888 copy because ditherBitmap overwrites pixels with pure black
        // or white. The caller's bitmap keeps its pixels.
        Bitmap tempBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        byte[] bits = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        int height = tempBmp.getHeight();
        int width = tempBmp.getWidth();
        ditherBitmap(tempBmp, width, height, 1.0);
        // w is the row length in bytes, rounded up, and base is the number of used bits in the
        // last byte. For width 10, w = 2 and base = 2, so only the two high bits of the second
        // byte can be set.
        int w = width + 7 >> 3;
        int base = width & 7;
        byte[] line = new byte[w];
        byte[] ret = new byte[w * height];
        Arrays.fill(ret, (byte) 0);
        // off advances by one row per pass, so row h lands at h × w in ret.
        for (int h = 0, off = 0; h < height; h++, off += line.length) {
            Arrays.fill(line, (byte) 0);
            for (int i = 0; i < w; i++) {
                int min = i == w - 1 && base != 0 ? base : 8;
                for (int bit = 0; bit < min; bit++) {
                    // After dithering each pixel is black (gray 0) or white (gray 255), so the <
                    // 127 test just reads the dither result. Bit 0 of each byte is the leftmost
                    // pixel.
                    if (grayValue(tempBmp.getPixel(i * 8 + bit, h), 1.0F) < 127) {
                        line[i] |= bits[bit];
                    }
                }
            }
            System.arraycopy(line, 0, ret, off, line.length);
        }
        return ret;
    }

    /**
     * 发送图片打印命令
     * bm 为Bitmap对象, mode: 1 = gray threshold, 2 = dithered, other = plain pixels
     */
    private byte[] buildRasterImage(Bitmap bitmap, int mode) {
        // The page width here is the bitmap's own width, not a paper width, so rows are not padded
        // to 384 or 576 dots. All three converters return rows of (width + 7) / 8 bytes, which the
        // header below relies on.
        int width = bitmap.getWidth();
        byte[] processData;
        if (mode == 1) {
            processData = GetBitmapData2(bitmap);
        } else if (mode == 2) {
            processData = ditherToBits(bitmap);
        } else {
            processData = bitmapToBytes(bitmap);
        }
        // Header layout: three fixed command bytes, then byte 3 as the mode (0 here), bytes 4 and
        // 5 as the row length in bytes (low, then high) and bytes 6 and 7 as the row count (low,
        // then high). The row count starts at 24.
        byte[] header = new byte[8];
        header[0] = 0x1D;
        header[1] = 0x76;
        header[2] = 0x30;
        width += 7;
        int rasterLen = width / 8;
        int headerLen = header.length;
        header[3] = 0;
        header[headerLen - 4] = (byte) rasterLen;
        header[headerLen - 3] = (byte) (rasterLen >> 8);
        int rowsPos = headerLen - 2;
        header[rowsPos] = (byte) 24;
        int rowsHighPos = headerLen - 1;
        header[rowsHighPos] = (byte) 0;
        // One band is 24 rows. For width 100, rasterLen = 13 and page = 312 bytes.
        int page = rasterLen * 24;//每次发送数据的长度
        // body is reused for every band. Only the last band can be short, so its changed row count
        // never reaches a later band.
        byte[] body = new byte[page + headerLen];
        System.arraycopy(header, 0, body, 0, headerLen);
        // Output size is the data plus one 8-byte header per band, with the band count rounded up.
        // For example, 650 data bytes with a page of 312 give 3 bands and 650 + 24 = 674 bytes.
        byte[] result = new byte[processData.length + (processData.length + page - 1) / page * headerLen];
        int copyNext = 0;
        int next;
        for (int offset = 0; offset < processData.length; offset = next) {
            next = offset + page;
            int writeLen;
            if (next <= processData.length) {
                writeLen = page;
            } else {
                writeLen = processData.length - offset;
            }
            // A short final band gets its real row count, rounded up: 26 remaining bytes with
            // rasterLen 13 give 2 rows.
            if (writeLen < page) {
                int writeLine = (writeLen + rasterLen - 1) / rasterLen;
                body[rowsPos] = (byte) writeLine;
                body[rowsHighPos] = (byte) (writeLine >> 8);
            }
            System.arraycopy(processData, offset, body, headerLen, writeLen);
            int copyLen = writeLen + headerLen;
            System.arraycopy(body, 0, result, copyNext, copyLen);
            copyNext += copyLen;
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + processData.length
                + TelrinixTool.ALLATORIxDEMO("") + result.length);
        return result;
    }

    /** Returns 1 for a dark pixel, 0 for a light one. */
    private byte grayBit(int red, int green, int blue) {
        // Computes weighted luminance with the factors 0.299, 0.587 and 0.114, truncated. With the
        // default GRAYSTD of 120, pure red (255, 0, 0) gives 76 and is dark, while mid gray (128,
        // 128, 128) gives 128 and is light.
        if ((int) (red * 0.299 + green * 0.587 + blue * 0.114) < GRAYSTD) {
            return 1;
        }
        return 0;
    }

    /**
     * Gives the same value as b & 0xFF: -1 becomes 128 + 127 = 255 and -128 becomes 128. setData
     * multiplies the result by 8 for the AD values.
     */
    private int toUnsigned(byte b) {
        return ((b & 0x80) != 0 ? 0x80 : 0) + (b & 0x7F);
    }

    /**
     * Short form for commands that need no answer copied out. The answer is still read and parsed.
     */
    private int sendTelrinixCommand(byte command, byte[] data, int length) {
        return sendTelrinixCommand(command, data, length, null, 0);
    }

    /** Packs a command with the Telrinix device library, sends it and unpacks the answer. */
    private int sendTelrinixCommand(byte command, byte[] data, int length, byte[] out, int outLen) {
        TelrinixDevice telrinix = TelrinixDevice.getInstance();
        // getData packs the command into responseBuf and returns the packed length. A length of 0
        // or less means nothing was packed, and the method returns -1.
        int packed = telrinix.getData(command, data, length, responseBuf, responseBuf.length);
        if (packed > 0) {
            // The packet is copied out because responseBuf is reused below to hold the parsed
            // answer.
            byte[] packet = new byte[packed];
            System.arraycopy(responseBuf, 0, packet, 0, packed);
            // Waits with a timeout of 500. A missing reply makes sendAndReceive return
            // Err_ReadData, which is not above 0, so -1 is returned.
            int received = sendAndReceive(packet, 500, rawReceiveBuf);
            if (received > 0) {
                Arrays.fill(lengthBuf, (byte) 0);
                int parsed = TelrinixDevice.getInstance().parseData(rawReceiveBuf, received, responseBuf,
                        responseBuf.length, lengthBuf);
                // total is the length decoded from the two length bytes that parseData filled.
                // Only totals above 13 count as a full answer.
                int total = TelrinixDevice.getInstance().bytesToInt(lengthBuf, 2);
                if (total > 13) {
                    if (out != null && outLen > 0) {
                        // With an out buffer, parsed becomes min(total, outLen) and parsed - 1
                        // bytes are copied, skipping the first byte of the parsed answer. For
                        // example, total 20 with outLen 64 copies 19 bytes and returns 20.
                        parsed = Math.min(total, outLen);
                        System.arraycopy(responseBuf, 1, out, 0, parsed - 1);
                    }
                    logDebug(TelrinixTool.ALLATORIxDEMO("") + parsed + FutureThreadPool.ALLATORIxDEMO("") + total
                            + TelrinixTool.ALLATORIxDEMO("") + outLen);
                    return parsed;
                }
                // A total of 13 or less is only logged, and parseData's own return value is passed
                // back.
                logError(FutureThreadPool.ALLATORIxDEMO("") + received);
                return parsed;
            }
        }
        return -1;
    }

    /**
     * Takes the plain average of red, green and blue, scales it by lum, truncates it and caps it
     * at 255. Alpha is ignored, so a fully transparent black pixel (0) reads as 0. (30, 60, 90)
     * with lum 1.0 gives 60.
     */
    private int grayValue(int color, float lum) {
        int gray = (int) ((float) (((float) Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0) * lum);
        return gray > 0xff ? 0xff : gray;
    }

    /**
     * Works only for a Bluetooth device and returns -1 otherwise. The address is combined with
     * 5000 through a format string before openPort, and openPort's result is returned whether or
     * not it is 0.
     */
    private int connectBluetooth(String address) {
        if (device.type() != Type_BlueTooth) {
            return -1;
        }
        String bt = String.format(FutureThreadPool.ALLATORIxDEMO(""), address, 5000);
        int result = openPort(bt);
        if (result != 0) {
            Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + address + FutureThreadPool.ALLATORIxDEMO(""));
            return result;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("")
                + address + FutureThreadPool.ALLATORIxDEMO("") + TelrinixTool.ALLATORIxDEMO("") + result);
        return result;
    }

    /**
     * Sets useTelrinixDevice before openPort, because openPort reads it to decide whether to open
     * the helper device on USB.
     */
    private int connectSelected(String name, boolean useTelrinixDevice) {
        this.useTelrinixDevice = useTelrinixDevice;
        int result = openPort(name);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + result);
        if (result >= 0) {
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + result);
        }
        return result;
    }

    /** Sends over the UDP thread when there is one, else over the main thread. */
    private synchronized int sendAndReceiveUdp(byte[] write, int flag, byte[] read) {
        CommThread udpThread = udpCommThread;
        if (udpThread != null) {
            // A read that timed out earlier may still deliver its answer later. Before a new
            // request, one such stale answer is drained with a wait of 10, and readFailures drops
            // by one.
            if (readFailures > 0 && read != null && flag > 0) {
                udpThread.getRetData(10);
                readFailures--;
            }
            // A request that expects an answer is written with writeData. Anything else is queued
            // with appendData, whose flag says whether a positive timeout was given.
            if (flag > 0 && read != null) {
                udpCommThread.writeData(write, true);
            } else {
                udpCommThread.appendData(write, flag > 0);
            }
            if (read != null && flag > 0) {
                byte[] rsp = udpCommThread.getRetData(flag);
                if (rsp != null) {
                    logDebug(TelrinixTool.ALLATORIxDEMO("") + rsp.length + FutureThreadPool.ALLATORIxDEMO("")
                            + bytesToHexString(rsp, 16));
                    int len;
                    // Answers longer than read are cut to read.length, and the return value is the
                    // number of bytes copied.
                    if (rsp.length > read.length) {
                        len = read.length;
                    } else {
                        len = rsp.length;
                    }
                    System.arraycopy(rsp, 0, read, 0, len);
                    return len;
                }
                // No answer came in time: the miss is counted so the next read drains it first,
                // and Err_ReadData (-3) is returned.
                readFailures++;
                logDebug(TelrinixTool.ALLATORIxDEMO("") + readFailures);
                return Err_ReadData;
            }
            // Without a read, success is reported as the number of bytes queued. sendAndReceive
            // returns 0 in the same case.
            return write.length;
        }
        // Without a UDP thread, everything goes through the main sendAndReceive. That covers
        // serial, USB and Bluetooth, and any port after closeDevices has run.
        return sendAndReceive(write, flag, read);
    }

    /**
     * Returns the text stored by setLastResponse. On a permission failure, openPort stores the
     * address there, and handlePermissionChanged reads it back.
     */
    final String getLastResponse() {
        String response;
        synchronized (lastResponse) {
            response = lastResponse;
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + response);
        return response;
    }

    /**
     * Decodes len bytes with a fixed charset name. Any exception, such as len running past the
     * array or an unsupported charset, is logged and yields the empty text.
     */
    private String bytesToText(byte[] bytes, int len) {
        try {
            return new String(bytes, 0, len, TelrinixTool.ALLATORIxDEMO(""));
        } catch (Exception e) {
            logError(FutureThreadPool.ALLATORIxDEMO("") + e.toString());
            return EMPTY_TEXT;
        }
    }

    /** Splits a bitmap into raster blocks of 48 rows, each followed by a feed command. */
    private ArrayList<byte[]> buildBlockList(Bitmap bitmap, int widthType, int mode) {
        ArrayList<byte[]> result = new ArrayList<>();
        // Paper width is 384 dots for widthType 0 and 576 for any other value. bitmapToBitsAligned
        // pads or clips each row to that width, so rows are always 48 or 72 bytes.
        int pageWidth = widthType == 0 ? 384 : 576;
        byte[] allData = bitmapToBitsAligned(bitmap, widthType);
        byte[] header = new byte[8];
        header[0] = 0x1D;
        header[1] = 0x76;
        header[2] = 0x30;
        int rasterLen = (pageWidth + 7) / 8;
        int headerLen = header.length;
        // Unlike buildRasterData, this puts the caller's mode into header byte 3 and uses 48-row
        // bands. With 384 dots, page = 48 × 48 = 2304 bytes.
        header[3] = (byte) mode;
        header[headerLen - 4] = (byte) rasterLen;
        header[headerLen - 3] = (byte) (rasterLen >> 8);
        int rowsPos = headerLen - 2;
        header[rowsPos] = (byte) 48;
        int rowsHighPos = headerLen - 1;
        header[rowsHighPos] = (byte) 0;
        int page = rasterLen * 48;//每次发送数据的长度
        byte[] start = {0x1B, 0x32, 0x1B, 0x40, 0x1D, 0x55, 0x42, 0x02, 0x18, 0x00};//进入命令
        byte[] format = {0x1B, 0x24, 0x01, 0x00, 0x1B, 0x4A, 0x18};
        byte[] end = {};//退出命令
        int next;
        // A bitmap with no rows yields an empty list, with no start or end blocks.
        for (int offset = 0; offset < allData.length; offset = next) {
            next = offset + page;
            int writeLen;
            if (next <= allData.length) {
                writeLen = page;
            } else {
                writeLen = allData.length - offset;
            }
            // Each band gets a fresh array because the list stores it, unlike the reused body
            // buffer in buildRasterData.
            byte[] body = new byte[writeLen + headerLen];
            System.arraycopy(header, 0, body, 0, headerLen);
            int writeLine;
            if (writeLen < page) {
                writeLine = (writeLen + rasterLen - 1) / rasterLen;
                body[rowsPos] = (byte) writeLine;
                body[rowsHighPos] = (byte) (writeLine >> 8);
            } else {
                writeLine = 48;
            }
            System.arraycopy(allData, offset, body, headerLen, writeLen);
            // The list order is the start block, then pairs of band and feed block, then the end
            // block after the last band. A 384-wide, 100-row image gives 4800 bytes, bands of 48,
            // 48 and 4 rows, and 8 list entries.
            if (offset == 0) {
                result.add(start);
            }
            result.add(body);
            // The feed block after each band carries that band's row count in its last byte. It is
            // cloned because format is rewritten for the next band; without the clone, the list
            // would hold one shared array.
            format[6] = (byte) (writeLine & 0xFF);
            result.add(format.clone());
            if (next >= allData.length) {
                result.add(end);
            }
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + allData.length + FutureThreadPool.ALLATORIxDEMO("") + result.size());
        return result;
    }

    private void notifyReady() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Posts message 4 with arg1 at most once, until closeDevices sets idle back to true. Later
     * calls are ignored.
     */
    private void sendIdleMessage(int arg1) {
        if (idle) {
            idle = false;
            handler.sendMessage(handler.obtainMessage(4, arg1, 0));
        }
    }

    private void initDevice(int type, Context context, PrinterListener listener) {
        connectType = type;
        this.context = context;
        // netDevice is cleared first, so switching from a network type to another type drops the
        // UDP side channel. Only Ethernet and WiFi set it again.
        netDevice = null;
        switch (type) {
            case Type_SerialPort:
                device = new SerialPort();
                break;
            case Type_USB:
                device = new USBPort();
                break;
            case Type_Ethernet:
                device = new EthernetPort();
                netDevice = new CommUdp(100);
                break;
            case Type_BlueTooth:
                device = new BlueTooth();
                break;
            case Type_WiFi:
                device = new WiFi();
                netDevice = new CommUdp(100);
                break;
            case ComDevice.Wireless:
                device = new Wireless();
                break;
            default:
                break;
        }
        // The first listener given wins: a later initDevice call with a different listener keeps
        // the old one.
        if (printerListener == null) {
            printerListener = listener;
        }
        this.deviceListener = new TelrinixPrinterComListener(this);
        // A non-zero init result is posted as Err_Device and the method stops. The device field
        // stays set.
        if (device.init(context, this.deviceListener) != 0) {
            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + type + TelrinixTool.ALLATORIxDEMO(""));
            postError(Err_Device, FutureThreadPool.ALLATORIxDEMO(""));
            return;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + type + FutureThreadPool.ALLATORIxDEMO(""));
    }

    private void postError(int error, String message) {
        Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + error + FutureThreadPool.ALLATORIxDEMO("") + message);
        Message msg = handler.obtainMessage(5, message);
        msg.arg1 = error;
        handler.sendMessage(msg);
    }

    /** Serpentine error diffusion; dark pixels become 0, light pixels white. */
    private void ditherBitmap(Bitmap bm, int nWBits, int nHeight, double dGamma) {

        int gray;
        int error;
        int quant;

        int i, j, k;
        // Holds one int per pixel, indexed [x][y], with darkness carried over from neighbours.
        // Memory grows with width × height: 576 × 1000 pixels take 576000 ints.
        int[][] pLine = new int[nWBits][nHeight];

        // Initialize correction buffer
        for (i = 0; i < nWBits; i++)
            for (j = 0; j < nHeight; j++)
                pLine[i][j] = 0;

        for (i = 0; i < nHeight; i++)
        {
            // Even rows run left to right and odd rows right to left, with the neighbour offsets
            // mirrored to match.
            if ((i & 0x1) == 0) {
                for (j = 0; j < nWBits; j++)
                {
                    gray = grayValue(bm.getPixel(j, i), 1.0F);
                    // The accumulator collects darkness, 255 - gray. Once it reaches 255 the pixel
                    // becomes black (0) and 255 is subtracted; otherwise the pixel becomes white.
                    // Gray 100 adds 155, stays below 255, prints white and carries 155 on.
                    error = 0xff - gray;
                    pLine[j][i] += error;
                    if (pLine[j][i] >= 255)
                    {
                        pLine[j][i] -= 255;
                        bm.setPixel(j, i, 0);
                    }
                    else
                        bm.setPixel(j, i, 0xFFFFFFFF);
                    // A sixteenth of what remains goes out in shares: 7 parts ahead, 5 below, 3
                    // below-behind and 1 below-ahead. With 155 left, quant = 9 and the next pixel
                    // gains 63.
                    quant = pLine[j][i] / 16;

                    k = nWBits - 1;
                    if (j < k) {
                        pLine[j + 1][i] += (7 * quant);
                    }
                    // The last row has no row below it, so only the sideways share is passed on
                    // there.
                    if (i < (nHeight - 1))
                    {
                        pLine[j][i + 1] += (5 * quant);
                        if (j > 0)
                            pLine[j - 1][i + 1] += (3 * quant);
                        if (j < k)
                            pLine[j + 1][i + 1] += (quant);
                    }
                }
            } else {
                // Odd rows start from the right edge, so "ahead" is j - 1 and the below-behind
                // share goes to j + 1.
                k = nWBits - 1;
                j = k;
                while (j >= 0)
                {
                    gray = grayValue(bm.getPixel(j, i), 1.0F);
                    error = 0xff - gray;
                    pLine[j][i] += error;
                    if (pLine[j][i] >= 255)
                    {
                        pLine[j][i] -= 255;
                        bm.setPixel(j, i, 0);
                    }
                    else
                        bm.setPixel(j, i, 0xFFFFFFFF);
                    quant = pLine[j][i] / 16;

                    if (j > 0)
                        pLine[j - 1][i] += (7 * quant);
                    if (i < (nHeight - 1))
                    {
                        pLine[j][i + 1] += (5 * quant);
                        if (j < k) {
                            pLine[j + 1][i + 1] += (3 * quant);
                        }
                        if (j > 0)
                            pLine[j - 1][i + 1] += (quant);
                    }
                    j--;
                }
            }
        }
    }

    /**
     * Remembers the status and calls the listener directly on the calling thread, not through the
     * handler. With no listener, only lastStatus changes.
     */
    private void notifyStatusChange(PrinterStatus status) {
        this.lastStatus = status;
        if (printerListener != null) {
            printerListener.onStatusChange(status);
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + status.isOk +
                    TelrinixTool.ALLATORIxDEMO("") + status.isBusy +
                    FutureThreadPool.ALLATORIxDEMO("") + status.isMemoryOut);
        }
    }

    /**
     * Decodes one status byte. Bit 0 is ignored; bits 1 to 7 raise busy, memory out, cover open,
     * no paper, heater too hot, power low and cutter error. Flags are only raised, never cleared,
     * so pass a freshly initialized status. For example, 0x12 sets busy and no paper, which makes
     * isOk false.
     */
    void applyStatusByte(PrinterStatus status, byte statusByte) {
        if ((statusByte & 2) != 0)
            status.isBusy = true;
        if ((statusByte & 4) != 0)
            status.isMemoryOut = true;
        if ((statusByte & 8) != 0)
            status.coverIsOpened = true;
        if ((statusByte & 0x10) != 0)
            status.isNoPaper = true;
        if ((statusByte & 0x20) != 0)
            status.heaterTooHot = true;
        if ((statusByte & 0x40) != 0)
            status.isPowerLow = true;
        if ((statusByte & 0x80) != 0)
            status.cutterError = true;

        // isOk is recomputed from all seven flags, including any that were already true before
        // this call.
        if (status.isMemoryOut || status.isNoPaper || status.isPowerLow ||
                status.coverIsOpened || status.heaterTooHot ||
                status.isBusy || status.cutterError) {
            status.isOk = false;
        }
        else {
            status.isOk = true;
        }
    }

    /**
     * Needs at least three bytes. Like applyStatusByte it only raises flags, and its isOk also
     * counts paper near end. Paper near end needs bits 2 and 3 of the third byte together: 0x0C
     * sets it, while 0x04 alone does not.
     */
    private void applyStatusBytes(PrinterStatus status, byte[] bytes, int len) {
        if ((bytes[0] & 1) != 0) {
            status.isBusy = true;
        }
        if ((bytes[0] & 4) != 0) {
            status.coverIsOpened = true;
        }
        if ((bytes[0] & 0x20) != 0) {
            status.isNoPaper = true;
        }
        if ((bytes[1] & 0x40) != 0) {
            status.heaterTooHot = true;
        }
        if ((bytes[1] & 8) != 0) {
            status.cutterError = true;
        }
        if ((bytes[2] & 4) != 0 && (bytes[2] & 8) != 0) {
            status.isPaperNearEnd = true;
        }
        status.isOk = !status.isMemoryOut && !status.isNoPaper && !status.isPowerLow && !status.coverIsOpened
                && !status.heaterTooHot && !status.isBusy && !status.isPaperNearEnd && !status.cutterError;
        // Only a five-byte report carries the extended flags, in bytes 3 and 4 plus one in byte 1.
        // Any of them forces isOk false.
        if (len == 5) {
            boolean hasError = false;
            if ((bytes[3] & 1) != 0) {
                status.bRollLose = true;
                hasError = true;
            }
            if ((bytes[3] & 0x40) != 0) {
                status.bTelrinixPrinterErr = true;
                hasError = true;
            }
            if ((bytes[1] & 4) != 0) {
                status.bCutterOverTemp = true;
                hasError = true;
            }
            if ((bytes[4] & 2) != 0) {
                status.bBusy = true;
                hasError = true;
            }
            if ((bytes[4] & 4) != 0) {
                status.bAlignErr = true;
                hasError = true;
            }
            if ((bytes[4] & 8) != 0) {
                status.bPaperNotToken = true;
                hasError = true;
            }
            if ((bytes[4] & 0x10) != 0) {
                status.bCoverOpen = true;
                hasError = true;
            }
            if (hasError) {
                status.isOk = false;
            }
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + bytesToHexString(bytes, len)
                    + TelrinixTool.ALLATORIxDEMO("") + status.toString());
        }
    }

    /**
     * Only addresses holding the marker string open the helper device. The device is fetched and
     * initialized once, then opened with null on each call.
     */
    private void openTelrinixDevice(String address) {
        if ((address != null) && address.contains(TelrinixTool.ALLATORIxDEMO(""))) {
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + address);

            if (telrinixDevice == null) {
                telrinixDevice = TelrinixDevice.getInstance();
                telrinixDevice.Init(context, null);
            }
            int ret = telrinixDevice.Open(null);
            logDebug(TelrinixTool.ALLATORIxDEMO("") + ret);
        }
    }

    /** Closes the port, waits for the printer to restart and reopens it. */
    private void resetAndWait(boolean useUdp) {
        // The network firmware paths pass true, which keeps the port open and only sleeps. Other
        // callers close everything without the closing echo.
        if (!useUdp) {
            closeDevices(false);
        }

        try {
            // Blocks the caller for about 11 s in total (8 s, then 3 s), so call it from a worker
            // thread. An exception, such as an interrupt, skips the remaining steps and is only
            // printed.
            Thread.sleep(8000L);
            if (!useUdp) {
                // openPort(null) reopens with no address. lastAddress becomes null, the threads
                // start without the listener, and on USB the handshake is skipped. The comm flag
                // is then switched off for the download.
                openPort(null);
                setCommFlagStatus(false);
            }
            Thread.sleep(3000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates only threads that are missing, so repeated opens do not start duplicates. Priority 8
     * is above the normal thread priority of 5.
     */
    private void startThreads(boolean startMain, boolean withListener) {
        logDebug(TelrinixTool.ALLATORIxDEMO("") + startMain);
        if (startMain && commThread == null) {
            // When the helper device exists, the main thread is given it as well.
            if (telrinixDevice != null) {
                commThread = new CommThread(device, telrinixDevice, withListener ? commListener : null);
            } else {
                commThread = new CommThread(device, withListener ? commListener : null);
            }
            commThread.setPriority(8);
            commThread.StartThread();
        }
        // The UDP thread starts whenever a side channel exists, whatever startMain says, and it
        // never gets the listener.
        if (netDevice != null && udpCommThread == null) {
            udpCommThread = new CommThread(netDevice);
            udpCommThread.setPriority(8);
            udpCommThread.StartThread();
        }
    }

    /**
     * Used for the contrast and speed settings. The bytes are written and the caller waits up to
     * 100 for a reply into responseBuffer, which is then discarded. A missing reply raises
     * pendingReads, so the late reply is drained before the next read.
     */
    private void sendBytes(byte[] data) {
        sendWithTimeout(data, 100);
    }

    private void sendWithTimeout(byte[] data, int timeout) {
        sendAndReceive(data, timeout, responseBuffer);
    }

    private boolean changeUsbMode(int mode) {
        // Any mode other than 1 returns true at once. Mode 1 needs a USB device, because the cast
        // throws otherwise. It sends a 15-byte packet, waits 4 s, disconnects and reconnects to
        // the first listed printer.
        if (mode == 1) {
            ((USBPort) device).changeMode(true);
            byte[] data = new byte[15];
            data[0] = (byte) 0xAA;
            data[5] = (byte) 0x97;
            data[12] = 65;
            sendAndReceiveUdp(data, 0, null);
            try {
                Thread.sleep(4000L);
                disconnect();
                ArrayList<String> list = new ArrayList<>();
                int i = 50;
                while (true) {
                    // Polls the printer list up to 50 times, 100 ms apart, and returns false if no
                    // printer appears.
                    if (i-- <= 0) {
                        return false;
                    }
                    if (getPrinterList(list) > 0) {
                        // connect(0)'s return value is not checked. Readiness is polled up to 100
                        // times instead, and false is returned if the device never becomes ready.
                        connect(0);
                        int k = 100;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        while (true) {
                            if (k-- <= 0) {
                                return false;
                            }
                            if (device.isReady()) {
                                break;
                            }
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // Any exception from the 4 s sleep, the disconnect or the reconnect steps returns
                // false.
                return false;
            }
            logDebug(TelrinixTool.ALLATORIxDEMO(""));
        }
        return true;
    }

    private boolean isTelrinixName(String name) {
        return name.contains(TelrinixTool.ALLATORIxDEMO(""));
    }

    /** Sends data and expects it echoed back; one retry. */
    private boolean sendWithRetry(byte[] data) {
        byte[] ret = new byte[128];
        int timeout;
        // Network links get a reply timeout of 1500; the other links get 600.
        if (connectType != Type_Ethernet && connectType != Type_WiFi) {
            timeout = 600;
        } else {
            timeout = 1500;
        }
        // Drains stale replies before the first attempt, so an old answer is not mistaken for the
        // echo.
        TelrinixWait(1);
        int attempt = 0;
        while (true) {
            int len = sendAndReceive(data, timeout, ret);
            // A reply shorter than data triggers one more read without writing (write null). Its
            // bytes land in ret but are not checked.
            if (len < data.length) {
                sendAndReceive(null, timeout, ret);
            }
            // Success needs at least data.length bytes with data found among them. At most two
            // attempts are made, as attempt goes from 0 to 1.
            if (len >= data.length && containsBytes(ret, data, len)) {
                return true;
            }
            if (attempt++ >= 1) {
                return false;
            }
        }
    }

    /** True when temp occurs in the first len bytes of src. */
    private boolean containsBytes(byte[] src, byte[] temp, int len) {
        boolean lret = false;
        // A null pattern always matches. An empty pattern never matches, because the inner loop
        // never runs.
        if (temp == null)
            lret = true;
        else if (src != null && temp != null) {
            // Only start positions 0 to len - temp.length are tried, so a match must lie inside
            // the first len bytes. For src {1,2,3,4} and temp {3,4}, len 4 matches but len 3 does
            // not.
            int ml = len - temp.length;
            boolean started = false;
            int tm = 0;
            for (int i = 0; i <= ml; i++) {
                for (int j = 0; j < temp.length; j++) {
                    int seg = i + j;
                    // Positions past the end of src are skipped, which leaves tm short, so such a
                    // start position never matches.
                    if (seg < src.length) {
                        if (src[seg] != temp[j]) {
                            break;
                        }
                        if (j == 0) {
                            started = true;
                            tm = 1;
                        } else if (started) {
                            tm++;
                        }
                        // tm counts matched bytes from the start position, and a match is recorded
                        // only when tm equals temp.length at the last byte. Scanning continues
                        // after a match.
                        if (j == temp.length - 1 && tm == temp.length) {
                            lret = true;
                        }
                    }
                }
            }
        } else {
            Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + temp.length);
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + lret + TelrinixTool.ALLATORIxDEMO("") + len +
                FutureThreadPool.ALLATORIxDEMO("") + bytesToHexString(src, len)
                + TelrinixTool.ALLATORIxDEMO("") + bytesToHexString(temp, temp.length));
        return lret;
    }

    /** Packs the bitmap into rows of bits; a bit is set for every pixel that is not 0 and not white. */
    private byte[] bitmapToBytes(Bitmap image) {
        if (image == null) return null;
        int height = image.getHeight();
        int width = image.getWidth();
        int padded = width + 7;
        int length = padded / 8;
        byte[] data = new byte[length];

        logDebug(TelrinixTool.ALLATORIxDEMO("") + width +
                FutureThreadPool.ALLATORIxDEMO("") + height +
                TelrinixTool.ALLATORIxDEMO("") + length +
                FutureThreadPool.ALLATORIxDEMO("") + (padded >> 3) +
                TelrinixTool.ALLATORIxDEMO("") + 0);
        // Eight spare entries let the last byte read past the end of the row. getPixels never
        // writes them, so they stay 0 and give cleared bits.
        int[] buf = new int[width + 8];
        byte[] all = new byte[length * height];
        for (int i = 0; i < height; i++) {
            image.getPixels(buf, 0, width, 0, i, width, 1);

            for (int j = 0; j < width; j += 8) {
                for (int k = 0; k < 8; k++) {
                    // In ARGB, 0 is transparent black and -1 is opaque white. Every other colour,
                    // even light gray, sets the bit, so this packing suits pure black-and-white
                    // images.
                    if (buf[j + k] != 0 && buf[j + k] != -1) {
                        data[j / 8 + 0] |= (byte) (0x80 >> k);
                    } else {
                        // Each bit is either set or cleared on every row, so reusing data across
                        // rows leaves nothing from the previous row.
                        data[j / 8 + 0] &= ~(0x80 >> k);
                    }
                }
            }
            System.arraycopy(data, 0, all, i * length, length);
        }
        return all;
    }

    /** Dithers the bitmap clipped to the paper width and packs it into rows of bits. */
    private byte[] ditherToBits(Bitmap bitmap, int widthType) {
        int maxWidth = widthType == 0 ? 384 : 576;
        Bitmap tempBmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        byte[] bits = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        int height = tempBmp.getHeight();
        int width = tempBmp.getWidth();
        // A bitmap narrower than the paper keeps its width, so its rows are (width + 7) / 8 bytes
        // rather than the paper's 48 or 72. A wider one is dithered and packed only up to the
        // paper width.
        if (width <= maxWidth) {
            maxWidth = width;
        }
        ditherBitmap(tempBmp, maxWidth, height, 1.0);
        int w = maxWidth + 7 >> 3;//byte num per line
        int base = maxWidth & 7;
        byte[] line = new byte[w];
        byte[] ret = new byte[w * height];
        Arrays.fill(ret, (byte) 0);
        for (int h = 0, off = 0; h < height; h++, off += line.length) {
            Arrays.fill(line, (byte) 0);
            for (int i = 0; i < w; i++) {
                int min = i == w - 1 && base != 0 ? base : 8;
                for (int bit = 0; bit < min; bit++) {
                    if (grayValue(tempBmp.getPixel(i * 8 + bit, h), 1.0F) < 127) {
                        line[i] |= bits[bit];
                    }
                }
            }
            System.arraycopy(line, 0, ret, off, line.length);
        }
        return ret;
    }

    /**
     * Packs the bitmap into rows of the paper width.
     * alignMode: 0 left, 1 center, 2 right
     */
    private byte[] bitmapToBitsAligned(Bitmap bitmap, int widthType, int alignMode)
    {
        if (bitmap == null) {
            return null;
        }
        int width = widthType == 0 ? 384 : 576;
        // Output rows always have the paper's byte count, 48 or 72. width shrinks to the bitmap's
        // width when the bitmap is narrower, and a wider bitmap loses its right part.
        int bytesPerRow = (width + 7) / 8;
        int rows = bitmap.getHeight();
        int bmWidth = bitmap.getWidth();
        if (bmWidth <= width) {
            width = bmWidth;
        }
        int bandByte = ((width + 7) >> 3);
        byte[] data = new byte[bytesPerRow];
        int leadingBias;
        // Alignment shifts whole bytes, so it moves in steps of 8 dots. A 200-dot image on 576-dot
        // paper fills 25 of the 72 bytes in a row, giving a bias of 23 when centred and 47 when
        // right aligned.
        if (alignMode == 1) {
            leadingBias = (bytesPerRow - bandByte) / 2;
        } else if (alignMode == 2) {
            leadingBias = bytesPerRow - bandByte;
        } else {
            leadingBias = 0;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + width +
                FutureThreadPool.ALLATORIxDEMO("") + rows +
                TelrinixTool.ALLATORIxDEMO("") + bytesPerRow +
                FutureThreadPool.ALLATORIxDEMO("") + bandByte +
                TelrinixTool.ALLATORIxDEMO("") + leadingBias);
        // The spare entries stay 0, so bits past the image width come out cleared.
        int[] buf = new int[width + 8];
        byte[] all = new byte[bytesPerRow * rows];
        for (int i = 0; i < rows; i++) {
            bitmap.getPixels(buf, 0, width, 0, i, width, 1);

            for (int j = 0; j < width; j += 8) {
                for (int k = 0; k < 8; k++) {
                    if (buf[j + k] != 0 && buf[j + k] != -1) {
                        data[j / 8 + leadingBias] |= (byte) (0x80 >> k);
                    } else {
                        data[j / 8 + leadingBias] &= ~(0x80 >> k);
                    }
                }
            }
            // Bytes before the bias and after the image are never written, so they stay 0 in every
            // row.
            System.arraycopy(data, 0, all, i * bytesPerRow, bytesPerRow);
        }
        return all;
    }

    private byte[] buildRasterData(Bitmap bitmap, int widthType, int rasterType, int dataType) {
        return buildRasterData(bitmap, widthType, rasterType, dataType, 0);
    }

    /**
     * Builds GS v 0 raster commands of 24 rows each.
     * dataType: 0 plain pixels, 1 dithered, 2 gray threshold, other gray threshold with blank rows trimmed
     */
    private byte[] buildRasterData(Bitmap bitmap, int widthType, int rasterType, int dataType, int alignMode) {
        int pageWidth = widthType == 0 ? 384 : 576;
        byte[] processData;
        // Whichever converter is chosen, the header below assumes rows of rasterLen bytes, the
        // paper's 48 or 72.
        if (dataType == 0) {
            processData = bitmapToBitsAligned(bitmap, widthType, alignMode);
        } else if (dataType == 1) {
            processData = ditherToBits(bitmap, widthType);
        } else if (dataType == 2) {
            processData = GetBitmapData2(bitmap, widthType, false);
        } else {
            processData = GetBitmapData2(bitmap, widthType, true);
        }
        byte[] header = new byte[8];
        header[0] = 0x1D;
        header[1] = 0x76;
        header[2] = 0x30;
        pageWidth += 7;
        int rasterLen = pageWidth / 8;
        int headerLen = header.length;
        // Uses the same layout as buildRasterImage, but the row length comes from the paper width
        // and byte 3 from rasterType. For 576 dots, a band is 72 × 24 = 1728 data bytes plus the
        // 8-byte header.
        header[3] = (byte) rasterType;
        header[headerLen - 4] = (byte) rasterLen;
        header[headerLen - 3] = (byte) (rasterLen >> 8);
        int rowsPos = headerLen - 2;
        header[rowsPos] = (byte) 24;
        int rowsHighPos = headerLen - 1;
        header[rowsHighPos] = (byte) 0;
        int page = rasterLen * 24;//每次发送数据的长度
        byte[] body = new byte[page + headerLen];
        System.arraycopy(header, 0, body, 0, headerLen);
        byte[] result = new byte[processData.length + (processData.length + page - 1) / page * headerLen];
        int copyNext = 0;
        int next;
        for (int offset = 0; offset < processData.length; offset = next) {
            next = offset + page;
            int writeLen;
            if (next <= processData.length) {
                writeLen = page;
            } else {
                writeLen = processData.length - offset;
            }
            if (writeLen < page) {
                int writeLine = (writeLen + rasterLen - 1) / rasterLen;
                body[rowsPos] = (byte) writeLine;
                body[rowsHighPos] = (byte) (writeLine >> 8);
            }
            System.arraycopy(processData, offset, body, headerLen, writeLen);
            int copyLen = writeLen + headerLen;
            System.arraycopy(body, 0, result, copyNext, copyLen);
            copyNext += copyLen;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + processData.length + FutureThreadPool.ALLATORIxDEMO("")
                + result.length);
        return result;
    }

    public static String bytesToHexString(byte[] bytes, int len) {
        return bytesToHexString(bytes, 0, len);
    }

    /**
     * 通用数据转化为16进制数
     * 每四个字节空一格, 每32个字节换行
     */
    public static String bytesToHexString(byte[] bytes, int start, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Returns null for a null or empty array, or when start + len runs past the end. A
        // negative len yields an empty string.
        if (bytes != null && bytes.length > 0 && start + len <= bytes.length) {
            if (len > bytes.length) {
                len = bytes.length;
            }
            int i = start;
            while (i < start + len) {
                // Each byte becomes two lowercase hex digits followed by the separator string.
                String hv = Integer.toHexString(bytes[i] & 0xff);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
                stringBuilder.append(FutureThreadPool.ALLATORIxDEMO(""));
                i++;
                // Grouping follows the absolute index i, not the count from start, so with start 2
                // the first group holds only two bytes. Every 32nd index ends a line instead of
                // adding the group separator.
                if (i % 4 == 0) {
                    if (i % 32 == 0) {
                        stringBuilder.append('\n');
                        continue;
                    }
                    stringBuilder.append(TelrinixTool.ALLATORIxDEMO(""));
                }
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 获取TelrinixPrinter 单例
     */
    public static TelrinixPrinter getInstance() {
        // Creates the instance on the first call without any locking, so the first use should come
        // from a single thread. The instance has no device until TelrinixInitPrinter is called.
        if (instance == null) {
            instance = new TelrinixPrinter();
        }
        return instance;
    }

    final void notifyDisconnected() {
        handler.sendEmptyMessage(0);
    }

    /**
     * Posts Err_NeedClose with an empty text, through the same path as every other error.
     */
    final void sendStopMessage() {
        postError(Err_NeedClose, EMPTY_TEXT);
    }

    /** Reopens the address that waited for USB permission once it is granted (1). */
    final void handlePermissionChanged(int result) {
        // A result of 1 means access was granted, so the address saved by openPort on
        // Err_Permission is opened again. Any other value posts Err_Permission.
        if (result == 1) {
            openPort(getLastResponse());
        } else {
            postError(Err_Permission, EMPTY_TEXT);
        }
    }

    void logDebug(String text) {
        PPXLogUtil.logd(text, EMPTY_TEXT);
    }

    /**
     * Switching the flag on first waits 500 ms. Both directions then sleep 200 ms before
     * returning. Without a main thread the method does nothing.
     */
    private void setCommFlagStatus(boolean status) {
        if (commThread != null) {
            try {
                if (status) {
                    Thread.sleep(500L);
                }
                commThread.setFlagStatus(status);
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void notifyResponse() {
        handler.sendEmptyMessage(2);
    }

    /**
     * A null text resets the stored response to empty. A non-null text replaces it under the lock
     * of the current string object.
     */
    private void setLastResponse(String text) {
        String message;
        if (text != null) {
            synchronized (lastResponse) {
                lastResponse = text;
            }
            message = TelrinixTool.ALLATORIxDEMO("") + lastResponse;
        } else {
            lastResponse = EMPTY_TEXT;
            message = FutureThreadPool.ALLATORIxDEMO("");
        }
        logDebug(message);
    }

    private void closeDevices(boolean sendEmpty) {
        // The last echo runs only when the caller asks for it, checkOnClose is set and directMode
        // is off. Its result is ignored.
        if (!directMode && sendEmpty && checkOnClose) {
            sendWithRetry(emptyData);
        }
        // Both threads, including the UDP one, are stopped before the ports close.
        stopThreads(false);
        if (device != null) {
            device.close();
        }
        if (netDevice != null) {
            netDevice.close();
        }
        if (telrinixDevice != null) {
            telrinixDevice.Close();
        }

        // Counters and flags return to their start values, so stale replies from this session are
        // not drained in the next one and sendIdleMessage can fire again.
        lastStatus = null;
        pendingReads = 0;
        readFailures = 0;
        idle = true;
        PPXLogUtil.StopThread();
    }

    private void sendPageChunks(byte[] data, int pageWidth) {
        pageChunks.clear();
        // One chunk is one 24-row band plus its 8-byte header, multiplied by chunkScale: 384 dots
        // give 48 × 24 + 8 = 1160 bytes. When the raster data was built from the same width, chunk
        // edges fall on band edges.
        int blockSize = ((pageWidth + 7) / 8 * 24 + 8) * chunkScale;
        int next;
        for (int offset = 0; offset < data.length; offset = next) {
            next = offset + blockSize;
            int chunkSize;
            if (next > data.length) {
                chunkSize = data.length - offset;
            } else {
                chunkSize = blockSize;
            }
            byte[] block = new byte[chunkSize];
            System.arraycopy(data, offset, block, 0, chunkSize);
            pageChunks.add(block);
        }
        // pageChunks is cleared and refilled on every call, then handed to the main thread in a
        // single call.
        sendAndReceive(pageChunks);
    }

    /** Sends a download packet and checks the printer's reply. */
    private boolean checkStatusReply(byte[] data) {
        // Uses UDP when that thread exists, with a timeout of 600, and reads into readBuffer.
        int len = sendAndReceiveUdp(data, 600, readBuffer);
        boolean lret = false;
        if (len > 0) {
            // A reply passes if it is the single byte 2, if it is longer than 200 bytes, or if it
            // holds the pair 0x80, 0x0E anywhere. A timeout or any other reply fails. For example,
            // {0x10, 0x80, 0x0E} passes and {0x02, 0x00} does not.
            if ((len != 1 || readBuffer[0] != 2) && len <= 200) {
                boolean found = false;
                for (int i = 0; i < len - 1; i++) {
                    if (readBuffer[i] == -128 && readBuffer[i + 1] == 14) {
                        found = true;
                    }
                }
                lret = found;
            } else {
                lret = true;
            }
        }
        logDebug(data != null ? TelrinixTool.ALLATORIxDEMO("") + data.length +
                FutureThreadPool.ALLATORIxDEMO("") + len + TelrinixTool.ALLATORIxDEMO("")
                + (len > 0 ? bytesToHexString(readBuffer, len) : FutureThreadPool.ALLATORIxDEMO(""))
                : TelrinixTool.ALLATORIxDEMO("") + len);
        return lret;
    }

    private byte[] bitmapToBitsAligned(Bitmap bitmap, int widthType) {
        return bitmapToBitsAligned(bitmap, widthType, 0);
    }

    public void TelrinixAlignLabel() {
        writeData(new byte[]{29, 83});
    }

    /**
     * Waits with a timeout of 1000 and drops the first and last byte of the reply: a 10-byte reply
     * gives the 8 bytes in between, decoded with the platform charset. A reply of 2 bytes or less,
     * or a timeout, gives the default text.
     */
    public String TelrinixGetFirmwareVersion() {
        String version = FutureThreadPool.ALLATORIxDEMO("");
        byte[] command = {};
        byte[] ret = new byte[256];
        int len = sendAndReceive(command, 1000, ret);
        return len > 2 ? new String(ret, 1, len - 2) : version;
    }

    /**
     * Returns the name read by readPrinterName, which stays empty until a name has been read.
     */
    public String TelrinixGetName() {
        return printerName;
    }

    /**
     * Drops the first byte, and drops the last byte only when it is 0. A 6-byte reply ending in 0
     * gives 4 characters; one ending in any other byte gives 5.
     */
    public String TelrinixGetSerialNumber() {
        String serial = FutureThreadPool.ALLATORIxDEMO("");
        byte[] command = {};
        byte[] ret = new byte[256];
        int len = sendAndReceive(command, 1000, ret);
        if (len > 2) {
            int trim = ret[len - 1] != 0 ? 1 : 2;
            serial = new String(ret, 1, len - trim);
        }
        return serial;
    }

    /**
     * Sends command 21 through the helper library. The copied bytes start after the first byte of
     * the parsed answer and are decoded by bytesToText. A result of 0 or less gives an empty
     * string.
     */
    public String TelrinixGetTSXSN() {
        byte[] sn = new byte[64];
        int len = sendTelrinixCommand((byte) 21, null, 0, sn, 64);
        return len > 0 ? bytesToText(sn, len) : "";
    }

    /**
     * The instance from getInstance needs this before connecting. It can also switch the
     * connection type, but the first listener set stays in place.
     */
    public void TelrinixInitPrinter(int type, Context context, PrinterListener listener) {
        initDevice(type, context, listener);
    }

    /**
     * 根据字节获取ROM版本信息
     * @return null 失败,有值表示ROM
     */
    public byte[] TelrinixReadFirmwareVersion() {
        byte[] command = {};
        byte[] version = new byte[512];
        // Uses the UDP route when available, with a timeout of 200.
        int active = sendAndReceiveUdp(command, 200, version);
        if (active > 0) {
            logDebug(TelrinixTool.ALLATORIxDEMO("") + active + FutureThreadPool.ALLATORIxDEMO("")
                    + bytesToHexString(version, active));
            int start = -1;
            int idx = 0;
            // Finds the first byte 95, then takes the bytes after it up to a 0 byte or the end of
            // the reply: {1, 95, 65, 66, 0} gives {65, 66}. No marker, or nothing after it, gives
            // null.
            for (int n = 0; n < active; n++) {
                if (start >= 0) {
                    if (version[n] == 0) {
                        break;
                    }
                    idx++;
                } else if (version[n] == 95) {
                    start = n;
                }
            }
            if (idx > 0) {
                byte[] firmware = new byte[idx];
                System.arraycopy(version, start + 1, firmware, 0, idx);
                return firmware;
            }
        }
        return null;
    }

    /**
     * The length goes into a single byte, so serials longer than 255 bytes wrap. Null or empty
     * input sends nothing. With flag 10 and no read buffer the command is only queued, so no
     * answer is awaited.
     */
    public void TelrinixSetSerialNumber(byte[] serial) {
        if (serial != null && serial.length > 0) {
            byte[] command = new byte[serial.length + 4];
            command[0] = 29;
            command[1] = 73;
            command[2] = 70;
            command[3] = (byte) serial.length;
            System.arraycopy(serial, 0, command, 4, serial.length);
            sendAndReceive(command, 10, null);
        }
    }

    /**
     * Takes effect on the next openPort of a network port.
     */
    public void TelrinixSetUdpPort(int port) {
        udpPort = port;
    }

    /**
     * Ignored unless the current device is USB.
     */
    public void TelrinixSetVirPrnSwitchSo(boolean valid) {
        if (device != null && device.type() == Type_USB) {
            ((USBPort) device).setVPValid(valid);
        }
    }

    /**
     * Discards up to two replies, one with a wait of 10 and one with the given timeout, so that
     * late answers do not reach the next read. Does nothing without a main thread.
     */
    public void TelrinixWait(int timeout) {
        CommThread thread = commThread;
        if (thread != null) {
            thread.getRetData(10);
            commThread.getRetData(timeout);
        }
    }

    public boolean Aclasfeed() {
        sendBytes(new byte[]{});
        return true;
    }

    /**
     * Threshold conversion at the bitmap's own width. Every pixel is tested with grayBit against
     * GRAYSTD and packed eight per byte, with the leftmost pixel in the high bit, in rows of
     * (width - 1) / 8 + 1 bytes. A null bitmap gives null.
     */
    public byte[] GetBitmapData2(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width - 1) / 8 + 1;
        byte[] data = new byte[height * rowBytes];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] line = new byte[rowBytes];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[width * y + x];
                byte bit = grayBit((0xff0000 & color) >> 16, (0xff00 & color) >> 8, color & 0xff);
                int pos = y * rowBytes + x / 8;
                // Bits are only ORed in, which works because data starts zeroed and each bit is
                // visited once.
                data[pos] |= bit << (7 - x % 8);
                line[x / 8] = data[pos];
            }
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + height + TelrinixTool.ALLATORIxDEMO("") + 0);
        return data;
    }

    /**
     * Gray threshold conversion, scaled down to the paper width.
     * trim: blank runs longer than 20 rows are shortened to 20 rows
     */
    public byte[] GetBitmapData2(Bitmap bitmap, int widthType, boolean trim) {
        if (bitmap == null) {
            return null;
        }
        int maxWidth;
        if (widthType == 0) {
            maxWidth = 384;
        } else {
            maxWidth = 576;
        }
        // A wider bitmap is scaled down to the paper width, keeping the aspect ratio with an
        // integer height: 800 × 300 on 576 dots becomes 576 × 216.
        Bitmap scaled = bitmap.getWidth() > maxWidth
                ? Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true)
                : bitmap;
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        // Rows always take the paper's byte count, 48 or 72, even for narrow images. Positions are
        // counted in bits with a stride of maxWidth.
        int rowBytes = 1 + (maxWidth - 1) / 8;
        byte[] data = new byte[height * rowBytes];
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] line = new byte[rowBytes];
        int removed = 0;
        int blankRows = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[width * y + x];
                byte bit = grayBit((0xff0000 & color) >> 16, (color & 0xff00) >> 8, color & 0xff);
                // Removed rows shift every later row up, so row y is written at row y - removed.
                int rowStart = (y - removed) * maxWidth;
                int pos = (rowStart + x) / 8;
                // maxWidth is a multiple of 8, so (maxWidth × y + x) % 8 equals x % 8.
                data[pos] |= bit << (7 - (maxWidth * y + x) % 8);
                line[x / 8] = data[pos];
                // At each row's last pixel, line holds that row's bytes and decides whether the
                // row is blank.
                if (trim && x == width - 1) {
                    if (isAllZero(line)) {
                        blankRows++;
                        // Trailing blank rows beyond 20 are dropped: 100 rows whose last 50 are
                        // blank end with removed = 30 and 70 rows.
                        if (y == height - 1 && blankRows > 20) {
                            removed += blankRows - 20;
                        }
                    } else {
                        // When a content row follows more than 20 blank rows, the excess blank
                        // rows are removed. The row just written is zeroed and its bytes are
                        // copied that many rows higher, so 30 blank rows followed by content at y
                        // = 30 move the content to row 20.
                        if (blankRows > 20) {
                            blankRows -= 20;
                            Arrays.fill(data, rowStart / 8, pos, (byte) 0);
                            removed += blankRows;
                            System.arraycopy(line, 0, data, (y - removed) * maxWidth / 8, line.length);
                        }
                        blankRows = 0;
                    }
                }
            }
        }
        if (removed > 0) {
            // The trimmed copy keeps only the first height - removed rows.
            byte[] trimmed = new byte[rowBytes * (height - removed)];
            System.arraycopy(data, 0, trimmed, 0, trimmed.length);
            logDebug(TelrinixTool.ALLATORIxDEMO("") + height + FutureThreadPool.ALLATORIxDEMO("") + removed);
            return trimmed;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + height + FutureThreadPool.ALLATORIxDEMO("") + removed);
        return data;
    }

    public boolean canclePagePrint() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * Reads one status byte with a timeout of 1000: bit 0 means paper near end and bit 2 means
     * paper present. Returns false on timeout and leaves status untouched.
     */
    public boolean checkPaperStatus(PaperStatus status) {
        byte[] command = {27, 118};
        byte[] ret = new byte[2];
        if (sendAndReceive(command, 1000, ret) > 0) {
            status.paperNearEnd = (ret[0] & 1) > 0;
            status.paperPresent = (ret[0] & 4) > 0;
            return true;
        }
        return false;
    }

    public int connect(int index) {
        return connect(index, true);
    }

    /**
     * USB only: index picks from a freshly fetched printer list. An index past the end of the
     * list, or a non-USB device, gives -1.
     */
    public int connect(int index, boolean useTelrinixDevice) {
        if (index >= 0 && device.type() == Type_USB) {
            USBPort usb = (USBPort) device;
            List<String> list = new ArrayList<>();
            if (index >= usb.getPrinterList(list)) {
                return -1;
            }
            return connectSelected(list.get(index), useTelrinixDevice);
        }
        return -1;
    }

    /**
     * 根据连接类型进行连接.
     * @return 返回为负数表示连接失败 >= 0 表示成功
     */
    public int connect(String address) {
        // Dispatches by device type. With no device, or a type not listed here, it returns -1.
        if (device != null) {
            int type = device.type();
            if (type == Type_SerialPort) {
                // Serial defaults to 115200 baud and mode 0.
                return this.connect(address, 115200, 0);
            }
            if (type == Type_USB) {
                // USB always enables the helper device on this path.
                return this.connectSelected(address, true);
            }
            if (type == Type_Ethernet || type == Type_WiFi) {
                int port = 9100;
                // An address holding the separator is split into host and port, and a non-numeric
                // port throws NumberFormatException. Without a separator, port 9100 is used.
                if (address != null && address.contains(TelrinixTool.ALLATORIxDEMO(""))) {
                    String[] at = address.split(FutureThreadPool.ALLATORIxDEMO(""));
                    String name = at[0];
                    port = Integer.valueOf(at[1]);
                    address = name;
                }
                return this.connect(address, port);
            }
            if (type == Type_BlueTooth) {
                return this.connectBluetooth(address);
            }
        }
        return -1;
    }

    /**
     * 连接网络打印机.
     * @param ip 需要连接的打印机.
     * @param port 通讯端口.
     * @return 返回0成功, 非0失败
     */
    public int connect(String ip, int port) {
        // Works only for WiFi or Ethernet. Any non-zero result from openPort is logged and
        // returned.
        if (this.device.type() != Type_WiFi && this.device.type() != Type_Ethernet) {
            return -1;
        }
        int result = openPort(String.format(TelrinixTool.ALLATORIxDEMO(""), ip, port));
        if (result != 0) {
            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + ip + TelrinixTool.ALLATORIxDEMO("") + port
                    + FutureThreadPool.ALLATORIxDEMO(""));
            return result;
        }
        logDebug(TelrinixTool.ALLATORIxDEMO("") + ip +
                FutureThreadPool.ALLATORIxDEMO("") + TelrinixTool.ALLATORIxDEMO("") + result);
        return result;
    }

    /**
     * 连接串口打印机
     * @return 返回0成功, 非0失败
     */
    public int connect(String serialPort, int baudRate, int mode) {
        // Serial only. Port name, baud rate and mode are joined by a format string and handed to
        // openPort.
        if (this.device.type() != Type_SerialPort) {
            return -1;
        }
        String param = String.format(TelrinixTool.ALLATORIxDEMO(""), serialPort, baudRate, mode);
        int result = openPort(param);
        if (result != 0) {
            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + param + TelrinixTool.ALLATORIxDEMO(""));
            return result;
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + param +
                TelrinixTool.ALLATORIxDEMO("")
                + FutureThreadPool.ALLATORIxDEMO("") + result);
        return result;
    }

    public int connect(String uSbName, String Session, String producer) {
        return -1;
    }

    /**
     * The mode is sent as it is, so pass FullCut, PartialCut, FeedFullCut or FeedPartialCut; feed
     * becomes the fourth byte. Like the other setters, it returns true once the bytes are queued
     * on the main thread, not once the printer has cut.
     */
    public boolean cutPaper(int mode, int feed) {
        return sendAndReceive(new byte[]{29, 86, (byte) mode, (byte) feed}, 0, null) == 0;
    }

    /**
     * Closes with the optional closing echo and always returns 0.
     */
    public int disconnect() {
        closeDevices(true);
        return 0;
    }

    public boolean downloadBitmaps(Bitmap[] bitmaps) {
        if (bitmaps != null && bitmaps.length != 0) {
            int count = bitmaps.length;
            byte[] header = new byte[4];
            header[0] = 28;
            header[1] = 113;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The count goes into a single byte, so more than 255 bitmaps wrap.
            header[2] = (byte) count;
            stream.write(header, 0, 3);
            for (int i = 0; i < count; i++) {
                Bitmap bitmap = bitmaps[i];
                int width;
                int height;
                // A null bitmap adds a 0 × 0 header and no data, because the column loop never
                // runs.
                if (bitmap == null) {
                    width = 0;
                    height = 0;
                } else {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
                // Width is capped at 1023 dots and height at 288, then both are cut down to whole
                // bytes. A 100 × 50 image gives xBytes 12 (96 columns) and yBytes 6 (48 rows).
                if (width > 1023) {
                    width = 1023;
                }
                if (height > 288) {
                    height = 288;
                }
                int xBytes = width / 8;
                int yBytes = height / 8;
                if (width % 8 != 0) {
                    width = xBytes * 8;
                }
                if (height % 8 != 0) {
                    height = yBytes * 8;
                }
                // The size header holds the width in bytes, then the height in bytes, each as a
                // low byte followed by a high byte.
                header[0] = (byte) (xBytes % 256);
                header[1] = (byte) (xBytes / 256);
                header[2] = (byte) (yBytes % 256);
                header[3] = (byte) (yBytes / 256);
                stream.write(header, 0, 4);
                byte[] column = new byte[yBytes];
                int[] pixels = new int[height + 8];
                // Data is column-major: each column gives yBytes bytes from top to bottom, with
                // the top pixel in the high bit. The 96 columns of 6 bytes in the example above
                // make 576 bytes.
                for (int x = 0; x < width; x++) {
                    bitmap.getPixels(pixels, 0, 1, x, 0, 1, height);
                    for (int y = 0; y < height; y += 8) {
                        for (int k = 0; k < 8; k++) {
                            int index = y + k;
                            // Uses the same colour rule as bitmapToBytes: only 0 and -1 count as
                            // blank.
                            if (pixels[index] != 0 && pixels[index] != -1) {
                                column[y / 8] |= 128 >> k;
                            } else {
                                column[y / 8] = (byte) (~(128 >> k) & column[y / 8]);
                            }
                        }
                    }
                    stream.write(column, 0, yBytes);
                }
            }
            // All images go out together in a single write.
            return sendAndReceive(stream.toByteArray(), 0, null) == 0;
        }
        return false;
    }

    public boolean enter() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean enterChineseMode(boolean enable) {
        return sendAndReceive(enable ? new byte[]{} : new byte[]{}, 0, null) == 0;
    }

    public boolean enterNextLine() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean enterPageMode() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean enterStandardMode() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean exitPageMode() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean feed(int lineCount) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * The line count is sent in a single byte, so counts above 255 wrap.
     */
    public boolean feedLines(int lines) {
        return sendAndReceive(new byte[]{27, 100, (byte) lines}, 0, null) == 0;
    }

    public int getConnectType() {
        return connectType;
    }

    public ArrayList<String> getPrintListNew1() {
        ArrayList<String> list = new ArrayList<>();
        getPrinterList(list);
        return list;
    }

    /**
     * 获取打印机列表
     * @return >0为获取列表个数
     */
    public int getPrinterList(List<String> list) {
        // Only serial, USB and Bluetooth ports can list printers. Network and wireless types
        // return 0 and leave list untouched.
        int type = device.type();
        if (type == Type_SerialPort) {
            return ((SerialPort) device).getPrinterList(list);
        }
        if (type == Type_USB) {
            return ((USBPort) device).getPrinterList(list);
        }
        if (type == Type_BlueTooth) {
            return ((BlueTooth) device).getPrinterList(list);
        }
        return 0;
    }

    /**
     * Fills only the first list in the array. A null or empty array gives 0.
     */
    public int getPrinterList1(List<String>[] lists) {
        return lists != null && lists.length > 0 ? getPrinterList(lists[0]) : 0;
    }

    public List<String> getPrinterListNew() {
        ArrayList<String> sa = new ArrayList<>();
        getPrinterList(sa);
        return sa;
    }

    public String getSdkVersion() {
        return "";
    }

    /**
     * Waits with a timeout of 1000 for one status byte and decodes it with applyStatusByte. That
     * method only raises flags, so a reused status keeps its old errors. On timeout it returns
     * false and changes nothing.
     */
    public boolean getStatus(PrinterStatus status) {
        byte[] command = {};
        byte[] ret = new byte[2];
        int len = sendAndReceive(command, 1000, ret);
        boolean ok = false;
        if (len > 0) {
            applyStatusByte(status, ret[0]);
            ok = true;
        }
        if (!ok) {
            logDebug(FutureThreadPool.ALLATORIxDEMO(""));
        }
        return ok;
    }

    public boolean initPrinter() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * 是否已连接设备
     */
    public boolean isConnect() {
        boolean ready = false;
        if (device != null)
            ready = device.isReady();
        return ready;
    }

    public boolean moveToNextTab() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean openDrawer(int drawer) {
        // Default pulse: 60 on, 255 off.
        return openDrawer(drawer, 60, 255);
    }

    public boolean openDrawer(int drawer, int onTime, int offTime) {
        // Drawer 0 is sent as 48 and drawer 1 as 49.
        return sendAndReceive(new byte[]{27, 112, (byte) (drawer + 48), (byte) onTime, (byte) offTime}, 0, null) == 0;
    }

    public boolean partialCutPaper() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean printBarcode(int type, String content) {
        // Each char is cut to its low 8 bits and the length to one byte, so content must be
        // single-byte text shorter than 256 chars. Null content throws. CODE128 (8) goes out as
        // 73.
        byte[] command = new byte[content.length() + 4];
        command[0] = 29;
        command[1] = 107;
        command[2] = (byte) (type + 65);
        command[3] = (byte) content.length();
        for (int i = 0; i < content.length(); i++) {
            command[i + 4] = (byte) content.charAt(i);
        }
        return sendAndReceive(command, 0, null) == 0;
    }

    public void printBitmap(Bitmap bm) {
        printBmp(bm, 0);
    }

    public boolean printBitmap(Bitmap bm, int rasterMode) {
        // Bitmaps wider than 384 dots use the 576-dot path, where anything wider still is clipped.
        // Narrower ones use 384 dots, left aligned.
        int widthType = bm.getWidth() > 384 ? 1 : 0;
        int maxWidth = widthType != 0 ? 576 : 384;
        byte[] arrays = buildRasterData(bm, widthType, rasterMode, 0);
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    public boolean printBitmap(Bitmap bm, int widthMode, int alignMode) {
        int maxWidth = widthMode == 0 ? 384 : 576;
        byte[] arrays = buildRasterData(bm, widthMode, 0, 0, alignMode);
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    public boolean printBitmap(Bitmap bm, int rasterMode, int widthMode, int deltaLine) {
        int maxWidth = widthMode == 0 ? 384 : 576;
        byte[] arrays = buildRasterData(bm, widthMode, rasterMode, 0);
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    /** print dithered image */
    public boolean printBitmap1(Bitmap bm, int rasterMode) {
        int widthType = bm.getWidth() > 384 ? 1 : 0;
        int maxWidth = widthType != 0 ? 576 : 384;
        byte[] arrays = buildRasterData(bm, widthType, rasterMode, 1);
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    /** print gray image */
    public boolean printBitmap2(Bitmap bm, int rasterMode) {
        int widthType = bm.getWidth() > 384 ? 1 : 0;
        int maxWidth = widthType != 0 ? 576 : 384;
        byte[] arrays = buildRasterData(bm, widthType, rasterMode, 2);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    /**
     * Uses buildBlockList's 48-row bands. writeData queues every list entry separately rather than
     * as one chunk list.
     */
    public boolean printBitmapLabel(Bitmap bm, int mode) {
        writeData(buildBlockList(bm, bm.getWidth() > 384 ? 1 : 0, mode));
        return true;
    }

    /**
     * dataType picks the converter as documented on buildRasterData. alignMode affects only
     * dataType 0.
     */
    public boolean printBitmapNew(Bitmap bm, int widthMode, int dataType, int alignMode) {
        int maxWidth = widthMode == 0 ? 384 : 576;
        byte[] arrays = buildRasterData(bm, widthMode, 0, dataType, alignMode);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
        return true;
    }

    /**
     * 发送图片打印命令
     * bm 为Bitmap对象, mode: 1 = gray threshold, 2 = dithered, other = plain pixels
     */
    public void printBmp(Bitmap bm, int mode) {
        // The chunk width has to match the raster width, and here both come from the bitmap's
        // width, so chunks fall on band edges.
        int maxWidth = bm.getWidth();
        byte[] arrays = buildRasterImage(bm, mode);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + arrays.length);
        sendPageChunks(arrays, maxWidth);
    }

    public boolean printMoveToNextBlackTag() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean printPageData() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean printPageMoveToNextBlackTag() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean printPresetBitmap(int index, int mode) {
        return sendAndReceive(new byte[]{28, 112, (byte) index, (byte) mode}, 0, null) == 0;
    }

    public boolean printTestPage() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean resetLineSpace() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /** Prints the bitmap in 24-dot bit image bands. */
    public boolean selectBitmapMode(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // The three-byte buffer first carries a two-byte command with a 0 third byte. It is
            // then reused for the 24 dots of each column.
            byte[] column = new byte[3];
            column[0] = 27;
            column[1] = 51;
            if (sendAndReceive(column, 0, null) != 0) {
                return false;
            }
            column[0] = 0;
            column[1] = 0;
            column[2] = 0;
            // Band header, with the width in dots given as a low byte then a high byte.
            byte[] command = {27, 42, 33, (byte) (bitmap.getWidth() % 256), (byte) (bitmap.getWidth() / 256)};
            int band = 0;
            // height / 24 + 1 bands are sent. A 50-row image gives 3 bands with rows 50 to 71
            // blank, and a height divisible by 24 gets one extra blank band.
            while (band < bitmap.getHeight() / 24 + 1) {
                if (sendAndReceive(command, 0, null) != 0) {
                    return false;
                }
                int x = 0;
                while (x < bitmap.getWidth()) {
                    for (int dot = 0; dot < 24; dot++) {
                        int y = band * 24 + dot;
                        if (y < bitmap.getHeight()) {
                            int pixel = bitmap.getPixel(x, y);
                            if (pixel != 0 && pixel != -1) {
                                // Each dot adds its own bit exactly once, so the addition acts
                                // like OR. Dot 0 of a band is the high bit of the first byte.
                                column[dot / 8] += (byte) (128 >> dot % 8);
                            }
                        }
                    }
                    // Every column is its own 3-byte write, and any failed queue stops the print
                    // with false.
                    if (sendAndReceive(column, 0, null) != 0) {
                        return false;
                    }
                    column[0] = 0;
                    column[1] = 0;
                    x++;
                    column[2] = 0;
                }
                band++;
                // enterNextLine's result is ignored.
                enterNextLine();
            }
            return true;
        }
        return false;
    }

    public boolean selectPrinter() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean selectVFD() {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * Queues the whole list on the main thread. Returns 0 when queued, and -1 when there is no
     * thread or the list is null.
     */
    public synchronized int sendAndReceive(ArrayList<byte[]> arrayList) {
        int result = -1;
        CommThread thread = commThread;
        if (thread != null && arrayList != null) {
            result = 0;
            thread.appendData(arrayList);
        }
        return result;
    }

    /**
     * Core send path. flag serves as both the switch and the timeout: with flag > 0 and a read
     * buffer, the method writes, waits up to flag for an answer and returns the number of bytes
     * copied. Otherwise it only queues and returns 0. Without a main thread it returns -1. Being
     * synchronized, one caller's request and answer never interleave with another's.
     */
    public synchronized int sendAndReceive(byte[] write, int flag, byte[] read) {
        int result = -1;
        CommThread thread = commThread;
        if (thread != null) {
            // pendingReads counts earlier timeouts. Each new read first drains one of them and
            // lowers the count.
            if ((pendingReads > 0) && (read != null) && (flag > 0)) {
                thread.getRetData(10);//drop an answer that came late
                pendingReads--;
            }
            // A null write only reads, as sendWithRetry does for its extra read.
            if (write != null) {
                if (flag > 0 && read != null) {
                    commThread.writeData(write, true);
                } else {
                    commThread.appendData(write, flag > 0);
                }
            }
            if ((read != null) && (flag > 0)) {
                byte[] rsp = commThread.getRetData(flag);
                if (rsp != null) {
                    int len;
                    // Answers are cut to read.length: a 5-byte answer into a 2-byte buffer returns
                    // 2.
                    if (rsp.length > read.length) {
                        len = read.length;
                    } else {
                        len = rsp.length;
                    }
                    System.arraycopy(rsp, 0, read, 0, len);
                    return len;
                }
                // A timeout is counted in pendingReads and reported as Err_ReadData.
                pendingReads++;
                logDebug(TelrinixTool.ALLATORIxDEMO("") + pendingReads);
                return Err_ReadData;
            }
            result = 0;
        }
        return result;
    }

    /**
     * Sends the position as two bytes, low then high: 300 gives 44, 1.
     */
    public boolean setAbsolutePosition(int position) {
        return sendAndReceive(new byte[]{27, 36, (byte) (position % 256), (byte) (position / 256)}, 0, null) == 0;
    }

    public boolean setAlignMode(int mode) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * Enabling sets only bit 2 of the argument byte; disabling sends 0.
     */
    public boolean setAutoUploadStatus(boolean enable) {
        byte[] command = new byte[3];
        command[0] = 29;
        command[1] = 97;
        if (enable) {
            command[2] |= 4;
        }
        return sendAndReceive(command, 0, null) == 0;
    }

    public boolean setBarcodeDotSize(int size) {
        // Sizes outside 2 to 6 return false without sending anything.
        return size >= 2 && size <= 6 && sendAndReceive(new byte[]{29, 119, (byte) size}, 0, null) == 0;
    }

    public boolean setBarcodeHRIPosition(int position) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setBarcodeHeight(int height) {
        return sendAndReceive(new byte[]{29, 104, (byte) height}, 0, null) == 0;
    }

    public boolean setBasicCalculatePitch(int x, int y) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setBlodMode(boolean enable) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setCharSpace(int space) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setCharacterCode(int code) {
        return sendAndReceive(new byte[]{27, 116, (byte) code}, 0, null) == 0;
    }

    public boolean setChineseCharSpace(int left, int right) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * The flag bits 4, 8 and 0x80 combine: double width plus underline gives 0x84.
     */
    public boolean setChinesePrintMode(boolean doubleWidth, boolean doubleHeight, boolean underLine) {
        byte[] command = new byte[3];
        command[0] = 28;
        command[1] = 33;
        if (doubleWidth) {
            command[2] |= 4;
        }
        if (doubleHeight) {
            command[2] |= 8;
        }
        if (underLine) {
            command[2] |= 0x80;
        }
        return sendAndReceive(command, 0, null) == 0;
    }

    /**
     * Enabling sends 14 as the second byte; disabling sends 20.
     */
    public boolean setDoubleWidthMode(boolean enable) {
        byte[] command = {27, 14};
        command[1] = (byte) (enable ? 14 : 20);
        return sendAndReceive(command, 0, null) == 0;
    }

    public void setDownLoadListener(PrinterDownLoadListener listener) {
        this.downLoadListener = listener;
    }

    /**
     * Sends the time as two bytes, low then high.
     */
    public boolean setEnterSleepIdleTime(int time) {
        return sendAndReceive(new byte[]{27, 56, (byte) (time % 256), (byte) (time / 256)}, 0, null) == 0;
    }

    public boolean setFontEnlarge(int width, int height) {
        return sendAndReceive(new byte[]{}, 0,
                null) == 0;
    }

    public boolean setInversionMode(boolean enable) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setKeyboardEnable(boolean enable) {
        // The last byte is 1 to disable and 0 to enable.
        return sendAndReceive(new byte[]{27, 99, 53, (byte) (!enable ? 1 : 0)}, 0, null) == 0;
    }

    public boolean setLeftMargin(int margin) {
        return sendAndReceive(new byte[]{29, 76, (byte) (margin % 256), (byte) (margin / 256)}, 0, null) == 0;
    }

    public boolean setLineSpace(int space) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setPageModePrintArea(int x, int y, int width, int height) {
        // Sends four 16-bit values, each low then high, for x, y, width and height.
        return sendAndReceive(new byte[]{27, 87, (byte) (x % 256), (byte) (x / 256), (byte) (y % 256),
                (byte) (y / 256), (byte) (width % 256), (byte) (width / 256), (byte) (height % 256),
                (byte) (height / 256)}, 0, null) == 0;
    }

    public boolean setPageModePrintDirection(int direction) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setPageModeRelativeVerticalPosition(int position) {
        return sendAndReceive(new byte[]{29, 92, (byte) (position % 256), (byte) (position / 256)}, 0, null) == 0;
    }

    public boolean setPageModeVerticalPosition(int position) {
        return sendAndReceive(new byte[]{29, 36, (byte) (position % 256), (byte) (position / 256)}, 0, null) == 0;
    }

    /**
     * Below 7, a six-byte form carries the contrast in byte 4 and a 0 in byte 5. From 7 up, a
     * seven-byte form puts 1 in byte 5 and the contrast in byte 6. Both go through sendBytes,
     * which waits briefly for a reply, and the method always returns true.
     */
    public boolean setPrintContrast(int contrast) {
        byte[] command;
        if (contrast < 7) {
            command = new byte[6];
            command[0] = 29;
            command[1] = 40;
            command[2] = 1;
            command[3] = 75;
            command[4] = (byte) contrast;
        } else {
            command = new byte[7];
            command[0] = 29;
            command[1] = 40;
            command[2] = 75;
            command[5] = 1;
            command[6] = (byte) contrast;
        }
        sendBytes(command);
        return true;
    }

    public boolean setPrintContrastReceipt(int contrast) {
        sendBytes(new byte[]{29, 40, 75, (byte) contrast});
        return true;
    }

    /**
     * Bits 8, 0x10, 0x20 and 0x80 stand for font, double height, double width and underline; all
     * four together give 0xB8.
     */
    public boolean setPrintMode(boolean font, boolean doubleHeight, boolean doubleWidth, boolean underLine) {
        byte[] command = new byte[3];
        command[0] = 27;
        command[1] = 33;
        if (font) {
            command[2] |= 8;
        }
        if (doubleHeight) {
            command[2] |= 0x10;
        }
        if (doubleWidth) {
            command[2] |= 0x20;
        }
        if (underLine) {
            command[2] |= 0x80;
        }
        return sendAndReceive(command, 0, null) == 0;
    }

    /**
     * Maps speed values to codes. 185 and 225 both give 12, and any speed not listed sends 0, the
     * same code as 120. Always returns true.
     */
    public boolean setPrintSpeed(int speed) {
        byte[] command = new byte[3];
        command[0] = 29;
        command[1] = 69;
        switch (speed) {
            case 60:
                command[2] = 6;
                break;
            case 70:
                command[2] = 2;
                break;
            case 80:
                command[2] = 5;
                break;
            case 90:
                command[2] = 4;
                break;
            case 100:
                command[2] = 1;
                break;
            case 110:
                command[2] = 3;
                break;
            case 120:
                command[2] = 0;
                break;
            case 130:
                command[2] = 9;
                break;
            case 140:
                command[2] = 8;
                break;
            case 150:
                command[2] = 7;
                break;
            case 165:
                command[2] = 10;
                break;
            case 180:
                command[2] = 11;
                break;
            case 185:
                command[2] = 12;
                break;
            case 225:
                command[2] = 12;
                break;
            case 260:
                command[2] = 13;
                break;
            default:
                break;
        }
        sendBytes(command);
        return true;
    }

    public boolean setPrinterOnOffLine(boolean online) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    public boolean setPrinterParameters(int maxDots, int heatTime, int heatInterval) {
        return sendAndReceive(new byte[]{27, 55, (byte) maxDots, (byte) heatTime, (byte) heatInterval}, 0, null) == 0;
    }

    public boolean setRelativePosition(int position) {
        return sendAndReceive(new byte[]{27, 92, (byte) (position % 256), (byte) (position / 256)}, 0, null) == 0;
    }

    public boolean setReverseMode(boolean enable) {
        return sendAndReceive(new byte[]{}, 0, null) == 0;
    }

    /**
     * At most 32 positions are sent, followed by a 0 terminator. Null gives false.
     */
    public boolean setTabsPosition(byte[] positions) {
        if (positions == null) {
            return false;
        }
        int length = positions.length;
        if (length > 32) {
            length = 32;
        }
        byte[] command = new byte[length + 3];
        command[0] = 27;
        command[1] = 68;
        for (int i = 0; i < length; i++) {
            command[i + 2] = positions[i];
        }
        command[length + 2] = 0;
        return sendAndReceive(command, 0, null) == 0;
    }

    public boolean setUnderLineMode(int mode) {
        return sendAndReceive(new byte[]{27, 45, (byte) mode}, 0, null) == 0;
    }

    /**
     * 固件升级
     * @return 1000 成功, 1001 失败, -1 未连接
     */
    public int updatePrinter(String path) {
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + path + TelrinixTool.ALLATORIxDEMO("") + firmwareOk);
        if (!isConnect()) {
            return -1;
        }
        // Network ports keep the UDP thread and stop only the main one, so packets go over UDP.
        // Other ports keep their thread but switch its flag off.
        boolean useUdp = netDevice != null;
        if (useUdp) {
            stopThreads(true);
        } else {
            setCommFlagStatus(false);
        }
        // updating stays set for the whole download and is cleared at the end of every path that
        // returns a result.
        updating = true;
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        byte[] resetCommand = {};
        if (lastAddress != null) {
            logDebug(FutureThreadPool.ALLATORIxDEMO("") + lastAddress);
        }
        int count = file.TelrinixOpen(path, 3);
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + count);
        int result;
        // count is the number of packets; 0 or less fails with 1001.
        if (count > 0) {
            // Network packets are 259 bytes and others 302. The raw flag is 1 only for network
            // ports.
            int packetSize = netDevice != null ? 259 : 302;
            file.TelrinixSetRawFlag(netDevice != null ? 1 : 0);
            byte[] packet = new byte[packetSize * 1];
            // Drains replies left over from normal printing before the first packet.
            TelrinixWait(5);
            int packetPos = 0;
            int index = 0;
            int lastPercent = -1;
            result = 1000;
            while (index < count) {
                packetFailed:
                {
                    // A lost connection fails the download, unless it happens on the last packet,
                    // which is still attempted.
                    if (!isConnect()) {
                        if (index != count - 1) {
                            Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + count + FutureThreadPool.ALLATORIxDEMO("")
                                    + index);
                            break packetFailed;
                        }
                        Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + count + FutureThreadPool.ALLATORIxDEMO("")
                                + index);
                    }
                    byte[] sendData = file.TelrinixGetSendData();
                    int sendLen;
                    if (sendData == null) {
                        sendLen = 0;
                    } else {
                        sendLen = sendData.length;
                    }
                    logDebug(TelrinixTool.ALLATORIxDEMO("") + index + FutureThreadPool.ALLATORIxDEMO("") + count
                            + TelrinixTool.ALLATORIxDEMO("") + sendLen + FutureThreadPool.ALLATORIxDEMO("")
                            + bytesToHexString(sendData, sendLen));
                    if (sendData != null) {
                        if (index > 0) {
                            // index % 1 is always 0, so each packet is sent as soon as it is
                            // appended, and packetPos goes back to 0 after every send.
                            int remain = index % 1;
                            System.arraycopy(sendData, 0, packet, packetPos, sendLen);
                            packetPos += sendLen;
                            if (remain != 0 && index != count - 1) {
                                index++;
                                continue;
                            }
                        }
                        // Later packets get up to six sends, 50 ms apart after failures. Packet 0
                        // is sent once and its reply is not checked. A failing packet among the
                        // last two is cleared from the buffer and counted as sent.
                        int tries = 6;
                        while (true) {
                            int left = tries - 1;
                            if (tries > 0) {
                                if (!checkStatusReply(index == 0 ? sendData : packet) && index != 0) {
                                    Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + index
                                            + FutureThreadPool.ALLATORIxDEMO("") + left);
                                    if (index < count - 2) {
                                        try {
                                            Thread.sleep(50L);
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        tries = left;
                                        continue;
                                    }
                                    Arrays.fill(packet, (byte) 0);
                                }
                                packetPos = 0;
                            }
                            // left falls below 0 only after six failed sends of a later packet,
                            // which fails the whole download.
                            if (left < 0) {
                                Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + index);
                                if (index != 0) {
                                    break packetFailed;
                                }
                                result = 1001;
                            }
                            break;
                        }
                    }
                    if (index == 0 || firmwareOk && index == 3) {
                        // wait for the printer to restart into download mode
                        int attempts = 5;
                        // Makes up to five attempts. USB ports switch mode, close and reopen
                        // through resetAndWait, wait up to 300 × 100 ms for readiness, resend the
                        // first packet and stop. With firmwareOk, each attempt waits 15 s and
                        // checks, with no early stop. Otherwise a passing check stops the loop,
                        // and a failing one waits 10 s and resets.
                        while (attempts-- > 0) {
                            try {
                                // Ports that are neither network nor USB send the reset command.
                                // With no UDP thread, sendAndReceiveUdp falls back to the main
                                // thread here.
                                if (!useUdp && this.device != null && this.device.type() != Type_USB) {
                                    sendAndReceiveUdp(resetCommand, 0, null);
                                }
                                if (this.device != null && this.device.type() == Type_USB) {
                                    Thread.sleep(100L);
                                    USBPort usb = (USBPort) this.device;
                                    logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                                    usb.changePecr(true);
                                    resetAndWait(false);
                                    logDebug(TelrinixTool.ALLATORIxDEMO(""));
                                    Thread.sleep(1000L);
                                    int waits = 300;
                                    while (waits-- > 0) {
                                        if (this.device != null && this.device.isReady()) {
                                            break;
                                        }
                                        Thread.sleep(100L);
                                    }
                                    boolean ok = checkStatusReply(sendData);
                                    logDebug(FutureThreadPool.ALLATORIxDEMO("") + ok);
                                    break;
                                }
                                if (firmwareOk) {
                                    Thread.sleep(15000L);
                                    boolean ok = checkStatusReply(sendData);
                                    logDebug(TelrinixTool.ALLATORIxDEMO("") + ok + FutureThreadPool.ALLATORIxDEMO("")
                                            + attempts);
                                } else {
                                    Thread.sleep(1000L);
                                    boolean ok = checkStatusReply(sendData);
                                    logDebug(TelrinixTool.ALLATORIxDEMO("") + ok + FutureThreadPool.ALLATORIxDEMO("")
                                            + attempts);
                                    if (ok) {
                                        break;
                                    }
                                    Thread.sleep(10000L);
                                    resetAndWait(useUdp);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        logDebug(TelrinixTool.ALLATORIxDEMO(""));
                    }
                    int done = index + 1;
                    int percent = done * 100 / count;
                    // Progress is reported only when the whole percent changes, and percent 0 is
                    // shown as 1, so a running download never reports the 0 used for failure. With
                    // 300 packets, packet 0 reports 1 and packet 2 reports the real 1.
                    if (lastPercent != percent && (printerListener != null || this.downLoadListener != null)) {
                        int shown;
                        if (percent == 0) {
                            shown = 1;
                        } else {
                            shown = percent;
                        }
                        logDebug(FutureThreadPool.ALLATORIxDEMO("") + percent + TelrinixTool.ALLATORIxDEMO("") + done
                                + FutureThreadPool.ALLATORIxDEMO("") + count);
                        if (printerListener != null) {
                            printerListener.onDownLoadProgressChanged(shown, true);
                        }
                        if (downLoadListener != null) {
                            downLoadListener.onDownLoadProgressChanged(shown, true);
                        }
                        lastPercent = percent;
                    }
                    index++;
                    continue;
                }
                // Only break packetFailed leads here.
                result = 1001;
                break;
            }
            file.TelrinixClose();
        } else {
            Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + path);
            result = 1001;
        }
        // On failure, both listeners receive (0, false) on the calling thread.
        if (result == 1001) {
            if (printerListener != null) {
                printerListener.onDownLoadProgressChanged(0, false);
            }
            if (this.downLoadListener != null) {
                logDebug(TelrinixTool.ALLATORIxDEMO(""));
                this.downLoadListener.onDownLoadProgressChanged(0, false);
            }
        }
        updating = false;
        return result;
    }

    public int updatePrinterDirect(String path) {
        if (!isConnect()) {
            return -1;
        }
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + path);
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        // Opens the file with 6 instead of 3 and writes each packet without waiting for an answer,
        // 50 ms apart. The thread flag is off during the transfer and back on afterwards.
        int count = file.TelrinixOpen(path, 6);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + count);
        if (count > 0) {
            setCommFlagStatus(false);
            // lastPercent starts at 0, so the first report comes at 1 percent.
            int lastPercent = 0;
            for (int index = 0; index < count; index++) {
                byte[] data = file.TelrinixGetSendData();
                if (data != null) {
                    try {
                        writeData(data);
                        Thread.sleep(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int done = index + 1;
                    int percent = done * 100 / count;
                    if (lastPercent != percent && (printerListener != null || this.downLoadListener != null)) {
                        logDebug(FutureThreadPool.ALLATORIxDEMO("") + percent + TelrinixTool.ALLATORIxDEMO("") + done
                                + FutureThreadPool.ALLATORIxDEMO("") + count);
                        if (printerListener != null) {
                            printerListener.onDownLoadProgressChanged(percent, true);
                        }
                        if (downLoadListener != null) {
                            downLoadListener.onDownLoadProgressChanged(percent, true);
                        }
                        lastPercent = percent;
                    }
                } else {
                    // A null packet is logged and skipped, and the download still returns 0.
                    Log.e(EMPTY_TEXT, TelrinixTool.ALLATORIxDEMO("") + index + FutureThreadPool.ALLATORIxDEMO("")
                            + count);
                }
            }
            file.TelrinixClose();
            setCommFlagStatus(true);
            return 0;
        }
        return -1;
    }

    public int updatePrinterNew(String path) {
        logDebug(FutureThreadPool.ALLATORIxDEMO("") + path);
        if (!isConnect()) {
            return -1;
        }
        boolean useUdp = netDevice != null;
        if (useUdp) {
            stopThreads(true);
        } else {
            setCommFlagStatus(false);
        }
        updating = true;
        TelrinixPrinterFile file = TelrinixPrinterFile.getInstance();
        byte[] resetCommand = {};
        int count = file.TelrinixOpen(path, 3);
        logDebug(TelrinixTool.ALLATORIxDEMO("") + count);
        int result;
        if (count > 0) {
            // Uses a fixed 302-byte buffer on every port. Unlike updatePrinter, every later packet
            // must pass its check, the buffer is cleared after each send, and the restart wait
            // follows packet 0 only.
            byte[] packet = new byte[302];
            int packetPos = 0;
            int index = 0;
            int lastPercent = 0;
            result = 1000;
            while (index < count) {
                int lastIndex = count - 1;
                lastPacket:
                {
                    // A drop on the last packet skips straight to the 100 percent report and
                    // result 1000.
                    if (index != lastIndex || isConnect()) {
                        packetFailed:
                        {
                            if (isConnect()) {
                                byte[] sendData = file.TelrinixGetSendData();
                                int sendLen;
                                if (sendData == null) {
                                    sendLen = 0;
                                } else {
                                    sendLen = sendData.length;
                                }
                                logDebug(FutureThreadPool.ALLATORIxDEMO("") + index + TelrinixTool.ALLATORIxDEMO("")
                                        + count + FutureThreadPool.ALLATORIxDEMO("") + sendLen
                                        + TelrinixTool.ALLATORIxDEMO("") + bytesToHexString(sendData, sendLen));
                                if (sendData != null) {
                                    if (index > 0) {
                                        int remain = index % 1;
                                        System.arraycopy(sendData, 0, packet, packetPos, sendLen);
                                        packetPos += sendLen;
                                        if (remain != 0 && index != lastIndex) {
                                            index++;
                                            continue;
                                        }
                                    }
                                    int tries = 6;
                                    while (true) {
                                        int left = tries - 1;
                                        if (tries > 0) {
                                            if (!checkStatusReply(index == 0 ? sendData : packet) && index != 0) {
                                                Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + index
                                                        + TelrinixTool.ALLATORIxDEMO("") + left);
                                                try {
                                                    Thread.sleep(50L);
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                                tries = left;
                                                continue;
                                            }
                                            Arrays.fill(packet, (byte) 0);
                                            packetPos = 0;
                                        }
                                        // left falls below 0 only after six failed sends of a
                                        // later packet, and that fails the download. Packet 0 is
                                        // sent once and its reply is not checked.
                                        if (left < 0) {
                                            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + index);
                                            if (index != 0) {
                                                break packetFailed;
                                            }
                                            result = 1001;
                                        }
                                        break;
                                    }
                                }
                                if (index == 0) {
                                    // wait for the printer to restart into download mode
                                    int attempts = 5;
                                    while (attempts-- > 0) {
                                        try {
                                            if (!useUdp && this.device != null && this.device.type() != Type_USB) {
                                                sendAndReceiveUdp(resetCommand, 0, null);
                                            }
                                            if (this.device != null && this.device.type() == Type_USB) {
                                                USBPort usb = (USBPort) this.device;
                                                logDebug(TelrinixTool.ALLATORIxDEMO(""));
                                                usb.changePecr(true);
                                                resetAndWait(false);
                                                logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                                                Thread.sleep(1000L);
                                                int waits = 300;
                                                while (true) {
                                                    // Waits up to 300 × 100 ms for the reopened USB
                                                    // port, then resends packet 0 once, whether or not
                                                    // the port became ready.
                                                    if (waits-- <= 0 || this.device != null && this.device.isReady()) {
                                                        boolean ok = checkStatusReply(sendData);
                                                        logDebug(TelrinixTool.ALLATORIxDEMO("") + ok);
                                                        break;
                                                    }
                                                    Thread.sleep(100L);
                                                }
                                                break;
                                            }
                                            Thread.sleep(1000L);
                                            boolean ok = checkStatusReply(sendData);
                                            logDebug(FutureThreadPool.ALLATORIxDEMO("") + ok
                                                    + TelrinixTool.ALLATORIxDEMO("") + attempts);
                                            // A failing check waits 10 s, resets and tries again,
                                            // up to five attempts. A passing check, or any
                                            // exception, ends the wait.
                                            if (!ok) {
                                                Thread.sleep(10000L);
                                                resetAndWait(useUdp);
                                                continue;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                                }
                                int done = index + 1;
                                int percent = done * 100 / count;
                                if (lastPercent != percent && (printerListener != null || this.downLoadListener != null)) {
                                    logDebug(TelrinixTool.ALLATORIxDEMO("") + percent
                                            + FutureThreadPool.ALLATORIxDEMO("") + done
                                            + TelrinixTool.ALLATORIxDEMO("") + count);
                                    if (printerListener != null) {
                                        printerListener.onDownLoadProgressChanged(percent, true);
                                    }
                                    if (downLoadListener != null) {
                                        downLoadListener.onDownLoadProgressChanged(percent, true);
                                    }
                                    lastPercent = percent;
                                }
                                index++;
                                continue;
                            }
                            // Reached when the connection is lost before a packet is read. On the
                            // last packet this counts as done; otherwise it falls through to 1001.
                            if (index == lastIndex) {
                                Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + count
                                        + TelrinixTool.ALLATORIxDEMO("") + index);
                                break lastPacket;
                            }
                            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + count
                                    + TelrinixTool.ALLATORIxDEMO("") + index);
                        }
                        result = 1001;
                        break;
                    }
                    if (printerListener != null || this.downLoadListener != null) {
                        if (printerListener != null) {
                            printerListener.onDownLoadProgressChanged(100, true);
                        }
                        if (downLoadListener != null) {
                            downLoadListener.onDownLoadProgressChanged(100, true);
                        }
                    }
                }
                // Only the last-packet drop path reaches here. A normal finish leaves the loop
                // with result still 1000.
                result = 1000;
                break;
            }
            file.TelrinixClose();
        } else {
            Log.e(EMPTY_TEXT, FutureThreadPool.ALLATORIxDEMO("") + path);
            result = 1001;
        }
        if (result == 1001) {
            if (printerListener != null) {
                printerListener.onDownLoadProgressChanged(0, false);
            }
            if (this.downLoadListener != null) {
                logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                this.downLoadListener.onDownLoadProgressChanged(0, false);
            }
        }
        updating = false;
        return result;
    }

    /**
     * Queue-only write with no reply. Returns 0 when queued and -1 when there is no main thread.
     */
    public synchronized int writeData(byte[] data) {
        return sendAndReceive(data, 0, null);
    }

    /**
     * Queues each entry on its own while holding the lock for the whole list, so writes from
     * another thread through the synchronized send methods cannot slip between entries.
     */
    public synchronized void writeData(ArrayList<byte[]> list) {
        for (int i = 0; i < list.size(); i++) {
            sendAndReceive(list.get(i), 0, null);
        }
    }

    /**
     * checkPaperStatus fills this. As a non-static inner class with package-private fields, it is
     * created through a printer instance (printer.new PaperStatus()) and read from the same
     * package.
     */
    public class PaperStatus {
        boolean paperPresent;
        boolean paperNearEnd;
    }

    /**
     * 下载回调
     * 如果想在PrinterListener之外获取下载进度，则可以使用此回调功能
     */
    public interface PrinterDownLoadListener {
        /**
         * Receives the same values as PrinterListener: 1 to 100 with true while sending, and (0,
         * false) on failure. It is called on the downloading thread.
         */
        void onDownLoadProgressChanged(int ProgressPercent, boolean started);
    }

    /**
     * 定义了回调事件
     */
    public interface PrinterListener {
        void onConnected();

        void onConnecting();

        void onDisConnected();

        void onDownLoadProgressChanged(int ProgressPercent, boolean started);

        void onError(int error, String message);

        /**
         * notifyStatusChange calls this on whatever thread reports the status, not through the
         * main-thread handler.
         */
        void onStatusChange(PrinterStatus status);
    }

    /**
     * A non-static inner class, so each status belongs to a printer instance. setData keeps the
     * basic flags in step with the latest bytes, while applyStatusByte and applyStatusBytes only
     * raise them.
     */
    public class PrinterStatus {
        public boolean cutterError = false;
        public boolean coverIsOpened = false;
        public boolean isNoPaper = false;
        public boolean heaterTooHot = false;
        public boolean isBusy = false;
        public boolean isMemoryOut = false;
        public boolean isPowerLow = false;
        public boolean isPaperNearEnd = false;
        public boolean isOk = false;
        public boolean bPaperNotToken = false;
        public boolean bCutterOverTemp = false;
        public boolean bCoverOpen = false;
        public boolean bBusy = false;
        public boolean bError = false;
        public boolean bAlignErr = false;
        public boolean bRollLose = false;
        public boolean bPowerErr = false;
        public boolean bHeaderSnapOpen = false;
        public boolean bTelrinixPrinterErr = false;
        public boolean bStatusChanged = false;
        public boolean bAdChanged = false;
        /**
         * AD readings from bytes 5 and 6 of a seven-byte report, stored as the unsigned value × 8:
         * 0x80 gives 1024 and 0xFF gives 2040.
         */
        public int iAdFront = 0;
        public int iAdBack = 0;
        /** Last raw status bytes, used to detect changes. */
        private byte[] lastBytes = new byte[8];

        /**
         * Builds the text used in setData's change log.
         */
        private String describe() {
            return new StringBuilder(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bStatusChanged).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bAdChanged).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bTelrinixPrinterErr).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isOk)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isNoPaper)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bPaperNotToken).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(bBusy)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(heaterTooHot).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(bRollLose)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bHeaderSnapOpen).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(bAlignErr)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(bRollLose)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bCutterOverTemp).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(bCoverOpen).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(isMemoryOut).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(isPaperNearEnd).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(iAdFront)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(iAdBack)
                    .append(FutureThreadPool.ALLATORIxDEMO("")).toString();
        }

        /** Compares the bytes with the cached ones and stores them when they differ. */
        private boolean changed(byte[] bytes, int start, int len) {
            // Compares bytes with the cache at the same indexes, from start to start + len - 1, so
            // start + len must not exceed 8 or the length of bytes. For seven-byte reports setData
            // uses ranges 0 to 4 and 5 to 6, so AD changes do not count as status changes.
            boolean differs = false;
            for (int i = start; i < len + start; i++) {
                if (bytes[i] != lastBytes[i]) {
                    differs = true;
                    break;
                }
            }
            if (differs) {
                System.arraycopy(bytes, start, lastBytes, start, len);
            }
            return differs;
        }

        /**
         * Compares only the eight basic flags; the extended b flags, isOk and the AD values are
         * ignored. Null gives false.
         */
        public boolean equal(PrinterStatus status) {
            if (status == this) {
                return true;
            }
            if (status == null) {
                return false;
            }
            return status.isBusy == isBusy && status.isMemoryOut == isMemoryOut && status.isNoPaper == isNoPaper
                    && status.isPowerLow == isPowerLow && status.coverIsOpened == coverIsOpened
                    && status.heaterTooHot == heaterTooHot && status.isPaperNearEnd == isPaperNearEnd
                    && status.cutterError == cutterError;
        }

        /**
         * Clears everything, including the byte cache. Afterwards, only a report with a non-zero
         * byte counts as a change.
         */
        public void init() {
            cutterError = false;
            coverIsOpened = false;
            isNoPaper = false;
            heaterTooHot = false;
            isBusy = false;
            isMemoryOut = false;
            isPowerLow = false;
            isPaperNearEnd = false;
            isOk = false;
            bPaperNotToken = false;
            bCutterOverTemp = false;
            bCoverOpen = false;
            bBusy = false;
            bError = false;
            bAlignErr = false;
            bRollLose = false;
            bPowerErr = false;
            bHeaderSnapOpen = false;
            bTelrinixPrinterErr = false;
            bStatusChanged = false;
            bAdChanged = false;
            iAdFront = 0;
            iAdBack = 0;
            Arrays.fill(lastBytes, (byte) 0);
        }

        /**
         * Parses status bytes; 7 bytes carry extended status and AD values.
         * @return true when anything changed
         */
        public boolean setData(byte[] bytes, int len) {
            // A seven-byte report is split into status bytes 0 to 4 and AD bytes 5 and 6. Any
            // other length compares all len bytes, at most 8, as status.
            if (len == 7) {
                this.bStatusChanged = changed(bytes, 0, 5);
                bAdChanged = changed(bytes, 5, 2);
            } else {
                this.bStatusChanged = changed(bytes, 0, len);
            }
            boolean anyChanged = bStatusChanged || bAdChanged;
            if (this.bStatusChanged) {
                // When the status bytes changed, the basic flags are rebuilt from scratch, both
                // set and cleared. isMemoryOut and isPowerLow are not read from the bytes, but
                // they still count in isOk.
                isBusy = (bytes[0] & 1) != 0;
                coverIsOpened = (bytes[0] & 4) != 0;
                isNoPaper = (bytes[0] & 0x20) != 0;
                heaterTooHot = (bytes[1] & 0x40) != 0;
                cutterError = (bytes[1] & 8) != 0;
                isPaperNearEnd = (bytes[2] & 4) != 0 && (bytes[2] & 8) != 0;
                isOk = !isMemoryOut && !isNoPaper && !isPowerLow && !coverIsOpened && !heaterTooHot && !isBusy
                        && !isPaperNearEnd && !cutterError;
                if (!isOk) {
                    logDebug(new StringBuilder(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(isMemoryOut)
                            .append(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(isNoPaper).append(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(isPowerLow)
                            .append(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(coverIsOpened).append(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(heaterTooHot)
                            .append(FutureThreadPool.ALLATORIxDEMO("")).append(isBusy)
                            .append(FutureThreadPool.ALLATORIxDEMO("")).append(isPaperNearEnd)
                            .append(FutureThreadPool.ALLATORIxDEMO(""))
                            .append(cutterError).toString());
                }
            }
            // Extended flags exist only in seven-byte reports and are refreshed only when the
            // status part changed. Any of them forces isOk false.
            if (len == 7) {
                if (this.bStatusChanged) {
                    boolean hasError;
                    if ((bytes[3] & 1) != 0) {
                        bRollLose = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bRollLose = false;
                        hasError = false;
                    }
                    if ((bytes[3] & 0x40) != 0) {
                        bTelrinixPrinterErr = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO("") + bytes[3]);
                        hasError = true;
                    } else {
                        bTelrinixPrinterErr = false;
                    }
                    if ((bytes[3] & 0x80) != 0) {
                        bPowerErr = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bPowerErr = false;
                    }
                    if ((bytes[1] & 4) != 0) {
                        bCutterOverTemp = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bCutterOverTemp = false;
                    }
                    if ((bytes[1] & 0x80) != 0) {
                        bHeaderSnapOpen = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bHeaderSnapOpen = false;
                    }
                    if ((bytes[4] & 2) != 0) {
                        bBusy = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bBusy = false;
                    }
                    if ((bytes[4] & 4) != 0) {
                        bAlignErr = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bAlignErr = false;
                    }
                    if ((bytes[4] & 8) != 0) {
                        bPaperNotToken = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bPaperNotToken = false;
                    }
                    if ((bytes[4] & 0x10) != 0) {
                        bCoverOpen = true;
                        logDebug(FutureThreadPool.ALLATORIxDEMO(""));
                        hasError = true;
                    } else {
                        bCoverOpen = false;
                    }
                    if (hasError) {
                        isOk = false;
                    }
                }
                // The AD values are updated only when their two bytes changed.
                if (bAdChanged) {
                    iAdFront = toUnsigned(bytes[5]) * 8;
                    iAdBack = toUnsigned(bytes[6]) * 8;
                }
            }
            if (anyChanged) {
                logDebug(new StringBuilder(FutureThreadPool.ALLATORIxDEMO(""))
                        .append(TelrinixPrinter.bytesToHexString(bytes, len))
                        .append(FutureThreadPool.ALLATORIxDEMO("")).append(describe()).toString());
            }
            // True when either part changed, so callers can skip unchanged reports.
            return anyChanged;
        }

        @Override
        public String toString() {
            return new StringBuilder(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(coverIsOpened).append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isNoPaper)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(cutterError)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(heaterTooHot)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isBusy)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isMemoryOut)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isPowerLow)
                    .append(FutureThreadPool.ALLATORIxDEMO(""))
                    .append(FutureThreadPool.ALLATORIxDEMO("")).append(isPaperNearEnd)
                    .append(FutureThreadPool.ALLATORIxDEMO("")).toString();
        }
    }
}
