/*
 * Shows long-duration toasts from a string resource ID or literal text, passing the given Activity
 * or Context straight to Toast.makeText.
 */
package pos.com.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Toast提示
 *
 */
public class ToastUtil {
	
	/**
	 * 显示Toast提示
	 */
	public static void showToast(Activity ctx,int resId){
		Toast.makeText(ctx, resId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 显示Toast提示
	 */
	public static void showToast(Activity ctx,String text){
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 显示Toast提示
	 */
	public static void showToast(Context ctx,String text){
		Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
	}
	
	
}
