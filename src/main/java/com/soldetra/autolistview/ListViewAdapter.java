/*
 * Binds a list of string-keyed maps to listview_item rows, one map per row, with each row id equal
 * to its position.
 */
package com.soldetra.autolistview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldetra.activity.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the question list: time, question, status ("0" answered, else not yet) and describe.
 */
public class ListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> mList;

	public ListViewAdapter(Context context, List<HashMap<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they come; every text is set again below, so no values
		// remain from an earlier position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item, parent, false);
		}
		HashMap<String, Object> item = mList.get(position);
		// Only the string "0" counts as answered; a missing status or any other value shows in red
		// as not answered.
		boolean replied = "0".equals(item.get("status"));
		TextView status = (TextView) convertView.findViewById(R.id.list_view_item_status);
		status.setText(replied ? "已回复" : "未回复");
		status.setTextColor(replied ? Color.GREEN : Color.RED);
		setText(convertView, R.id.list_view_item_time, item.get("time"));
		setText(convertView, R.id.list_view_item_request, item.get("request"));
		setText(convertView, R.id.list_view_item_replay, item.get("describe"));
		return convertView;
	}

	/**
	 * Absent values show as empty text; all others go through toString.
	 */
	private void setText(View row, int id, Object value) {
		((TextView) row.findViewById(id)).setText(value == null ? "" : value.toString());
	}
}
