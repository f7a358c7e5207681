/*
 * Lists the audio files in a "SoldeTra/local" folder under external storage and hands the picked
 * one back to the calling activity as a result. On creation it copies three bundled raw samples
 * into that folder when the first sample is absent, fills mList with the folder's file names minus
 * ".wav", and gives that list to GroupListAdapter. Tapping a row returns the folder path plus the
 * shown name under the "result" key with RESULT_OK. Rows whose text equals an entry of mListTags
 * are drawn as header rows and cannot be clicked.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class KBSelectFile extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Read once when the class loads; mLocalFolder below is built from it.
	 */
	private static final String FILEPATH = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Ends with "/" so file names are appended directly; static so CopySamples can use it without
	 * an activity instance, and shared by InitData, CopySamples and onItemClick.
	 */
	private static String mLocalFolder = FILEPATH + "/SoldeTra/" + "local" + "/";
	private ImageButton mBack;            //返回按钮
	private ListView mListView;           //列表
	private List<String> mList;
	/**
	 * Texts that mark header rows: any list item whose text equals one of these is drawn with the
	 * tag layout and disabled.
	 */
	private List<String> mListTags;      //分组标志
	private GroupListAdapter mGroupListAdapter;
	private String mSelectName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_file);
		mBack = (ImageButton) findViewById(R.id.select_file_back_button);
		mListView = (ListView) findViewById(R.id.select_file_list);
		mListTags = new ArrayList<String>();
		mList = new ArrayList<String>();
		// Must run before the adapter is built so the folder listing is already in mList when the
		// ListView first draws.
		InitData();
		// The adapter only tests contains(), so the three equal entries act as one tag, and only a
		// file shown as "A" would become a header row.
		mListTags.add("A");
		mListTags.add("A");
		mListTags.add("A");
		mGroupListAdapter = new GroupListAdapter(this, mList, mListTags);
		mListView.setAdapter(mGroupListAdapter);
		mBack.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * CopySamples runs first so that on a first launch the listing already includes the samples;
	 * if the folder cannot be listed, list() returns null and mList stays empty.
	 */
	public void InitData() {
		CopySamples(this);
		File folder = new File(mLocalFolder);
		String[] names = folder.list();
		if (names != null && names.length != 0) {
			for (int i = 0; i < names.length; i++) {
				// replace() strips every ".wav" in the name, e.g. "song.wav" becomes "song"; names
				// without it are shown unchanged.
				mList.add(new File(names[i]).getName().replace(".wav", ""));
			}
		}
	}

	/**
	 * Makes the local folder and writes the three samples into it, before anything lists it or
	 * plays from it (this screen, and KBCreateMusic's default background).
	 */
	public static void CopySamples(Context context) {
		File folder = new File(mLocalFolder);
		if (!folder.exists()) {
			// mkdirs also creates any missing parent folders.
			folder.mkdirs();
		}
		// Only the first sample's presence is checked: when it exists none of the three is
		// written, when it is missing all three are written again.
		File first = new File(mLocalFolder + "宝贝-印度尼西亚民歌.wav");
		if (!first.exists()) {
			byte[] data = null;
			InputStream in = context.getResources().openRawResource(
					R.raw.sample_one);
			try {
				// The array is sized from available() and filled by a single read() call.
				data = new byte[in.available()];
				in.read(data);
				in.close();
			} catch (IOException e) {
				// The exception is only printed; the write below still runs with whatever data
				// holds.
				e.printStackTrace();
			}
			WriteByteArrayToFile(mLocalFolder + "宝贝-印度尼西亚民歌.wav", data);
			in = context.getResources().openRawResource(R.raw.sample_two);
			try {
				data = new byte[in.available()];
				in.read(data);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			WriteByteArrayToFile(mLocalFolder + "天鹅-圣桑.wav", data);
			in = context.getResources().openRawResource(R.raw.sample_three);
			try {
				data = new byte[in.available()];
				in.read(data);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			WriteByteArrayToFile(mLocalFolder + "摇篮曲-舒伯特.wav", data);
		}
	}

	// 将byte数组写入文件
	public static void WriteByteArrayToFile(String fileName, byte[] data) {
		// Mode "rw" creates the file if needed and writes from offset 0 without truncating, so an
		// existing longer file keeps its tail bytes; try-with-resources closes it on both paths.
		try (RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw")) {
			randomFile.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mList directly because the adapter was built on that list.
		mSelectName = mList.get(position);
		Log.d("onItemClick", "mSelectName = " + mSelectName);
		Intent result = new Intent();
		Bundle bundle = new Bundle();
		// The result is the folder plus the shown name, which had ".wav" removed in InitData.
		bundle.putString("result", mLocalFolder + mSelectName);
		result.putExtras(bundle);
		// The result must be set before finish() for the caller's onActivityResult to receive it.
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_file_back_button:  //返回
			// Finishing without setResult gives the caller RESULT_CANCELED and no data.
			finish();
			break;
		default:
			break;
		}
	}
	
	//自定义适配器，将分组内容及分组标志一一对应
	public class GroupListAdapter extends ArrayAdapter<String>{
		/**
		 * Holds the activity's tag list, so tags added to that list affect this adapter too.
		 */
		private List<String> mListTag = null;
		public GroupListAdapter(Context context, List<String> objects,List<String> tags) {
			// Resource id 0 is passed because getView inflates its own layouts and never uses the
			// superclass view.
			super(context, 0, objects);
			mListTag = tags;
		}
		//根据分组标志来确定对应的界面
		public View getView(int position, View convertView, ViewGroup parent) {
			// No convertView reuse: every call inflates a fresh row.
			View view = null;
			if(mListTag.contains(getItem(position))){
				// Header rows use the tag layout and get no text set.
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tag, null);
			} else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
				TextView textView = (TextView) view.findViewById(R.id.list_text_item);
				textView.setText(getItem(position));
				ImageButton btn = (ImageButton) view.findViewById(R.id.list_img_btn);
				// Only the second and third rows (positions 1 and 2) get a listener on their
				// button; other rows' buttons do nothing when tapped.
				if (position == 1) {
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The positive button carries the label 否 and the negative one 是; both
							// only dismiss the dialog, so either choice leaves everything
							// unchanged.
							new AlertDialog.Builder(getContext())
							.setMessage(getContext().getString(R.string.fetal))
							.setPositiveButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setNegativeButton("是",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
						}
					});
				} else if (position == 2) {
					btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getContext())
							.setMessage("确定要修改宝贝昵称吗？")
							.setPositiveButton("否",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setNegativeButton("是",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).create().show();
						}
					});
				}
			}
			return view;
		}
		//分组标志不可使用，其他可以点击
		public boolean isEnabled(int position) {
			// Returning false keeps the ListView from delivering clicks on header rows, so
			// onItemClick never receives them.
			if(mListTag.contains(getItem(position))){
				return false;
			}
			return super.isEnabled(position);
		}
	}
}
