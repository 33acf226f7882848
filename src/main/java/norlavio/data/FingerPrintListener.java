/*
 * Event callback given to TelrinixFingerPrintOpen; each event arrives as an St_FingerPrint.
 */
package norlavio.data;

public interface FingerPrintListener {
    void onEventCallback(St_FingerPrint stFinger);
}
