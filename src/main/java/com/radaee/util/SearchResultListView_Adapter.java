/*
 * Array-backed list adapter that builds one row per SearchResultItem: a page label plus three
 * TextViews that receive the item's pre, main and post text in that order.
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

public class SearchResultListView_Adapter extends ArrayAdapter<SearchResultItem> {
    private Context context;
    private int resource;
    private SearchResultItem[] objects;

    public SearchResultListView_Adapter(Context context, int resource, SearchResultItem[] objects) {
	super(context, resource, objects);
	this.context = context;
	this.resource = resource;
	this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    // The adapter's context must be an Activity for this cast to succeed.
    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	// Rows are inflated fresh on each call rather than recycled from convertView.
	View item = inflater.inflate(resource, parent, false);

    TextView pageNo = item.findViewById(R.id.cell_page);

    TextView textFramePre = item.findViewById(R.id.cell_textFramePre);
	TextView textMain = item.findViewById(R.id.cell_textMain);
	TextView textFramePost = item.findViewById(R.id.cell_text_framePost);

	// Positions beyond the array yield a row with its inflated default texts.
	if(position < objects.length){
        SearchResultItem current = objects[position];
        // The localized page label and the page number are joined directly, and no separator is
        // added here.
        pageNo.setText(context.getString(R.string.page) + current.getPage());
        textFramePre.setText(current.getTextFramePre());
        textMain.setText(current.getTextMain());
        textFramePost.setText(current.getTextFramePost());
        }
    return item;
    }
}
