/*
 * BaseActivity drives the screen: the layout comes from findLayoutId, then findViews and init run,
 * and onClick handles every button. Open runs on a worker thread and posts its result back. uiShow
 * keeps the open button and the other buttons in opposite states, so only a successful open
 * enables kick, status and close.
 */
package pos.com.demo.activitys;

import norlavio.Drawer;

import android.view.View;
import android.widget.Button;

import pos.com.demo.R;

/**
 * Test screen for the cash drawer: open the port, kick the drawer open, read its sensor.
 */
public class ActivityDrawer extends BaseActivity {
    private Drawer drawer = null;
    private Button btnOpen = null;
    private Button btnKick = null;
    private Button btnStatus = null;
    private Button btnClose = null;

    @Override
    protected int findLayoutId() {
        return R.layout.activity_drawer;
    }

    @Override
    protected void findViews() {
        btnOpen = findViewById(R.id.drawer_btn_open);
        btnKick = findViewById(R.id.drawer_btn_kick);
        btnStatus = findViewById(R.id.drawer_btn_status);
        btnClose = findViewById(R.id.drawer_btn_close);
    }

    @Override
    protected void init() {
        setTitle(R.string.flag_drawer);
        drawer = new Drawer();
        uiShow(false);
    }

    @Override
    protected void unInit() {
        showLog("ActivityDrawer unInit---");
    }

    private void closePage() {
        closeDrawer();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.drawer_btn_open:
                openDrawerThread();
                break;
            case R.id.drawer_btn_kick:
                // The kick writes no data; its return code is shown as is.
                showInfo("Open drawer:" + drawer.TelrinixWrite(null, 0, 0));
                break;
            case R.id.drawer_btn_status:
                readStatus();
                break;
            case R.id.drawer_btn_close:
                closeDrawer();
                break;
            default:
                break;
        }
    }

    private void uiShow(boolean bOpen) {
        btnOpen.setEnabled(!bOpen);
        btnKick.setEnabled(bOpen);
        btnStatus.setEnabled(bOpen);
        btnClose.setEnabled(bOpen);
    }

    /** The open retries for up to 3 s, so it runs off the UI thread. */
    private void openDrawerThread() {
        showInfo(null);
        // Disabled first so a second tap can't start another open while one is running.
        btnOpen.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                final int iRet = drawer.TelrinixOpen(null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInfo("Drawer open:" + iRet);
                        // A result of 0 or more enables the drawer buttons; a negative code
                        // re-enables open for another try.
                        uiShow(iRet >= 0);
                    }
                });
            }
        }.start();
    }

    private void readStatus() {
        byte[] bStatus = new byte[1];
        int iRet = drawer.TelrinixRead(bStatus, 0);
        if (iRet < 0) {
            showInfo("Drawer status error:" + iRet);
        } else {
            // A status byte of 1 reads as open; anything else reads as closed.
            showInfo("Drawer status:" + (bStatus[0] == 1 ? "open" : "closed"));
        }
    }

    private void closeDrawer() {
        // The back button calls this too, so it runs even when the drawer was never opened.
        drawer.TelrinixClose();
        showInfo("Drawer closed");
        uiShow(false);
    }
}
