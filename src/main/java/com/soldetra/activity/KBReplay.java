/*
 * Shows one question-and-reply entry passed in intent extras: time, status, description, reply
 * type, replier, question and reply text. The status sets the description colour and whether the
 * reply title shows, and the type picks the reply label. The back button only closes the screen.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KBReplay extends Activity implements android.view.View.OnClickListener
{
	private String TAG="KBReplay";
	private ImageButton mBack;
	
	private TextView mTextTime;
	
	private TextView mTextStatus;
	
	private TextView mTextType;
	
	private TextView mTextDector;
	
	private TextView mTextQuestion;
	
	private TextView mTextReplay;
	
	private LinearLayout mContentTitle;
	
	private String mTime;
	
	private String mStatus;
	
	private String mDescribe;
	
	private String mType;
	
	private String mDector;
	
	private String mQuestion;
	
	private String mReplay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay);
		
		mBack = (ImageButton)findViewById(R.id.replay_back_button);
		mTextTime = (TextView)findViewById(R.id.replay_time);
		mTextStatus = (TextView)findViewById(R.id.replay_status);
		mTextType = (TextView)findViewById(R.id.replay_dector_type);
		mTextDector = (TextView)findViewById(R.id.replay_dector);
		mTextQuestion = (TextView)findViewById(R.id.replay_question);
		mTextReplay = (TextView)findViewById(R.id.replay_content);
		mContentTitle = (LinearLayout)findViewById(R.id.replay_content_title);
		
		mBack.setOnClickListener(this);
		
		
       // Extras must be present; values are read only when the bundle holds more than one entry,
       // otherwise every field stays null.
       Bundle bundle = this.getIntent().getExtras();   	   
	   if(bundle.size()>1){
		    mTime = bundle.getString("time");   
		    mStatus=bundle.getString("status");  
		    mDescribe=bundle.getString("describe");  
		    mType = bundle.getString("type");
		    mDector = bundle.getString("dector");
		    // The question comes from key "request" and the reply from key "reply".
		    mQuestion = bundle.getString("request");
		    mReplay = bundle.getString("reply");
		   
	   }
	   Log.d(TAG, "mTime="+mTime+" mStatus="+mStatus+" mType="+mType+" mDector="+mDector+" mQuestion="+mQuestion+" mReplay="+mReplay);
	   // Trailing blank lines are appended to pad the question and reply views.
	   mQuestion = mQuestion + "\n\n\n";
	   mReplay = mReplay + "\n\n\n\n";
	   //TextView赋值
	   //Time
	   mTextTime.setText(mTime);
	   //Status
	   if(mStatus.equalsIgnoreCase("0"))
	   {
		   // Status "0" is shown in green with the reply section visible. Any other status is red
		   // and hides the reply title. mStatus must not be null.
		   mTextStatus.setTextColor(Color.GREEN);
		   mTextStatus.setText(mDescribe);
	   }
	   else
	   {
		   mTextStatus.setTextColor(Color.RED);
		   mTextStatus.setText(mDescribe);
		   mContentTitle.setVisibility(View.GONE);
	   }
	   
	   // "1" and "2" each set their own reply label; any other value, or null, keeps the layout's
	   // text.
	   if(mType!=null)
	   {
		   if(mType.equalsIgnoreCase("1"))
		   {
			   mTextType.setText("医生回复：");
		   }  
		   if(mType.equalsIgnoreCase("2"))
		   {
			   mTextType.setText("管理员回复：");
		   }
	   }
	   
	   mTextDector.setText(mDector);
	   mTextQuestion.setText(mQuestion);
	   mTextReplay.setText(mReplay);
	}

	/**
	 * Only the back button has a handler; it closes the screen.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.replay_back_button:
			this.finish();
			break;
		}
	}

}
