package hu.melvono.itaxiku.util;

/**
 * Global settings/configurations.
 * DO NOT store any secure data here!
 */
public class Settings {

	/**
	 * Copied into SpecLogger when it is constructed, so later changes do not reach existing
	 * loggers.
	 */
	public static boolean loggerEnabled = true;

	// Default log tag.
	public static String tag = "taxiu";

	// Google Cloud Messaging API key
	public static String GCMAPIKEY = "YOUR_GCM_API_KEY";

}
