/*
 * Maps a Google Play services ConnectionResult error code to a localized message from the app's
 * string resources.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;

import hu.melvono.itaxiku.R;

public class LocationServiceErrorMessages {

	/**
	 * The private constructor allows no instances; only the static method is used.
	 */
	private LocationServiceErrorMessages(){}
	/**
	   * Get a localized message for a Google Play services connection error.
	   *
	   * @param context The context used to read the string resources.
	   * @param errorCode An error code returned from onConnectionFailed
	   * @return The localized error message, or a generic one for unknown codes.
	   */
	public static String getErrorString(Context context, int errorCode) {

		Resources mResources = context.getResources();
		// The empty start value is always replaced, because the default branch covers every code
		// that is not listed.
		String errorString = "";
		// For example, ConnectionResult.SERVICE_MISSING gives R.string.connection_error_missing,
		// and NETWORK_ERROR gives connection_error_network.
		switch (errorCode) {

			case ConnectionResult.SERVICE_MISSING:
				errorString = mResources.getString(R.string.connection_error_missing);
				break;

			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				errorString = mResources.getString(R.string.connection_error_outdated);
				break;

			case ConnectionResult.SERVICE_DISABLED:
				errorString = mResources.getString(R.string.connection_error_disabled);
				break;

			case ConnectionResult.SIGN_IN_REQUIRED:
				errorString = mResources.getString(R.string.connection_error_sign_in_required);
				break;

			case ConnectionResult.INVALID_ACCOUNT:
				errorString = mResources.getString(R.string.connection_error_invalid_account);
				break;

			case ConnectionResult.RESOLUTION_REQUIRED:
				errorString = mResources.getString(R.string.connection_error_needs_resolution);
				break;

			case ConnectionResult.NETWORK_ERROR:
				errorString = mResources.getString(R.string.connection_error_network);
				break;

			case ConnectionResult.INTERNAL_ERROR:
				errorString = mResources.getString(R.string.connection_error_internal);
				break;

			case ConnectionResult.SERVICE_INVALID:
				errorString = mResources.getString(R.string.connection_error_invalid);
				break;

			case ConnectionResult.DEVELOPER_ERROR:
				errorString = mResources.getString(R.string.connection_error_misconfigured);
				break;

			case ConnectionResult.LICENSE_CHECK_FAILED:
				errorString = mResources.getString(R.string.connection_error_license_check_failed);
				break;

			// Also taken for ConnectionResult.SUCCESS, code 0, which is not listed, so passing it
			// yields the unknown-error text.
			default:
				errorString =  mResources.getString(R.string.connection_error_unknown);
				break;
		}
		return errorString;
	}
}
