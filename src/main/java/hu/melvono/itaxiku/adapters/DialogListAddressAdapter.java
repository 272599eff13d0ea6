/*
 * Binds each AddressModel to a recycled or freshly inflated row through two separate channels. A
 * tap on the text sends the address string to the listener. The tick box writes straight into the
 * model's selected flag, so the caller reads the ticks back from the same list it passed in.
 */
package hu.melvono.itaxiku.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.models.AddressModel;
import hu.melvono.itaxiu.interfaces.ListItemClickedListener;

import java.util.List;

/**
 * The stored addresses with a tick box each: the box marks the row for deletion, a tap on the
 * address picks it.
 */
public class DialogListAddressAdapter extends ArrayAdapter<AddressModel> {

	private ListItemClickedListener listener;

	public DialogListAddressAdapter(Context context, List<AddressModel> addresses, ListItemClickedListener listener) {
		super(context, R.layout.list_item_address, addresses);
		this.listener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated with the parent for layout params but not attached, since the list
		// attaches it itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.list_item_address, parent, false);
		final AddressModel item = getItem(position);
		TextView address = (TextView) row.findViewById(R.id.address);
		CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
		address.setText(item.getAddress());
		address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// item is captured anew on every bind, so a recycled row reports the address at
				// its current position.
				listener.selectedListItem(item.getAddress());
			}
		});
		// Removing the old listener first stops setChecked from firing it when a row is recycled,
		// which would overwrite the previous item's flag.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(item.isSelected());
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setSelected(isChecked);
			}
		});
		return row;
	}
}
