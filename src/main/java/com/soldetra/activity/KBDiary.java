/*
 * Edits one diary entry in a ruled text box, either opened from a stored row or started blank, and
 * writes it through DiaryDbAdapter, which onCreate opens and onDestroy closes. onCreate picks the
 * mode from the launch extras, fills in the text and the time, and sets the header from the diary
 * type string. The modify button, the back button's save prompt and the confirm dialog each take
 * the title from the trimmed body, then either create a row or update mRowId, depending on
 * mDiaryType. mEditChanged is set by the text watcher and decides whether leaving the screen asks
 * to save.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.database.DiaryDbAdapter;

import java.util.Calendar;

public class KBDiary extends Activity implements View.OnClickListener
{
	private final static String TAG = "KBDiary";

	private LinedEditText mLinedEditText = null;
	private TextView mTitleTV = null;
	private ImageButton mBackButton = null;
	private Button mModifyButton = null;
	private Button mShareButton = null;
	private Button mDeleteButton = null;
	private TextView mTimeTV = null;
	/**
	 * Database row of the diary being edited; it stays 0 for a new diary until createDiary returns
	 * an id.
	 */
	private long mRowId = 0;

	private String mTitle = null;
	private String mBody = null;
	private String mCreated = null;
	/**
	 * Diary type string from the launch extras, compared with KBMotherDiary's constants to choose
	 * the header text.
	 */
	private String mType = null;
	/**
	 * Becomes true once the text changes after the stored body is loaded; ExitDialog reads it to
	 * skip the save prompt when nothing was edited.
	 */
	private boolean mEditChanged = false;
	private String mChangedBefor = null;
	
	// 0: existing diary, 1: new diary not yet stored
	private int mDiaryType = 0;
	private DiaryDbAdapter mDiaryDb = null;
	
	/**
	 * Codes passed to dialog(): modify and delete get a confirm box, and share gets a list of
	 * targets.
	 */
	protected static final int DIALOG_MODIFY_TYPE = 1;
	protected static final int DIALOG_SHARE_TYPE = 2;
	protected static final int DIALOG_DELETE_TYPE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_diary_edit);
		
		mDiaryDb = new DiaryDbAdapter(this);
		mDiaryDb.open(1);
		
		mLinedEditText = (LinedEditText) findViewById(R.id.diary_content_edit);
		
		mLinedEditText.addTextChangedListener(new TextWatcher()
		{
				
			@Override
			public void afterTextChanged(Editable s) 
			{
				Log.d(TAG, "afterTextChanged "+s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				Log.d(TAG, "before "+s+" count "+count);
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Log.d(TAG, "onTextChanged "+s+" count "+count + "before "+before);
				// Any change sets the flag: typing, pasting, deleting a selection or replacing a
				// word. onCreate clears it again after its setText of the stored body.
				mEditChanged = true;
			}
		});
		
		mTimeTV = (TextView) findViewById(R.id.diary_time_tv);
		mTitleTV = (TextView)findViewById(R.id.diary_title_tv);
		mModifyButton = (Button) findViewById(R.id.diary_modify_button);
		mBackButton = (ImageButton) findViewById(R.id.diary_back_button);
		mShareButton = (Button) findViewById(R.id.diary_save_button);
		mDeleteButton = (Button) findViewById(R.id.diary_delete_button);
		
		mBackButton.setOnClickListener(this);
		mShareButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mModifyButton.setOnClickListener(this);
		
		// KBMotherDiary puts only the diary type when creating a diary, and five extras (id,
		// title, body, created and type) when opening a row, so a size of 1 or 5 chooses the mode
		// below.
		Bundle extrasBundle = getIntent().getExtras();
		// more than the diary type means an existing diary was opened
		if(extrasBundle.size() > 1)
		{
			//DiaryNo
			mRowId = extrasBundle.getLong("_id");
			//Title is the first six characters of the body
			mTitle = extrasBundle.getString("title");
			//Body is all word of diary of body 
			mBody = extrasBundle.getString("body");
			//created DateTime
			mCreated = extrasBundle.getString("created");
			
			mLinedEditText.setText(mBody);
			mEditChanged = false;
			mTimeTV.setText(mCreated);

			Log.d(TAG, "mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody+" mCreated="+mCreated);
			mDiaryType = 0;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			// Formats the current local time as a four-digit year, month and day, two spaces, then
			// the 24-hour hour and minute; Calendar.MONTH counts from zero, hence the +1.
			String createTime = String.format("%1$04d/%2$02d/%3$02d  %4$02d:%5$02d", 
											cal.get(Calendar.YEAR),
											cal.get(Calendar.MONTH)+1,
											cal.get(Calendar.DATE),
											cal.get(Calendar.HOUR_OF_DAY) ,
											cal.get(Calendar.MINUTE));
			mTimeTV.setText(createTime);
			Log.d(TAG, "mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody+" mCreated="+mCreated);
			mDiaryType = 1;
		}
		// Read in both modes; a missing or unknown value falls through to the mother header.
		mType = extrasBundle.getString(KBMotherDiary.KEY_DIARY_TYPE);
		if(KBMotherDiary.DIARY_MOTHER_TYPE.equals(mType))
		{
			mTitleTV.setText("孕妈小心情");
		}
		else if(KBMotherDiary.DIARY_BABY_TYPE.equals(mType))
		{
			mTitleTV.setText("宝贝，对你说");
		}
		else
		{
			mTitleTV.setText("孕妈小心情");
		}
		
	}
	
	@Override
	protected void onDestroy() 
	{
		// Closes the adapter opened in onCreate.
		mDiaryDb.close();
		super.onDestroy();
	}

	/**
	 * Shows a confirm box for DIALOG_MODIFY_TYPE or DIALOG_DELETE_TYPE and a share list for
	 * DIALOG_SHARE_TYPE; any other code shows nothing. type is copied to a final local so the
	 * anonymous listener can read it.
	 */
	protected void dialog(int type)
	{
		final int dialogType = type;
		
		if(type == DIALOG_MODIFY_TYPE || type == DIALOG_DELETE_TYPE)
		{
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 if(type == DIALOG_MODIFY_TYPE)
			 {
				 builder.setMessage("确认修改吗？");
			 }
			 else
			 {
				 builder.setMessage("确认删除吗？");
			 }
	         builder.setTitle("提示");
	         builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	            	 // The body is read again when the user confirms, not when the dialog opens;
	            	 // trim drops white space at both ends.
	            	 mBody = mLinedEditText.getText().toString().trim();
	            	 
	         		// The title is the first six chars of the body: "Morning walk" becomes
	         		// "Mornin", while a four-char body is used whole.
	         		if(mBody.length() > 6)
	         		{
	         			mTitle = mBody.substring(0, 6);
	         		}
	         		else
	         		{
	         			mTitle = mBody;
	         		}
	         		
	         		if(dialogType == DIALOG_MODIFY_TYPE)
	         		{
		         		// A new diary is inserted once; setting mDiaryType to 0 makes any later
		         		// save on this screen update that same row instead of inserting again.
		         		if(mDiaryType == 1)
		         		{
		         			mRowId = mDiaryDb.createDiary(mTitle,mBody);
		         			mDiaryType = 0;
		         			Log.d(TAG, "createDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
		         		}
		         		else
		         		{
		         			mDiaryDb.updateDiary(mRowId, mTitle, mBody);
		         			Log.d(TAG, "updateDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
		         		}
		         		Log.d(TAG, "enter mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
	         		}
	         		else
	         		{
	         			// Delete acts only on a stored diary and then closes the screen; for a
	         			// diary not yet stored, the dialog just closes.
	         			if(mDiaryType == 0)
		         		{
	         				mDiaryDb.deleteDiary(mRowId);
	         				KBDiary.this.finish();
		         		}

	         		}
	            	dialog.dismiss(); 
	             }  
	         });  
	         
	         builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	            	 dialog.dismiss();  
	             }  
	         });  
	         
	         builder.create().show(); 
			 
		}
		else if(type == DIALOG_SHARE_TYPE)
		{
			final String[] items = new String[]{"分享到新浪微博","分享到微信好友","分享到微信朋友圈","通过邮件分享"};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss(); 
				}
			});
			builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	            	 dialog.dismiss();  
	             }  
	         });  
			
			builder.create().show(); 
		}
	}
	
	/**
	 * Dispatches the four buttons by view id; other ids are ignored.
	 */
	@Override
	public void onClick(View v) 
	{
	    switch (v.getId())
	    {
		    case R.id.diary_modify_button:
		    {
		    	// An empty trimmed body shows a toast and keeps the editor open without saving.
		    	mBody = mLinedEditText.getText().toString().trim();
		    	if(mBody.length() == 0)
		    	{
		    		Toast.makeText(this, "日志内容为空,请重新输入!", Toast.LENGTH_LONG).show();
		    		break;
		    	}
		    	// Saves at once with no confirm box: the title follows the same six-char rule, a
		    	// new diary is inserted or mRowId is updated, and then the screen closes.
		    	mEditChanged = false;
		    	if(mBody.length() > 6)
         		{
         			mTitle = mBody.substring(0, 6);
         		}
         		else
         		{
         			mTitle = mBody;
         		}
		    	
         		if(mDiaryType == 1)
         		{
         			mRowId = mDiaryDb.createDiary(mTitle,mBody);
         			Log.d(TAG, "createDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
         		}
         		else
         		{
         			mDiaryDb.updateDiary(mRowId, mTitle, mBody);
         			Log.d(TAG, "updateDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
         		}
		    	this.finish();
		        break;
		    }
		    case R.id.diary_back_button:
		    {
		    	ExitDialog();
		        break;
		    }
		    case R.id.diary_save_button:
		    {
		    	break;
		    }
		    case R.id.diary_delete_button:
		    {
		    	//delete
		    	dialog(DIALOG_DELETE_TYPE);
		    	break;
		    }
	    }
	}
	
	/**
	 * Back button handler: it leaves at once when mEditChanged is false and otherwise asks whether
	 * to save. The body is read here, before the dialog, and that value is what the confirm button
	 * saves.
	 */
	private void ExitDialog()
	{
		mBody = mLinedEditText.getText().toString().trim();
    	if(mEditChanged != true)
    	{
    		this.finish();
    	}
    	else
    	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setMessage("内容已修改是否保存？");
	         builder.setTitle("提示");
	         builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	            	 // Same title rule and create-or-update choice as the modify button, then the
	            	 // screen closes.
	            	 if(mBody.length() > 6)
	         		{
	         			mTitle = mBody.substring(0, 6);
	         		}
	         		else
	         		{
	         			mTitle = mBody;
	         		}
	         		
         			if(mDiaryType == 1)
	         		{
	         			mRowId = mDiaryDb.createDiary(mTitle,mBody);
	         			Log.d(TAG, "createDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
	         		}
	         		else
	         		{
	         			mDiaryDb.updateDiary(mRowId, mTitle, mBody);
	         			Log.d(TAG, "updateDiary mRowId="+mRowId+" mTitle="+mTitle+" mBody="+mBody);
	         		}
	            	dialog.dismiss(); 
	            	KBDiary.this.finish();
	            	
	             }  
	         });  
	         
	         // Cancel discards the edits and still leaves the screen.
	         builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {  
	             public void onClick(DialogInterface dialog, int which) {  
	            	 dialog.dismiss();
	            	 KBDiary.this.finish();
	             }  
	         });  
	         
	         builder.create().show(); 
    	}
	}
	
	/**
	 * EditText that draws a horizontal rule under each text line; the two-argument constructor
	 * lets a layout inflate it, as happens for diary_content_edit.
	 */
	public static class LinedEditText extends EditText
	{
		/**
		 * Reused on every draw so that onDraw allocates nothing.
		 */
		private Rect mRect;
	    private Paint mPaint;
		
		public LinedEditText(Context context, AttributeSet attrs) 
		{
			super(context, attrs);		
			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xfff48fb1);
		}
		
		 @Override
		protected void onDraw(Canvas canvas) 
		{
			int count = getLineCount();
	        Rect r = mRect;
	        Paint paint = mPaint;

	        // draw a rule under each text line
	        for(int i = 0; i < count; i++) 
	        {
	            // getLineBounds fills r with the line's box and returns its baseline; the rule is
	            // drawn two pixels below it, across r's width.
	            int baseline = getLineBounds(i, r);
	            canvas.drawLine(r.left, baseline + 2, r.right, baseline + 2, paint);
	        }
			// The rules are drawn first so that the text paints over them.
			super.onDraw(canvas);
		}
	}

}
