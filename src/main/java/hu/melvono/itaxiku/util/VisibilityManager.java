/*
 * Keeps one process-wide flag in a static field, so every caller reads the last value set, and it
 * stays false until set.
 */
package hu.melvono.itaxiku.util;

/**
 * Whether MainActivity is in the foreground, so a push message can be shown in place.
 */
public class VisibilityManager {

	private static boolean isVisible = false;

	public static void setIsVisible(boolean visible) {
		isVisible = visible;
	}

	public static boolean getIsVisible() {
		return isVisible;
	}
}
