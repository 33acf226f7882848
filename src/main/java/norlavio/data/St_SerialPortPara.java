/*
 * Has no fields: the copy constructor ignores its argument, and both static helpers return
 * FutureThreadPool.decodeString.
 */
package norlavio.data;

import com.telrinix.networt.FutureThreadPool;

public class St_SerialPortPara {
    public St_SerialPortPara(St_SerialPortPara para) {
    }

    public static String ALLATORIxDEMO(String s) { return FutureThreadPool.decodeString(s); }
    public static String decode(String s) { return FutureThreadPool.decodeString(s); }
}
