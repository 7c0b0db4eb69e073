/*
 * Lists saved accounts inside a popup, with one row per map showing its "account" value and a
 * delete icon. Deleting removes the stored profile through Utils and drops the entry from the list
 * the caller passed in. It then refreshes the rows, or closes the popup once no entries remain.
 */
package com.belberio.yeahsdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectUserAdapter extends BaseAdapter {
	private Context _context;
	private PopupWindow _popupWindow;
	private ArrayList<HashMap<String,String>> _userInfos;
	
	public SelectUserAdapter(Context context, PopupWindow popupWindow, ArrayList<HashMap<String,String>> userInfos) {
		_context = context;
		_popupWindow = popupWindow;
		_userInfos = userInfos;
	}
	
	@Override
	public int getCount() {
		return _userInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return _userInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View item = convertView;
		
		if (item == null) {
			item = LayoutInflater.from(_context).inflate(Utils.getResLayout("yw_layout_select_user_item"), null);
		}
		
		TextView textUserName = (TextView)item.findViewById(Utils.getResId("textUserName"));
		ImageView imgDelete = (ImageView)item.findViewById(Utils.getResId("imgDelete"));
		// Final so the click listener below can use it after getView returns; position is also
		// fixed at bind time.
		final String account = _userInfos.get(position).get("account");
		textUserName.setText(account);
		imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.deleteProfile(account);
				// Removes from the caller's own list, because the constructor keeps that reference
				// rather than a copy.
				_userInfos.remove(position);
				if (_userInfos.size() > 0)
					notifyDataSetChanged();
				else
					_popupWindow.dismiss();
			}
		});
		return item;
	}

}
