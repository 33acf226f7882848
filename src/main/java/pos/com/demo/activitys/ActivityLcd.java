/*
 * Open initialises the shared TelrinixDevice and opens it as the type picked in the spinner; a 0
 * result enables the text, QR, clear and close buttons. Text is sent as a message. The QR code is
 * drawn by BitmapUtil at 64 by 64 and sent as a bitmap. Each return code is shown in the info
 * line.
 */
package pos.com.demo.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telrinix.peripheral.TelrinixDevice;

import pos.com.demo.R;
import pos.com.demo.utils.BitmapUtil;

/**
 * Test screen for the customer display: open it as the chosen LCD type, show text or a QR code.
 */
public class ActivityLcd extends BaseActivity {
    /** The LCD types in the order of the page's lcd_types list. */
    private static final int[] LCD_TYPES = {TelrinixDevice.LCDTYPE_CD9, TelrinixDevice.LCDTYPE_CD10,
            TelrinixDevice.LCDTYPE_CD11, TelrinixDevice.LCDTYPE_CD13, TelrinixDevice.LCDTYPE_CD8,
            TelrinixDevice.LCDTYPE_CD6, TelrinixDevice.LCDTYPE_CD7, TelrinixDevice.LCDTYPE_COG,
            TelrinixDevice.LCDTYPE_CD18};
    /**
     * The instance from TelrinixDevice.getInstance, so every visit to this screen works on the
     * same object.
     */
    private TelrinixDevice lcd = null;
    private Spinner spType = null;
    private EditText etText = null;
    private Button btnOpen = null;
    private Button btnText = null;
    private Button btnQrcode = null;
    private Button btnClear = null;
    private Button btnClose = null;

    @Override
    protected int findLayoutId() {
        return R.layout.activity_lcd;
    }

    @Override
    protected void findViews() {
        spType = findViewById(R.id.lcd_sp_type);
        etText = findViewById(R.id.lcd_et_text);
        btnOpen = findViewById(R.id.lcd_btn_open);
        btnText = findViewById(R.id.lcd_btn_text);
        btnQrcode = findViewById(R.id.lcd_btn_qrcode);
        btnClear = findViewById(R.id.lcd_btn_clear);
        btnClose = findViewById(R.id.lcd_btn_close);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_lcd);
        lcd = TelrinixDevice.getInstance();
        uiShow(false);
    }

    @Override
    protected void unInit() {
        showLog("ActivityLcd unInit---");
    }

    private void closePage() {
        closeLcd();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.lcd_btn_open:
                showInfo(null);
                lcd.Init(this, null);
                // The spinner position indexes LCD_TYPES, so the lcd_types list and this array
                // must keep the same length and order; otherwise the wrong type opens or the index
                // runs past the end.
                int iRet = lcd.openLcd(null, LCD_TYPES[spType.getSelectedItemPosition()]);
                showInfo("Open LCD:" + iRet);
                // Only exactly 0 counts as open here.
                uiShow(iRet == 0);
                break;
            case R.id.lcd_btn_text:
                // The text is sent with 24 as the second argument, and no result is shown.
                lcd.writeMessage(etText.getText().toString(), 24);
                break;
            case R.id.lcd_btn_qrcode:
                showInfo("QR code:" + lcd.WriteBitMap(BitmapUtil.createQRCode(etText.getText().toString(), 64, 64)));
                break;
            case R.id.lcd_btn_clear:
                showInfo("Clear:" + lcd.Clear());
                break;
            case R.id.lcd_btn_close:
                closeLcd();
                break;
            default:
                break;
        }
    }

    private void uiShow(boolean bOpen) {
        btnOpen.setEnabled(!bOpen);
        btnText.setEnabled(bOpen);
        btnQrcode.setEnabled(bOpen);
        btnClear.setEnabled(bOpen);
        btnClose.setEnabled(bOpen);
    }

    private void closeLcd() {
        // The close button is enabled only after a successful open, so this skips Close when
        // nothing is open, for example when going back before opening.
        if (btnClose.isEnabled()) {
            lcd.Close();
        }
        uiShow(false);
    }
}
