/*
 * Home screen of a peripheral demo. onCreate requests storage and location permissions and turns
 * on the library's logging, and onClick opens one demo activity per button or, for the title,
 * shows the power voltage. Location work starts from onRequestPermissionsResult, which calls
 * gpsInit to list providers, show the last fix and subscribe to GPS updates that updateView
 * renders. initHid and uninitHid open and close the shared device singleton in pairs, and
 * onDestroy closes it and drops the location listener.
 */
package pos.com.demo;

import norlavio.TelrinixBaseFunction;
import norlavio.TelrinixTool;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.telrinix.peripheral.TelrinixDevice;
import com.telrinix.peripheral.St_PrinterRecorder;
import com.telrinix.networt.PPXLogUtil;

import java.util.List;

import pos.com.demo.activitys.ActivityCapDetect;
import pos.com.demo.activitys.ActivityDrawer;
import pos.com.demo.activitys.ActivityFingerprint;
import pos.com.demo.activitys.ActivityFiscalMemory;
import pos.com.demo.activitys.ActivityLcd;
import pos.com.demo.activitys.ActivityMagcard;
import pos.com.demo.activitys.ActivityPrinter;
import pos.com.demo.activitys.ActivityRTC;
import pos.com.demo.activitys.ActivitySDCard;
import pos.com.demo.activitys.ActivitySerialPort;
import pos.com.demo.utils.LogUtil;
import pos.com.demo.utils.UtilPermission;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private TextView m_tvGps;
    /**
     * onCreate compares UtilPermission.getPermission's result with this array's length (4) before
     * asking for all-files access.
     */
    private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Created lazily in gpsInit. gpsListener is only assigned after this is set, which is why
     * onDestroy can call removeUpdates with no null check on it.
     */
    private LocationManager locationManager = null;
    private LocationListener gpsListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The all-files access screen is requested here only when getPermission's result equals
        // the number of permissions asked for; otherwise that step waits for
        // onRequestPermissionsResult.
        if (UtilPermission.getPermission(permissions, getApplicationContext(), this) == permissions.length) {
            Log.d("Permissions", "oncreate initHid");
            managerStoragePermission();
        }
        // These are static settings of the library, set again each time this activity is created.
        PPXLogUtil.setSaveLog(getApplicationContext());
        TelrinixTool.bFlagLog = true;
        PPXLogUtil.PRINT = true;

        m_tvGps = findViewById(R.id.tv_gps);
    }

    /**
     * Init then Open on the shared TelrinixDevice; readInfo pairs this with uninitHid around its
     * reads.
     */
    private void initHid(){
        TelrinixDevice.getInstance().Init(getApplicationContext(), null);
        TelrinixDevice.getInstance().Open("");
    }

    /**
     * Closes the shared device; called at the end of readInfo and again from onDestroy, whether or
     * not initHid ran.
     */
    private void uninitHid(){
        TelrinixDevice.getInstance().Close();
        Log.d("Telrinix","uninitHid------end");
    }

    @Override
    protected void onDestroy() {
        Log.d("Telrinix","MainActivity---onDestroy---");
        uninitHid();
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        Log.d("Telrinix","MainActivity---onDestroy end");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Stays null for the title and for unknown ids, and showPage ignores null, so those taps
        // open nothing.
        Class<?> actClass = null;
        switch (view.getId()){
            case R.id.tv_title:
                readPower();
                break;
            case R.id.btn_prn:
                actClass = ActivityPrinter.class;
                break;
            case R.id.btn_magcard:
                actClass = ActivityMagcard.class;
                break;
            case R.id.btn_sd:
                actClass = ActivitySDCard.class;
                break;
            case R.id.btn_fm:
                actClass = ActivityFiscalMemory.class;
                break;
            case R.id.btn_drawer:
                actClass = ActivityDrawer.class;
                break;
            case R.id.btn_rtc:
                actClass = ActivityRTC.class;
                break;
            case R.id.btn_capdetect:
                actClass = ActivityCapDetect.class;
                break;
            case R.id.btn_fingerprint:
                actClass = ActivityFingerprint.class;
                break;
            case R.id.btn_uart:
                actClass = ActivitySerialPort.class;
                break;
            case R.id.btn_lcd:
                actClass = ActivityLcd.class;
                break;
            default:
                break;
        }
        showPage(actClass);
    }

    private void showPage(Class<?> tClass){
        if(tClass != null) {
            Intent intent = new Intent(this, tClass);
            startActivity(intent);
        }
    }

    private void gpsInit(){
        try{
            // Only fine location is checked; without it the method returns with nothing changed on
            // screen.
            if(checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if(locationManager == null)
                    locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if(locationManager != null) {
                    List<String> list = locationManager.getAllProviders();
                    // Provider names are joined one per line, so gps and network become two lines,
                    // each ending in a newline.
                    if (list != null && list.size() > 0) {
                        String strPro = "";
                        Log.d("GPS","list:"+list);
                        for (int i = 0; i < list.size(); i++) {
                            strPro += list.get(i);
                            strPro += "\n";
                        }
                        m_tvGps.setText(strPro);
                    } else {
                        m_tvGps.setText("Provider empty!");
                    }

                    // The last known fix may be null, and updateView then only logs.
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    updateView(location);

                    // When called on the main thread, the text set here or in the else branch
                    // replaces the provider list and the last-fix text within this same call.
                    if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        m_tvGps.setText("isProviderEnabled GPS");
                        // Updates every 3000 ms regardless of distance moved (minimum 0 m),
                        // delivered on this thread's looper, which is the main thread when reached
                        // from onRequestPermissionsResult.
                        // A listener from an earlier result is replaced, not added to; onDestroy removes it.
                        if (gpsListener != null) {
                            locationManager.removeUpdates(gpsListener);
                        }
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsListener = new LocationListener() {

                            @Override
                            public void onLocationChanged(Location location) {
                                Log.d("GPS","onLocationChanged ");
                                updateView(location);
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                                Log.d("GPS","onStatusChanged "+provider+" status:"+status);
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                                Log.d("GPS","onProviderEnabled "+provider);
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                                Log.d("GPS","onProviderDisabled "+provider);
                            }
                        });
                    }else{
                        m_tvGps.setText("GPS not enable");
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permiss, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permiss, grantResults);
        // a cancelled request delivers empty arrays
        if (permiss.length == 0 || grantResults.length == 0) {
            return;
        }
        // The guard above keeps index 0 valid for this log.
        LogUtil.info("onRequestPermissionsResult requestCode:"+requestCode+" permissions size:"+permiss.length+" "+permiss[0]+" grantResults zize:"+grantResults.length+" "+grantResults[0]);
        // gpsInit runs only for request code 2, and only when the first result is a grant; the
        // other results in the arrays are not checked.
        if (requestCode == 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gpsInit();
                Log.d("Permissions", "onRequestPermissionsResult initHid");
            }
        }

        // Rechecked after every result and compared with the length of the delivered array, not
        // the full permission list, before asking for all-files access.
        int index = UtilPermission.getPermission(permissions, getApplicationContext(), this);
        if(index == permiss.length) {
            managerStoragePermission();
        }
    }

    /**
     * Called from gpsInit and from the listener. The text is set through runOnUiThread, so either
     * caller's thread works, while the log line is written on the caller's thread.
     */
    private void updateView(Location location){
        if(location != null){
            final String res = "Longitude:" + location.getLongitude()
                    + "\nLatitude:" + location.getLatitude()
                    + "\nAltitude:" + location.getAltitude()
                    + "\nSpeed:" + location.getSpeed()
                    + "\nBearing:" + location.getBearing();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_tvGps.setText(res);
                }
            });
            LogUtil.info(res);
        }else {
            Log.e("GPS","updateView null");
        }
    }

    /**
     * A new function object per tap; the voltage is shown as the raw integer returned, with no
     * unit conversion.
     */
    private void readPower(){
        TelrinixBaseFunction cBase = new TelrinixBaseFunction();
        int iPower = cBase.getPowerVoltage();
        m_tvGps.setText("Power:"+iPower);
    }

    /**
     * On the calling thread it opens the device, reads the firmware version, two serial numbers,
     * the printer counters and the machine code in turn, shows them in one line, then closes the
     * device. Every read sits between initHid and uninitHid.
     */
    private void readInfo(){
        m_tvGps.setText("---readInfo---");
        initHid();
        TelrinixDevice cDev = TelrinixDevice.getInstance();

        Log.d("readInfo","GetFirmwareVersion");
        String strVer = cDev.GetFirmwareVersion();
        String str = cDev.GetSerialNumber();

        Log.d("readInfo","GetSerialNumber:"+str);
        Log.d("readInfo","getPrinterInfo");
        St_PrinterRecorder prn = new St_PrinterRecorder();
        // The length and cut counts are shown next to bRet and are printed even when it is false.
        boolean bRet = cDev.getPrinterInfo(prn);

        String strSN = cDev.GetSerialNumberNew();
        Log.d("readInfo","GetSerialNumber:"+strSN);

        byte[] bMCode = cDev.GetMachineCode();
        String strMCode = "";
        // A null machine code leaves an empty string; otherwise the bytes are decoded with the
        // platform default charset.
        if(bMCode != null) {
            strMCode = new String(bMCode);
            Log.d("readInfo", "GetMachineCode str:"+strMCode);
        }

        m_tvGps.setText("MCode:"+strMCode+" Ver:" + strVer + " SN:"+str+" Prn:"+bRet+" len:"+prn.iPrnLength+" cut:"+prn.iCutCnt+" SN:"+strSN);

        Log.d("readInfo","close begin");
        uninitHid();
    }

    /**
     * Annotated for API 30 but acts only from API 33 on. There, if all-files access is missing, it
     * opens the settings page for this package; below 33 it does nothing.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private void managerStoragePermission(){
        Log.d("Permission","managerStoragePermission sdk:"+Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Environment.isExternalStorageManager()) {
                Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                it.setData(Uri.parse("package:"+getPackageName()));
                startActivity(it);
            }
        }
    }
}
