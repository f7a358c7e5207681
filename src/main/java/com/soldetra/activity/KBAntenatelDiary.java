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

import com.soldetra.database.RecordDbAdapter;

/**
 * Lists diary records and opens KBCreateDiary to add or edit one. The list is requeried every time
 * a child activity returns.
 */
public class KBAntenatelDiary extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String KEY_DIARY_TYPE = "diary_type"; // Intent key for diary type
    public static final String DIARY_MOTHER_TYPE = "mother"; //mother type of diary
    public static final String DIARY_BABY_TYPE = "baby";   // baby type of diary
	                                 
	private Button mBackButton = null;
	private Button mNewButton = null;
	
    private RecordDbAdapter mDiaryDb = null;  // database of diary
    private Cursor mCursor = null;          // record set of cursor
    private ListAdapter mCursorAdapter = null;  // List adapter
    private ListView mListView = null;          // List view to show diary	
    
    private TextView mTitleTV = null;
	
	
	private final static String TAG = "KBMotherNote";

	private final static int ACTIVITY_CREATE = 0;   
	private final static int ACTIVITY_EDIT = 1;		
	

	/**
	 * Defaults to 1 when the "diary_mode" extra is absent, so the title and KEY_DIARY_TYPE both
	 * fall to the mother variant.
	 */
	private int mDiaryMode;               // 1: mother note, otherwise antenatal diary
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		
		mDiaryMode = getIntent().getIntExtra(KBMotherLog.DIARY_MODE, KBMotherLog.DIARY_MOTHER);
         
        // initialize diary record DB
        mDiaryDb = new RecordDbAdapter(this);
        mDiaryDb.open(0);		
		
		// initialize UI element
		mBackButton = (Button) findViewById(R.id.note_back_button);
		mBackButton.setOnClickListener(this);
		mNewButton = (Button) findViewById(R.id.note_new_button);
		mNewButton.setOnClickListener(this);
		
		mTitleTV = (TextView) findViewById(R.id.note_title_tv);
		if (mDiaryMode == KBMotherLog.DIARY_MOTHER) {
			mTitleTV.setText("孕妈小心情");
		}
		else {
			mTitleTV.setText("产检日志");
		}
		
		mListView = (ListView) findViewById(R.id.note_list);
		mListView.setOnItemClickListener(this);		
			
		showListView();		
    }
    
    
    // Show List view
    private void showListView() {
        // Runs on create and after each child activity returns, so inserts, edits and deletes made
        // there show up. The cursor of the list shown before is closed first.
        if (mCursor != null) mCursor.close();
        mCursor = mDiaryDb.getAllNotes();
        
		// from and to pair by index: "title" fills note_list_title and "created" fills
		// note_list_created.
		String[] from = new String[] {"title", "created"};   // column name list to show
		int[] to = new int[] {R.id.note_list_title, R.id.note_list_created};  
			
		// A cursor adapter needs an "_id" column in the cursor. Flags 0 turns off automatic
		// requery, so refreshing relies on showListView.
		mCursorAdapter = new SimpleCursorAdapter(this, R.layout.note_list_item, mCursor, from, to, 0);
        mListView.setAdapter(mCursorAdapter); //for the list view to use        
        
        Log.d(TAG, "showListView counter=" + mCursor.getCount());
    }    
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_back_button:
			finish();
			break;
		case R.id.note_new_button:
			createDiary();
			break;
		}		
	}
	
	
    private void createDiary() { //create new diary
        Intent intent = new Intent(this, KBCreateDiary.class);
        startActivityForResult(intent, ACTIVITY_CREATE);
    }	
    
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
        // The cursor must sit on the tapped row before the reads below. moveToFirst then
        // move(position) lands on row index position, e.g. position 2 is the third row.
        mCursor.moveToFirst();        
        mCursor.move(position);
        
        // open exist diary to edit
        Intent intent = new Intent(this, KBCreateDiary.class);
        // The cursor adapter supplies this id from the row's "_id" column.
        intent.putExtra("_id", id);
        intent.putExtra("title", mCursor.getString(mCursor.getColumnIndexOrThrow("title")));
        intent.putExtra("date", mCursor.getString(mCursor.getColumnIndexOrThrow("date")));
        intent.putExtra("weight", mCursor.getString(mCursor.getColumnIndexOrThrow("weight")));
        intent.putExtra("blood", mCursor.getString(mCursor.getColumnIndexOrThrow("blood")));
        intent.putExtra("heart", mCursor.getString(mCursor.getColumnIndexOrThrow("heart")));
        // "count" is sent as an int and the rest as strings. KBCreateDiary reads each extra with
        // the matching getter.
        intent.putExtra("count", mCursor.getInt(mCursor.getColumnIndexOrThrow("count")));
        intent.putExtra("path", mCursor.getString(mCursor.getColumnIndexOrThrow("path")));
        if (mDiaryMode == KBMotherLog.DIARY_MOTHER) {
        	intent.putExtra(KEY_DIARY_TYPE, DIARY_MOTHER_TYPE);
        }
        else {
            intent.putExtra(KEY_DIARY_TYPE, DIARY_BABY_TYPE);        	
        }
        
        intent.putExtra("created", mCursor.getString(mCursor.getColumnIndexOrThrow("created")));
        startActivityForResult(intent, ACTIVITY_EDIT);
	}
	
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" +  resultCode);
        
        showListView();
    	
    }	
    
    @Override
    protected void onDestroy() {        
        // Closes the list's cursor and the database before the activity is torn down.
        mCursor.close();
        mDiaryDb.close();     
        super.onDestroy();
    }
	
}
