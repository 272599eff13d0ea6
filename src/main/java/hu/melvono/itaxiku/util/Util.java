/*
 * Static helpers with no state. The two preference readers use different files and give "" or
 * false when a key is absent.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the screens and tasks.
 */
public class Util {

	/**
	 * The backend keeps its texts in ISO-8859-2, the Hungarian character set.
	 */
	private static final String CHARSET = "ISO-8859-2";

	/**
	 * Lower-case hex MD5 of the text, the form in which passwords are sent and stored.
	 */
	public static String md5(String s) {
		try {
			// Hashed as UTF-8, so for non-ASCII text the digest differs from one taken over
			// ISO-8859-2 bytes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these branches only wrap a
			// checked exception.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String stringToBase64(String s) {
		try {
			// NO_WRAP leaves out line breaks, so the result is one unbroken string. Decoding with
			// DEFAULT also accepts wrapped input.
			return Base64.encodeToString(s.getBytes(CHARSET), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String stringFromBase64(String s) {
		try {
			return new String(Base64.decode(s, Base64.DEFAULT), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isOnline(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which is reported as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Reads the default preferences, where GCMIntentService keeps "pushregid".
	 */
	public static String getSavedDataString(Context c, String name) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(name, "");
	}

	/**
	 * Reads the app's "iTaxiku" preferences, where the login flags are kept.
	 */
	public static boolean getSavedDataBool(Context c, String name) {
		return c.getSharedPreferences("iTaxiku", Context.MODE_PRIVATE).getBoolean(name, false);
	}
}
