/*
 * Wraps native fingerprint calls. Open takes the port path and a listener for events. The cancel,
 * check, enroll, identify, count, list and delete calls each take an St_FingerPrint and return a
 * code, which getReturnString turns into text.
 */
package norlavio;

import norlavio.data.FingerPrintListener;
import norlavio.data.St_FingerPrint;

import java.util.ArrayList;

/**
 * Fingerprint reader on a serial port. The reader's work is the vendor library's; the return
 * codes it gives are explained by getReturnString / getReturnStringChinese.
 */
public class TelrinixFingerPrint {
    static {
        // The native library loads when the class is first used, before any native method can run;
        // if it is missing, loading fails here.
        System.loadLibrary(St_FingerPrint.ALLATORIxDEMO(""));
    }

    public static final int FP_OK = 0;
    public static final int FP_ERR_NOT_OPEN = -1;
    public static final int FP_ERR_PARAM = -2;
    public static final int FP_ERR_NOT_FOUND = -3;
    public static final int FP_ERR_CANCEL = -4;

    // indexed by -code
    private static final String[] RETURN_STRINGS = {"Success", "Device not open", "Invalid parameter",
            "Fingerprint not found", "Cancelled"};
    private static final String[] RETURN_STRINGS_CHINESE = {"成功", "设备未打开", "参数错误", "未找到指纹", "已取消"};

    public TelrinixFingerPrint() {
    }

    /** @param path the port's path as bytes, len of them; @return 0 when open */
    public native int TelrinixFingerPrintOpen(byte[] path, int len, FingerPrintListener listener);

    public native void TelrinixFingerPrintClose();

    public native int TelrinixFingerPrintCancel(St_FingerPrint info);

    public native boolean TelrinixFingerPrintIsValid(St_FingerPrint info, int id);

    /** Enrolls id after count presses; leaveFlag 1 asks the finger to be lifted between them. */
    public native int TelrinixFingerPrintAutoEnroll(St_FingerPrint info, int leaveFlag, int count, int id, int[] idOut);

    public native int TelrinixFingerPrintAutoIdentify(St_FingerPrint info, int[] idOut);

    public native int TelrinixFingerPrintReadNum(St_FingerPrint info, int[] total);

    /** Deletes id, or every id when delAllFlag is 1. */
    public native int TelrinixFingerPrintDel(St_FingerPrint info, int delAllFlag, int id);

    public native int TelrinixFingerPrintReadIds(St_FingerPrint info, ArrayList<Integer> ids);

    public String getReturnString(int code) {
        // Codes 0 to -4 come from the table, so -3 gives "Fingerprint not found". Positive codes
        // and codes below -4 give "Unknown error" with the number.
        return code <= 0 && -code < RETURN_STRINGS.length ? RETURN_STRINGS[-code] : "Unknown error " + code;
    }

    public String getReturnStringChinese(int code) {
        // Same mapping as getReturnString but with the Chinese table, which must keep the same
        // length and order.
        return code <= 0 && -code < RETURN_STRINGS_CHINESE.length ? RETURN_STRINGS_CHINESE[-code] : "未知错误 " + code;
    }
}
