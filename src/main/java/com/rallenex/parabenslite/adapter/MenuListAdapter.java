package com.rallenex.parabenslite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.parabenslitelite.R;

/**
 * The MenuListAdapter shows the list at the navigation drawer.<br>
 * The menu list are formed by: title and icon. 
 */
public class MenuListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private String[] mtitle;
	/**
	 * icon runs parallel to mtitle: each title uses the icon at the same index, so icon needs at
	 * least as many entries as mtitle.
	 */
	private int[] icon;
	
	/**
	 * Receives the context, the menu array title and a vector of icons
	 * to show in the list.
	 * @param context Context 
	 * @param title the menu title
	 * @param icon the menu icon
	 */
	public MenuListAdapter(Context context, String[] title, int[] icon) {
        this.context = context;
        this.mtitle = title;
        this.icon = icon;
    }

	@Override
	public int getCount() {
		return mtitle.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the title.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		// A fresh row is inflated on every call; convertView is never reused here.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View row = inflater.inflate(R.layout.drawer_list_item,
                parent, false);

        // The row layout must hold a view with the text1 id from the com.google.android.gms R
        // class.
        TextView title = row.findViewById(com.google.android.gms.R.id.text1);
        title.setText(mtitle[position]);

        ImageView iconImage = row.findViewById(R.id.ivPPicture);
        iconImage.setImageResource(icon[position]);
		
		return row;
	}

}
