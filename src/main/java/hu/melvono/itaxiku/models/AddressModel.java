/*
 * Pairs a fixed address string with a tick flag that starts false. The flag changes only through
 * setSelected, which the dialog's tick box calls.
 */
package hu.melvono.itaxiku.models;

/**
 * A stored address and whether it is ticked in the edit dialog.
 */
public class AddressModel {

	private String address;
	private boolean selected = false;

	public AddressModel(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
