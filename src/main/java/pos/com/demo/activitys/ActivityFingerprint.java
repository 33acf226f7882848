/*
 * Tests a serial fingerprint module from buttons: a port picked from /dev tty nodes is opened with
 * a listener, and then enroll, identify, count, list, check and delete calls are enabled. Each
 * call's return code goes into the shared iFingerRet and is turned into text by the module's
 * English or Chinese message table, chosen once from the default locale. Enroll and identify run
 * on new threads and report through showLogHandle, as do listener callbacks, so all output reaches
 * showInfo through mHandler. The enroll counter, enroll type and port path are saved in shared
 * preferences and restored in init.
 */
package pos.com.demo.activitys;

import norlavio.TelrinixFingerPrint;
import norlavio.data.FingerPrintListener;
import norlavio.data.St_FingerPrint;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pos.com.demo.R;
import pos.com.demo.utils.SharePrefenceUtil;

public class ActivityFingerprint extends BaseActivity{

	private TelrinixFingerPrint finger;
	
	private Button btnFingerOpen;
	private Button btnFingerClose;
	private Button btnFingerReadIds;
	private Button btnFingerCancel;
	private Button btnFingerIsValid;
	private Button btnFingerEnroll;
	private Button btnFingerIdentify;
	private Button btnFingerDelChar;
	private Button btnFingerReadNum;

	private EditText etFingerId;
	private EditText etFingerId2;
	private EditText etFingerCnt;
	private Spinner spFingerLeave;
	private Spinner spFingerDelall;
	
	/**
	 * Holds the last return code from any call; -1 means no call has run since construction or
	 * since the last close.
	 */
	private int iFingerRet;
	private Spinner spFingerPath;
	private List<String> m_listPath;
	private ArrayList<Integer> m_listFingerPrintIds;
	/**
	 * Set once in init, so a locale change while the page is open does not switch the message
	 * language.
	 */
	private boolean bFlagChinese;
	
	/**
	 * Every event from the module is logged in full, including its command code, and a shorter
	 * code and info line is posted to the screen.
	 */
	private FingerPrintListener m_listenerFinger = new FingerPrintListener()
	{
		@Override
		public void onEventCallback(St_FingerPrint st_fingerCallback) {
			showLog("--callback--cmd:" + st_fingerCallback.m_iCmd + " " + st_fingerCallback.m_iCode + " :" + st_fingerCallback.m_strInfo);
			showLogHandle("CallBack:" + st_fingerCallback.m_iCode + " :" + st_fingerCallback.m_strInfo);
		}
	};
	
	public ActivityFingerprint() {
		iFingerRet = -1;
		m_listFingerPrintIds = new ArrayList<Integer>();
	}

	@Override
	protected int findLayoutId() {
		return R.layout.activity_fingerprint;
	}

	@Override
	protected void findViews() {
		btnFingerOpen = findViewById(R.id.finger_btn_open);
		btnFingerClose = findViewById(R.id.finger_btn_close);
		btnFingerReadIds = findViewById(R.id.finger_btn_readids);
		btnFingerCancel = findViewById(R.id.finger_btn_cancel);
		btnFingerIsValid = findViewById(R.id.finger_btn_isvalid);
		btnFingerEnroll = findViewById(R.id.finger_btn_enroll);
		btnFingerIdentify = findViewById(R.id.finger_btn_identify);
		btnFingerDelChar = findViewById(R.id.finger_btn_delchar);
		btnFingerReadNum = findViewById(R.id.finger_btn_readnum);
		etFingerId = findViewById(R.id.finger_et_id);
		etFingerId2 = findViewById(R.id.finger_et_id2);
		etFingerCnt = findViewById(R.id.finger_et_cnt);
		spFingerLeave = findViewById(R.id.finger_sp_leave);
		spFingerDelall = findViewById(R.id.finger_sp_delall);
		spFingerPath = findViewById(R.id.finger_sp_path);
	}

	@Override
	protected void init() {
		setTitle(R.string.flag_finger);
		initPath();
		// A saved counter of zero or less falls back to 4; a negative saved type falls back to
		// spinner position 1.
		int cnt = SharePrefenceUtil.getFingerprintEnrollCounter();
		if(cnt <= 0){
			cnt = 4;
		}
		etFingerCnt.setText(String.valueOf(cnt));
		
		int iType = SharePrefenceUtil.getFingerprintEnrollType();
		if(iType < 0){
			iType = 1;
		}
		spFingerLeave.setSelection(iType);
		// Preselects delete-mode position 1; delFinger passes the selected position as the mode.
		spFingerDelall.setSelection(1);
		// The module object is created here, not in the constructor, so it exists before any
		// button is enabled.
		finger = new TelrinixFingerPrint();
		uiShow(false);
		bFlagChinese = isChinese();
	}

	@Override
	protected void unInit() {
		showLog("ActivityFingerprint unInit---");
		closeFinger();
	}

	private void closePage() {
		closeFinger();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finger_btn_cancel:
			// Cancel is sent with a null first argument, like the other calls after open.
			iFingerRet = finger.TelrinixFingerPrintCancel(null);
			showInfo("Cancel Finger:" + getFingerReturnInfo(iFingerRet));
			break;
		case R.id.finger_btn_close:
			closeFinger();
			break;
		case R.id.finger_btn_delchar:
			delFinger();
			break;
		case R.id.finger_btn_enroll:
			enrollFingerThread();
			break;
		case R.id.finger_btn_identify:
			identifyFingerThread();
			break;
		case R.id.finger_btn_isvalid:
			checkId();
			break;
		case R.id.finger_btn_open:
			openFinger();
			break;
		case R.id.finger_btn_readids:
			readIds();
			break;
		case R.id.finger_btn_readnum:
			readAmount();
			break;

		case R.id.btnBack:
			closePage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Open is enabled only while closed and the rest only while open, so every call except open
	 * needs a return of 0 from open first.
	 */
	private void uiShow(boolean bOpen) {
		btnFingerOpen.setEnabled(!bOpen);
		btnFingerClose.setEnabled(bOpen);
		btnFingerCancel.setEnabled(bOpen);
		btnFingerReadNum.setEnabled(bOpen);
		btnFingerReadIds.setEnabled(bOpen);
		btnFingerEnroll.setEnabled(bOpen);
		btnFingerIdentify.setEnabled(bOpen);
		btnFingerDelChar.setEnabled(bOpen);
		btnFingerIsValid.setEnabled(bOpen);
	}
	
	private void checkId()
	{
		// The field must hold a decimal integer; other text shows the error and checks nothing.
		int iId;
		try {
			iId = Integer.valueOf(etFingerId2.getText().toString());
		} catch (NumberFormatException ex) {
			showInfo("Error:" + ex.toString());
			return;
		}
		boolean bValid = finger.TelrinixFingerPrintIsValid(null, iId);
		showInfo("Finger idvalid id " + iId + " :" + bValid);
	}

	/**
	 * Counter and type are saved before the id is parsed, so they persist even if the id field is
	 * not numeric; a field that is not numeric shows the error and starts no enroll.
	 */
	private void enrollFingerThread() {
		try {
			final int cnt = Integer.valueOf(etFingerCnt.getText().toString());
			final int iFlagLeave = spFingerLeave.getSelectedItemPosition();
			SharePrefenceUtil.setFingerprintEnrollType(iFlagLeave);
			SharePrefenceUtil.setFingerprintEnrollCounter(cnt);
			new Thread() {
				// An anonymous class field initializer runs when the Thread is built, so a bad id
				// throws on the calling thread inside this try, before start.
				int id = Integer.valueOf(etFingerId.getText().toString());
				@Override
				public void run() {
					showLogHandle("Start to enroll fingerprint in thread:");
					// A one-element out parameter for the module to fill with the enrolled id; if
					// the call leaves it unset, the message shows 0.
					int[] idOut = new int[1];
					// The result is written to the shared iFingerRet from the worker thread.
					iFingerRet = finger.TelrinixFingerPrintAutoEnroll(null, iFlagLeave, cnt, id, idOut);
					showLogHandle("Enroll Finger:" + getFingerReturnInfo(iFingerRet) + " id:"+idOut[0]);
				}
			}.start();
		} catch (NumberFormatException ex) {
			showInfo("Error:" + ex.toString());
		}
	}
	
	private void identifyFingerThread() {
		new Thread() {
			@Override
			public void run() {
				showLogHandle("start to identify fingerprint in thread:");
				int[] idOut = new int[1];
				// The matched id comes back in idOut[0], which stays 0 if the call leaves it
				// unset.
				iFingerRet = finger.TelrinixFingerPrintAutoIdentify(null, idOut);
				showLogHandle("Identify Finger:" + getFingerReturnInfo(iFingerRet) + " id:"+idOut[0]);
			}
		}.start();
	}
	
	private void readAmount()
	{
		int[] iIds = new int[1];
		// The total comes back through the one-element array, as an out parameter.
		iFingerRet = finger.TelrinixFingerPrintReadNum(null, iIds);
		showInfo("ReadNum Finger:" + getFingerReturnInfo(iFingerRet) + " Total:" + iIds[0]);
	}
	
	private void delFinger() {
		int idDel;
		try {
			// The id uses the same field as checkId, and a value that is not numeric stops before
			// any delete call.
			idDel = Integer.valueOf(etFingerId2.getText().toString());
		} catch (NumberFormatException ex) {
			showInfo("Error:" + ex.toString());
			return;
		}
		int iFlagDel = spFingerDelall.getSelectedItemPosition();
		iFingerRet = finger.TelrinixFingerPrintDel(null, iFlagDel, idDel);
		showInfo("DelChar Finger:" + getFingerReturnInfo(iFingerRet));
	}

	private void openFinger(){
		showInfo(null);
		// With no serial port in /dev the spinner has nothing to select.
		if (spFingerPath.getSelectedItem() == null) {
			showInfo("OpenFinger: no serial port");
			return;
		}
		String strFingerPath = spFingerPath.getSelectedItem().toString();
		showInfo("path:" + strFingerPath);
		SharePrefenceUtil.setFingerprintPath(strFingerPath);
		// Passes the path as bytes with its length and registers the listener that receives module
		// events.
		iFingerRet = finger.TelrinixFingerPrintOpen(strFingerPath.getBytes(), strFingerPath.length(), m_listenerFinger);
		showInfo("OpenFinger:" + iFingerRet);
		uiShow(iFingerRet == 0);
	}

	private void closeFinger(){
		finger.TelrinixFingerPrintClose();
		showInfo("Close Finger");
		// Resets the code so later text does not show a result from the session that was closed.
		iFingerRet = -1;
		uiShow(false);
	}

	private void readIds(){
		// Clears the list before the call, so only ids from this read are listed.
		m_listFingerPrintIds.clear();
		iFingerRet = finger.TelrinixFingerPrintReadIds(null, m_listFingerPrintIds);
		if(iFingerRet == 0){
			String strIds = "Read ids cnt:" + m_listFingerPrintIds.size() + "\r\n";
			if(m_listFingerPrintIds.size() > 0){
				// Each id is padded to at least two digits (7 gives " ID07", 123 gives " ID123"),
				// with a line break after every fifth and a comma after the rest, so ids 1, 2, 3
				// give " ID01, ID02, ID03,".
				for(int i = 0; i < m_listFingerPrintIds.size(); i++){
					strIds += String.format(" ID%02d", m_listFingerPrintIds.get(i));
					if((i+1) % 5 == 0){
						strIds += "\r\n";
					}
					else{
						strIds += ",";
					}
				}
			}
			showInfo(strIds);
		}
		else{
			showInfo("Read Finger ids:" + getFingerReturnInfo(iFingerRet));
		}
	}
	
	private String getFingerReturnInfo(int iVal)
	{
		return bFlagChinese ? finger.getReturnStringChinese(iVal) : finger.getReturnString(iVal);
	}
	
	private void showLogHandle(String str)
	{
		// Sends immediately; this page has no delayed variant.
		Message msg = mHandler.obtainMessage(MSG_Info, str);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Created with only a callback, so it handles messages on the thread that created the
	 * activity, which lets worker threads and the listener reach showInfo.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean bRet = false;
			switch (msg.what) {
			case MSG_Info:
				showInfo((String) msg.obj);
				break;

			default:
				break;
			}
			return bRet;
		}
	});
	/**
	 * A constant, so mHandler's switch can use it as a case label even though it is declared
	 * later.
	 */
	private final int MSG_Info = 0;
	
    private void initPath() {
    	// Kept in a field; getSerialportList never returns null, so the indexOf below cannot fail.
    	m_listPath = getSerialportList();
        if (m_listPath != null && m_listPath.size() > 0) {
            ArrayAdapter<String> adapter_Com = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
            adapter_Com.addAll(m_listPath);
            adapter_Com.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spFingerPath.setAdapter(adapter_Com);
        }
        
        String strPre = SharePrefenceUtil.getFingerprintPath();
        if(strPre.isEmpty()){
        	// With no saved path, /dev/ttyMSM1 is tried; if it is not found, the full list is
        	// shown to help pick the port by hand.
        	strPre = "/dev/ttyMSM1";
        }
		int index = m_listPath.indexOf(strPre);
    	if(index >= 0){
    		spFingerPath.setSelection(index);
    	}
    	else{
    		showInfo("Initpath:" + strPre + " index:" + index + " list:" + m_listPath);
    	}
    }
    
    /**
     * Gathers the /dev entries starting with one of the given tty prefixes as absolute paths,
     * sorted case-insensitively; an unreadable /dev gives an empty list.
     */
    private List<String> getSerialportList() {
		List<String> list = new ArrayList<String>();
		File root = new File("/dev");
		if (root.isDirectory()) {
			String[] childFiles =  root.list();
			if(childFiles != null && childFiles.length > 0) {
				for (String string : childFiles) {
					if(string.startsWith("ttyS") ||
							string.startsWith("ttyMFD") ||
							string.startsWith("ttyUS") ||
							string.startsWith("ttyHSL") ||
							string.startsWith("ttyACM") ||
							string.startsWith("ttyMSM")){
						list.add("/dev/"+string);
					}
				}
			}
		}
		Collections.sort(list,String.CASE_INSENSITIVE_ORDER);
		return list;
	}
    
    private boolean isChinese()
    {
    	Locale locale = Locale.getDefault();
    	boolean bRet = false;
    	String strLang = locale.getLanguage();
    	// Compares only the language code, so every region variant of "zh" selects the Chinese
    	// messages.
    	bRet = strLang.equals("zh");
    	showInfo("Local Lang:" + strLang + " :" + locale.toString());
    	
    	return bRet;
    }
}
