/*
 * Success callback with its own method name, so one class can implement both listener types.
 */
package hu.melvono.itaxiku.util;

public interface OnTaskExecutedListenerCancel {
	void onTaskExecutedListenerCancel(boolean success);
}
