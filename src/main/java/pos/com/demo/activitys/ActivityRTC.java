/*
 * Screen for exercising the device real-time clock through the TelrinixBaseFunction singleton.
 * onClick routes each button to a handler that reads the clock, sets it, sends a first or second
 * calibration time, compares a time against it, or turns calibration printing on or off. Every
 * handler that takes input parses the same write field with a day-month-year, 24-hour pattern and
 * falls back to the current moment when that fails. Results go to the read field and to showInfo.
 */
package pos.com.demo.activitys;

import norlavio.TelrinixBaseFunction;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import pos.com.demo.R;

public class ActivityRTC extends BaseActivity {
    /**
     * Stays null until init fetches the singleton, so every RTC handler depends on init having run
     * before any click arrives.
     */
    private TelrinixBaseFunction base = null;
    private Button btnRtcRead = null;
    private Button btnRtcWrite = null;
    private Button btnRtcWriteFirst = null;
    private Button btnRtcWriteSecond = null;
    private Button btnRtcCompare = null;
    private Button btnRtcInfoEnable = null;
    private Button btnRtcInfoDisable = null;
    private EditText etRtcRead = null;
    private EditText etRtcWrite = null;
    @Override
    protected int findLayoutId() {
        return R.layout.activity_rtc;
    }

    @Override
    protected void findViews() {
        btnRtcRead = findViewById(R.id.fiscal_rtc_read);
        btnRtcWrite = findViewById(R.id.fiscal_rtc_write);
        btnRtcWriteFirst = findViewById(R.id.fiscal_rtc_write_first);
        btnRtcWriteSecond = findViewById(R.id.fiscal_rtc_write_second);
        btnRtcCompare = findViewById(R.id.fiscal_rtc_compare);
        btnRtcInfoEnable = findViewById(R.id.fiscal_rtc_printinfo_enable);
        btnRtcInfoDisable = findViewById(R.id.fiscal_rtc_printinfo_disable);

        etRtcRead = findViewById(R.id.fiscal_rtc_text_read);
        etRtcWrite = findViewById(R.id.fiscal_rtc_text_write);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_rtc);
        base = TelrinixBaseFunction.getInstance();
    }

    @Override
    protected void unInit() {
        showLog("ActivityRTC unInit---");
    }

    private void closePage() {
        finish();
    }

    /**
     * Only the back button and the RTC buttons are matched; any other view id falls through the
     * switch and does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.fiscal_rtc_read:
                readRTC();
                break;
            case R.id.fiscal_rtc_write:
                writeRTC();
                break;
            case R.id.fiscal_rtc_write_first:
                calibrationFirst();
                break;
            case R.id.fiscal_rtc_write_second:
                calibrationSecond();
                break;
            case R.id.fiscal_rtc_compare:
                compareRTC();
                break;
            case R.id.fiscal_rtc_printinfo_enable:
                printCalibrationInfo(true);
                break;
            case R.id.fiscal_rtc_printinfo_disable:
                printCalibrationInfo(false);
                break;
        }
    }

    /**
     * Formats the same Date object that was passed to getRTCTime, and only when the call returns
     * zero; any other code is shown raw and the read field is left unchanged.
     */
    private void readRTC() {
        int iRet;

        Date datetime = new Date();
        iRet = base.getRTCTime( datetime);
        if(iRet == 0) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String strTime = format.format(datetime);
            etRtcRead.setText(strTime);
            showInfo("getRTCTime:" + iRet + " :" + strTime);
        }
        else {
            showInfo("getRTCTime:" + iRet);
        }
    }

    /**
     * An empty field, or text the pattern cannot parse, makes this write the current time and copy
     * that time back into the field, so the field always shows what was sent. A parse failure also
     * shows the exception text first.
     */
    private void writeRTC() {
        int iRet;
        String strDate = etRtcWrite.getText().toString();
        Date datetime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        if(strDate.length() == 0) {
            strDate = format.format(datetime);
            etRtcWrite.setText(strDate);
        }
        else {
            try {
                // SimpleDateFormat is lenient by default, so out-of-range fields such as a month
                // of 13 roll over into the next year rather than throwing.
                datetime = format.parse(strDate);
            } catch (Exception e) {
                showInfo(e.toString());
                strDate = format.format(datetime);
                etRtcWrite.setText(strDate);
            }
        }

        iRet = base.setRTCTime(datetime);
        if(iRet == 0) {
            // The read field is cleared on success because whatever it showed was read before this
            // write.
            etRtcRead.setText("");
            showInfo("setRTCTime:" + strDate);
        }
        else {
            showInfo("setRTCTime:" + iRet);
        }
    }

    /**
     * Unlike writeRTC, a bad or empty field silently falls back to the current time and the field
     * is not rewritten. The message therefore formats the time actually sent, and it is shown
     * whatever the return code.
     */
    private void calibrationFirst() {
        int iRet;
        String strDate = etRtcWrite.getText().toString();
        Date datetime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try  {
            datetime = format.parse(strDate);
        }
        catch ( Exception ex ) {
            // unparsable input: keep the current time
        }

        iRet = base.setRTCFirstTime(datetime);
        if(iRet == 0) {
            etRtcRead.setText("");
        }
        showInfo("setRTCFirstTime:" + iRet + " " + format.format(datetime));
    }

    /**
     * Same flow as calibrationFirst, but it passes the parsed or fallback time to
     * setRTCSecondTime.
     */
    private void calibrationSecond() {
        int iRet;
        String strDate = etRtcWrite.getText().toString();

        Date datetime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            datetime = format.parse(strDate);
        } catch (Exception ex) {
            // unparsable input: keep the current time
        }

        iRet = base.setRTCSecondTime(datetime);
        if(iRet == 0) {
            etRtcRead.setText("");
        }
        showInfo("setRTCSecondTime:" + iRet + " " + format.format(datetime));
    }

    /**
     * Compares the parsed or fallback time with the clock and puts a readable result in the read
     * field. Codes 0 to 4 get their own text; any other code keeps the default "return value:"
     * text, so a return of 7 displays "return value:7".
     */
    private void compareRTC() {
        int iRet = 0;
        String strDate = etRtcWrite.getText().toString();
        Date datetime = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            datetime = format.parse(strDate);
        } catch (Exception ex) {
            // unparsable input: keep the current time
        }

        iRet = base.compareRTCTime(datetime);
        String strRet = "return value:" + iRet;
        switch ( iRet ) {
            case 0:
                // On a match, Date.toString is used instead of the dd-MM-yyyy pattern, so this
                // text looks different from the readRTC output.
                strRet = datetime.toString();
                break;
            case 1:
                strRet = "time error";
                break;
            case 2:
                strRet = "date error";
                break;
            case 3:
                strRet = "just time error";
                break;
            case 4:
                strRet = "the difference is too large.";
                break;
        }
        etRtcRead.setText(strRet);
        showInfo("compareRTCTime ret:" + iRet + " " + strRet);
    }

    /**
     * Passes the on or off flag straight through and only reports the return code; no field
     * changes.
     */
    private void printCalibrationInfo(boolean bEnable) {
        int iRet;

        iRet = base.setDeviceRTCTPrintInfo(bEnable);
        showInfo("setDeviceRTCTPrintInfo:" + iRet + " Enable:" + bEnable);
    }

}
