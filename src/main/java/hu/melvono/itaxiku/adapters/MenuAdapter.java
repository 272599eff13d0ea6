/*
 * The base ArrayAdapter fills the menu_item root view, which must be a TextView, with each string.
 */
package hu.melvono.itaxiku.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import hu.melvono.itaxiku.R;

import java.util.List;

/**
 * The sliding menu's rows, one label each.
 */
public class MenuAdapter extends ArrayAdapter<String> {

	public MenuAdapter(Context context, List<String> items) {
		super(context, R.layout.menu_item, items);
	}
}
