/*
 * Loads the native library on class load and exposes its SD-card password, lock, unlock and
 * card-status calls, each returning an int.
 */
package norlavio;

import norlavio.data.St_FingerPrint;

public class SDCard {

    static {
        System.loadLibrary(St_FingerPrint.ALLATORIxDEMO(""));
    }

    public native int SdcardSetPasswd(byte[] passwd, int len);

    public native int SdcardUnLock();

    public native int SdcardClearPasswd();

    public native int SdcardLock();

    public native int CheckCardStatus();
}
