package com.landadex.pista.carsharing.activity.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;

import java.util.List;

/**
 * Adapts a list of DrawerItem to drawer rows. Each row is reused from convertView or inflated from
 * drawer_list_item, and then its icon and title are filled from the item at that position. The
 * list is kept by reference, so changes to it show up once the list view refreshes.
 */
public class DrawerAdapter extends BaseAdapter {
	
    private Context context;
	
	private List<DrawerItem> items;
	
	public DrawerAdapter(Context context, List<DrawerItem> items) {
		super();
        this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes whenever items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout params declared on the row's root are not applied.
            v = li.inflate(R.layout.drawer_list_item, null);
        }

        ImageView iconView = (ImageView) v.findViewById(R.id.icon);
        TextView titleView = (TextView) v.findViewById(R.id.title);
        
        iconView.setImageResource(items.get(position).getIconResId());
       
        titleView.setText(items.get(position).getTitle());

        return v;
	}

}
