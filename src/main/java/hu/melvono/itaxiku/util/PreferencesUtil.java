/*
 * Static helpers that read and write single values in the app's default SharedPreferences. Each
 * method first fetches the default preferences for the given Context into the shared static field,
 * then either writes one key through an editor or reads one key with a fallback value. The field
 * is reassigned on every call before use, so callers need no set-up step or call order.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesUtil {

	private static SharedPreferences preferences;

	public static void savePrefText(Context c, String name, String data) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = PreferencesUtil.preferences.edit();

		editor.putString(name, data);
		// commit() writes synchronously before returning, so a read made right after this call
		// sees the new value.
		editor.commit();
	}

	public static void savePrefInt(Context c, String name, int data) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = PreferencesUtil.preferences.edit();

		editor.putInt(name, data);
		editor.commit();
	}

	public static void savePrefBool(Context c, String name, boolean data) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = PreferencesUtil.preferences.edit();

		editor.putBoolean(name, data);
		editor.commit();
	}

	public static String savedData(Context context, String name) {

		// Stays the result when the key is missing or a NullPointerException is caught below.
		String s = "";
		try {
			PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			s = PreferencesUtil.preferences.getString(name, "");
		} catch (NullPointerException e) {
		}
		return s;
	}

	public static String savedDataPayment(Context context, String name, String def) {
		String s = "";
		try {
			PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key returns def, but a caught NullPointerException still returns the empty
			// string, not def.
			s = PreferencesUtil.preferences.getString(name, def);
		} catch (NullPointerException e) {
		}
		return s;
	}

	public static boolean savedDataBool(Context context, String name) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as false.
		return PreferencesUtil.preferences.getBoolean(name, false);

	}

	public static int savedDataInteger(Context context, String name) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key reads as 0, so it cannot be told apart from a stored 0; the next method
		// lets the caller choose the fallback.
		return PreferencesUtil.preferences.getInt(name, 0);
	}

	public static int savedDataIntegerSettings(Context context, String name, int def) {
		PreferencesUtil.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return PreferencesUtil.preferences.getInt(name, def);
	}
}
