/*
 * Lets the user pick a serial device found under /dev, open it at a typed baud rate, write the
 * typed text (raw or as hex) and read up to 256 bytes on demand. init fills the path spinner and
 * fetches the one device object that every button then uses for open, send, receive and close.
 * Whether a port is open is never stored: only the enabled state of the four buttons, set by
 * uiShow, records it. So send and receive are reachable only after an open that returned a
 * non-negative code.
 */
package pos.com.demo.activitys;

import norlavio.TelrinixDevice;
import norlavio.TelrinixFactory;
import norlavio.data.St_FingerPrint;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pos.com.demo.R;
import pos.com.demo.utils.StringUtil;

/**
 * Test screen for a serial port: open a /dev port at a baud rate, send text or hex, receive.
 */
public class ActivitySerialPort extends BaseActivity {
    /**
     * Fetched once in init and shared by every handler; it is never replaced while the page lives.
     */
    private TelrinixDevice serialPort = null;
    private Spinner spPath = null;
    private EditText etBaud = null;
    private EditText etSend = null;
    private CheckBox cbHex = null;
    private Button btnOpen = null;
    private Button btnSend = null;
    private Button btnRecv = null;
    private Button btnClose = null;

    @Override
    protected int findLayoutId() {
        return R.layout.activity_uart;
    }

    @Override
    protected void findViews() {
        spPath = findViewById(R.id.uart_sp_path);
        etBaud = findViewById(R.id.uart_et_baud);
        etSend = findViewById(R.id.uart_et_send);
        cbHex = findViewById(R.id.uart_cb_hex);
        btnOpen = findViewById(R.id.uart_btn_open);
        btnSend = findViewById(R.id.uart_btn_send);
        btnRecv = findViewById(R.id.uart_btn_recv);
        btnClose = findViewById(R.id.uart_btn_close);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_uart);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
        adapter.addAll(getSerialportList());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPath.setAdapter(adapter);
        serialPort = TelrinixFactory.getInstance().GetTelrinixDevice(4);
        // Starts in the closed state, with only the open button enabled.
        uiShow(false);
    }

    @Override
    protected void unInit() {
        showLog("ActivitySerialPort unInit---");
    }

    private void closePage() {
        closePort();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.uart_btn_open:
                openPort();
                break;
            case R.id.uart_btn_send:
                sendData();
                break;
            case R.id.uart_btn_recv:
                // Each press reads once into a fresh 256-byte buffer. A result of 0 or below
                // prints only the count; otherwise the first len bytes are shown in hex, so a read
                // of 3 bytes prints Receive:3 followed by three hex pairs.
                byte[] buf = new byte[256];
                int len = serialPort.TelrinixRead(buf, buf.length);
                showInfo("Receive:" + len + (len > 0 ? " " + StringUtil.bytesToHexString(Arrays.copyOf(buf, len)) : ""));
                break;
            case R.id.uart_btn_close:
                closePort();
                break;
            default:
                break;
        }
    }

    private void uiShow(boolean bOpen) {
        btnOpen.setEnabled(!bOpen);
        btnSend.setEnabled(bOpen);
        btnRecv.setEnabled(bOpen);
        btnClose.setEnabled(bOpen);
    }

    /** The port and baud go in one string, joined as TelrinixCapDetect joins them. */
    private void openPort() {
        // A null argument clears the info text, so each open shows only its own result.
        showInfo(null);
        // String.valueOf turns an empty spinner's null selection into the text null instead of
        // throwing; the baud text is passed on unchecked.
        String strPath = String.valueOf(spPath.getSelectedItem()) + St_FingerPrint.ALLATORIxDEMO("") + etBaud.getText().toString();
        int iRet = serialPort.TelrinixOpen(strPath);
        showInfo("Open:" + strPath + " ret:" + iRet);
        // A negative return keeps the open button enabled and the others disabled, so a failed
        // open can simply be retried.
        uiShow(iRet >= 0);
    }

    private void sendData() {
        String strSend = etSend.getText().toString();
        // In hex mode spaces are dropped before conversion, so 0A 1B and 0A1B give the same bytes.
        // Text mode uses the platform default charset, and an empty field sends zero bytes.
        byte[] data = cbHex.isChecked() ? StringUtil.stringToHexBytes(strSend.replace(" ", "")) : strSend.getBytes();
        // Only the hex path can yield null here, since String.getBytes never does; that case is
        // reported instead of written.
        if (data != null) {
            showInfo("Send:" + serialPort.TelrinixWrite(data, data.length, 0));
        } else {
            showInfo("Error: no hex bytes to send");
        }
    }

    private void closePort() {
        // Reached from both the close button and closePage, so leaving through the back button
        // also closes the port before finish.
        serialPort.TelrinixClose();
        uiShow(false);
    }

    /** /dev entries with known serial prefixes, as the cap-detect page lists them. */
    private List<String> getSerialportList() {
        List<String> list = new ArrayList<String>();
        // File.list returns null when /dev cannot be listed, which leaves the spinner empty.
        String[] childFiles = new File("/dev").list();
        if (childFiles != null) {
            for (String string : childFiles) {
                if (string.startsWith("ttyS") || string.startsWith("ttyMFD") || string.startsWith("ttyUS")
                        || string.startsWith("ttyHSL") || string.startsWith("ttyACM") || string.startsWith("ttyMSM")) {
                    list.add("/dev/" + string);
                }
            }
        }
        // This is plain case-insensitive string order, so /dev/ttyS10 sorts before /dev/ttyS2.
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        return list;
    }
}
