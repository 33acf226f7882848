/*
 * Drives a USB-attached display or printer through one shared object, normally reached with
 * getInstance. Init creates the port. Open finds and opens the device, starts a CommThread and
 * checks the device with a handshake. Close undoes this only when every Open has been matched.
 * Most commands go through sendCommand: native getData builds the frame, transceive writes it
 * through the comm thread and waits for a reply, and native parseData unpacks the payload. Bitmaps
 * are packed one bit per pixel and sent in several packets. The state field is read and written
 * only through synchronized accessors, and openCount counts nested Open/Close pairs.
 */
package com.telrinix.peripheral;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.telrinix.printer.TelrinixPrinter;
import com.telrinix.networt.ComDevice;
import com.telrinix.printer.CommThread;
import com.telrinix.printer.USBPort;
import norlavio.TelrinixTool;
import com.telrinix.networt.FutureThreadPool;
import com.telrinix.networt.PPXLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TelrinixDevice {
	
	static {
		// Loads the native library when the class is initialised, so the native methods below can
		// be called.
		System.loadLibrary(FutureThreadPool.decodeString(""));
	}

	/**
	 * LCD type codes passed to openLcd and Open. LCDTYPE_CD18 takes its own path in
	 * findDeviceName, verifyDevice and WriteBitMap. The values are not contiguous: CD18 is 18,
	 * while the others run from 0 to 7.
	 */
	public static final int LCDTYPE_CD9  = 0 ;
	public static final int LCDTYPE_CD10 = 1 ;
	public static final int LCDTYPE_CD11 = 2 ;
	public static final int LCDTYPE_CD13 = 3 ;
    public static final int LCDTYPE_CD18 = 18 ;
	public static final int LCDTYPE_CD8  = 4;
	public static final int LCDTYPE_CD6  = 5;
	public static final int LCDTYPE_CD7  = 6;
	public static final int LCDTYPE_COG  = 7;

	private native void setLcdType(int lcdtype);

    // NDK
    public native int TelrinixWakeUp();
    public native int GetWidth();
    public native int GetHeight();
	/**
	 * Builds the outgoing frame for cmdId into out and returns its length. sendCommand treats a
	 * result of zero or less as a device error.
	 */
	public native int getData(byte cmdId,int aovId,byte[] in,int inLen,
				              byte[] out,int outLen);
	/**
	 * Decodes a reply into out and writes the payload length into the two-byte outLen2, which
	 * bytesToInt reads least significant byte first.
	 */
	public native int parseData(byte[] in,int inLen,byte[] out,int outLen,
							byte[] outLen2);

	/**
	 * Command ids passed to native getData by SetLowVoltage, getDataAov and getBaudrateData. They
	 * are not sent through the comm thread directly.
	 */
	public static final byte CMD_DEV_SN_SET      = 0x14;
	public static final byte CMD_DEV_SN_GET	  = 0x15;
	public static final byte CMD_DEV_TEST		  = 0x16;
	public static final byte CMD_DEV_REQUEST     = 0x17;
	public static final byte CMD_DEV_LOWPOWER_SET= 0x18;
	public static final byte CMD_DEV_BAUDRATE	  = 0x19;
	
	/**
	 * Negative result codes. Most paths here that fail to build, send or receive return
	 * Err_Device.
	 */
	public static final int Err_Device = -1;
	public static final int Err_Communication = -2;
	public static final int Err_ReadData = -3;
	public static final int Err_Permission = -4;
	public static final int Err_WriteData = -5;
	public static final int Err_NeedClose = -6;
	public static final int Err_ReadTimeOut = -7;
	public static final int Err_Telrinix = -8;

	/**
	 * Created by controlCommThread(true) when Open succeeds and set back to null on Close.
	 * transceive returns null while it is null.
	 */
	private CommThread commThread = null;
	private ComDevice comDevice = null;
	/**
	 * Stays -1 until openLcd is called with another value. WriteBitMap reads it to choose the CD18
	 * path.
	 */
	int lcdType = -1;

	private boolean initialized = false;
	private int retryCount = 0;
	/**
	 * Scratch buffers shared by every sendCommand call: recvBuffer first holds the frame from
	 * getData and then the payload from parseData.
	 */
	private byte[] recvBuffer = new byte[512];
	private byte[] responseBuffer = new byte[512];
	private byte[] lengthBuffer = new byte[2];
	/**
	 * Receives reply payloads for the getters, and the raw reply in ReadPrinterStatus(byte).
	 */
	private byte[] buffer = new byte[512];
	/**
	 * Caps each direct read in sendAndReceiveNew at 64 bytes.
	 */
	private byte[] readBuffer = new byte[64];
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile TelrinixDevice instance = null;
	/**
	 * STATE_OPENING marks both an open in progress and the teardown inside Close. Open starts a
	 * fresh connection only from STATE_CLOSED.
	 */
	private static final int STATE_CLOSED = 0;
	private static final int STATE_OPENING = 1;
	private static final int STATE_OPEN = 2;
	private static final int STATE_RESERVED = 3;
	private static final int STATE_CLOSING = 4;
	private static final int STATE_ERROR = 5;
	boolean closed = true;
	private int state = STATE_CLOSED;
	/**
	 * synchronized together with getState, so threads calling Open and Close see the same state
	 * value.
	 */
	synchronized void setState(int i) {
		state = i;
		logDebug(St_PrinterRecorder.decodeString("") + i);
	}

	void logError(String str) {
		String TAG = St_PrinterRecorder.decodeString("");
		PPXLogUtil.loge(str, TAG);
	}

	private synchronized int getState() {
		logDebug(St_PrinterRecorder.decodeString("")+ state);
		return state;
	}

	private ArrayList<String> deviceNames = new ArrayList<String>();
    PeripheralListener listener = null;
	/**
	 * Receives port events from the ComDevice; it gets this instance so it can reach the device's
	 * fields.
	 */
	private ComDevice.ComDeviceListener deviceListener = new TelrinixDeviceComListener(this);
	/**
	 * Number of successful Open calls not yet matched by Close. The port is torn down only when
	 * this drops to zero.
	 */
	private int openCount = 0;

    /**
     * Maps a signed byte to 0..255. For example, (byte)0xC8 is negative, so the result is 128 +
     * (0xC8 & 127) = 128 + 72 = 200. Non-negative bytes are returned unchanged.
     */
    private int toUnsigned(byte sb) {
        if ((sb & 0x80) != 0) {
            return 128 + (sb & 127);
        } else {
            return sb;
        }
    }

	/**
	 * Full request/reply cycle. Returns Err_Device if native framing fails or no reply arrives. If
	 * the parsed payload length is zero or less, returns parseData's own result, which the bitmap
	 * writers treat as success when it is 0. Otherwise copies min(payload length, outLen) bytes to
	 * out and returns that count. When out is null, parseData's result is returned.
	 */
	private int sendCommand(byte cmdId, int dataAov, byte[] in, int inLen,
							byte[] out, int outLen) {
        int len1,len2,recvLen;
        len1 = getData(cmdId, dataAov, in, inLen, recvBuffer, recvBuffer.length);
        if (len1 <= 0) {
            return Err_Device;
        }
        byte[] sendData = new byte[len1];
        System.arraycopy(recvBuffer, 0, sendData, 0, sendData.length);
        // Waits up to 500 ms for the reply, which goes through transceive's reply filtering.
        recvLen = sendAndReceive(sendData, 500, responseBuffer);
        if (recvLen <= 0) {
            return Err_Device;
        }
        // Cleared first so that a length left over from an earlier reply is not read if parseData
        // does not write one.
        Arrays.fill(lengthBuffer, (byte) 0);
        len1 = parseData(responseBuffer, recvLen, recvBuffer, recvBuffer.length, lengthBuffer);
        // Read least significant byte first: {0x10, 0x01} gives 0x0110 = 272.
        len2 = bytesToInt(lengthBuffer, 2);
        if (len2 <= 0) {
            logError(FutureThreadPool.decodeString("") + len1 + St_PrinterRecorder.decodeString("") + recvLen);
            return len1;
        }
        if (out != null && outLen > 0) {
            // Truncates to the caller's buffer. For example, a payload of 20 bytes with outLen 512
            // copies 20 bytes.
            len1 = Math.min(len2, outLen);
            System.arraycopy(recvBuffer, 0, out, 0, len1);
        }
        logDebug(St_PrinterRecorder.decodeString("") + len1 + FutureThreadPool.decodeString("") + len2 + St_PrinterRecorder.decodeString("") + outLen);
        return len1;
	}

	/**
	 * Both overloads pass -1 as the extra value for getData.
	 */
	private int sendCommand(byte cmdId, byte[] data, int dataLen) {
		return sendCommand(cmdId,-1, data, dataLen,null,0);
	}

    private int sendCommand(byte cmdId, byte[] data, int dataLen, byte[] out, int outLen) {
        return sendCommand(cmdId, -1, data, dataLen, out, outLen);
    }

	/**
	 * The count never goes below zero. A Close with the count already at 0 still returns 0, so the
	 * teardown in Close runs again.
	 */
	private synchronized int updateOpenCount(boolean bOpen) {
		if (bOpen){
			openCount ++;
			logDebug(St_PrinterRecorder.decodeString("") + openCount);
			return openCount;			
		}else{
			if (openCount > 0) {
				openCount--;
			}
			logDebug(FutureThreadPool.decodeString("") + openCount);
			return openCount;
		}
	}
	/**
	 * Big-endian unsigned read; returns 0 if offset + length runs past the array. For example,
	 * bytes {0x01, 0x2C} give 300.
	 */
	private int readBigEndian(byte[] in, int offset, int length) {		
		if (in.length < offset + length){
			return 0;
		}
		int result = 0;
		for (int i= 0; i< length; i++) {
			result <<= 8;
			result += toUnsigned(in[offset + i]);			
		}
		return result;		
	}	
	/**
	 * Lists attached devices and returns the first name containing the substring chosen by
	 * lcdType: one substring for CD18, another for every other type. Returns "" when the list is
	 * empty, the lookup fails or nothing matches.
	 */
	private String findDeviceName(int lcdType) {
		
		int printerNum = getDeviceList(deviceNames);
		if (printerNum > 0){
			for(String name : deviceNames){
				if(lcdType == LCDTYPE_CD18){
                    if(name.contains(FutureThreadPool.decodeString(""))) {
                        logDebug(St_PrinterRecorder.decodeString("") + name);
                        return name;
                    }
                }else{
					if(name.contains(FutureThreadPool.decodeString(""))) {
						logDebug(St_PrinterRecorder.decodeString("") + name);
						return name;
					}
				}
			}
			return "";
		}else{
			logError(FutureThreadPool.decodeString(""));
			return "";
		}
	}
	/**
	 * Decodes with the named charset; on any exception it logs and returns "".
	 */
	private String bytesToString(byte[] in, int length) {
		try{
			return new String(in, 0, length, St_PrinterRecorder.decodeString(""));
		}catch (Exception ex) {
			logError(FutureThreadPool.decodeString("") + ex.toString());
		}
		return "";
	}
	/**
	 * Returns null for null or empty data, or when the range overruns the array. Each byte becomes
	 * two lowercase hex digits, so 0x0A gives "0a", followed by a separator. After every fourth
	 * byte a group separator is added, or a newline after every 32nd byte, counted by absolute
	 * index.
	 */
	private String hexDump(byte[] data, int offset, int length) {
		
		StringBuilder sb = new StringBuilder("");
		if (data == null || data.length<=0 || offset + length > data.length) {
			return null;
		}
		if (length > data.length) {
			length = data.length;
		}
		for(int i = offset; i < offset + length; i++) {
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() < 2) {
				sb.append(0);
			}
			sb.append(hex);
			sb.append(St_PrinterRecorder.decodeString(""));
			if ((i+1)%4 == 0){
				if ((i + 1)%32 == 0){
					sb.append('\n');
				}else{
					sb.append(FutureThreadPool.decodeString(""));
				}
			}
		}
		
		return sb.toString();
	}
	/**
	 * Bound to the main looper, so messages from sendUiMessage and postMessage are handled on the
	 * UI thread.
	 */
	private Handler handler = new TelrinixDeviceHandler(this, Looper.getMainLooper());
	final void sendUiMessage(int event) {
		handler.sendEmptyMessage(event);
	}

	void postMessage(int what, int arg1, String str){
		handler.sendMessage(handler.obtainMessage(what, arg1, 0, str));
	}
	/**
	 * Writes value as four big-endian bytes at offset 0: 1000 becomes 00 00 03 E8.
	 */
	private void putInt(int value, byte[] buffer) {
		putBytes(value, buffer, 0, 4, true);						
	}
	/**
	 * Returns without writing if the buffer is null or too short. Each step takes the low byte and
	 * then shifts right, so big-endian output fills from the end of the range.
	 */
	private void putBytes(int value, byte[] buffer, int offset, int length, boolean isBigEndian){

		if (buffer == null || buffer.length < offset + length){
			return ;
		}
		int step = 0;
		int mValue = value;
		for(int i = 0; i< length; i++){
			byte b = (byte)mValue;
			mValue >>= 8;
			step = offset + i;
			if (isBigEndian){
				buffer[offset + length - 1 - i] = b;
			}else{
				buffer[step] = b;
			}			
		}			
	}
	private void logDebug(String text){
		String TAG = St_PrinterRecorder.decodeString("");
		PPXLogUtil.logd(text, TAG);	
	}
	private void logBytes(String textPrefix, byte[] data, int length){
		logDebug(String.valueOf(textPrefix) + St_PrinterRecorder.decodeString("") + length + FutureThreadPool.decodeString("") + hexDump(data, 0, length));
	}
	/**
	 * Resets retryCount in both directions, so a restarted thread does not drain replies left over
	 * from the old one. Start does nothing if a thread already exists, and stop clears the
	 * reference so the next start creates a new thread.
	 */
	private void controlCommThread(boolean isStart){
		PPXLogUtil.logd(St_PrinterRecorder.decodeString("") + isStart);
		retryCount = 0;
		if(isStart){
			if(commThread == null){
				commThread = new CommThread(comDevice);
				commThread.setPriority(8);
				commThread.StartThread();
			}
		}else{
			if (commThread != null) {
				commThread.StopThread();
				commThread = null;	
				PPXLogUtil.logd(FutureThreadPool.decodeString(""));
			}
		}
	}

	/**
	 * CD18 devices skip the handshake. Every other type must answer both status commands 0 and 1
	 * with exactly 0.
	 */
	private boolean verifyDevice(int lcdType) {
        if(lcdType == LCDTYPE_CD18){
			return true;
		}
		boolean result = true;
		if (sendCommand((byte) 0, null, 0) != 0
				|| sendCommand((byte) 1, null, 0) != 0) {
			result = false;
		}
		logDebug(St_PrinterRecorder.decodeString("") + result);
		return result;
	}
	
	/**
	 * An empty or all-zero reply is rejected. Any other reply is accepted unless containsPattern
	 * finds the header in it.
	 */
	private boolean isValidReply(byte[] in, int inLen){
		byte comChar = 0;
		for(int i =0;i < inLen; i++){
			comChar = in[i];
			if (comChar !=0 ){
				return !containsPattern(in,inLen,header,header.length);
			}
		}
		return false;
	}
	
	/**
	 * pos is the index of the last matched header byte. Returns true only when pos > 0, pos + 6 <
	 * inLen and the five bytes after pos are all ASCII letters or digits.
	 */
	private boolean isAlnumToken(byte[] in, int inLen, int pos){
		if ((pos <= 0) || ((pos + 6) >= inLen)){
			return false;
		}

		byte comChar = 0;
		int i = 0, count = 0;
		boolean result = false;
		for (i = 0; i< 5; i++) {
			count = pos + i + 1;
			comChar = in[count];
			if (( comChar >= 'A' && comChar <= 'Z')
				|| (comChar >= '0' && comChar <= '9')
				|| (comChar >= 'a' && comChar <= 'z')){
				if ( i == 4 ){
					result = true;
				}
			}else{
				break;
			}
		}
		
		return result;
		
	}
	
	/**
	 * Simple search for the pattern at every offset. A match counts only when the five bytes after
	 * it are not all alphanumeric. For example, header bytes followed by "ABCDE" are ignored.
	 * findPos is not reset, so once a match is seen its position is checked again at each later
	 * offset.
	 */
	private boolean containsPattern(byte[]in, int inLen, byte[] pattern, int length) {
		boolean result = false;
		if (inLen < length){
			return result;
		}
		
		int findPos = -1;
		int step = 0;
		int diffIndex = inLen - length;
		for (step = 0; step <= diffIndex; step++){
			for(int i = 0; i< length; i++){
				int j = i + step;
				if (in[j] == pattern[i]){
					if (i == length - 1){
						findPos = j;
						break;
					}
				}else{
					break;
				}
			}
			if ( findPos > 0){
				result =  !isAlnumToken(in, inLen, findPos);
			}
			if ( result ) {
				logDebug(FutureThreadPool.decodeString("") + inLen);
				break;
			}
		}
		return result;
	}

	/**
	 * synchronized, so only one exchange with the comm thread runs at a time. Returns null when no
	 * comm thread exists or no reply arrives in time.
	 */
	private synchronized byte[] transceive(byte[] data, int timeOut) {
		byte[] result = null;
		if(commThread != null){
			
			// After an earlier timeout, one pending reply is drained with a 1 ms wait before
			// writing. This stops a late answer to a previous command being taken as the answer to
			// this one.
			if (retryCount > 0 && timeOut > 0){
				commThread.getRetData(1);
				retryCount--;
			}
			
			if (data != null) {
				logDebug(FutureThreadPool.decodeString("") + data.length);
				commThread.writeData(data);
			}
			if (timeOut > 0){
				int retry = 0;
				while(true){
					result = commThread.getRetData(timeOut);
					// A timeout raises retryCount, so the next call drains one reply first.
					if (result == null){
						retryCount++;
						PPXLogUtil.logd(FutureThreadPool.decodeString("") + retryCount 
								+ St_PrinterRecorder.decodeString("") + retry);
						break;
					}else{
						if(isValidReply(result, result.length)){
							break;
						}
						logDebug(St_PrinterRecorder.decodeString("") + retry);
						// Rejected replies are discarded and the read is repeated. After 21
						// rejections the loop stops, and the last rejected reply is still
						// returned.
						retry ++;
						if (retry > 20) {
							break;
						}
					}
				}
			}
		}
		logDebug(FutureThreadPool.decodeString("") + (result == null? St_PrinterRecorder.decodeString("") : String.valueOf(result.length)));
		return result;
	}


    /**
     * With timeout of zero or less the data is only written, and the result is data.length, so
     * data must then be non-null. Otherwise the reply is copied, truncated to out.length, or
     * Err_Device is returned if there is no reply.
     */
    public synchronized int sendAndReceive(byte[] data, int timeout, byte[] out) {
		int result = Err_Device;
		byte[] response = transceive(data, timeout);
		if (timeout<=0){
			result = data.length;
		}else if (response != null) {
			result = response.length > out.length ? out.length: response.length;
			System.arraycopy(response, 0, out, 0, result);
		}
		logDebug(FutureThreadPool.decodeString("") + result);
		return result;
	}
    /**
     * Byte pattern that isValidReply uses to reject replies.
     */
    private final byte[] header = {(byte)0x62,0,0,0x10};
    /**
     * Command ids for native getData, used through sendCommand.
     */
    private final byte cmdQueryStatus0 = 0;
    private final byte cmdQueryStatus1 = 1;
	private final byte cmdWriteText  = 2;
	private final byte cmdWriteBitmap= 3;
	private final byte cmdSetContrast= 4;
	private final byte cmdSetBacklight=5;
	private final byte cmdSetAllOn   = 6;
	private final byte cmdClear      = 7;
	private final byte cmdGetSerial  = 8;
	private final byte cmdGetSerialLength    = 9;
	private final byte cmdGetPrinterInfo     = 10;
	private final byte cmdSetSerial  = 11;
	private final byte cmdGetSerialCheck     = 12;
	private final byte cmdGetFirmware        = 13;
	private final byte cmdGetMachineCode     = 14;
	private final byte cmdGetMachineCodeLength=15;
	private final byte cmdSetMachineCode     =16;
	private final byte cmdCheckMachineCode   =17;
    private final byte cmdGetSerialNew       = 18;
    private final byte cmdSetSerialNew       = 19;
	private final byte cmdExtra = 26;

    /**
     * Complete raw frames written directly to the port by ReadPrinterStatus(byte), bypassing
     * getData.
     */
    private final byte[] statusQuery2 = {0x50,0x20,0x00,(byte)0xC0,0x01,0x02,0x3C,0x03};
    private final byte[] statusQuery3 = {0x50,0x20,0x00,(byte)0xC0,0x01,0x03,0x3D,0x03};

	/**
	 * Lazily creates the shared instance; the second null check inside the lock stops two threads
	 * from both creating one.
	 */
	public static TelrinixDevice getInstance() {
		if (instance == null) {
			synchronized(TelrinixDevice.class){
				if (instance == null)
					instance = new TelrinixDevice();
			}
		}
		return instance;
	}

	public TelrinixDevice() {
	}
	/**
	 * CD18 path. It first sends a header command whose first byte is maxHeight / 10, using integer
	 * division: 64 rows give 6, although blocks 1 to 7 are then sent. Rows are then packed into
	 * blocks of up to 10 and sent with the block number, starting at 1, as getData's extra value.
	 * The header's status is overwritten by the first block's. A negative status from any block
	 * stops the transfer.
	 */
	public int WriteBitMapHecr(Bitmap bmp)
	{
		int ret = -1;
		if(bmp == null){
			return ret;
		}else {
			int devHeight = GetHeight();
			int devWidth = GetWidth();
			logDebug(St_PrinterRecorder.decodeString("") + devWidth + FutureThreadPool.decodeString("") + devHeight
					+ St_PrinterRecorder.decodeString("") + bmp.getWidth() + FutureThreadPool.decodeString("") + bmp.getHeight());
			if(devHeight <= 0 || devWidth <= 0) {
				return ret;
			}
			final int interval = 10;
			int maxWidth = (bmp.getWidth() <= devWidth) ? bmp.getWidth() : devWidth;
			int maxHeight = (bmp.getHeight() <= devHeight) ? bmp.getHeight() : devHeight;
			// Rounds bits up to whole bytes: a width of 100 pixels needs 13 bytes per row.
			int iArrLenBytes = (maxWidth +7)/8; //bytes
			// The block buffer is reused from block to block. Each pixel's bit is explicitly set
			// or cleared below, so bits from the previous block never leak through.
			byte[] data = new byte[Math.min(maxHeight, interval) * iArrLenBytes];
			Arrays.fill(data,(byte)0);

			int[] pixels = new int[maxWidth];

			byte[] head = new byte[2];
			head[0] = (byte)(maxHeight /interval);
			head[1] = (byte)0x01;

			int statusCode = sendCommand(cmdWriteBitmap,0,head,head.length,null,0);

			for(int y=0; y< maxHeight ; y++) {

				bmp.getPixels(pixels,0,maxWidth,0,y,maxWidth,1);
				int index = y % interval;
				int rowNum = y/interval;

				for (int x =0; x < maxWidth; x +=8)
				{
					for (int p = 0 ; p < 8; p++) {
						if ((x+p) >= maxWidth) {
							break;
						}else{
							// Any pixel that is not exactly opaque white (0xFFFFFFFF) becomes a
							// dot, including fully transparent pixels.
							if(pixels[x+p]!= 0xFFFFFFFF){//not white,liking black
								// Most significant bit first. For example, pixel 10 is x = 8, p =
								// 2, so it goes into byte 1 as bit 0x20.
								data[index * iArrLenBytes + (x/8)] |= (0x80>>p);
							}else{
								data[index * iArrLenBytes + (x/8)] &= ~(0x80>>p);
							}
						}
					}
				}

				// The last block may be partial, so only (index + 1) rows of data are sent.
				if (( index == interval -1 ) || (y== maxHeight -1)) {
					statusCode = sendCommand(cmdWriteBitmap,rowNum + 1,data,(index+1) * iArrLenBytes,null,0);
					logDebug(St_PrinterRecorder.decodeString("") + statusCode + FutureThreadPool.decodeString("") + y
							+ St_PrinterRecorder.decodeString("") + maxHeight + FutureThreadPool.decodeString("") + interval
							+ St_PrinterRecorder.decodeString("") + rowNum + FutureThreadPool.decodeString("") + index);
					if (statusCode < 0) {
						return statusCode;
					}
				}
			}
		return statusCode;
		}
	}

	/**
	 * Rows are packed into packets of an 8-byte header followed by row data. Header bytes 0–2 are
	 * fixed, bytes 4–5 hold the bytes per row and bytes 6–7 hold the row count, both least
	 * significant byte first.
	 */
	public int WriteBitMap(Bitmap bmp) {
		if(bmp == null){
			return Err_Device;
		}
		else if (lcdType == LCDTYPE_CD18){
			return WriteBitMapHecr(bmp);
		}
		else {
			int maxWidth = 0;
			int rows = 0;
			int[] pixels;

			int len = 0;
			int devHeight = GetHeight();
			int devWidth = GetWidth();

			if(devHeight <= 0 || devWidth <= 0) {
				return Err_Device;
			}

			maxWidth = (bmp.getWidth() <= devWidth) ? bmp.getWidth() : devWidth;
			rows = (bmp.getHeight() <= devHeight) ? bmp.getHeight() : devHeight;
			len = (maxWidth +7)/8; //bytes
			// At most 232 data bytes per packet. For example, a width of 128 gives 16 bytes per
			// row and 14 rows per packet, so the buffer is 14 × 16 + 8 = 232 bytes.
			int iMaxUsefulBytes = 232;
			int iRowNumPerPackage = iMaxUsefulBytes / len;

			byte[] data = new byte[Math.min(rows, iRowNumPerPackage) * len + 8];
			Arrays.fill(data,(byte)0);
			pixels = new int[maxWidth];
			data[0] = (byte)0x1D;
			data[1] = (byte)0x76;
			data[2] = (byte)0x30;
			data[4] = (byte)len;
			data[5] = (byte)(len >> 8);

			int statusCode = Err_Device;

			for(int i=0;i<rows;i++) {

				bmp.getPixels(pixels,0,maxWidth,0,i,maxWidth,1);
				int index = i % iRowNumPerPackage;
				for (int x = 0; x < maxWidth; x += 8)
				{
					for (int k = 0;k<8; k++) {
					    if ((x+k) >= maxWidth) {
					        break;
					    }else{
                            // -1 is 0xFFFFFFFF, so this is the same white test as in
                            // WriteBitMapHecr.
                            if(pixels[x+k]!= -1){//not white,liking black
                                data[index * len + 8 + (x/8)] |= (0x80>>k);
                            }else{
                                data[index * len + 8 + (x/8)] &= ~(0x80>>k);
                            }
					    }
					}
				}

				// The row count in the header is rewritten for each packet. Any status other than
				// 0, including a positive one, stops the transfer and is returned.
				if (( index == iRowNumPerPackage - 1 ) || (i== rows -1 )) {
					int packRows = index + 1;
					data[6] = (byte)packRows;
					data[7] = (byte)(packRows >> 8);
					statusCode = sendCommand(cmdWriteBitmap,data,packRows * len + 8);
					if (statusCode != 0){
						return statusCode;
					}
				}

			}

			// Stays Err_Device if the bitmap has no rows, because no packet is sent.
			return statusCode;
		}
	}
	
	/**
	 * Sends an image that is already packed as rows of (width + 7) / 8 bytes. The row count is
	 * limited by the device height and by how many whole rows imgArr holds. For example, a width
	 * of 128 gives 16 bytes per row and 14 rows per packet, so 1024 bytes with a height of 64 are
	 * sent as packets of 14, 14, 14, 14 and 8 rows.
	 */
	public int WriteDotMatrix(byte[] imgArr) {
		int rows = GetHeight();
		int cols = GetWidth();
		if (imgArr == null || rows <= 0 || cols <= 0) {
			return Err_Device;
		}
		int statusCode = Err_Device;

		int usefulLen = (cols +7)/8;
		int maxUsefulPackageBytes = 232;
		int maxWriteRows = maxUsefulPackageBytes/usefulLen;
		int actualRows = Math.min(rows, imgArr.length / usefulLen);
		int packRowCnt = Math.min(actualRows, maxWriteRows);
		byte[] data = new byte[8 + packRowCnt * usefulLen];
		Arrays.fill(data,(byte)0);
		int nIndex = 0;
		data[nIndex++] = 0x1d;
		data[nIndex++] = 0x76;
		data[nIndex++] = 0x30;
		data[nIndex++] = 0x00;
		data[nIndex++] = (byte) (usefulLen  & 0xFF);
		data[nIndex++] = (byte) ((usefulLen >> 8) & 0xFF);
		int i = 0;
		int thisPackRows = 0;
		int currentIndex = 0;
		int currentSeek = 0;
		int currentDataLen = 0;

		while (i < actualRows){
			thisPackRows = Math.min(packRowCnt, actualRows - i);
			currentIndex = 6;
			data[currentIndex++] = (byte) (thisPackRows  & 0xFF);
			data[currentIndex++] = (byte) ((thisPackRows >> 8) & 0xFF);

			currentDataLen = thisPackRows * usefulLen;
			currentSeek = i * usefulLen;
			System.arraycopy(imgArr, currentSeek, data, currentIndex, currentDataLen);
			currentIndex += currentDataLen;

			// Only currentIndex bytes are sent, so a shorter last packet does not carry rows left
			// over from the previous one.
			statusCode = sendCommand(cmdWriteBitmap,data,currentIndex);
			if (statusCode != 0){
				return statusCode;
			}
			i += thisPackRows;
		}
		return statusCode;
	}

	/**
	 * Sends the bytes unchanged and ignores the result; a null argument throws when its length is
	 * read.
	 */
	public void writeMsg(byte[] data) {
		int length = data.length;
		sendCommand(cmdWriteText, data, length);
	}
	/**
	 * Renders the text into a bitmap the size of the display, then sends it through WriteBitMap.
	 * Nothing is sent if the native size is not positive.
	 */
	public void writeMessage(String text,int size) {
		int height = GetHeight();
		int width = GetWidth();
		if ( height >0 && width >0 ) {
			WriteBitMap(TelrinixTool.createBitmap(text, size, width, height));
		}
	}




	/**
	 * Only query types 2 and 3 select a frame. For any other type, cmd stays null, nothing is
	 * written, but a read is still attempted. The exchange uses a direct port read with a 30 ms
	 * timeout. A reply is accepted only if it is longer than 6 bytes, byte 0 is 0x60 and byte 3 is
	 * 0x01; the result is a one-byte array holding byte 4.
	 */
	public byte[] ReadPrinterStatus(byte queryType){

        byte[] cmd = null;
        switch (queryType){
            case 2:
                cmd = statusQuery2;
                break;
            case 3:
                cmd = statusQuery3;
                break;
        }
        int length = sendAndReceiveNew(cmd,30,buffer);
        if(length > 6){
            if((buffer[0] == 0x60) && (buffer[3] == 0x01)) {
                byte[] result = new byte[1];
                result[0] = buffer[4];
                return result;
            }else{
                logBytes(FutureThreadPool.decodeString(""), buffer, length);
                return null;
            }
        }else{
            logError(St_PrinterRecorder.decodeString("") + length);
            return null;
        }
	}

	/**
	 * Sends a caller-supplied raw frame through the comm thread and waits 150 ms for the filtered
	 * reply.
	 */
	public byte[] ReadPrinterStatus(byte[] cmd) {
		return transceive(cmd,150);
	}

	/**
	 * Read printer status.
	 * 
	 * @param psInfo
	 *            Printer status information.
	 * @return 2 if both status queries are answered, 1 if only the first one is,
	 *         Err_Device if none is.
	 */
	public int ReadPrinterStatus(TelrinixPrinter.PrinterStatus psInfo) {
		logDebug(St_PrinterRecorder.decodeString(""));
		// Flags are reset first, so a failed query leaves them false rather than stale.
		psInfo.init();
		int ret = 2;
		String debug = "";

        byte[] statusResult = ReadPrinterStatus((byte) 2);

        if(statusResult != null){
            // Query 2 reports the cover in bit 0x04 and paper in bit 0x20. Query 3 is sent only if
            // query 2 was answered, and reports the heater in bit 0x40.
            if((statusResult[0] & 0x04) != 0){
                psInfo.bCoverOpen = true;
                debug += FutureThreadPool.decodeString("");
            }

            if((statusResult[0] & 0x20) != 0){
                psInfo.isNoPaper = true;
                debug += St_PrinterRecorder.decodeString("");
            }
            logDebug(FutureThreadPool.decodeString(""));

            statusResult = ReadPrinterStatus((byte) 3);

            if(statusResult != null){
                if((statusResult[0] & 0x40) != 0){
                    debug += St_PrinterRecorder.decodeString("");
                    psInfo.heaterTooHot = true;
                }
            }else{
                ret = 1;
            }
        }else{
            ret = Err_Device ;
        }

        logDebug(FutureThreadPool.decodeString("") + ret + St_PrinterRecorder.decodeString("") + debug);
        return ret;
    }
	
	/**
	 * Returns Err_Device without opening if the value is not positive. The value is sent as four
	 * big-endian bytes. The Open/Close pair is counted, so if the caller already holds the device
	 * open, the connection stays up.
	 */
	public int SetLowVoltage(int lowVoltage) {
		int ret = Err_Device ;
		if (lowVoltage > 0){
			if (Open(null) == 0){

				int dataLen = 4;
				byte[] data  = new byte[dataLen];
				putInt(lowVoltage, data);
				ret = sendCommand(CMD_DEV_LOWPOWER_SET, data,dataLen,buffer,buffer.length);
				logDebug(FutureThreadPool.decodeString("") + lowVoltage + St_PrinterRecorder.decodeString("") + ret);
			   	Close();
			}
		}
		return ret;
	}

	/**
	 * These four setters do not call Open, so the device must already be open.
	 */
	public int SetBacklight(boolean on) {
		return sendCommand(cmdSetBacklight, new byte[]{(byte) (on ? 1 : 0)}, 1);
	}

	public int SetContrast(int contrast) {
		// Only the low byte is sent: 300 becomes 44.
		return sendCommand(cmdSetContrast, new byte[] { (byte) contrast }, 1);
	}

	public int SetAllOn() {
		return sendCommand(cmdSetAllOn, null, 0);
	}

	public int Clear() {
		return sendCommand(cmdClear, null, 0);
	}

	/**
	 * Returns "" if Open fails or the reply has no payload.
	 */
	public String GetFirmwareVersion(){

		String result = "";
		if (Open(null) == 0){
			int len = sendCommand(cmdGetFirmware, null, 0, buffer, buffer.length);
			if (len > 0){
				logBytes(St_PrinterRecorder.decodeString(""), buffer, len);
				result = bytesToString(buffer, len);
				logDebug(FutureThreadPool.decodeString("") + result);
			}
			Close();
		}
		return result;
	}

	/**
	 * Two commands are sent: the first reply is only checked for a positive length, and the string
	 * comes from the payload of the second, length-related command.
	 */
	public String GetSerialNumber(){
		
		String result = "";
		if (Open(null) == 0){
			int len = sendCommand(cmdGetSerial, null, 0,buffer,buffer.length);
			if(len > 0){
				len = sendCommand(cmdGetSerialLength, null, 0, buffer,buffer.length);
				if (len > 0){
					result = bytesToString(buffer, len);
				}
			}
			Close();
		}
		return result;
	}

    public String GetSerialNumberNew(){
        String result = "";
        if (Open(null) == 0){
            int len = sendCommand(cmdGetSerialNew, null, 0,buffer,buffer.length);
            if(len > 0){
                result = bytesToString(buffer, len);
            }
            Close();
        }
        return result;
    }
	/**
	 * A zero byte is appended as a terminator. getBytes uses the platform default charset. The
	 * result returned is that of the check command, not the set command.
	 */
	public int SetSerialNumber(String sn){
		int ret = Err_Device;
		if (sn != null && !sn.isEmpty() 
				&& Open(null) == 0) {
			byte[] snData = sn.getBytes();
			byte[] sendData = new byte[snData.length + 1];
			Arrays.fill(sendData,(byte)0);
			System.arraycopy(snData, 0, sendData, 0, snData.length);
			ret = sendCommand(cmdSetSerial, sendData, sendData.length,buffer,buffer.length);
			logDebug(St_PrinterRecorder.decodeString("") + sn + FutureThreadPool.decodeString("") + ret);
			ret = sendCommand(cmdGetSerialCheck, null, 0, buffer,buffer.length);
			logDebug(St_PrinterRecorder.decodeString("") + ret);			
			Close();
		}
		return ret;
		 
	}

    public int SetSerialNumberNew(String sn){
		return SetSerialNumberNewADD(sn, true);
	}
	/**
	 * isSetLength adds one zero byte after the serial bytes; with false, the bytes are sent
	 * without a terminator.
	 */
	public int SetSerialNumberNewADD(String sn, boolean isSetLength) {

		int ret = Err_Device;
		if (sn != null && !sn.isEmpty() && Open(null) == 0) {
			byte[] snData = sn.getBytes();
			byte[] sendData = new byte[snData.length +(isSetLength?1:0)];
			Arrays.fill(sendData, (byte) 0); // for null last
			System.arraycopy(snData, 0, sendData, 0, snData.length);
			ret = sendCommand(cmdSetSerialNew, sendData, sendData.length, buffer, buffer.length);
			logDebug(St_PrinterRecorder.decodeString("") + sn + FutureThreadPool.decodeString("") + ret);
			Close();
			return ret;
		}
		return ret;
	}

	
	/**
	 * Same two-step pattern as GetSerialNumber; returns a copy of the second reply, or null on any
	 * failure.
	 */
	public byte[] GetMachineCode(){
		
		byte[] result = null;
		if (Open(null) == 0){
			int len = sendCommand(cmdGetMachineCode, null, 0,buffer,buffer.length);
			if(len > 0){
				len = sendCommand(cmdGetMachineCodeLength, null, 0,buffer,buffer.length);
				if (len > 0){
					result = new byte[len];
					System.arraycopy(buffer, 0, result, 0, len);
				}
			}
			Close();
		}
		return result;		
	}
	/**
	 * Returns true only if both the set command and the check command return zero or more.
	 */
	public boolean SetMachineCode(byte[] machineCode){
		
		boolean result = false;
		if (machineCode != null 
				&& machineCode.length > 0 
				&& Open(null) == 0) {
			
			int len = sendCommand(cmdSetMachineCode, machineCode, machineCode.length,buffer,buffer.length);
			logDebug(FutureThreadPool.decodeString("") + len);
			
			if (len >= 0){
				
				len = sendCommand(cmdCheckMachineCode, null, 0,buffer,buffer.length);
				logDebug(St_PrinterRecorder.decodeString("") + len);
				if(len >= 0){
					
					result = true;
				}				
			}
			Close();
		}		
		return result;		
	}
	/**
	 * Least significant byte first: {0x34, 0x12} gives 0x1234 = 4660. Returns -1 for a null or
	 * too-short array, which four 0xFF bytes also produce.
	 */
	public int bytesToInt(byte[] in, int inLen){

		if (in== null|| in.length < inLen) {
			return -1;
		}
		int result = 0;
		int nSeek;
        for (int i = 0; i < inLen; i++) {
            nSeek = inLen - 1 - i;
            result = (result << 8) + (toUnsigned(in[nSeek]));
        }
        return result;
	}
	/**
	 * Must run before Open, getDeviceList or sendAndReceiveNew, since this is the only place
	 * comDevice is created. initialized is true when the port init returns 0.
	 */
	public  void Init(Context context, PeripheralListener listener) {
		
		int status = -1;
		this.listener = listener;
		comDevice = new USBPort(true);
		status = comDevice.init(context, deviceListener);
		initialized = status == 0;
		logDebug(FutureThreadPool.decodeString("") + status);
	}

	/**
	 * During teardown the state is held at STATE_OPENING and set to STATE_CLOSED only after the
	 * thread has stopped and the port has closed. Until then, Open's check for STATE_CLOSED does
	 * not start a new connection.
	 */
	public void Close() {
		if (updateOpenCount(false) <= 0) {
			// release resources
			setState(STATE_OPENING);
			controlCommThread(false);
			if (comDevice != null) {
				comDevice.close();
			}
			closed = true;
			setState(STATE_CLOSED);
		}
	}
	
	
	/**
	 * lcdType -1 selects the non-CD18 device search and the full handshake.
	 */
	public int Open(String targetDeviceName){
		
		return Open(targetDeviceName,-1);
	}

	public int getData(byte cmdId, byte[] in, int inLen, byte[] out, int outLen) {
		return getData(cmdId, -1, in, inLen, out, outLen);
	}

	/**
	 * A new connection is made only from STATE_CLOSED; otherwise 0 is returned. A null name or one
	 * shorter than 3 characters triggers a device search. If the handshake fails, Close tears the
	 * port down and an error message carrying Err_Telrinix is posted. At the end, the count rises
	 * only if the state is STATE_OPEN, so every Open that returns while open needs a matching
	 * Close. In any other state, the state is reset to STATE_CLOSED.
	 */
	public int Open(String targetDeviceName, int lcdType) {
		int status = Err_Device;
		if (getState() == STATE_CLOSED){
			setState(STATE_OPENING);
			if (targetDeviceName == null || targetDeviceName.length() < 3){
				targetDeviceName = findDeviceName(lcdType);
			}
			if ( targetDeviceName != null && !targetDeviceName.isEmpty() ){
				status = comDevice.open(targetDeviceName);			
			}else{
				logError(St_PrinterRecorder.decodeString(""));
			}


			if (status == 0) {
				controlCommThread(true);

				// Check if it's a valid device
				if(! verifyDevice(lcdType)){
					Close();
					status = Err_Telrinix;
					// UI handler
					postMessage(STATE_ERROR, status, FutureThreadPool.decodeString(""));
				}else{

					setState(STATE_OPEN);

					sendUiMessage(1);
				}
			}
		}else{
			status = 0;
		}
		
		if (getState() == STATE_OPEN) {
			updateOpenCount(true);
		}else{
			setState(STATE_CLOSED);
		}
		return status;
	}

	/**
	 * Only builds a frame into out through native getData; nothing is sent. Labels 0–7 map to
	 * ASCII '0'–'7' and 10–12 map to '9', 'A' and 'B'. Label 8 adds data least significant byte
	 * first, so 0x01020304 gives 04 03 02 01, but only when compatible is true. Label 9 adds FF FF
	 * FF FF. Unknown labels send a single 0 byte. compatible also picks CMD_DEV_TEST over
	 * CMD_DEV_REQUEST.
	 */
	public int getDataAov(int cmdLabel,int data,byte[] out,int outLen,boolean compatible){
		int result = -1;
		byte cmd;
		int ccmdLen = 0;
		if (out == null){
			return result;
		}
		byte[] sendData = new byte[5];
		switch (cmdLabel){
			case 0:
				sendData[0] = 48;
				ccmdLen = 1;
				break;
			case 1:
				sendData[0] = 49;
				ccmdLen = 1;
				break;
			case 2:
				sendData[0] = 50;
				ccmdLen = 1;
				break;
			case 3:
				sendData[0] = 51;
				ccmdLen = 1;
				break;
			case 4:
				sendData[0] = 52;
				ccmdLen = 1;
				break;
			case 5:
				sendData[0] = 53;
				ccmdLen = 1;
				break;
			case 6:
				sendData[0] = 54;
				ccmdLen = 1;
				break;
			case 7:
				sendData[0] = 55;
				ccmdLen = 1;
				break;
			case 8:
				sendData[0] = 56;
				sendData[1] = (byte)(data);
				sendData[2] = (byte)(data>>8);
				sendData[3] = (byte)(data>>16);
				sendData[4] = (byte)(data>>24);
				if(compatible){
					ccmdLen = 5;
				}else{
					ccmdLen = 1;
				}
				break;
			case 9:
				sendData[0] = 56;
				sendData[1] = (byte)(0xFF);
				sendData[2] = (byte)(0xFF);
				sendData[3] = (byte)(0xFF);
				sendData[4] = (byte)(0xFF);
				ccmdLen = 5;
				break;
			case 10:
				sendData[0] = 57;
				ccmdLen = 1;
				break;
			case 11:
				sendData[0] = 65;
				ccmdLen = 1;
				break;
			case 12:
				sendData[0] = 66;
				ccmdLen = 1;
				break;
			default:
				sendData[0] = 0;
				logError(FutureThreadPool.decodeString("") + cmdLabel);
				ccmdLen = 1;
				break;
		}
		if(compatible){
			cmd = CMD_DEV_TEST;
		}else {
			cmd = CMD_DEV_REQUEST;
		}
		result = getData(cmd,sendData,ccmdLen,out,outLen);


		return result;

	}
	/**
	 * Build the baudrate setting command.
	 */
	public int getBaudrateData(int baudRate,byte[] out,int outLen){

		// Maps each supported rate to an index from 0 to 9. An unsupported rate returns -1 without
		// calling getData.
		int errorCode = 0;
		byte[] data = new byte[1];
		switch(baudRate){
			case 9600:
				data[0] = 0;
				break;
			case 19200:
				data[0] = 1;
				break;
			case 38400:
				data[0] = 2;
				break;
			case 57600:
				data[0] = 3;
				break;
			case 115200:
				data[0] = 4;
				break;
			case 230400:
				data[0] = 5;
				break;
			case 460800:
				data[0] = 6;
				break;
			case 576000:
				data[0] = 7;
				break;
			case 921600:
				data[0] = 8;
				break;
			case 1152000:
				data[0] = 9;
				break;
			default:
				logError(FutureThreadPool.decodeString("") + baudRate);
				errorCode = -1;
				break;
		}
		if(errorCode == 0){
			return getData(CMD_DEV_BAUDRATE,data,1,out,outLen);
		}else{
			return errorCode;
		}
	}



	
	/**
	 * Clears the list before filling it; returns -1 for a null list. comDevice must be the USBPort
	 * created by Init.
	 */
	public int getDeviceList(List<String> names ){
		
		int result = -1;
		if (names != null){
			names.clear();
			result = ((USBPort)comDevice).getPrinterList(names);
		}		
		return result;
	}
	
	/**
	 * Stops the comm thread so that the direct port read does not compete with it, then starts a
	 * new thread afterwards. Returns 0 if no read is requested, the byte count read (at most 64),
	 * Err_ReadData if the read returns nothing, or Err_Device if there is no port. out must hold
	 * at least the bytes read.
	 */
	public int sendAndReceiveNew(byte[] data,int timeOut, byte[] out){
		int result = 0;
		boolean commThreadWasRunning = commThread != null;
		if(comDevice != null){
			if (commThreadWasRunning){
				controlCommThread(false);
			}
			if (data != null){
				logBytes(St_PrinterRecorder.decodeString(""), data, data.length);
				comDevice.writeData(data);
			}
			if (out != null && timeOut >0){
				result = comDevice.readData(readBuffer, readBuffer.length, timeOut);
				if (result > 0){
					System.arraycopy(readBuffer, 0, out, 0, result);
				}else{
					result = Err_ReadData;
				}
			}
			if (commThreadWasRunning){
				controlCommThread(true);
			}
		}else{
			result = Err_Device;
		}
		logDebug(FutureThreadPool.decodeString("") + result);
		return result;
	}
	
	/**
	 * Payload layout, big-endian: bytes 0–1 speed, bytes 2–5 printed length, bytes 6–9 cut count.
	 * Returns true only when the reply had a payload.
	 */
	public boolean getPrinterInfo(St_PrinterRecorder info){
		
		int status = -1;
		if (info == null){
			return false;
		}
		if(Open(null) == 0){
			int len = sendCommand(cmdGetPrinterInfo, null, 0,buffer,buffer.length);
			if(len > 0){
				info.iSpeed = readBigEndian(buffer, 0, 2);
				info.iPrnLength = readBigEndian(buffer, 2, 4);
				info.iCutCnt = readBigEndian(buffer, 6, 4);
				status = 1;
			}
			Close();
			logDebug(St_PrinterRecorder.decodeString("") + len + FutureThreadPool.decodeString("") + info.iSpeed + St_PrinterRecorder.decodeString("") + info.iPrnLength + FutureThreadPool.decodeString("") + info.iCutCnt);
		}
		return status > 0;		
	}
	/**
	 * Open lcd device with lcd type option
	 */
	public int openLcd(String targetDeviceName, int lcdType){
		// open the lcd device;
		int ret = Open(targetDeviceName,lcdType);
		// set and store the lcd type
		if(lcdType != -1) {
			// Stored on both the native and Java side after Open, even if Open failed. Open itself
			// uses the parameter, not the field.
			setLcdType(lcdType);
			this.lcdType = lcdType;
		}
		return ret;
	}

	/**
	 * Analyse the data from lcd
	 */
	public int parseDataAov(byte[] data, int dataLen, byte[] recvData, int recvDataLen, int[] outLen) {
		// A frame needs at least 13 bytes, 0xAA at byte 0 and 0x80 at byte 5. The return code is 0
		// only when byte 6 is 14, otherwise -1. The payload length is read from bytes 10–11, least
		// significant byte first, and the payload starts at byte 13 with 2 more bytes required
		// after it. For example, 05 00 gives a length of 5, needs at least 20 bytes and copies
		// data[13..17]. outLen is set only when the copy happens.
		int code = -1;
		if (data == null || (dataLen < 13) || data[0] != (byte)0xAA || data[5] != (byte)0x80){
			return code;
		}
		if (data[6] != 13){
			if (data[6] == 14){
				code = 0;
			}
		}
        int len = toUnsigned(data[10]) + toUnsigned(data[11]) * 256;
        if(len <= 0) {
            return code;
        }
        if(dataLen < (13 + len + 2)) {
            logError(St_PrinterRecorder.decodeString("") + (13 + len + 2) + FutureThreadPool.decodeString("") + dataLen);
            return code;
        }
        if(len > recvDataLen) {
            logError(St_PrinterRecorder.decodeString("") + len + FutureThreadPool.decodeString("") + recvDataLen);
            return code;
        }
        System.arraycopy(data, 13, recvData, 0, len);
        if (outLen != null && outLen.length >= 1){
            outLen[0] = len;
        }

        return code;
    }
}
