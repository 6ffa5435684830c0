/*
 * Binds strings into rows of one fixed layout, putting an optional icon from a parallel array of
 * drawable resource ids to the left of each label and choosing a grouped background from the row's
 * position. Rows handed back by the list are reused instead of inflated again.
 */
package app.ui.pullrefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.R;

public class StringIconAdapter extends ArrayAdapter<String> {

	private static final int ITEM_LAYOUT = R.layout.listrow_main;

	private LayoutInflater inflater;
	private int[] icons;

	/**
	 * Set to false to keep the layout's own row background.
	 */
	public boolean useBackgrounds = true;

	public StringIconAdapter(Context context, String[] items) {
		this(context, items, null);
	}

	public StringIconAdapter(Context context, List<String> items) {
		this(context, items, null);
	}

	/**
	 * icons may be null; icons[i] is the drawable resource for item i, and items past its end get
	 * no icon.
	 */
	public StringIconAdapter(Context context, String[] items, int[] icons) {
		super(context, ITEM_LAYOUT, items);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.icons = icons;
	}

	public StringIconAdapter(Context context, List<String> items, int[] icons) {
		super(context, ITEM_LAYOUT, items);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if (null == convertView) {
			row = inflater.inflate(ITEM_LAYOUT, parent, false);
		} else {
			row = convertView;
		}

		TextView tv = (TextView) row.findViewById(R.id.mm_list_item_text);
		tv.setText(getItem(position));
		if (null != icons && position < icons.length) {
			Drawable icon = getContext().getResources().getDrawable(
					icons[position]);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getIntrinsicWidth(),
						icon.getIntrinsicHeight());
				tv.setCompoundDrawablePadding(10);
				tv.setCompoundDrawables(icon, null, null, null);
			}
		}
		// Backgrounds depend on the position in the whole list: one item gets the single style,
		// and with three items rows 0, 1 and 2 get first, middle and last.
		if (useBackgrounds) {
			int size = getCount();
			if (size == 1) {
				row.setBackgroundResource(R.drawable.list_single);
			} else {
				if (position == 0) {
					row.setBackgroundResource(R.drawable.list_first);
				} else if (position == size - 1) {
					row.setBackgroundResource(R.drawable.list_last);
				} else {
					row.setBackgroundResource(R.drawable.list_middle);
				}
			}
		}
		return row;
	}
}
