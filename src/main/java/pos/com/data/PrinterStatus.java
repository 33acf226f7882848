/*
 * Holds one printer state as a code plus one flag per condition, and reports whether an update
 * changed it. One isChange overload takes a raw code and the other takes the printer library's
 * status object; both return true only on a change. toString names the current code: 0 OK, 1 busy,
 * 2 paper out, 3 hot, 4 cover open, 9 low voltage.
 */
package pos.com.data;

import com.telrinix.printer.TelrinixPrinter;

public class PrinterStatus {
    public boolean isOk = false;
    public boolean isBusy = false;
    public boolean isPaperout = false;
    public boolean isHot = false;
    public boolean isCapOpen = false;
    public boolean isPowerLow = false;
    /**
     * -1 means no status yet, so the first non-negative code given to isChange(int) always counts
     * as a change.
     */
    public int iStatusCode = -1;
    /**
     * Counts code-6 reports. init leaves it alone, so the count spans calls, and only an accepted
     * code other than 6 resets it.
     */
    public int m_iError = 0;

    private int errorLimit = 3;

    public void init(){
        isOk = false;
        isBusy = false;
        isPaperout = false;
        isHot = false;
        isCapOpen = false;
        isPowerLow = false;
        iStatusCode = -1;
    }

    public boolean isChange(int iParaStatus){
        boolean ret = false;
        // Negative codes, and a repeat of the stored code, return false with nothing touched.
        if(iParaStatus >= 0 && iStatusCode != iParaStatus) {
            // status 6 is reported as busy until it has been seen errorLimit times
            if(iParaStatus == 6){
                // With errorLimit 3, the first three 6s (count 0, 1, 2) are stored as 1, and each
                // returns true because the stored 1 differs from 6. The fourth stores 6, which
                // sets no flag and prints as OtherCode:6.
                if(m_iError++ < errorLimit){
                    iParaStatus = 1;
                }
            }else{
                m_iError = 0;
            }
            // Clearing first leaves at most one flag set; codes above 4 store the code with every
            // flag false.
            init();
            iStatusCode = iParaStatus;
            switch (iStatusCode) {
                case 0:
                    isOk = true;
                    break;
                case 1:
                    isBusy = true;
                    break;
                case 2:
                    isPaperout = true;
                    break;
                case 3:
                    isHot = true;
                    break;
                case 4:
                    isCapOpen = true;
                    break;
                default:
                    break;
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Each flag is compared by XOR and only a difference is copied. A newly raised flag writes its
     * code, so when several rise together the last one checked wins; busy and paper out together
     * give 2. A flag that clears leaves the code as it was until every flag is clear.
     */
    public boolean isChange(TelrinixPrinter.PrinterStatus status){
        boolean ret = false;
        if(isBusy ^ status.isBusy){
            isBusy = status.isBusy;
            if(isBusy) {
                iStatusCode = 1;
            }
            ret = true;
        }
        if(isPaperout ^ status.isNoPaper){
            isPaperout = status.isNoPaper;
            if (isPaperout) {
                iStatusCode = 2;
            }
            ret = true;
        }

        if(isHot ^ status.heaterTooHot){
            isHot = status.heaterTooHot;
            if(isHot) {
                iStatusCode = 3;
            }
            ret = true;
        }

        if(isCapOpen ^ (status.coverIsOpened || status.bCoverOpen)){
            isCapOpen = (status.coverIsOpened || status.bCoverOpen);
            if(isCapOpen) {
                iStatusCode = 4;
            }
            ret = true;
        }

        if(isPowerLow ^ (status.isPowerLow || status.bPowerErr)){
            isPowerLow = (status.isPowerLow || status.bPowerErr);
            if(isPowerLow){
                iStatusCode = 9;
            }
            ret = true;
        }

        boolean ok = !isBusy && !isPaperout && !isHot && !isCapOpen && !isPowerLow;
        if(isOk ^ ok){
            isOk = ok;
            ret = true;
        }
        // Runs on every call, so the code is forced to 0 whenever all flags are clear, even when
        // nothing changed.
        if(isOk){
            iStatusCode = 0;
        }
        return ret;
    }

    @Override
    public String toString() {
        String strRet="";
        switch (iStatusCode){
            case 0:
                strRet = "OK";
                break;
            case 1:
                strRet = "Busy";
                break;
            case 2:
                strRet = "PaperOut";
                break;
            case 3:
                strRet = "Hot";
                break;
            case 4:
                strRet = "CapOpen";
                break;
            case 9:
                strRet = "LowVoltage";
                break;
            default:
                strRet = "OtherCode:"+iStatusCode;
                break;
        }
        return strRet;
    }
}
