/*
 * Serial line settings, defaulting to 9600 baud, 8 data bits and 1 stop bit, with parity 0 and
 * every flow-control byte 0. The copy constructor copies all seven fields and throws on null.
 */
package norlavio.data;

public class St_SerialPortPara2 {
    public int iBaudrate = 9600;
    public int iSize = 8;
    public int iParity = 0;
    public int iStop = 1;
    public byte bDTRDSR = 0;
    public byte bRTSCTS = 0;
    public byte bXONXOFF = 0;

    public St_SerialPortPara2() {
    }

    public St_SerialPortPara2(St_SerialPortPara2 para) {
        iBaudrate = para.iBaudrate;
        iSize = para.iSize;
        iParity = para.iParity;
        iStop = para.iStop;
        bDTRDSR = para.bDTRDSR;
        bRTSCTS = para.bRTSCTS;
        bXONXOFF = para.bXONXOFF;
    }
}
