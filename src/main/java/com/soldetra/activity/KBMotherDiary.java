/*
 * Lists stored diaries from DiaryDbAdapter in a ListView and opens KBDiary to write a new diary or
 * edit a tapped one. mDiaryMode comes from KBMotherLog's DIARY_MODE extra and sets both the header
 * and the diary type string sent to KBDiary. Each return from KBDiary reloads the list through
 * showListView, which swaps in a fresh cursor. The cursor and the adapter are closed in onDestroy.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soldetra.database.DiaryDbAdapter;

public class KBMotherDiary extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String TAG = "KBMotherNote";
	private Button mBackButton = null;
	private Button mNewButton = null;
	private DiaryDbAdapter mDiaryDb = null;
	private Cursor mCursor = null;
	private ListAdapter mCursorAdapter = null;
	private ListView mListView = null;
	private TextView mTitleTV = null;

	/**
	 * Request codes for KBDiary; onActivityResult reloads the list for both.
	 */
	private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=1;
    /**
     * Extra key and values that KBDiary reads to pick its header text.
     */
    public static final String KEY_DIARY_TYPE = "diary_type";
    public static final String DIARY_MOTHER_TYPE = "mother";
    public static final String DIARY_BABY_TYPE = "baby";
    
    private int mDiaryMode;//1,mother 2,baby
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_note);
		
		// A missing extra defaults to DIARY_MOTHER.
		mDiaryMode = this.getIntent().getIntExtra(KBMotherLog.DIARY_MODE, KBMotherLog.DIARY_MOTHER);
		
		mDiaryDb = new DiaryDbAdapter(this);
		mDiaryDb.open(0);
		
		mBackButton = (Button) findViewById(R.id.note_back_button);
		mBackButton.setOnClickListener(this);
		mNewButton = (Button) findViewById(R.id.note_new_button);
		mNewButton.setOnClickListener(this);
		mTitleTV = (TextView) findViewById(R.id.note_title_tv);
		
		// Any mode other than DIARY_MOTHER, including DIARY_BABY, gets the baby header.
		if(mDiaryMode == KBMotherLog.DIARY_MOTHER)
		{
			mTitleTV.setText("孕妈小心情");
		}
		else
		{
			mTitleTV.setText("宝贝，对你说");
		}
		
		mListView = (ListView) findViewById(R.id.note_list);
		
		//Set event item
		mListView.setOnItemClickListener(this);
		
		showListView();
	}

	private void showListView()
	{
		// the cursor of the list shown before is closed first
		if(mCursor != null) mCursor.close();
		mCursor = mDiaryDb.getAllNotes();
		
		String from[] = new String[]{
				"title",
				"created"
		};
		
		int[] to = new int[] {
				R.id.note_list_title,
				R.id.note_list_created
		};
		
		// Maps the title and created columns to the two text views of each row. With flags 0 the
		// adapter does not watch the cursor, so changes appear only when showListView runs again.
		mCursorAdapter = new SimpleCursorAdapter(this, R.layout.note_list_item, mCursor, from, to,0);
		mListView.setAdapter(mCursorAdapter);
		
		Log.d(TAG, "showListView counter="+mCursor.getCount());
	}
	
	@Override
	public void onClick(View v) 
	{
	    switch (v.getId())
	    {
		    case R.id.note_new_button:
		    {
		    	createDiary();
		        break;
		    }
		    case R.id.note_back_button:
		    {
		    	this.finish();
		    	break;
		    }
	    }
	}
	
	private void createDiary() 
	{
        // Only the diary type extra is set, which KBDiary treats as a new, unsaved diary.
        Intent i = new Intent(this, KBDiary.class);
        if(mDiaryMode == KBMotherLog.DIARY_MOTHER)
        {
        	i.putExtra(KEY_DIARY_TYPE, DIARY_MOTHER_TYPE);
        }
        else
        {
        	i.putExtra(KEY_DIARY_TYPE, DIARY_BABY_TYPE);
        }
        startActivityForResult(i, ACTIVITY_CREATE);
    }
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
		// move the cursor to the clicked row
		mCursor.moveToFirst();
		// moveToFirst followed by move(position) lands on row index position, so a tap on the
		// third row (position 2) reads row 2.
		mCursor.move(position);
		
		Intent i = new Intent(this, KBDiary.class);
        // id is the adapter's row id, which for a cursor adapter is the _id column. Together with
        // title, body, type and created, this makes five extras, so KBDiary opens in edit mode.
        i.putExtra("_id", id);
        i.putExtra("title", mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
        i.putExtra("body", mCursor.getString(mCursor.getColumnIndexOrThrow("body")));
        if(mDiaryMode == KBMotherLog.DIARY_MOTHER)
        {
        	i.putExtra(KEY_DIARY_TYPE, DIARY_MOTHER_TYPE);
        }
        else
        {
        	i.putExtra(KEY_DIARY_TYPE, DIARY_BABY_TYPE);
        }
        i.putExtra("created", mCursor.getString(mCursor.getColumnIndexOrThrow("created")));
		
        startActivityForResult(i, ACTIVITY_EDIT);
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{  
        super.onActivityResult(requestCode, resultCode, intent);  
        Log.d(TAG, "onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
        // Request and result codes are ignored; the list always reloads, so saves and deletes made
        // in KBDiary show up.
        showListView();
    }  

	@Override
	protected void onDestroy() 
	{
		mCursor.close();
		mDiaryDb.close();
		super.onDestroy();
	}
}
