/*
 * Binds a list of ApplicationInfo objects to list rows, each showing the app's icon, label and
 * package name. getView casts every element to ApplicationInfo, so the list must hold only that
 * type, and each row's position also serves as its item id.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {
	private Context context;
	private List items;
	
	public AppInfoAdapter(Context context, List items) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationInfo info = (ApplicationInfo)items.get(position);
		View view = convertView;
		
		// A recycled row is reused; the app_info layout is inflated only when there is none. All
		// three child views are refilled on every call, so content left from an earlier item is
		// always overwritten.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.app_info, null);
		}
		
		ImageView icon = (ImageView)view.findViewById(R.id.app_icon);
		TextView name = (TextView)view.findViewById(R.id.app_name);
		TextView pack = (TextView)view.findViewById(R.id.app_pack);
		// The icon and label are loaded through the package manager on each bind, while the
		// package name is read straight from the info object.
		icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
		name.setText(info.loadLabel(context.getPackageManager()));
		pack.setText(info.packageName);
		
		return view;
	}
}
