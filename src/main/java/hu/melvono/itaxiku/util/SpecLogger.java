/*
 * Debug logger bound to one tag and a class label, which prefixes every message. Each instance
 * starts enabled according to Settings.loggerEnabled at construction and can then be toggled on
 * its own.
 */
package hu.melvono.itaxiku.util;

import android.content.Context;
import android.util.Log;

/**
 * Basic logging class
 */
public class SpecLogger {

	private String tag;
	private String ClassName;
	private boolean enabled;

	public SpecLogger(String tag, String ClassName) {
		this.tag = tag;
		this.ClassName = ClassName;
		this.enabled = Settings.loggerEnabled;
	}

	public SpecLogger(String ClassName) {
		this.tag = Settings.tag;
		this.ClassName = ClassName;
		this.enabled = Settings.loggerEnabled;
	}

	public SpecLogger(String tag, Context c) {
		try {
			this.tag = tag;
			// With a null c the catch sets the label to "NULL", and enabled stays false because
			// its assignment is skipped.
			this.ClassName = c.getClass().getSimpleName();
			this.enabled = Settings.loggerEnabled;
		} catch (NullPointerException e) {
			e.printStackTrace();
			this.ClassName = "NULL";
		}
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void enable() {
		this.enabled = true;
	}

	public void disable() {
		this.enabled = false;
	}

	public void showLog(String msg) {
		// For example, label "Foo" and msg "start" log "Foo | start" at debug level.
		if (this.enabled)
			Log.d(this.tag, this.ClassName + " | " + msg);
	}

}
