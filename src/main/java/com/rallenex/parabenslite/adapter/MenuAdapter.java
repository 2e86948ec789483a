/*
 * Adapts a list of menu keys for a list view, turning each recognised key into a row with a fixed
 * icon and a localized title. getView inflates the row layout only when no recycled view is passed
 * in, caches the row's two child views in a ViewHolder stored as the view tag, and then fills them
 * from the key at that position.
 */
package com.rallenex.parabenslite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallenex.parabenslitelite.R;

import java.util.List;

/**
 * This class shows a list of menu items.<br>
 * Each item is shown with its icon and title.
 */
public class MenuAdapter extends BaseAdapter{
	
    private LayoutInflater mInflater;
    private List<String> lstItens;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it carries nothing
     * between rows.
     */
    private ViewHolder holder;

    public MenuAdapter(Context context, List<String> itens) {
        mInflater = LayoutInflater.from(context);
        lstItens = itens;
    }

    @Override
    public int getCount() {
        return lstItens.size();
    }

    @Override
    public Object getItem(int i) {
        return lstItens.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes whenever the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the layout parameters on the XML root are not resolved
            // against the list.
            convertView = mInflater.inflate(R.layout.menu_adapter_item, null);
            holder = new ViewHolder();
            holder.tvValue = convertView.findViewById(R.id.tvMenuItem);
            holder.pic = convertView.findViewById(R.id.ivMenuItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Skips filling when the list is null or the position is past its end, and returns the
        // view as it is.
        if(lstItens != null && position < lstItens.size()){
			String item = lstItens.get(position);
			
				// Keys are compared case-sensitively. A key that matches none of them leaves the
				// icon and text as they were, which on a recycled row are the previous item's.
				if(item.equals("birthday")) {
					holder.pic.setImageResource(R.drawable.ic_birthdaymenu);
					holder.tvValue.setText(R.string.peoplemenu);
				} else if(item.equals("settings")) {
					holder.pic.setImageResource(R.drawable.ic_settings2);
					holder.tvValue.setText(R.string.settings);
				} else if(item.equals("rate")) {
					holder.pic.setImageResource(R.mipmap.ic_rate);
					holder.tvValue.setText(R.string.ratemenu);
				} else if(item.equals("info")) {
					holder.pic.setImageResource(R.drawable.ic_info);
					holder.tvValue.setText(R.string.about);
				} else if(item.equals("help")) {
					holder.pic.setImageResource(R.mipmap.ic_help);
					holder.tvValue.setText(R.string.help);
				} else if(item.equals("buy")) {
					holder.pic.setImageResource(R.drawable.ic_buy);
					holder.tvValue.setText(R.string.buy);
				}
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView tvValue;
        private ImageView pic;
    }
}
