/*
 * Shows a grid of four knowledge topics and opens a screen for the tapped one. onCreateView fills
 * the item list through InitViewData, binds it with a SimpleAdapter, and hands taps to the inner
 * ItemClickListener. That listener either starts the pregnancy-tip screen, or turns a resource
 * array of alternating questions and answers into maps. It sends those maps, with the cell's
 * label, to the question-and-answer screen. GroupListAdapter shows entries that are in its tag
 * list as disabled rows.
 */
package com.soldetra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soldetra.activity.R;
import com.soldetra.documents.KBPregnantTip;
import com.soldetra.documents.KBQAContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KBCommonSense extends Fragment implements AdapterView.OnItemClickListener {

	private static String TAG = "KBCommonSense";
	private GridView mCommonGridview;
	private ArrayList<HashMap<String, Object>> mListImageItem;
	/**
	 * Reused on every tap: it is cleared and refilled with question/answer maps before being sent
	 * as an intent extra.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();

	/**
	 * Holds the string array chosen by the last tapped cell, whose entries alternate question and
	 * answer.
	 */
	private String mCommonResource[];

	private List<String> mListTags;
	private List<String> mList;
	private GroupListAdapter mGroupListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_common_sense, null);

		mCommonGridview = (GridView) view
				.findViewById(R.id.commom_sense_gridview);
		mListTags = new ArrayList<String>();
		mList = new ArrayList<String>();
		mListImageItem = new ArrayList<HashMap<String, Object>>();

		InitViewData();
		// 生成适配器的项
		SimpleAdapter CommonImageItems = new SimpleAdapter(getActivity(),
				mListImageItem, R.layout.night_item,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.ItemImage, R.id.ItemText });

		mCommonGridview.setAdapter(CommonImageItems);
		// Clicks go to the inner ItemClickListener, not to this fragment's own onItemClick, which
		// does nothing.
		mCommonGridview.setOnItemClickListener(new ItemClickListener());
		return view;
	}

	/**
	 * Pairs icons and labels by index, and this order fixes the switch position of each cell; for
	 * example, position 0 is the pregnancy-tip cell.
	 */
	public void InitViewData() {
		ArrayList<String> Common_List = new ArrayList<String>();
		Common_List.clear();
		Common_List.add("孕周提示");
		Common_List.add("常见胎心率");
		Common_List.add("胎心率知识");
		Common_List.add("常见问题");

		int[] icon = { R.drawable.menu_notice, R.drawable.menu_taixin,
				R.drawable.menu_knowledge, R.drawable.menu_question };

		// Loops over icon.length, so the label list must hold at least as many entries as there
		// are icons.
		for (int i = 0; i < icon.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", icon[i]);// 添加图像资源的ID
			map.put("ItemText", Common_List.get(i));// 按序号做ItemText
			mListImageItem.add(map);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position,
				long arg3) {
			Log.d(TAG, "Common_onItemClick 选择了" + position);
			Resources res =
			getResources();
			TextView title = (TextView) v.findViewById(R.id.ItemText);
			String StrTitle = title.getText().toString();
			switch (position) {
			case 0:
				Intent intent = new Intent();
				intent.setClass(getActivity(), KBPregnantTip.class);
				startActivity(intent);
				// Returns early so that the question-list building below is skipped for this cell.
				return;
			case 1:
				mCommonResource = res.getStringArray(R.array.common_sence_fetal_rate);
				break;
			case 2:
				mCommonResource = res.getStringArray(R.array.common_sence_fetal_rate_knowlege);
				break;
			case 3:
				mCommonResource = res.getStringArray(R.array.common_sence_common_question);
				break;
			}
			dataList.clear();
			// Steps by two, so each even index is a question and the next one is its answer; an
			// array of six strings yields three maps, so the array needs an even length.
			for (int i = 0; i < mCommonResource.length; i = i + 2) {
				HashMap<String, Object> Map = new HashMap<String, Object>();
				Map.put("question", mCommonResource[i]);
				Map.put("answer", mCommonResource[i + 1]);
				dataList.add(Map);
			}
			Intent intent = new Intent();
			intent.putExtra("title", StrTitle);
			intent.putExtra("list_data", dataList);
			intent.setClass(getActivity(), KBQAContent.class);
			startActivity(intent);
		}

	}

	/**
	 * ArrayAdapter that shows entries also found in the tag list with the tag layout and makes
	 * them unselectable; other entries get a text row.
	 */
	public class GroupListAdapter extends ArrayAdapter<String> {

		private List<String> mListTag = null;

		public GroupListAdapter(Context context, List<String> objects,
				List<String> tags) {
			super(context, 0, objects);
			mListTag = tags;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (mListTag.contains(getItem(position))) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_tag, null);
			} else {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item, null);

				TextView textView = (TextView) view
						.findViewById(R.id.list_text_item);
				textView.setText(getItem(position));
			}
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disables tag rows so they do not respond to clicks.
			return mListTag.contains(getItem(position)) ? false : super
					.isEnabled(position);
		}

	}

}
