/*
 * Lists the .wav recordings in the audio folder as a grid of cards, reloads them on each resume,
 * and lets the user filter them by record type through a dialog. onResume builds the full list
 * mList, Dialog copies matching records into mSelectList, and each choice installs a new
 * RecordAdapter over one of these two lists. The adapter binds each record to a card and opens a
 * player activity on tap. A long press toggles an edit mode that shows per-card delete buttons and
 * hides the mode button. Deleting a record removes it from the adapter's list and from mList.
 */
package com.soldetra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldetra.activity.KBPlayMusic;
import com.soldetra.activity.KBPlayWave;
import com.soldetra.activity.R;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.utils.KBCommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KBQuotations extends Fragment implements OnClickListener {
	private static final String TAG = "KBQuotations";
	private GridView mGridView = null;
	private Button mMoreButton;
	private ImageButton mBackImageButton = null;
	private RecordAdapter mRecordAdapter = null;
	private List<KBHistoryRecordData> mList = null;
	/**
	 * Holds the records of the last type filter; Dialog reuses it by clearing and refilling it.
	 */
	private List<KBHistoryRecordData> mSelectList = null;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	// The layout is inflated without a parent, so the views it holds are found later through the
	// activity in onActivityCreated.
	return inflater.inflate(R.layout.activity_history, null);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// These lookups go through the activity, so they work only after the fragment's view is
	// attached, which the lifecycle guarantees by this callback.
	mGridView = (GridView)getActivity().findViewById(R.id.history_gridview);
	mBackImageButton = (ImageButton)getActivity().findViewById(R.id.history_back_btn);
	mBackImageButton.setOnClickListener(this);
	mMoreButton = (Button)getActivity().findViewById(R.id. history_set_mode);
	mMoreButton.setOnClickListener(this);
}
@Override
public void onPause() {
	super.onPause();
}
@Override
public void onResume() {
	// Both lists are rebuilt on every resume, so any filter chosen earlier is dropped and the grid
	// shows all records again.
	mList = new ArrayList<KBHistoryRecordData>();
	mSelectList = new ArrayList<KBHistoryRecordData>();
	String path = KBCommonUtils.getAudioPath();
	File file = new File(path);
	// listFiles returns null when the path is not a readable directory; in that case no adapter is
	// set and the grid keeps its previous contents.
	File fileList[] = file.listFiles(); 
	List<KBHistoryRecordData> ListData = new ArrayList<KBHistoryRecordData>();
	if (fileList != null) {
		int fileLength = fileList.length;
		for(int i = 0; i < fileLength; i++){
			String filename = fileList[i].getName();
			// The match ignores case and surrounding spaces, so "A.WAV " is accepted; the name is
			// then parsed to fill in the record's type and other fields.
			if (filename.trim().toLowerCase().endsWith(".wav")) {
				KBHistoryRecordData data = new KBHistoryRecordData(filename);
				data.parse();
				Log.d(TAG, "File-List-"+i+" = " + filename);	
				ListData.add(data); 
			}	
		}
		int count = ListData.size();
		Log.d(TAG, "count = " +count);
		// add the records in reverse order
	    for(int j = 0; j < ListData.size(); j++){
	    	// With three records, count starts at 3, so indexes 2, 1, 0 are added in turn;
	    	// pre-decrementing keeps the index in range.
	    	mList.add(ListData.get(--count));
	    }	 	    	
		mRecordAdapter = new RecordAdapter(getActivity(), mList, false);		
		mGridView.setAdapter(mRecordAdapter);
	}
	super.onResume();
}

@Override
public void onClick(View v) {
	switch(v.getId()){
	case R.id.history_set_mode:
	    Dialog();
		break;
	case R.id.history_back_btn:
		// The history is a tab of KBMain, so back returns to its first tab.
		((RadioGroup)getActivity().findViewById(R.id.menu_buttoms_rg)).check(R.id.fetal_music_rb);
		break;
	}	
}

public void Dialog(){
	final String[] items = {"宝宝模式","成人模式","心动音乐",
			"显示全部"};
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setItems(items, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Every menu position from 0 to 3 is handled below, so this starting value is always
			// replaced or bypassed.
			int mode = 3;
		       switch (which) {
		         // Menu positions do not map to type values in order: position 0 filters type 1,
		         // position 1 filters type 0, and position 2 filters type 2.
		         case 0:
		        	 mode = 1;
		           break;
		         case 1:
		        	 mode = 0;
		           break;
		         case 2:
		        	 mode = 2;
		           break;
		         case 3:
		        	 // Showing everything reuses mList directly instead of copying it, and it
		        	 // returns early to skip the filter loop.
		        	 mRecordAdapter = new RecordAdapter(getActivity(), mList, false);		
		        		mGridView.setAdapter(mRecordAdapter);	        	 
		           return;
		       }
		       mSelectList.clear();
			   for (int i = 0; i < mList.size(); i++) { 
				   if (mode == mList.get(i).getType()) {
					   mSelectList.add(mList.get(i));
				   }
				}
			   // A new adapter always starts outside edit mode, so choosing a filter also ends any
			   // pending delete mode.
			   mRecordAdapter = new RecordAdapter(getActivity(), mSelectList, false);        	 
			   mGridView.setAdapter(mRecordAdapter);
		}
	});
	builder.setNegativeButton("取消",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	builder.create().show();
}

/**
 * Each instance binds one list of records to cards and keeps a flag for whether delete buttons are
 * shown; setMode redraws the grid when the flag changes.
 */
public class RecordAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<KBHistoryRecordData> mList = null;
	private boolean mMode;
	private Context mContext;

	public RecordAdapter(Context context,
			List<KBHistoryRecordData> list, boolean mode) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mMode = mode;
		mContext = context;
	}

	public void setMode(boolean mode) {
		mMode = mode;
		this.notifyDataSetChanged();
	}

	public boolean getMode() {
		return mMode;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Captured for the delete listener, which runs later and removes the record at this
		// position.
		final int pos = position;
		HoldView view;
		// Recycled cards reuse the holder stored in their tag, so the child views are looked up
		// only once per inflated card.
		if (convertView == null) {
			view = new HoldView();
			convertView = mInflater.inflate(R.layout.history_item, null);
			view.layout = (LinearLayout) convertView
					.findViewById(R.id.hi_top_layout);
			view.image = (ImageButton) convertView
					.findViewById(R.id.hi_imageview);
			view.timeText = (TextView) convertView.findViewById(R.id.hi_time);
			view.timeInfoText = (TextView) convertView
					.findViewById(R.id.hi_time_info);
			view.infoText = (TextView) convertView.findViewById(R.id.hi_info);
			view.deleteImage = (ImageButton) convertView
					.findViewById(R.id.hi_delete_imageview);
			convertView.setTag(view);
		} else {
			view = (HoldView) convertView.getTag();
		}
		final KBHistoryRecordData data = mList.get(position);
		// Type 1 and type 0 cards show the average rate, type 1 with its week text and type 0 with
		// a fixed label; every other type gets the music background and no rate.
		if (data.getType() == 1) {
			view.layout.setBackgroundResource(R.drawable.fetal_movement);
			view.infoText.setText(data.getRate() + "平均心率");
		    view.timeInfoText.setText(data.GetWeeksTime());
		} else if (data.getType() == 0) {
			view.layout.setBackgroundResource(R.drawable.record_fetalmusic);
			view.infoText.setText(data.getRate() + "平均心率");
			view.timeInfoText.setText("成人");
		} else {
			view.layout.setBackgroundResource(R.drawable.record_lullaby);
			view.infoText.setText("心动音乐");
			view.timeInfoText.setText("");
		}
		view.timeText.setText(data.getTime());

		// In edit mode each visible card gets a fresh delete listener bound to its current
		// position.
		if (mMode == true) {
			view.deleteImage.setVisibility(View.VISIBLE);
			view.deleteImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// This removes the record from the list passed to this adapter and from the
					// full list the filters are taken from, deletes its files, and then refreshes
					// the grid.
					KBHistoryRecordData data = mList.remove(pos);
					KBQuotations.this.mList.remove(data);
					data.DeleteFile();
					Log.d("RecordAdapter", "  DeleteFile=");
					RecordAdapter.this.notifyDataSetChanged();
				}
			});
		} else {
			view.deleteImage.setVisibility(View.GONE);
		}
		view.timeInfoText.getText().toString();
		view.image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 2 records open the music player with the play time and the file path; the
				// name has every "pcm" replaced by "wav" first.
				if (data.getType() == 2) {
					String FileName = data.getFileName().replace("pcm", "wav");
					String file =  KBCommonUtils.getAudioPath() + File.separator + FileName;
					Intent resultIntent = new Intent();
				    Bundle bun = new Bundle();
				    bun.putInt("play_time", data.GetPlayTime());
				    Log.d("sddd","data.GetPlayTime() = "+data.GetPlayTime());
				    bun.putString("save_path", file);
				    resultIntent.putExtras(bun);
				    resultIntent.setClass(mContext, KBPlayMusic.class);
				    startActivity(resultIntent);
				} else {
					// For other types a tap opens the wave player only outside edit mode; inside
					// edit mode the same tap leaves edit mode instead.
					if (mRecordAdapter.getMode() == false){
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("title", data.GetWeeksTime());
						bundle.putSerializable("data", data);
						intent.putExtras(bundle);
						intent.setClass(mContext, KBPlayWave.class);
						mContext.startActivity(intent);
					} else {
						mRecordAdapter.setMode(false);
						mMoreButton.setVisibility(View.VISIBLE);
					}
				}
		    }
		});
		// Returning true consumes the long press, so a plain click is not also delivered for the
		// same gesture.
		view.image.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mRecordAdapter.getMode() == false) {
					mRecordAdapter.setMode(true);
					mMoreButton.setVisibility(View.INVISIBLE);
				} else {		
					mRecordAdapter.setMode(false);
					mMoreButton.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Caches a card's child views so that getView can refill a recycled card without searching its
	 * layout again.
	 */
	public final class HoldView {
		public LinearLayout layout;
		public ImageButton image;
		public TextView timeText;
		public TextView timeInfoText;
		public TextView infoText;
		public ImageButton deleteImage;
	}
}
}
