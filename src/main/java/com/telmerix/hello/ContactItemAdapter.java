/*
 * Builds the row views for a ListView of ContactItem, either reusing a recycled row or inflating
 * the layout resource into a new LinearLayout. Each row gets name, number, optional date and icon,
 * and a highlight background when the item is selected. An optional "more" button in the layout
 * forwards its click to the list's OnItemSelectedListener, so it behaves as if the row had been
 * selected.
 */
package com.telmerix.hello;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ContactItemAdapter extends ArrayAdapter<ContactItem> {
	/**
	 * Layout resource id inflated into each newly created row.
	 */
	int resource;
	/**
	 * Overwritten with the position of every getView call.
	 */
	int position;
	hello app;

	public ContactItemAdapter(Context _context, int _resource, List<ContactItem> _items) {
		super(_context, _resource, _items);
		resource = _resource;
		// The context must be the hello activity; any other Context fails this cast.
		app = (hello)_context;
	}

	// Inflate the view based on the view values and resources
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// Inflate view if necassary
		LinearLayout contactView;
		position = pos;

		ContactItem item = getItem(pos);
		String name = item.getName();
		String number = item.getNumber();
		String date = item.getDate();

		if (convertView == null) {
			contactView = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with attachToRoot true places the layout inside the wrapper, which is why
			// a recycled convertView can be cast back to LinearLayout.
			vi.inflate(resource, contactView, true);
		}
		else {
			contactView = (LinearLayout) convertView;
		}
		// Get all the appropriate views that will need to be customized
		TextView nameView = (TextView) contactView.findViewById(R.id.rowName);
		TextView numberView = (TextView) contactView.findViewById(R.id.rowNumber);
		TextView dateView = (TextView) contactView.findViewById(R.id.rowDate);
		Button buMore = (Button) contactView.findViewById(R.id.rowMore);
		ImageView ivIcon = (ImageView) contactView.findViewById(R.id.rowImg);
		
		if (buMore != null) {
			// A fresh tag is set on every bind because a recycled row may now stand for a
			// different position.
			MyViewTag tag = new MyViewTag(pos, (ListView)parent, contactView);
			buMore.setTag(tag);
			buMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					MyViewTag tag = (MyViewTag)v.getTag();
					// Requires an item-selected listener on the list; the position is also passed
					// as the row id.
					tag.list.getOnItemSelectedListener().onItemSelected(tag.list, tag.view, tag.position, tag.position);
				}
			});
		}
		
		// Set name text
		nameView.setText(name);
		// Set number view
		numberView.setText(number);
		// Set date view
		if (dateView != null)
			dateView.setText(date);
		// Set the image view
		if (ivIcon != null && item.icon >= 0) {
			ivIcon.setImageDrawable(contactView.getResources().getDrawable(item.icon));
		}
		
		// The background is reset in both branches because a recycled row may still carry an
		// earlier highlight.
		if (item.selected) {
			contactView.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.blue_color));
		} else {
			contactView.setBackgroundDrawable(null);
		}
		
		return contactView;
	}
}
