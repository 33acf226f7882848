/*
 * Describes a serial device by its path and baud rate, reports the serial kind from type(), and
 * joins both values into its text form.
 */
package GalroTec;

import com.telrinix.peripheral.St_PrinterRecorder;
import norlavio.data.St_SerialPortPara;

public class SerialPort extends AbstractGalroTec {
    public String path = "";
    public int baundrate = 9600;

    public SerialPort(String path, int baundrate) {
        this.path = path;
        this.baundrate = baundrate;
    }

    public int type() {
        return TYPE_SERIAL;
    }

    public String toString() {
        return St_PrinterRecorder.decode("") + this.path + St_SerialPortPara.decode("") + this.baundrate;
    }
}
