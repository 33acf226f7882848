/*
 * Carries a command, a code and info text for the fingerprint calls and events; both static
 * helpers return FutureThreadPool.decodeString.
 */
package norlavio.data;

import com.telrinix.networt.FutureThreadPool;

public class St_FingerPrint {
    public int m_iCmd = 0;
    public int m_iCode = 0;
    public String m_strInfo = "";

    public static String ALLATORIxDEMO(String s) { return FutureThreadPool.decodeString(s); }
    public static String decode(String s) { return FutureThreadPool.decodeString(s); }
}
