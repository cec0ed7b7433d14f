/*
 * Feeds a list view from the shared static Main.dataCustomShow, where the row count is that list's
 * size and row n shows entry n's title and value. Nothing is copied, so the rows reflect whatever
 * the list holds when the view asks again.
 */
package com.brilezo.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class customListArrayAdapter extends BaseAdapter {

	
	private CustomListActivity  activity;
	private static LayoutInflater inflater=null;

	public customListArrayAdapter(Context a, CustomListActivity activity) {
		this.activity = activity;
		// The inflater comes from the activity's context and goes into a static field, so all
		// instances share the one most recently assigned.
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() 
	{
		// The size is read on every call, so an empty list gives zero rows and getView is never
		// reached.
		return Main.dataCustomShow.size();

	}

	@Override
	public Object getItem(int position) 
	{
		return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View vi=convertView;
	    if(convertView==null)
	        vi = inflater.inflate(R.layout.activity_custom_list_item, parent, false);
	    
	    vi =inflater.inflate(R.layout.activity_custom_list_item, parent, false);
	    
	     TextView textTitle = (TextView) vi.findViewById(R.id.textCustomTitle);
	     TextView textValue = (TextView) vi.findViewById(R.id.textCustomValue); 

	     // Entries are read by position, and their title and value must be non-null because
	     // toString is called on each.
	     textTitle.setText(Main.dataCustomShow.get(position).title.toString());
	     textValue.setText(Main.dataCustomShow.get(position).value.toString());	     
		
		return vi;  
	}   
}
