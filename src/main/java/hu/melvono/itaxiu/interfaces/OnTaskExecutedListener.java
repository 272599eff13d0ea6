package hu.melvono.itaxiu.interfaces;

/**
 * Interface that is used when an asynchronous task has been executed.
 */
public interface OnTaskExecutedListener {
	
	/**
	 * Called when the task is executed.
	 * @param result The boolean value of the result. 
	 */
	public void onTaskExecuted(boolean result);

}
