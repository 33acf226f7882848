/*
 * Wraps native device calls for the real-time clock, the Fical memory, power readings, a
 * serial-number field, beeps and printer counters. The native library loads when the class
 * initialises, and getInstance hands out one lazily created shared object. Public wrappers convert
 * Java values to and from the byte layouts the native calls use. Clock values travel as seven BCD
 * bytes: century, year within century, month, day, hour, minute and second. Multi-byte counters
 * come back big-endian and are decoded by the small helpers.
 */
package norlavio;

import GalroTec.AbstractGalroTec;

import com.telrinix.peripheral.St_PrinterRecorder;
import norlavio.data.St_SerialPortPara;

import android.util.Log;

import java.util.Arrays;
import java.util.Date;

public class TelrinixBaseFunction {
    static {
        System.loadLibrary(St_PrinterRecorder.decode(""));
    }

    /**
     * Created by the first getInstance call; the public constructor still allows separate
     * instances.
     */
    private static TelrinixBaseFunction instance = null;
    /**
     * Instance constants rather than static ones, so they are read through an object such as
     * getInstance().
     */
    public final int AL_BEEP_ONCE = 1;
    public final int AL_BEEP_DOUBLE = 2;
    public final int AL_BEEP_LONG = 4;
    public final int AL_BEEP_SHORT = 5;
    public final int AL_BEEP_TRIPLE = 3;
    private final String tag = "";

    private native int compareDeviceRTCTime(byte[] time, int length, byte[] response);

    private native int getDeviceRTCTime(byte[] time, int length);

    private native int getFicalMemoryCapa(byte[] capacity);

    private native byte[] getHeMaSNPri();

    private native int getPowerValue(byte[] buffer);

    private native byte[] getPrinterRecorder();

    private native int setDeviceFirstRTCTime(byte[] time, int length, byte[] response);

    private native int setDeviceRTCTime(byte[] time, int length);

    private native int setDeviceSecondRTCTime(byte[] time, int length, byte[] response);

    private native int setHeMaSN(byte[] sn, int length);

    public native int beepWithDevice(AbstractGalroTec device, int mode);

    public native int clearDeviceRTCTime();

    public native int getFicalMemoryStatus();

    public native int initFicalMemory();

    public native int readFicalMemory(int offset, int length, byte[] data);

    public native int setDeviceRTCTPrintInfo(boolean enable);

    public native int setSystemLanguage(byte[] language, int length);

    public native int writeFicalMemory(int offset, int length, byte[] data);

    /**
     * Built only by getPower after a successful read; -1 marks a field that was never filled.
     */
    public class st_power {
        public int iPowerValue = -1;
        public int iStatus = -1;

        public st_power() {
        }
    }

    public TelrinixBaseFunction() {
    }

    public static TelrinixBaseFunction getInstance() {
        if (instance == null) {
            instance = new TelrinixBaseFunction();
        }
        return instance;
    }

    /**
     * Reads a packed BCD byte as decimal: 0x45 (69) gives 4*10+5 = 45.
     */
    private byte toDecimal(byte a_data) {
        return (byte) (((a_data / 16) * 10) + (a_data % 16));
    }

    /**
     * Packs a value from 0 to 99 into BCD: 45 gives 4*16+5 = 69, which is 0x45.
     */
    private byte toBcd(int a_data) {
        return (byte) (((a_data / 10) * 16) + (a_data % 10));
    }

    /**
     * Gives the byte's value in 0..255: -1 gives 127+128 = 255, and 5 stays 5.
     */
    private int toUnsigned(byte data) {
        return ((data & Byte.MAX_VALUE) + (data >= 0 ? 0 : 128)) & 255;
    }

    /**
     * Returns 0 when the span runs past the array. Bytes 0x01 0x02 give (1<<8)+2 = 258, and four
     * bytes whose first has its top bit set come out as a negative int.
     */
    private int readBigEndian(byte[] values, int index, int len) {
        if (values.length < index + len) {
            return 0;
        }
        int temp = 0;
        for (int i = 0; i < len; i++) {
            temp = (temp << 8) + toUnsigned(values[index + i]);
        }
        return temp;
    }

    /**
     * Null for null or empty input; otherwise each byte becomes two lowercase hex digits and a
     * space, so {0x0A, -1} gives 0a ff with a trailing space.
     */
    public static String bytesToHexString(byte[] src) {
        int i;
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (i = 0; i < src.length; i++) {
            String hv = Integer.toHexString(src[i] & 255);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1 before packing;
     * /100 and %100 split the year into its century and two-digit parts.
     */
    public int setRTCTime(Date date) {
        byte[] rtc = new byte[7];
        rtc[0] = toBcd((date.getYear() + 1900) / 100);
        rtc[1] = toBcd((date.getYear() + 1900) % 100);
        rtc[2] = toBcd(date.getMonth() + 1);
        rtc[3] = toBcd(date.getDate());
        rtc[4] = toBcd(date.getHours());
        rtc[5] = toBcd(date.getMinutes());
        rtc[6] = toBcd(date.getSeconds());
        return setDeviceRTCTime(rtc, rtc.length);
    }

    /**
     * Undoes setRTCTime's layout into the caller's Date and returns the native status.
     */
    public int getRTCTime(Date date) {
        byte[] buffer = new byte[7];
        int ret = getDeviceRTCTime(buffer, buffer.length);
        date.setYear((toDecimal(buffer[0]) * 100) + toDecimal(buffer[1]) - 1900);
        date.setMonth(toDecimal(buffer[2]) - 1);
        date.setDate(toDecimal(buffer[3]));
        date.setHours(toDecimal(buffer[4]));
        date.setMinutes(toDecimal(buffer[5]));
        date.setSeconds(toDecimal(buffer[6]));
        Log.d("", St_SerialPortPara.decode("") + bytesToHexString(buffer));
        return ret;
    }

    /**
     * Same seven-byte encoding as setRTCTime; the 255-byte response buffer goes to the native call
     * but is not read here.
     */
    public int setRTCSecondTime(Date date) {
        byte[] rtc = new byte[7];
        rtc[0] = toBcd((date.getYear() + 1900) / 100);
        rtc[1] = toBcd((date.getYear() + 1900) % 100);
        rtc[2] = toBcd(date.getMonth() + 1);
        rtc[3] = toBcd(date.getDate());
        rtc[4] = toBcd(date.getHours());
        rtc[5] = toBcd(date.getMinutes());
        rtc[6] = toBcd(date.getSeconds());
        byte[] buffer = new byte[255];
        return setDeviceSecondRTCTime(rtc, rtc.length, buffer);
    }

    public int setRTCFirstTime(Date date) {
        byte[] rtc = new byte[7];
        rtc[0] = toBcd((date.getYear() + 1900) / 100);
        rtc[1] = toBcd((date.getYear() + 1900) % 100);
        rtc[2] = toBcd(date.getMonth() + 1);
        rtc[3] = toBcd(date.getDate());
        rtc[4] = toBcd(date.getHours());
        rtc[5] = toBcd(date.getMinutes());
        rtc[6] = toBcd(date.getSeconds());
        byte[] buffer = new byte[255];
        return setDeviceFirstRTCTime(rtc, rtc.length, buffer);
    }

    /**
     * Keeps the native result unless byte 3 of the response holds one of four listed values; for
     * example, a value of 26 turns the result into 2.
     */
    public int compareRTCTime(Date date) {
        int iRet;
        byte[] temp = new byte[7];
        temp[0] = toBcd((date.getYear() + 1900) / 100);
        temp[1] = toBcd((date.getYear() + 1900) % 100);
        temp[2] = toBcd(date.getMonth() + 1);
        temp[3] = toBcd(date.getDate());
        temp[4] = toBcd(date.getHours());
        temp[5] = toBcd(date.getMinutes());
        temp[6] = toBcd(date.getSeconds());
        byte[] response = new byte[255];
        iRet = compareDeviceRTCTime(temp, temp.length, response);
        // Map the device's status byte to a result code
        switch (response[3]) {
            case 25:
                iRet = 1;
                break;
            case 26:
                iRet = 2;
                break;
            case 27:
                iRet = 3;
                break;
            case 37:
                iRet = 4;
                break;
            default:
                break;
        }
        Log.d("", St_PrinterRecorder.decode("") + bytesToHexString(response) + St_SerialPortPara.decode("") + iRet);
        return iRet;
    }

    /**
     * Passes the caller's array straight to the native call, so the caller must size it.
     */
    public int getFicalMemoryCapability(byte[] iSize) {
        int iRet = getFicalMemoryCapa(iSize);
        Log.d("", St_PrinterRecorder.decode("") + bytesToHexString(iSize) + St_SerialPortPara.decode("") + iRet);
        return iRet;
    }

    /**
     * Fills iSize[0] only when the native call returns 0 and iSize is not null.
     */
    public int getFicalMemoryCapability(int[] iSize) {
        byte[] buffer = new byte[4];
        int iRet = getFicalMemoryCapa(buffer);
        if (iRet == 0 && iSize != null) {
            iSize[0] = TelrinixTool.getInstance().bytesToIntLen(buffer, 0, 4);
        }
        return iRet;
    }

    /**
     * The buffer holds a two-byte big-endian value and then a status byte: 0x12 0x34 0x01 gives
     * iPowerValue 18*256+52 = 4660 and iStatus 1. Returns null if the native call fails.
     */
    public st_power getPower() {
        byte[] buffer = new byte[3];
        st_power power = null;
        if (getPowerValue(buffer) == 0) {
            power = new st_power();
            power.iPowerValue = (toUnsigned(buffer[0]) * 256) + toUnsigned(buffer[1]);
            power.iStatus = buffer[2];
        }
        return power;
    }

    /**
     * Decodes the value the same way as getPower but returns -1 on failure.
     */
    public int getPowerVoltage() {
        byte[] buffer = new byte[3];
        if (getPowerValue(buffer) == 0) {
            return (toUnsigned(buffer[0]) * 256) + toUnsigned(buffer[1]);
        }
        return -1;
    }

    /**
     * A null or empty SN returns -1 without a native call.
     */
    public int setHeMaSN(String SN) {
        if (SN == null || SN.length() <= 0) {
            return -1;
        }
        byte[] SNHe = SN.getBytes();
        byte[] buffer = new byte[32];
        Arrays.fill(buffer, (byte) 0);
        // The native call always gets 32 bytes: longer encodings are cut at 32 and shorter ones
        // are zero-padded.
        System.arraycopy(SNHe, 0, buffer, 0, SNHe.length > 32 ? 32 : SNHe.length);
        int iRet = setHeMaSN(buffer, buffer.length);
        Log.d("", St_PrinterRecorder.decode("") + bytesToHexString(SNHe) + St_SerialPortPara.decode("") + SN + St_PrinterRecorder.decode("") + iRet);
        return iRet;
    }

    /**
     * Null when the native call gives no buffer; the bytes are decoded with the platform default
     * charset.
     */
    public String getHeMaSN() {
        byte[] buffer = getHeMaSNPri();
        String HeMaSN = null;
        if (buffer != null) {
            HeMaSN = new String(buffer);
            Log.d("", St_PrinterRecorder.decode("") + bytesToHexString(buffer) + St_SerialPortPara.decode("") + HeMaSN);
        }
        return HeMaSN;
    }

    public String getSystemLanguage() {
        return System.getProperty(St_SerialPortPara.decode(""));
    }

    /**
     * Needs at least 10 bytes: speed in bytes 0-1, print length in 2-5 and cut count in 6-9, all
     * big-endian, so leading bytes 0x00 0x64 give iSpeed 100. On a null or short buffer it logs
     * and returns false, leaving printerRecorder unchanged.
     */
    public boolean getPrinterInfo(St_PrinterRecorder printerRecorder) {
        byte[] buffer = getPrinterRecorder();
        if (buffer == null || buffer.length < 10) {
            Log.e("", buffer == null ? St_PrinterRecorder.decode("") : St_SerialPortPara.decode("") + buffer.length);
            return false;
        }
        printerRecorder.iSpeed = readBigEndian(buffer, 0, 2);
        printerRecorder.iPrnLength = readBigEndian(buffer, 2, 4);
        printerRecorder.iCutCnt = readBigEndian(buffer, 6, 4);
        return true;
    }
}
