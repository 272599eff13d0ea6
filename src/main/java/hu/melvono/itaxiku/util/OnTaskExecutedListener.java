/*
 * Callback taking one flag that tells whether a task succeeded.
 */
package hu.melvono.itaxiku.util;

public interface OnTaskExecutedListener {
	void onTaskExecuted(boolean success);
}
