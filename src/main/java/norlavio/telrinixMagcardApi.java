/*
 * Java side of a native magnetic card reader reached over USB. TelrinixOpen resolves the USB
 * device, opens it natively with retries and records whether it is open. TelrinixRead in mode 0
 * lazily starts a CardReadThread that calls back into startRead and readData, and returns whatever
 * record that thread has packed; mode 1 and TelrinixClose stop the thread. interruptReader,
 * computed at open time, tells the thread how it is stopped.
 */
package norlavio;

import GalroTec.AbstractGalroTec;
import GalroTec.USBPort;

import norlavio.data.St_FingerPrint;
import norlavio.data.St_SerialPortPara;

import android.util.Log;

public class telrinixMagcardApi implements TelrinixDevice {
    private final String tag;
    private boolean opened;
    private CardReadThread reader;
    /**
     * Read by CardReadThread.stopReading: true interrupts the thread, false joins it.
     */
    boolean interruptReader;

    static {
        System.loadLibrary(St_FingerPrint.ALLATORIxDEMO(""));
    }

    private native int openWithDevice(AbstractGalroTec device);

    public telrinixMagcardApi() {
        this.opened = false;
        this.reader = null;
        this.tag = "TelrinixMagcard";
        this.interruptReader = false;
    }

    public void TelrinixClose() {
        this.opened = false;
        if(this.reader != null) {
            this.reader.stopReading();
            this.reader = null;
        }

        this.close();
    }

    public int TelrinixOpen(String portName) {
        int result = 0;
        // openPort is tried up to six times (retries 5 down to 0) with 500 ms between attempts;
        // the last result is returned, negative if all failed.
        int retries = 5;
        while(true) {
            result = this.openPort(portName);
            if(result >= 0) {
                break;
            }

            try {
                Thread.sleep(500);
            }
            catch(Exception e) {
            }

            if(retries-- <= 0) {
                break;
            }
        }

        return result;
    }

    public int TelrinixRead(byte[] buffer, int mode) {
        int length = -1;
        // The else branch runs for mode 1 even when the port is not open, and returns -1 after
        // stopping the reader.
        if(this.opened && mode == 0) {
            if(this.reader == null) {
                this.reader = new CardReadThread(this);
                this.reader.start();
            }

            byte[] data = this.reader.takeData();
            if(data != null) {
                length = data.length;
                // Data longer than buffer is truncated to buffer.length and logged; the returned
                // length is the number of bytes copied.
                if(length > buffer.length) {
                    length = buffer.length;
                    Log.e("TelrinixMagcard", St_SerialPortPara.ALLATORIxDEMO(""));
                }

                System.arraycopy(data, 0, buffer, 0, length);
            }
        }
        else if(mode == 1 && this.reader != null) {
            this.reader.stopReading();
            this.reader = null;
        }

        return length;
    }

    /**
     * data and length are ignored; mode 0 on an open port only beeps and returns 0 whatever beep
     * returns, and anything else returns -1.
     */
    public int TelrinixWrite(byte[] data, int length, int mode) {
        int result = -1;
        if(this.opened && mode == 0) {
            this.beep();
            result = 0;
        }

        return result;
    }

    private int openPort(String deviceName) {
        // A null or empty name falls back to the external USB device name; if that is empty too, a
        // null port is passed to the native open.
        if(deviceName == null || deviceName.isEmpty()) {
            deviceName = USBPort.getDeviceName(USBPort.USBTYPE_EXTERNAL);
        }

        AbstractGalroTec port = deviceName.length() > 0 ? new USBPort("", deviceName, "") : null;
        Log.d("TelrinixMagcard", St_SerialPortPara.ALLATORIxDEMO("") + deviceName);
        // Decided before opening so a reader thread started later stops in the way suited to this
        // port.
        this.interruptReader = this.shouldInterruptReader();
        int result = this.openWithDevice(port);
        if(result < 0) {
            this.opened = false;
        }
        else {
            this.opened = true;
        }

        return result;
    }

    private boolean shouldInterruptReader() {
        String deviceName = USBPort.getDeviceName(USBPort.USBTYPE_PRINTER_RECEIPT);
        // True only when a system property, upper-cased, contains a fixed token and no receipt
        // printer USB device name is found.
        return System.getProperty(St_SerialPortPara.ALLATORIxDEMO("")).toUpperCase().contains(St_FingerPrint.ALLATORIxDEMO(""))
                && deviceName.length() == 0;
    }

    final native int readData(String[] fields);

    final native int startRead();

    public native int beep();

    public native void close();

    /**
     * Opens the external USB device directly, without retries and without updating opened or
     * interruptReader.
     */
    public int open() {
        AbstractGalroTec port;
        String deviceName = USBPort.getDeviceName(USBPort.USBTYPE_EXTERNAL);
        if(deviceName.length() > 0) {
            port = new USBPort(null, deviceName, null);
        }
        else {
            port = null;
        }

        return this.openWithDevice(port);
    }

    public native int read(String[] fields);
}
