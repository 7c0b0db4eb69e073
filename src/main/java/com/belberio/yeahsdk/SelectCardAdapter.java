/*
 * Feeds a list of card maps to an adapter view, with one row per map showing its "name" value. The
 * caller picks one highlighted position with setSelectedIndex, and getView paints that row green
 * and every other row transparent.
 */
package com.belberio.yeahsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectCardAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<HashMap<String,String>> _cardInfos;
	/**
	 * -1 matches no position, so no row is highlighted until an index is set.
	 */
	private int _selectedIndex = -1;
	
	public SelectCardAdapter(Context context, ArrayList<HashMap<String,String>> cardInfos) {
		_context = context;
		_cardInfos = cardInfos;
	}
	
	@Override
	public int getCount() {
		return _cardInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return _cardInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Only stores the index; the change shows when rows are next bound through getView.
	 */
	public void setSelectedIndex(int index) {
		_selectedIndex = index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		
		// Recycled rows skip inflation, which is why the background is reset on every call below.
		if (item == null) {
			item = LayoutInflater.from(_context).inflate(Utils.getResLayout("yw_layout_pick_card_item"), null);
		}
		
		TextView itemText = (TextView)item.findViewById(Utils.getResId("textItem"));
		itemText.setText(_cardInfos.get(position).get("name"));
		item.setBackgroundColor((_selectedIndex == position) ? Color.rgb(165, 215, 60) : Color.TRANSPARENT);
		return item;
	}

}
