/*
 * Writes messages to Android logcat, gated by PRINT; info and error prefix three dashes, log and
 * loge pass content unchanged, and all but one info overload use the shared tag.
 */
package pos.com.demo.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "POSDemoLog";
	private static final boolean PRINT = true;
	public static void info(String info) {
		info(TAG, info);
	}
	
	public static void info(String TAG,String info) {
		if (PRINT)
			Log.i(TAG, "---"+info);
	}
	public static void error(String err){
		if(PRINT)
			Log.e(TAG, "---"+err);
	}
	public static void error(int err){
		if(PRINT)
			error(""+err);
	}
	public static void log(String content){
		if(PRINT)Log.i(TAG,content);
	}
	public static void loge(String content){
		if(PRINT)Log.e(TAG,content);
	}
}
