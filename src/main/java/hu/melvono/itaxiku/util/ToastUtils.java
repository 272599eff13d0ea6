/*
 * Static wrappers that show a Toast at once, short for text or a string resource id, long for
 * text.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Wrapper for Toast.
 */
public class ToastUtils {

	public static void showShortToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}	
	
	public static void showShortToastMessage(Context context, int msgId) {
		// msgId is resolved as a string resource through the context.
		Toast.makeText(context, msgId, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongToastMessageDown(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}		
	
}
