/*
 * Describes USB devices and picks printer device names from a serial-number list that comes from
 * native code. The native library loads when the class initialises, and every native method here
 * depends on that load. getSerialNumList fetches the list once and caches it. getDeviceName scans
 * that list for entries that match a requested kind, and getPrinterStr supplies the fallback pick.
 * The constructor used decides whether an instance carries product and vendor IDs or product,
 * serial and manufacturer strings.
 */
package GalroTec;

import norlavio.data.St_SerialPortPara;

import android.util.Log;

import java.util.ArrayList;

import com.telrinix.networt.FutureThreadPool;

public class USBPort extends AbstractGalroTec {
    static {
        System.loadLibrary(St_SerialPortPara.decode(""));
    }

    /**
     * Set on the first successful getSerialNumList call and never reset by this class, so devices
     * attached later are not listed.
     */
    private static ArrayList<String> m_listSerial = null;
    private static final String tag = "";
    /**
     * Kind codes for getDeviceName; any other value, such as 2, matches no branch there and goes
     * straight to the fallback.
     */
    public static final int USBTYPE_PRINTER_ALL = 0;
    public static final int USBTYPE_PRINTER_LABEL = 3;
    public static final int USBTYPE_PRINTER_RECEIPT = 4;
    public static final int USBTYPE_EXTERNAL = 1;

    public String product = "";
    public String serial = "";
    public String manufacture = "";
    private int productID = -1;
    private int vendorID = -1;

    public static native byte[] getSerialNumBytesNative();

    /**
     * Synchronized so that concurrent first calls do not both fetch the list; if the native call
     * returns null, the next call tries again.
     */
    public static synchronized ArrayList<String> getSerialNumList() {
        if (m_listSerial == null) {
            m_listSerial = getSerialNumListNative();
        }
        return m_listSerial;
    }

    public static native ArrayList<String> getSerialNumListNative();

    public static native int rebootUsb(boolean enable);

    public static native int rebootUsbCamera(boolean enable);

    public static native ArrayList<USBPort> getUSBPortList();

    /**
     * IDs-only form; the three strings keep their empty defaults.
     */
    public USBPort(int productID, int vendorID) {
        this.productID = productID;
        this.vendorID = vendorID;
    }

    /**
     * Strings-only form; both IDs stay at -1.
     */
    public USBPort(String product, String serial, String manufacture) {
        this.product = product;
        this.serial = serial;
        this.manufacture = manufacture;
    }

    public String toString() {
        return FutureThreadPool.decode("") + this.vendorID + St_SerialPortPara.decode("") + this.productID + FutureThreadPool.decode("") + this.product + St_SerialPortPara.decode("") + this.serial + FutureThreadPool.decode("") + this.manufacture;
    }

    public int type() {
        return TYPE_USB;
    }

    public static String getDeviceName(int USBType) {
        String prnStr = "";
        ArrayList<String> serialNumList = getSerialNumList();
        int count = serialNumList.size();
        if (count > 0) {
            // A later match overwrites an earlier one, so the last matching entry in the list
            // wins.
            for (int i = 0; i < count; i++) {
                String name = serialNumList.get(i);
                Log.d(tag, St_SerialPortPara.decode("") + count + FutureThreadPool.decode("") + i + St_SerialPortPara.decode("") + name);
                // Spaces are removed before matching, and the stripped form is what gets returned.
                String usName = name.replace(" ", "");
                if (USBType == USBTYPE_EXTERNAL) {
                    if (usName.contains(FutureThreadPool.decode(""))) {
                        prnStr = usName;
                    }
                } else if (USBType == USBTYPE_PRINTER_RECEIPT) {
                    if (usName.contains(St_SerialPortPara.decode("")) || usName.contains(FutureThreadPool.decode("")) || usName.contains(St_SerialPortPara.decode("")) || usName.contains(FutureThreadPool.decode(""))) {
                        prnStr = usName;
                    }
                } else if (USBType == USBTYPE_PRINTER_LABEL) {
                    if (usName.contains(FutureThreadPool.decode(""))) {
                        prnStr = usName;
                    }
                } else if (USBType == USBTYPE_PRINTER_ALL && (usName.contains(St_SerialPortPara.decode("")) || usName.contains(FutureThreadPool.decode("")) || usName.contains(St_SerialPortPara.decode("")) || usName.contains(FutureThreadPool.decode("")) || usName.contains(St_SerialPortPara.decode("")))) {
                    prnStr = usName;
                }
            }
            // No typed match: fall back to the first printer entry
            if ((prnStr == null || prnStr.isEmpty()) && USBType != USBTYPE_EXTERNAL) {
                prnStr = getPrinterStr(serialNumList);
            }
            Log.d(tag, St_SerialPortPara.decode("") + USBType + FutureThreadPool.decode("") + prnStr);
        } else {
            Log.e(tag, St_SerialPortPara.decode(""));
        }
        return prnStr;
    }

    /**
     * Returns the first entry that lacks the marker text, with its spaces stripped; a null or
     * empty list, or one where every entry has the marker, yields an empty string.
     */
    public static String getPrinterStr(ArrayList<String> aSerialNumList) {
        String name = "";
        if (aSerialNumList == null || aSerialNumList.size() <= 0) {
            return name;
        }
        int i = 0;
        while (i < aSerialNumList.size()) {
            String candidate = aSerialNumList.get(i);
            if (candidate.contains(FutureThreadPool.decode(""))) {
                i++;
            } else {
                return candidate.replace(" ", "");
            }
        }
        return name;
    }
}
