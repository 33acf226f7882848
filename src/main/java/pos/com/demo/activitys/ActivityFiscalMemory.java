/*
 * Screen for reading, writing and sizing a fiscal memory through the shared TelrinixBaseFunction
 * singleton. On start it queries the capacity, and only if that succeeds does it start a
 * two-second timer that polls the memory status. Each device call is wrapped in
 * synchronized(base), so the timer thread and button handlers never overlap on the device.
 * Addresses are typed as hex (0x/0X prefix) or decimal text. A successful capacity query fills
 * both address fields with a default address near the end of the memory.
 */
package pos.com.demo.activitys;

import norlavio.TelrinixBaseFunction;
import norlavio.TelrinixTool;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import pos.com.demo.R;

public class ActivityFiscalMemory extends BaseActivity {
    /**
     * Device singleton; it is also the lock object that serializes every device call on this
     * screen.
     */
    private TelrinixBaseFunction base = null;
    private Button btnFMRead = null;
    private Button btnFMWirte = null;
    private Button btnFMGetcapa = null;
    private EditText etFMRead = null;
    private EditText etFMWrite = null;
    private EditText etFMAddrRead = null;
    private EditText etFMLenRead = null;
    private EditText etFMAddrWrite = null;
    private EditText etFMCapa = null;

    private EditText etFMStatus = null;
    private String STROK;
    private String STRERR;
    /**
     * Non-null only while status polling runs; cleared on cancel so a second stop call does
     * nothing.
     */
    private Timer timer = null;
    /**
     * Last status shown. Starting at -100 makes the first poll update the field unless the device
     * itself returns -100.
     */
    private int m_iStatus = -100;


    @Override
    protected int findLayoutId() {
        return R.layout.activity_fm;
    }

    @Override
    protected void findViews() {
        btnFMRead = findViewById(R.id.fiscal_memory_read);
        btnFMWirte = findViewById(R.id.fiscal_memory_write);
        btnFMGetcapa = findViewById(R.id.fiscal_memory_getcapa);
        etFMRead = findViewById(R.id.fiscal_memory_text_read);
        etFMWrite = findViewById(R.id.fiscal_memory_text_write);
        etFMAddrRead = findViewById(R.id.fiscal_memory_addr_read);
        etFMAddrWrite = findViewById(R.id.fiscal_memory_addr_write);
        etFMCapa = findViewById(R.id.fiscal_memory_text_getcapa);
        etFMLenRead = findViewById(R.id.fiscal_memory_len_read);
        etFMStatus = findViewById(R.id.fiscal_memory_text_status);

        cbHexWrite = findViewById(R.id.fiscal_memory_write_hex);
        STROK = getResources().getString(R.string.fiscal_memory_stok);
        STRERR = getResources().getString(R.string.fiscal_memory_sterr);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_fm);
        base = TelrinixBaseFunction.getInstance();
        // A failed capacity query leaves polling off, so the status field stays unset.
        int iRet = getCapability();
        if (iRet == 0) {
            getStatus(true);
        }
    }

    @Override
    protected void unInit() {
        showLog("ActivityFM unInit---");
        getStatus(false);
    }

    /**
     * True starts polling immediately and then every 2000 ms on the Timer's own thread; false
     * stops it.
     */
    private void getStatus(boolean bStart) {
        if (bStart) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int iStatus = -1;
                    synchronized (base) {
                        iStatus = base.getFicalMemoryStatus();
                    }
                    // The UI is touched only when the status changes, and the change is posted to
                    // the UI thread because views cannot be set from the timer thread.
                    if (iStatus != m_iStatus) {
                        m_iStatus = iStatus;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String str;
                                // Status 1 shows the OK string; any other code is appended to the
                                // error string, e.g. 3 gives STRERR + "3".
                                if (m_iStatus == 1) {
                                    str = STROK;
                                } else {
                                    str = STRERR + m_iStatus;
                                }
                                etFMStatus.setText(str);
                            }
                        });
                    }
                }//end run
            }, 0, 2000);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }


    /**
     * Stops polling before finishing, so the timer does not keep calling the device after the page
     * closes.
     */
    private void closePage() {
        getStatus(false);
        finish();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnBack:
                closePage();
                break;
            case R.id.fiscal_memory_read:
                readFiscalMemory();
                break;
            case R.id.fiscal_memory_write:
                writeFiscalMemory();
                break;
            // Re-querying the capacity also resets both address fields, but it never starts
            // polling.
            case R.id.fiscal_memory_getcapa:
                getCapability();
                break;

            default:
                break;
        }
    }

    private void readFiscalMemory() {
        int iAdd = 0;
        String strAdd = etFMAddrRead.getText().toString();
        iAdd = getHexStringValue(strAdd);

        String strLen = etFMLenRead.getText().toString();
        int iLen = 4;
        try {
            // An empty field also throws here, so the message is shown and the default of 4 is
            // kept.
            iLen = Integer.valueOf(strLen);
        } catch (NumberFormatException ex) {
            showInfo("Error:" + ex.toString());
        }
        // A zero, negative or unreadable length falls back to reading 4 bytes.
        if (iLen <= 0) iLen = 4;
        byte[] bOut = new byte[iLen];
        int iRet = -1;
        // As for the write, the read is attempted only when the address parsed to a non-negative
        // value.
        if (iAdd >= 0) {
            synchronized (base) {
                iRet =base.readFicalMemory(iAdd,bOut.length,bOut);
            }
        }
        if(iRet == 0)
        {
            etFMRead.setText(TelrinixBaseFunction.bytesToHexString(bOut));
        }
        // This is logged even when the read failed or was skipped, so the hex shows whatever the
        // buffer holds: its initial zeros if the read was skipped.
        showInfo("readFicalMemory:"+ iRet + " iAdd:"+iAdd+" hex:"+TelrinixBaseFunction.bytesToHexString(bOut));
    }

    private CheckBox cbHexWrite = null;

    private void writeFiscalMemory() {
        int iRet = -1;
        int iAdd = -1;
        String strAdd = etFMAddrWrite.getText().toString();
        iAdd = getHexStringValue(strAdd);
        // getHexStringValue returns -1 on bad input, so a write is attempted only for a parsed
        // non-negative address; otherwise -1 is reported.
        if (iAdd >= 0) {
            try {
                String strWrite = etFMWrite.getText().toString();
                byte[] bOut = null;
                if (cbHexWrite.isChecked()) {
                    if(strWrite.contains(" "))//去空格
                    {
                        strWrite = strWrite.replace(" ","");
                    }
                    bOut = TelrinixTool.getInstance().stringToHexBytes(strWrite);
                } else {
                    // Plain text is sent as its bytes in the platform default charset.
                    bOut = strWrite.getBytes();
                }
                // A null conversion result skips the write and leaves iRet at -1.
                if (bOut != null) {
                    synchronized (base) {
                        iRet = base.writeFicalMemory(iAdd, bOut.length, bOut);
                    }
                    showInfo("write:" + TelrinixTool.bytesToHexString(bOut,bOut.length));
                }
            }catch (Exception ex)
            {
                showInfo("Error:"+ex.toString());
            }
        }
        // The result is reported in every case, including a skipped write or an exception.
        showInfo("writeFicalMemory:" + iRet);
    }

    private int getCapability() {
        int iRet = -1;
        byte[]bSize = new byte[4];
        int[] arrSize = new int[1];
        synchronized (base) {
            // The int-array overload is only logged; the byte-array call below decides the result
            // and the display.
            int ret = base.getFicalMemoryCapability(arrSize);
            showInfo("getFicalMemoryCapability ret:"+ret+" readsize:"+arrSize[0]);
            iRet = base.getFicalMemoryCapability(bSize);
        }
        if(iRet == 0)
        {

            etFMCapa.setText("0X"+TelrinixBaseFunction.bytesToHexString(bSize));
            int iSize = TelrinixTool.getInstance().bytesToIntLen(bSize, 0, 4);
            // A size above 4 is moved back 8 bytes to form the default address. For example, 65536
            // gives 65528, which getAddrssString turns into big-endian bytes 00 00 FF F8.
            if(iSize>4)
                iSize -= (8);
            String strAddr = getAddrssString(iSize);
            etFMAddrRead.setText(strAddr);
            etFMAddrWrite.setText(strAddr);
        }else{
            showInfo("getCapability ret:"+ iRet);
        }
        return iRet;
    }

    /**
     * Splits the int into four big-endian bytes, most significant first, and returns them as "0X"
     * hex with any spaces removed. getHexStringValue can parse this form back.
     */
    private String getAddrssString(int iAddr)
    {
        String strAddress;
        byte[] bAddr = new byte[4];
        bAddr[3] = (byte)iAddr;
        iAddr >>= 8;
        bAddr[2] = (byte)iAddr;
        iAddr >>= 8;
        bAddr[1] = (byte)iAddr;
        iAddr >>= 8;
        bAddr[0] = (byte)iAddr;
        String str = TelrinixBaseFunction.bytesToHexString(bAddr);
        strAddress = "0X"+str.replace(" ","");
        return  strAddress;
    }

    private int getHexStringValue(String str) {
        int iRet = -1;
        if (str != null && !str.isEmpty()) {
            try {
                if (str.startsWith("0x")) {
                    String strNew = str.replace("0x", "");
                    // Radix-16 parsing fails for values above 0x7FFFFFFF; the exception is caught
                    // and -1 is returned.
                    iRet = Integer.valueOf(strNew, 16);
                } else if(str.startsWith("0X")){
                    String strNew = str.replace("0X", "");
                    iRet = Integer.valueOf(strNew, 16);
                }else{
                    // A negative decimal such as "-5" parses successfully, but callers treat it
                    // the same as a failure.
                    iRet = Integer.valueOf(str, 10);
                }
            }catch (Exception ex)
            {
                showInfo("Error:"+ex.toString());
            }
        }else{
            showInfo("getHexStringValue Error");
        }
        // Returns -1 for empty, null or unparsable input, after showing a message.
        return iRet;
    }
}
