package hu.melvono.itaxiu.interfaces;

/**
 * Callback for list selection, with the item id passed as a String.
 */
public interface ListItemClickedListener {

	/**
	 * Called when a list item is selected.
	 * @param id Identifies the item that was selected.
	 */
	public void selectedListItem(String id);
}
