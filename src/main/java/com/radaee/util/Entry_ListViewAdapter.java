/*
 * Array-backed list adapter that builds one row per ItemEntry from the given layout, writing the
 * entry's amount and text into two TextViews.
 */
package com.radaee.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.radaee.viewlib.R;

public class Entry_ListViewAdapter  extends ArrayAdapter<ItemEntry> {
    private Context context;
    private int resource;
    private ItemEntry[] objects;

    public Entry_ListViewAdapter(Context context, int resource, ItemEntry[] objects) {
	super(context, resource, objects);
	this.context = context;
	this.resource = resource;
	this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    // The context given to the constructor must be an Activity, or this cast throws
    // ClassCastException.
    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	// A new row is inflated on every call, and convertView is never reused.
	View item = inflater.inflate(resource, parent, false);
    TextView amount = item.findViewById(R.id.cell_amount);
	TextView text = item.findViewById(R.id.cell_text);

	// A position past the array leaves the row's views as they were inflated.
	if(position < objects.length){
        ItemEntry current = objects[position];
        amount.setText(current.getAmount().toString());
        text.setText(current.getText());
        }
    return item;
    }
}
