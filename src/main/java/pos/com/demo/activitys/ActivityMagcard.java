/*
 * Open and close run on the UI thread. A read runs on its own thread, polls TelrinixRead and posts
 * the formatted tracks, or a failure message, back through runOnUiThread. uiShow enables read,
 * beep and close only after an open returns 0 or more.
 */
package pos.com.demo.activitys;

import norlavio.telrinixMagcardApi;

import android.view.View;
import android.widget.Button;

import pos.com.demo.R;

/**
 * Test screen for the magnetic card reader. A read waits off the UI thread for a card to be
 * swiped.
 */
public class ActivityMagcard extends BaseActivity {
    /**
     * How long a read waits for a swipe before reporting that no card was read.
     */
    private static final int READ_TIMEOUT_MS = 5000;
    private telrinixMagcardApi magcard = null;
    private Button btnOpen = null;
    private Button btnRead = null;
    private Button btnBeep = null;
    private Button btnClose = null;

    @Override
    protected int findLayoutId() {
        return R.layout.activity_magcard;
    }

    @Override
    protected void findViews() {
        btnOpen = findViewById(R.id.mag_btn_open);
        btnRead = findViewById(R.id.mag_btn_read);
        btnBeep = findViewById(R.id.mag_btn_beep);
        btnClose = findViewById(R.id.mag_btn_close);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_magcard);
        magcard = new telrinixMagcardApi();
        uiShow(false);
    }

    @Override
    protected void unInit() {
        showLog("ActivityMagcard unInit---");
    }

    private void closePage() {
        closeMagcard();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.mag_btn_open:
                showInfo(null);
                int iRet = magcard.TelrinixOpen(null);
                showInfo("Open magcard:" + iRet);
                uiShow(iRet >= 0);
                break;
            case R.id.mag_btn_read:
                readCardThread();
                break;
            case R.id.mag_btn_beep:
                // The beep writes no data; its return code is shown as is.
                showInfo("Beep:" + magcard.TelrinixWrite(null, 0, 0));
                break;
            case R.id.mag_btn_close:
                closeMagcard();
                break;
            default:
                break;
        }
    }

    private void uiShow(boolean bOpen) {
        btnOpen.setEnabled(!bOpen);
        btnRead.setEnabled(bOpen);
        btnBeep.setEnabled(bOpen);
        btnClose.setEnabled(bOpen);
    }

    /** Polls the reader until a card comes or the timeout passes; the tracks come packed with ';'. */
    private void readCardThread() {
        showInfo("Swipe a card...");
        new Thread() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                long end = System.currentTimeMillis() + READ_TIMEOUT_MS;
                int len = -1;
                // Polls every 100 ms, so about 50 reads fit in 5000 ms. An interrupt stops the
                // wait early, leaving len as the last read returned.
                while (len <= 0 && System.currentTimeMillis() < end) {
                    len = magcard.TelrinixRead(buf, 0);
                    if (len <= 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                final String strInfo;
                if (len > 0) {
                    // The -1 limit keeps empty tracks: "A;B;" splits into three tracks, the third
                    // empty, so track numbers stay in place.
                    String[] tracks = new String(buf, 0, len).split(";", -1);
                    StringBuilder sb = new StringBuilder("Card:");
                    for (int i = 0; i < tracks.length; i++) {
                        sb.append("\nTrack").append(i + 1).append(":").append(tracks[i]);
                    }
                    strInfo = sb.toString();
                } else {
                    strInfo = "No card read";
                }
                // showInfo touches views, so the result is handed back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInfo(strInfo);
                    }
                });
            }
        }.start();
    }

    private void closeMagcard() {
        byte[] buf = new byte[1];
        // Before closing it reads once with type 1. The back button also calls this, so it runs
        // even when the reader was never opened.
        magcard.TelrinixRead(buf, 1);
        magcard.TelrinixClose();
        uiShow(false);
    }
}
