/*
 * Feeds the advanced ListView straight from the static Main.data list. It inflates one row per
 * entry and shows that entry's title and value in two text views.
 */
package com.brilezo.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AdvancedListArrayAdapter  extends BaseAdapter{
	
	private AdvancedListActivity activity;
	/**
	 * Static, so one inflater is shared by all instances, and each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	
    public AdvancedListArrayAdapter(Context context, AdvancedListActivity a) {    	
    	activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    @Override
    public int getCount() {
        // Follows whichever list Main.data refers to now, so after a button swaps in a new list
        // the count drops to 0.
        return Main.data.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.advanced_list_item, parent, false);
		}
		
		vi=inflater.inflate(R.layout.advanced_list_item, parent, false);
		
		TextView textTitle = (TextView) vi.findViewById(R.id.textAdvancedTitle);
        TextView textValue = (TextView) vi.findViewById(R.id.textAdvancedValue);
        
        // position must be below Main.data.size(), and title and value must be non-null, or
        // toString throws NullPointerException.
        textTitle.setText(Main.data.get(position).title.toString());
        textValue.setText(Main.data.get(position).value.toString());
        
		return vi;
    }

}
