/*
 * Device stand-in for the fingerprint reader (norlavio.TelrinixFingerPrint natives): a reader
 * that keeps the enrolled ids. Which finger lies on it is the setting fingerOnReader (null: the
 * one enrolled last).
 */
package devicestub;

import norlavio.TelrinixFingerPrint;
import norlavio.data.FingerPrintListener;
import norlavio.data.St_FingerPrint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.TreeSet;

@Implements(value = TelrinixFingerPrint.class, isInAndroidSdk = false)
public class ShadowTelrinixFingerPrint {
    static final int CMD_ENROLL = 1;
    /** The id of the finger on the reader; null: the one enrolled last. */
    public static Integer fingerOnReader = null;
    private static final TreeSet<Integer> ids = new TreeSet<>();
    private static Integer lastEnrolled = null;
    private FingerPrintListener listener = null;
    private boolean opened = false;

    @Resetter
    public static void reset() {
        fingerOnReader = null;
        ids.clear();
        lastEnrolled = null;
    }

    @Implementation
    protected int TelrinixFingerPrintOpen(byte[] path, int len, FingerPrintListener listener) {
        if (path == null || len <= 0 || len > path.length) {
            return TelrinixFingerPrint.FP_ERR_PARAM;
        }
        this.listener = listener;
        opened = true;
        return TelrinixFingerPrint.FP_OK;
    }

    @Implementation
    protected void TelrinixFingerPrintClose() {
        opened = false;
        listener = null;
    }

    @Implementation
    protected int TelrinixFingerPrintCancel(St_FingerPrint info) {
        return opened ? TelrinixFingerPrint.FP_OK : TelrinixFingerPrint.FP_ERR_NOT_OPEN;
    }

    @Implementation
    protected boolean TelrinixFingerPrintIsValid(St_FingerPrint info, int id) {
        return opened && ids.contains(id);
    }

    /** One callback per press; the id is stored after the last. */
    @Implementation
    protected int TelrinixFingerPrintAutoEnroll(St_FingerPrint info, int leaveFlag, int count, int id, int[] idOut) {
        if (!opened) {
            return TelrinixFingerPrint.FP_ERR_NOT_OPEN;
        }
        if (count <= 0 || id < 0) {
            return TelrinixFingerPrint.FP_ERR_PARAM;
        }
        for (int press = 1; press <= count; press++) {
            if (listener != null) {
                St_FingerPrint event = new St_FingerPrint();
                event.m_iCmd = CMD_ENROLL;
                event.m_iCode = press;
                event.m_strInfo = "press " + press + "/" + count;
                listener.onEventCallback(event);
            }
        }
        ids.add(id);
        lastEnrolled = id;
        idOut[0] = id;
        return TelrinixFingerPrint.FP_OK;
    }

    @Implementation
    protected int TelrinixFingerPrintAutoIdentify(St_FingerPrint info, int[] idOut) {
        if (!opened) {
            return TelrinixFingerPrint.FP_ERR_NOT_OPEN;
        }
        Integer finger = fingerOnReader != null ? fingerOnReader : lastEnrolled;
        if (finger == null || !ids.contains(finger)) {
            return TelrinixFingerPrint.FP_ERR_NOT_FOUND;
        }
        idOut[0] = finger;
        return TelrinixFingerPrint.FP_OK;
    }

    @Implementation
    protected int TelrinixFingerPrintReadNum(St_FingerPrint info, int[] total) {
        if (!opened) {
            return TelrinixFingerPrint.FP_ERR_NOT_OPEN;
        }
        total[0] = ids.size();
        return TelrinixFingerPrint.FP_OK;
    }

    @Implementation
    protected int TelrinixFingerPrintDel(St_FingerPrint info, int delAllFlag, int id) {
        if (!opened) {
            return TelrinixFingerPrint.FP_ERR_NOT_OPEN;
        }
        if (delAllFlag == 1) {
            ids.clear();
        } else if (!ids.remove(id)) {
            return TelrinixFingerPrint.FP_ERR_NOT_FOUND;
        }
        return TelrinixFingerPrint.FP_OK;
    }

    @Implementation
    protected int TelrinixFingerPrintReadIds(St_FingerPrint info, ArrayList<Integer> out) {
        if (!opened) {
            return TelrinixFingerPrint.FP_ERR_NOT_OPEN;
        }
        out.addAll(ids);
        return TelrinixFingerPrint.FP_OK;
    }
}
