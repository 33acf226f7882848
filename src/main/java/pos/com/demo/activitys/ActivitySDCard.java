/*
 * Screen for locking an SD card with a password through an SDCard instance created in init. Each
 * password action first hands the bytes of the fixed Password constant to SdcardSetPasswd and then
 * sets, locks, unlocks or clears. CheckSdcardStatus refreshes the status label from
 * CheckCardStatus once at start-up and again after every action.
 */
package pos.com.demo.activitys;

import norlavio.SDCard;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pos.com.demo.R;

public class ActivitySDCard extends BaseActivity {

    private TextView SdcardStatus = null;
    private Button btnSetPasswd = null;
    private Button btnLockSdcard = null;
    private Button btnUnlockSdcard = null;
    private Button btnClrPasswd = null;
    /**
     * These status strings are loaded from resources in init, so CheckSdcardStatus must not run
     * before init.
     */
    private String SDCARD_STATUS_STRING;
    private String LOCK_STRING;
    private String UNLOCK_STRING;
    private static final String Password = "SDCARD_PASSWORD_PLACEHOLDER";
    private SDCard mSdcard = null;

    @Override
    protected int findLayoutId() {
        return R.layout.activity_sdcard;
    }

    @Override
    protected void findViews() {
        SdcardStatus = findViewById(R.id.sdcard_textView_status);
        btnSetPasswd = findViewById(R.id.sdcard_set_passwd_btn);
        btnLockSdcard = findViewById(R.id.lock_sdcard_btn);
        btnUnlockSdcard = findViewById(R.id.unlock_sdcard_btn);
        btnClrPasswd = findViewById(R.id.sdcard_clear_passwd_btn);

    }

    @Override
    protected void init() {
        setTitle(R.string.flag_sd);

        SDCARD_STATUS_STRING = getString(R.string.sdcard_status);
        LOCK_STRING = getString(R.string.lock);
        UNLOCK_STRING = getString(R.string.unlock);
        mSdcard = new SDCard();
        // Runs once here so the label is correct before any button is pressed.
        CheckSdcardStatus();
    }

    @Override
    protected void unInit() {
        showLog("ActivitySDCard unInit---");
    }

    private void closePage() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                closePage();
                break;
            case R.id.sdcard_set_passwd_btn:
                showLog("R.id.sdcard_set_passwd_btn 2131230937");
                SdcardSetPassword();
                break;
            case R.id.sdcard_clear_passwd_btn:
                showLog("R.id.sdcard_clear_passwd_btn 2131230936");
                SdcardClearPassword();
                break;
            case R.id.lock_sdcard_btn:
                showLog("R.id.lock_sdcard_btn 2131230889");
                LockSdcard();
                // The lock and unlock branches refresh the status again here even though
                // LockSdcard and UnlockSdcard already do so, so the card is queried twice.
                CheckSdcardStatus();
                break;
            case R.id.unlock_sdcard_btn:
                showLog("R.id.unlock_sdcard_btn 2131231002");
                UnlockSdcard();
                CheckSdcardStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Only a return of exactly 1 shows the locked text; 0, negative or any other code shows
     * unlocked, so a failed query reads as unlocked. The raw code is also returned and logged.
     */
    private int CheckSdcardStatus() {
        int ret = 0;

        ret = mSdcard.CheckCardStatus();
        showLog("mSdcard.CheckCardStatus ret = "+ret);
        if(ret == 1)
        {
            SdcardStatus.setText(SDCARD_STATUS_STRING+LOCK_STRING);
        }else
        {
            SdcardStatus.setText(SDCARD_STATUS_STRING+UNLOCK_STRING);
        }
        return ret;
    }
    /**
     * Only this path passes 1 as the second argument; lock, unlock and clear pass 0 before their
     * own call.
     */
    private void SdcardSetPassword()
    {
        byte[] wrbuf = Password.getBytes();
        mSdcard.SdcardSetPasswd(wrbuf,1);
        CheckSdcardStatus();
    }
    private void LockSdcard()
    {
        byte[] wrbuf = Password.getBytes();
        mSdcard.SdcardSetPasswd(wrbuf,0);
        // The return values of SdcardSetPasswd and SdcardLock are ignored here, so the only
        // feedback on success is the status refresh that follows.
        mSdcard.SdcardLock();
        CheckSdcardStatus();
    }
    private void UnlockSdcard()
    {
        byte[] wrbuf = Password.getBytes();
        mSdcard.SdcardSetPasswd(wrbuf,0);
        mSdcard.SdcardUnLock();
        CheckSdcardStatus();
    }
    private void SdcardClearPassword()
    {
        byte[] wrbuf = Password.getBytes();
        mSdcard.SdcardSetPasswd(wrbuf,0);
        mSdcard.SdcardClearPasswd();
        CheckSdcardStatus();
    }
}
