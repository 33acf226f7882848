/*
 * Drives a capacitive-detect serial device from buttons: the port path comes from a spinner of
 * /dev tty nodes or typed text, is opened at 9600 baud, and then read, clear, clock and version
 * calls are enabled. The single TelrinixCapDetect instance is shared by every handler and by the
 * firmware-upgrade thread, and uiShow keeps the buttons in step with whether the open call
 * returned 0. A firmware upgrade starts with a document-tree pick via FileUtil and returns in
 * onActivityResult. There it streams .bin packets on a background thread and posts progress text
 * through mHandler.
 */
package pos.com.demo.activitys;

import norlavio.TelrinixCapDetect;
import norlavio.TelrinixTool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telrinix.setting.TelrinixPrinterFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pos.com.demo.R;
import pos.com.demo.utils.FileUtil;
import pos.com.demo.utils.SharePrefenceUtil;

public class ActivityCapDetect extends BaseActivity {
	
	/**
	 * Created in the constructor and kept for the activity's life; open, close and every device
	 * call go through this one object.
	 */
	private TelrinixCapDetect capDetect;

	private Button btnCapOpen;
	private Button btnCapClose;
	private Button btnCapRead;
	private Button btnCapClear;
	private Button btnCapReadRTC;
	private Button btnCapSetRTC;
	private Spinner spCapPath;
	private EditText etCapRTCSet;
	private Button btnCapUpgrade;
	private Button btnCapVer;
	private EditText etCapPath;
	
	/**
	 * The what code that mHandler turns into a showInfo call.
	 */
	private static final int MESSAGE_LOG = 1;
	/**
	 * Reset to null before each picker request and set from the returned intent.
	 */
	private Uri treeUri;
	
	public ActivityCapDetect() {
		capDetect = new TelrinixCapDetect();
	}

	@Override
	protected int findLayoutId() {
		return R.layout.activity_capdetect;
	}

	@Override
	protected void findViews() {
		spCapPath = findViewById(R.id.cap_sp_path);
		btnCapOpen = findViewById(R.id.cap_btn_open);
		btnCapClose = findViewById(R.id.cap_btn_close);
		btnCapRead = findViewById(R.id.cap_btn_read);
		btnCapClear = findViewById(R.id.cap_btn_clear);
		btnCapReadRTC = findViewById(R.id.cap_btn_read_rtc);
		btnCapSetRTC = findViewById(R.id.cap_btn_set_rtc);
		btnCapUpgrade = findViewById(R.id.cap_btn_upgrade);
		btnCapVer = findViewById(R.id.cap_btn_ver);
		etCapRTCSet = findViewById(R.id.cap_et_rtctime);
		etCapPath = findViewById(R.id.cap_et_path);
		// Copies the chosen entry into etCapPath; open reads that text field, so a path typed by
		// hand also works.
		spCapPath.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				etCapPath.setText(parent.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}

	@Override
	protected void init() {
		setTitle(R.string.flag_cap);
		initPath();
		uiShow(false);
	}

	@Override
	protected void unInit() {
		showLog("ActivityCapDetect unInit---");
		// Closes the port when the base class tears the page down, so a port left open is
		// released.
		closeCapDevice();
	}

	/**
	 * Closes the device before finishing, the same as the back button.
	 */
	private void closePage() {
		closeCapDevice();
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cap_btn_clear:
			clearCapData();
			break;
		case R.id.cap_btn_close:
			closeCapDevice();
			break;
		case R.id.cap_btn_open:
			openCapDevice();
			break;
		case R.id.cap_btn_read:
			readCapData();
			break;
		case R.id.cap_btn_read_rtc:
			readRTC();
			break;
		case R.id.cap_btn_set_rtc:
			setRTC();
			break;
		case R.id.cap_btn_upgrade:
			getPermissionPath(0);
			break;
		case R.id.cap_btn_ver:
			readVersion();
			break;

		case R.id.btnBack:
			closePage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Open is enabled only while closed, and every other device button only while open, so no call
	 * reaches a device that has not opened.
	 */
	private void uiShow(boolean bOpen) {
		btnCapOpen.setEnabled(!bOpen);
		btnCapClose.setEnabled(bOpen);
		btnCapRead.setEnabled(bOpen);
		btnCapClear.setEnabled(bOpen);		
		btnCapReadRTC.setEnabled(bOpen);
		btnCapSetRTC.setEnabled(bOpen);
		btnCapUpgrade.setEnabled(bOpen);
		btnCapVer.setEnabled(bOpen);
	}
	
	private void openCapDevice() {
		showInfo(null);
		String strCapPath = etCapPath.getText().toString();
		SharePrefenceUtil.setCapDetectPath(strCapPath);
		// A return of 0 counts as success and switches the buttons to the open state; any other
		// value leaves them closed and is only shown.
		int iCapRet = capDetect.TelrinixCapDetectOpen(strCapPath, 9600);
		uiShow(iCapRet == 0);
		showInfo("CapDetect Open:" + strCapPath + " ret:" + iCapRet);
	}

	private void closeCapDevice() {
		capDetect.TelrinixCapDetectClose();
		uiShow(false);
	}

	private void readVersion()
	{
		String strVer = capDetect.TelrinixReadVersion();
		if(strVer != null){
			showInfo("Version:" + strVer);
		}
		else{
			showInfo("Version error.");
		}
	}
	private void clearCapData() {
		int iRetClear = capDetect.TelrinixCapDetectClear();
		showInfo("CapDetect clear:" + iRetClear);
	}

	private void readCapData()
	{
		// A null or empty list both give the same "null" message.
		ArrayList<String> list = capDetect.TelrinixCapDetectRead();
		if(list != null && list.size() > 0){
			String strInfo = "Read CapDetect:" + list.size() + "\n";
			// Joins the values with ", " and breaks the line after every fifth one, with nothing
			// after the last: seven values give "a, b, c, d, e, \nf, g".
			for(int i = 0; i < list.size(); i++){
				strInfo += list.get(i);
				if(i != list.size() -1){
					strInfo += ", ";
					if((i+1) % 5 == 0){
						strInfo += "\n";
					}
				}
			}
			showInfo("ReadRTC:" + strInfo);
		}
		else{
			showInfo("Read CapDetect null!!!!!!!!!");
		}
		
	}

	private void readRTC()
	{
		// The Date is formatted after the call returns, so the text shows whatever the call left
		// in it, which starts as the current time; a negative return means failure.
		Date date = new Date();
		int iRet = capDetect.TelrinixCapDetectRTCRead(date);
		if(iRet >= 0){
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String strDate = format.format(date);
			showInfo(strDate);
			// Putting the read time into the input field lets setRTC write it back unchanged.
			etCapRTCSet.setText(strDate);
		}
		else{
			showInfo("Read RTC error");
		}
	}

	private void setRTC()
	{
		String strDate = etCapRTCSet.getText().toString();
		Date datetime = new Date();
		// The same pattern as readRTC, so text shown by a read can be parsed here.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		try {
			// An empty field sends the current time and shows it in the field; any other text must
			// match the pattern, or parse throws and the catch reports it.
			if(strDate.length() == 0){
				strDate = format.format(datetime);
				etCapRTCSet.setText(strDate);
			}
			else{
				datetime = format.parse(strDate);	
			}
			int iRet = capDetect.TelrinixCapDetectRTCSet(datetime);
			showInfo("Set RTC:" + iRet + " time:" + strDate);
		} catch (Exception e) {
			showInfo("Set RTC Error !!!!!!!parse:" + strDate);
			e.printStackTrace();
		}
	}
	
    private void initPath() {
        // getSerialportList never returns null, so the indexOf below is always safe, even when the
        // list is empty.
        List<String> m_listPath = getSerialportList();
        if (m_listPath != null && m_listPath.size() > 0) {
            ArrayAdapter<String> adapter_Com = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
            adapter_Com.addAll(m_listPath);
            adapter_Com.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCapPath.setAdapter(adapter_Com);
        }
        
        String strPre = SharePrefenceUtil.getCapDetectPath();
		// With no saved path, /dev/ttyMSM0 is preselected if it exists; a path missing from the
		// list leaves the spinner's first entry.
		if(strPre.isEmpty()){
			strPre = "/dev/ttyMSM0";
		}
		int index = m_listPath.indexOf(strPre);
    	if(index >= 0){
    		spCapPath.setSelection(index);
    	}
    }
    
    /**
     * Lists the /dev entries with the given tty prefixes as full paths, sorted case-insensitively;
     * if /dev is missing or cannot be listed, the list is empty.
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
    
    private  void getPermissionPath(int iCode){
    	treeUri = null;
    	// Request code 0 is the only code onActivityResult acts on.
    	FileUtil.getPermissionPath(this, iCode);
    }
    
    @Override
    @TargetApi(19)
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) { 
        	// The grant is made persistable with read and write access, so the path stays usable
        	// later.
        	treeUri = data.getData(); 
        	getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    		if (treeUri != null) {
    			final Context context = getApplicationContext();
    			switch (requestCode) {
    			case 0:
    				final String strPath = FileUtil.getFilePathFromURI(context, treeUri);
        			showInfo("file:" + strPath + " uri:" + treeUri.getPath());
        			// Only a picked path containing ".bin" starts an upgrade; other files are just
        			// shown.
        			if(strPath.contains(".bin")){
        				// The serial transfer runs off the UI thread, so all its output goes
        				// through showLogHandle and never calls showInfo directly.
        				new Thread(){
    						@Override
    						public void run() {
    							TelrinixPrinterFile upgrade = TelrinixPrinterFile.getInstance();
    							// Returns the number of packets to send; zero or less aborts the
    							// upgrade and reports the value.
    							int iPacks = upgrade.TelrinixOpen(strPath, 7);
    							if(iPacks > 0){
    								// header sent before the firmware packets
    								byte[] bHead = new byte[]{0x48, 0x48, 0x51};
    								byte[] bufRead = new byte[128];
    								capDetect.sendAndReceive(bHead, bufRead,true,false,0);
    				                try {
										// Waits 500 ms after the header before the first packet;
										// an interrupt just ends the wait early.
										Thread.sleep(500);
									} catch (Exception e) {
									}
    				                
    								for (int i = 0; i < iPacks; i++) {
    									byte[] dataFile = upgrade.TelrinixGetSendData();
    									if(dataFile != null){
    										TelrinixTool.showLog("Upgrade", "pack:" + iPacks + "--" + i);
    										// The third argument is true only for the first
    										// packet; each reply overwrites the shared 128-byte
    										// buffer, and iRead bytes of it are shown as hex.
    										int iRead = capDetect.sendAndReceive(dataFile,bufRead,i==0,true);
                							showLogHandle("Upgrade:" + iPacks + "--" + i + "  read:" + iRead + " " + TelrinixTool.bytesToHexString(bufRead, iRead));
                							if(i == (iPacks - 1)) {
                								// Delayed 6000 ms so the completion text lands after
                								// the progress lines already queued.
                								showLogHandle("Upgrade complete!!!!!", 6000);
    		                					}
    									}
    									else {
    				    					// A null packet is logged and skipped, and the loop
    				    					// still runs through all iPacks packets.
    				    					TelrinixTool.showLog("Upgrade", "Upgrade null packs:" + iPacks+"---i:"+i);
    										showLogHandle("Upgrade null packs:" + iPacks+"---i:"+i);
    									}
    								}
    								// Runs only after the loop, when all packets have been
    								// attempted.
    								upgrade.TelrinixClose();
    							}
    							else{
    								showLogHandle("Upgrade error iPacks:" + iPacks);
    							}
    						}
    					}.start();	
        			}
    			default:
    				break;
    			}
    		}
		}
    }
    
	/**
	 * Posts with no delay.
	 */
	private void showLogHandle(String str)
	{
		showLogHandle(str, 0);
	}
	
	private void showLogHandle(String str, int iDelay)
	{
		// The message carries the text as its obj, which handleMessage casts back to String.
		Message msg = mHandler.obtainMessage(MESSAGE_LOG, str);
		if(iDelay > 0){
			mHandler.sendMessageDelayed(msg, iDelay);
		}
		else{
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * A Handler built with only a callback binds to the Looper of the thread that created the
	 * activity, so showInfo runs there no matter which thread posts.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case MESSAGE_LOG:
					showInfo((String) msg.obj);
					break;
					
				default:
					break;
				}
				
				// Returning false lets the Handler run its own handleMessage after this callback.
				return false;
			}
	});
}
