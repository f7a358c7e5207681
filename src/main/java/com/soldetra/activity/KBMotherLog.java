/*
 * Menu screen with three destinations, reachable both from a ListView of three strings and from
 * three layout rows, with the same targets either way. The mother diary opens KBMotherDiary with
 * DIARY_MODE set to DIARY_MOTHER, and the antenatal diary opens KBAntenatelDiary with DIARY_BABY.
 * The expert entry opens KBQuestion with no extras. DIARY_MODE and its two values are the keys
 * KBMotherDiary reads.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class KBMotherLog extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "KBMotherLog";
	private Button mBackButton = null;
	private ListView mListView = null;
	private ArrayAdapter<String> mListAdapter = null;
	private List<String> mList = null;
	
	/**
	 * Extra key and its two values; KBMotherDiary falls back to DIARY_MOTHER when the key is
	 * absent.
	 */
	public static final String DIARY_MODE = "diary_mode";
	public static final int DIARY_MOTHER = 1;
	public static final int DIARY_BABY = 2;
	
	private LinearLayout mMotherDiary;
	private LinearLayout mAntenatelDiary;
	private LinearLayout mExpertQuestion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_mother_log);
		
		mBackButton = (Button) findViewById(R.id.mother_log_back_button);

		mMotherDiary = (LinearLayout) findViewById(R.id.mother_log_mother_diary);
		mAntenatelDiary = (LinearLayout) findViewById(R.id.mother_log_antenatel_diary);
		mExpertQuestion = (LinearLayout) findViewById(R.id.mother_log_exper_question);
		
		mBackButton.setOnClickListener(this);
		mList = new ArrayList<String>();
		
		// The order matters, because onItemClick maps positions 0, 1 and 2 to these entries.
		mList.add("孕妈日志");
		mList.add("产检日志");
		mList.add("专家直通车");
		
		mListAdapter = new ArrayAdapter<String>(this, R.layout.diary_list_item, R.id.diary_list_text_item, mList);
		mListView = (ListView) findViewById(R.id.mother_log_list);
		
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		
		mMotherDiary.setOnClickListener(this);
		mAntenatelDiary.setOnClickListener(this);
		mExpertQuestion.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id)
	{
		// Positions outside 0 to 2 start nothing and are only logged.
		switch(position)
		{
			case 0:
			{
				Intent intent = new Intent();
				intent.putExtra(DIARY_MODE, DIARY_MOTHER);
				intent.setClass(this, KBMotherDiary.class);
				startActivity(intent);
				break;
			}
			case 1:
			{
				Intent intent = new Intent();
				intent.putExtra(DIARY_MODE, DIARY_BABY);
				intent.setClass(this, KBAntenatelDiary.class);
				startActivity(intent);
				break;
			}
			case 2:
			{
				startActivity(new Intent(this,KBQuestion.class));
				break;	
			}
		}
		Log.d(TAG, "position="+position+" id="+id);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{
	    // Mirrors onItemClick for the three layout rows; the back button just finishes.
	    switch (v.getId())
	    {
		    case R.id.mother_log_back_button:
		    {
		    	this.finish();
		    	break;
		    }
		    case R.id.mother_log_mother_diary:
		    {
				Intent intent = new Intent();
				intent.putExtra(DIARY_MODE, DIARY_MOTHER);
				intent.setClass(this, KBMotherDiary.class);
				startActivity(intent);
		    	break;
		    }
		    case R.id.mother_log_antenatel_diary:
		    {
				Intent intent = new Intent();
				intent.putExtra(DIARY_MODE, DIARY_BABY);
				intent.setClass(this, KBAntenatelDiary.class);
				startActivity(intent);
		    	break;
		    }
		    case R.id.mother_log_exper_question:
		    {
				startActivity(new Intent(this,KBQuestion.class));
				break;
		    }
	    }
	}
}
