package hu.melvono.itaxiu.interfaces;

/**
 * Interface that is used to handle the cancelling of a time or date dialog.
 */
public interface TimeOrDateDialogCancelled {
	/**
	 * Called when the time or date dialog was cancelled.
	 */
	public void cancelledTimeOrDateDialog();

}
