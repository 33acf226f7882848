/*
 * The printer is built on each open: a POSPrinterUsbManager when the USB box is ticked, a
 * POSPrinter otherwise. Both are used through IPrinter with the same status listener. Open passes
 * the paper width; if it succeeds, it enables the print, feed, cut and close buttons and disables
 * open and the USB box. Close releases the printer and drops the reference. Text and QR codes
 * print as bitmaps from BitmapUtil, and the sample is raw ESC/POS bytes from StringUtil.
 */
package pos.com.demo.activitys;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import pos.com.data.PrinterStatus;
import pos.com.demo.R;
import pos.com.demo.utils.BitmapUtil;
import pos.com.demo.utils.StringUtil;
import pos.com.listener.POSPrinterListener;
import pos.com.possdk.IPrinter;
import pos.com.possdk.POSPrinter;
import pos.com.possdk.POSPrinterUsbManager;

/**
 * Test screen for the receipt printer: the built-in one, or a USB one when the box is ticked.
 */
public class ActivityPrinter extends BaseActivity {
    /**
     * Null until an open and again after close; the print buttons are enabled only after a
     * successful open.
     */
    private IPrinter printer = null;
    private CheckBox cbUsb = null;
    private RadioButton rb80 = null;
    private EditText etText = null;
    private Button btnOpen = null;
    private Button btnClose = null;
    private Button btnText = null;
    private Button btnQrcode = null;
    private Button btnBarcode = null;
    private Button btnSample = null;
    private Button btnFeed = null;
    private Button btnCut = null;

    /**
     * Shows each status change the printer reports as text in the info line.
     */
    private POSPrinterListener statusListener = new POSPrinterListener() {
        @Override
        public void onStatusChange(PrinterStatus status) {
            showInfo("Status:" + status.toString());
        }
    };

    @Override
    protected int findLayoutId() {
        return R.layout.activity_printer;
    }

    @Override
    protected void findViews() {
        cbUsb = findViewById(R.id.prn_cb_usb);
        rb80 = findViewById(R.id.prn_rb_80);
        etText = findViewById(R.id.prn_et_text);
        btnOpen = findViewById(R.id.prn_btn_open);
        btnClose = findViewById(R.id.prn_btn_close);
        btnText = findViewById(R.id.prn_btn_text);
        btnQrcode = findViewById(R.id.prn_btn_qrcode);
        btnBarcode = findViewById(R.id.prn_btn_barcode);
        btnSample = findViewById(R.id.prn_btn_sample);
        btnFeed = findViewById(R.id.prn_btn_feed);
        btnCut = findViewById(R.id.prn_btn_cut);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_prn);
        uiShow(false);
    }

    @Override
    protected void unInit() {
        showLog("ActivityPrinter unInit---");
    }

    private void closePage() {
        closePrinter();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.prn_btn_open:
                openPrinter();
                break;
            case R.id.prn_btn_close:
                closePrinter();
                break;
            case R.id.prn_btn_text:
                // The bitmap is as wide as the printer's line in dots, so the text fills the paper
                // width chosen at open.
                Bitmap bmpText = BitmapUtil.fromText(this, etText.getText().toString(), printer.getLineWidthDot(), 48, 0);
                printer.printBitmap(bmpText, 0, 0);
                break;
            case R.id.prn_btn_qrcode:
                printer.printBitmap(BitmapUtil.createQRCode(etText.getText().toString(), 256, 256), 0, 1);
                break;
            case R.id.prn_btn_barcode:
                // CODE39 (69), 80 dots high, module width 2, centred, text below, font A
                printer.printBarcode(etText.getText().toString(), 69, 80, 2, 1, 2, 0);
                break;
            case R.id.prn_btn_sample:
                byte[] data = StringUtil.getTestData();
                printer.sendEscPosData(data, data.length);
                break;
            case R.id.prn_btn_feed:
                printer.doFeed(3);
                break;
            case R.id.prn_btn_cut:
                printer.doCut();
                break;
            default:
                break;
        }
    }

    private void uiShow(boolean bOpen) {
        btnOpen.setEnabled(!bOpen);
        // The USB box is locked while open, so the printer type can't change under an open
        // connection.
        cbUsb.setEnabled(!bOpen);
        btnClose.setEnabled(bOpen);
        btnText.setEnabled(bOpen);
        btnQrcode.setEnabled(bOpen);
        btnBarcode.setEnabled(bOpen);
        btnSample.setEnabled(bOpen);
        btnFeed.setEnabled(bOpen);
        btnCut.setEnabled(bOpen);
    }

    private void openPrinter() {
        showInfo(null);
        if (cbUsb.isChecked()) {
            POSPrinterUsbManager usbPrinter = new POSPrinterUsbManager(this);
            usbPrinter.setPrinterListener(statusListener);
            printer = usbPrinter;
        } else {
            POSPrinter posPrinter = new POSPrinter(this);
            posPrinter.setPrinterListener(statusListener);
            printer = posPrinter;
        }
        // 58 mm paper is width 0, 80 mm is 1
        boolean bOpen = printer.openPrinter(rb80.isChecked() ? 1 : 0);
        // A failed open leaves printer set with the print buttons disabled; closePrinter still
        // releases it.
        showInfo("Open printer:" + (bOpen ? "ok" : "failed"));
        uiShow(bOpen);
    }

    private void closePrinter() {
        if (printer != null) {
            // The back button also closes, which is why printer is checked for null first.
            printer.closePrinter();
            printer = null;
        }
        uiShow(false);
    }
}
