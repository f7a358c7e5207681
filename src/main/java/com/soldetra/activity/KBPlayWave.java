/*
 * Displays one stored recording, passed in the launching intent as a serializable record under
 * "data", as a scrolling wave of rate values and plays its wav file in step with it. onCreate
 * reads a comma-separated rate list and a matching time list from files named after the record,
 * falling back to a built-in sample array, hands both to the wave view and fills the summary
 * labels. The start button creates a MediaPlayer, and a 100 ms tick then advances a millisecond
 * counter, scrolls the wave and shows the rate under the scroll position until the counter passes
 * the track length. onCompletion, onStop and onDestroy cancel that tick and release the player.
 * The share button uploads the wav over FTP, and an upload-success message on the handler from
 * getHandler opens a dialog that saves the wave as a png and sends a WeChat link to the uploaded
 * file.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.activity.wxapi.Util;
import com.soldetra.config.KBConfig;
import com.soldetra.data.KBFloatDataCollector;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.data.KBWaveDataCollector;
import com.soldetra.ftpservice.FTPService;
import com.soldetra.net.SyncSocket;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.utils.KBConfiguration;
import com.soldetra.view.KBPlayWaveView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serves as the click listener for the back, title, share and start buttons and as the completion
 * listener of each MediaPlayer that startPlay creates.
 */
public class KBPlayWave extends Activity implements View.OnClickListener,MediaPlayer.OnCompletionListener{

	/**
	 * Message codes read by mHand: -1 and 1 dismiss the progress dialog and show a toast, while 0
	 * has no case there and is dropped.
	 */
	public static final int NET_STATUS_TIME_OUT = -1;
	public static final int NET_STATUS_SUCCESS = 0;
	public static final int NET_STATUS_FAILT = 1;
	
	
	/**
	 * Upload codes on the same handler: 3 opens the share dialog, and 4 has no case and is
	 * ignored.
	 */
	private static final int FTP_UPLOADFILE_SUCCESS =3;
	private static final int FTP_UPLOADFILE_FAILT = 4;
	
	private static final String TAG = "KBPlayWave";
	
	private IWXAPI api;
	/**
	 * Read from resources in onCreate and used as the distance from the bitmap bottom to the pivot
	 * and baseline of the text drawn on the saved picture.
	 */
	private float mPaddingBottom;
	private TextView mTitleTextView;
	private Button mTitleButton;  
	private ImageButton mBackImgBtn;
	private ImageButton mStartImgBtn;
	private ImageButton mShareImgBtn;
	private TextView mRecordTimeTV;
	private TextView mRecordFreqTV;
	private TextView mRecordDateTimeTV;
	private TextView mAverageFreqTV;
	private TextView mRecordTimeLenTV;
	private String mRecordDate;
	private HorizontalScrollView mScroll;
	private LinearLayout mLinearLayout;
	private KBPlayWaveView mPlayWaveView;
	/**
	 * Elapsed play time in ms, counted by the 100 ms tick rather than read from the player;
	 * startPlay resets it to 0.
	 */
	private int mMilliSeconds  = 0;
	private String  mData;
	private String  mDataTime;
	private String mCode;
	private String mErrorMSG;	
	/**
	 * Track length in ms taken from the prepared player; the tick stops once mMilliSeconds passes
	 * it.
	 */
	private long mDuration;
	
	private KBHistoryRecordData mRecordData;
	/**
	 * Rounded last value of the time list, in seconds, passed as "play_time" when the title button
	 * opens KBCreateMusic.
	 */
	private int mPlayTimeSeconds  = 0;
	private int mShareSelect = 0;

    /**
     * Posts only the scroll tick, so removeCallbacks on it in the stop paths cancels a pending
     * tick without touching mHand.
     */
    private Handler mHandler = new Handler();

    /**
     * Rate values, one per interval; index i belongs to the interval that ends at time entry i.
     */
    private KBWaveDataCollector mDataCollector = new KBWaveDataCollector();
    /**
     * Interval boundaries in seconds, in the same order as the rate values.
     */
    private KBFloatDataCollector mTimeCollector = new KBFloatDataCollector();
    /**
     * Never filled here; passed empty to the wave view together with the two lists above.
     */
    private KBFloatDataCollector mTagCollector = new KBFloatDataCollector();
    private boolean mFlag = false;

    private SyncSocket sync = null;
    private ArrayList<String> MapList = null;
    private HashMap<String,Object> send = null;
    
    private ArrayList<String> mRecvMapList = null;
    private ArrayList<HashMap<String,Object>> mRecvMap = null;

	private MediaPlayer mMediaPlayer;
	private KBHistoryRecordData mHistoryRecordData;
	private ProgressDialog progressDialog;
	private FTPService ftp;
	
	
	
	/**
	 * Returns mHand, whose handleMessage maps the NET_STATUS and FTP codes to a toast or the share
	 * dialog.
	 */
	public Handler getHandler()
	{
           return mHand;
	}

	public void ShowCommandText(String text){
		Toast.makeText(KBPlayWave.this, text, Toast.LENGTH_SHORT).show();	
	}
   /**
    * The progress dialog dismissed here is created in onCreate, so these messages must not arrive
    * before onCreate has run.
    */
   private Handler mHand = new Handler()
   {
	  @Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch(msg.what)
		{
		case NET_STATUS_FAILT:
			progressDialog.dismiss();
			ShowCommandText(mErrorMSG);
			break;
		case NET_STATUS_TIME_OUT:
			progressDialog.dismiss();
			ShowCommandText("连接超时！");
			break;
		case FTP_UPLOADFILE_SUCCESS:
			dialog();
			break;
		}
	}
   };
    /**
     * Each run adds 100 ms and reschedules itself while the counter is at most mDuration; for
     * example, with mDuration 1250 the runs at 100 through 1200 reschedule, and the run at 1300
     * does a last update and shows the start button again.
     */
    private Runnable mScrollUiUpdate = new Runnable() {
        @Override
        public void run() {
        	mMilliSeconds+=100;
        	Log.d(TAG,"mMilliSeconds="+mMilliSeconds+"mDuration="+mDuration);
        	if(mMilliSeconds <= mDuration)
        	{
            updateUiData();
            mHandler.postDelayed(mScrollUiUpdate, 100);
        	}
        	else 
        	{
                updateUiData();     	
        		mStartImgBtn.setVisibility(View.VISIBLE);
        	}
        }
    };

    /**
     * Turns the scroll offset back into seconds by dividing by the view's pixels per second, then
     * finds the first time interval that contains it. For example, scrollX 150 and unitX 50 give
     * 3, which with times 0,1.2,2.4,3.1 falls in [2.4,3.1] at i=3, so rate entry 3 is returned. A
     * position outside every interval, or a list with fewer than two times, returns entry 0.
     */
    private int getBeatRate() {

        int index = 0;
        float position = mScroll.getScrollX()/mPlayWaveView.getUnitX();
        float intervalStart = 0;
        float intervalEnd = 0;

        for (int i = 1; i < mTimeCollector.dataSize(); i++) {
             intervalStart = mTimeCollector.getCurrentData(i - 1);
             intervalEnd = mTimeCollector.getCurrentData(i);
             // Both ends are inclusive, so a position equal to a boundary matches the earlier
             // interval because the loop stops at the first match.
             if (position >= intervalStart && position <= intervalEnd) {
                 index = i;

                 Log.d(TAG,"getScrollX "+mScroll.getScrollX()+" getUnitX "+mPlayWaveView.getUnitX()+" position "+position + " intervalStart " + intervalStart + " intervalEnd "+intervalEnd);
                 break;
            }
        }

        return mDataCollector.getCurrentData(index);
    }
    /**
     * Scrolls so that the left edge sits at mMilliSeconds in pixels (seconds times unitX) before
     * reading the rate, because getBeatRate works from the new scroll offset.
     */
    private void updateUiData() {
        mScroll.scrollTo(Math.round(mMilliSeconds / (float) 1000 * mPlayWaveView.getUnitX()), 0);

        String s = new String("%1$02d:%2$02d");
        // Whole seconds split into minutes and seconds, for example 75300 ms gives 75 s and the
        // text "01:15".
        s = String.format(s, (mMilliSeconds/1000)/60, (mMilliSeconds/1000)%60);       
		mRecordTimeTV.setText(s);
		mRecordFreqTV.setText(String.valueOf(getBeatRate()));
    }



	/**
	 * Renders the wave layout through its drawing cache, writes a label and the recording date
	 * sideways onto it, stores it as a png in the picture folder and returns that file.
	 */
	private File getViewPicture() {
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels; 
		mLinearLayout.setDrawingCacheEnabled(true);
		mLinearLayout.buildDrawingCache();
		//acquire bitmap
		
		Bitmap  bitmap = mLinearLayout.getDrawingCache();
		
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint(); 
		p.setColor(Color.BLACK); 
		p.setTextSize(15);
		p.setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fm = p.getFontMetrics();
		float fontHeight = fm.top-fm.descent; 
		// Rotating by -90 degrees around the text anchor makes the following drawText calls run
		// upward from that point; the rotation back below restores the canvas.
		canvas.rotate(-90, bitmap.getWidth()/8, bitmap.getHeight()-mPaddingBottom);	
		String version  = "SoldeTra";
		canvas.drawText(version, bitmap.getWidth()/8, bitmap.getHeight()-mPaddingBottom, p);
		String tempHeart = "平均心率：%1$02d"; 
		String.format(tempHeart, getAverageFrequence());		
		String fileName = mHistoryRecordData.getFileName();	
		// The record file name must begin with 14 digits in this pattern; parse reads from the
		// start and ignores the trailing extension.
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
		Date date = null;
		try {
			 date = simpleDateFormat.parse(fileName);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat tempDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		version = tempDate.format(date);
		mRecordDateTimeTV.setText(version);
		// fontHeight is top minus descent, which is negative, so -2*fontHeight places the date two
		// line heights away from the label.
		canvas.drawText(version, bitmap.getWidth()/8, bitmap.getHeight()-mPaddingBottom -2*fontHeight, p);
		canvas.rotate(90, bitmap.getWidth()/8,bitmap.getHeight()-mPaddingBottom);
		// The png takes the record name with ".pcm" swapped for ".png", so each recording has one
		// picture that a later call overwrites.
		String fName = mHistoryRecordData.getFileName().replace(".pcm",".png");
		
		File f = new File(KBCommonUtils.getPicturePath(),fName);			
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(f);
			Log.d("KBPlayWave", "file path = "+f.getAbsolutePath());
			// PNG is lossless, so the quality value 90 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mLinearLayout.setDrawingCacheEnabled(false);		
		return f;
	}
	
	/**
	 * Renders the same way as getViewPicture but draws only the label, leaves the canvas rotated,
	 * writes to the same png name and returns the bitmap instead of the file.
	 */
	private Bitmap getViewBitmap() {
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE); 
		wm.getDefaultDisplay().getMetrics(dm); 
		int screenWidth = dm.widthPixels; 
		mLinearLayout.setDrawingCacheEnabled(true);
		mLinearLayout.buildDrawingCache();
		//acquire bitmap
		
		Bitmap  bitmap = mLinearLayout.getDrawingCache();
		
		Canvas canvas = new Canvas(bitmap);
		
		Paint p = new Paint(); 
		p.setColor(Color.BLACK); 
		p.setTextSize(15);
		p.setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fm = p.getFontMetrics();
		float fontHeight = fm.top-fm.descent; 
		canvas.rotate(-90, bitmap.getWidth()/8, bitmap.getHeight()-mPaddingBottom);	
		String version  = "SoldeTra";
		canvas.drawText(version, bitmap.getWidth()/8, bitmap.getHeight()-mPaddingBottom, p);
		String tempHeart = "平均心率：%1$02d"; 
		String.format(tempHeart, getAverageFrequence());		
		String fileName = mHistoryRecordData.getFileName();	
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
		Date date = null;
		try {
			 date = simpleDateFormat.parse(fileName);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat tempDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		version = tempDate.format(date);
		mRecordDateTimeTV.setText(version);
		String fName = mHistoryRecordData.getFileName().replace(".pcm",".png");
		File f = new File(KBCommonUtils.getPicturePath(),fName);			
		FileOutputStream fOut;
		try {
			fOut = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
			fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mLinearLayout.setDrawingCacheEnabled(false);		
		return bitmap;
	}
	
	 /**
	  * Shows a two-item list; the first item shares to a WeChat chat session and the second to the
	  * timeline, and the negative button only closes the dialog.
	  */
	 protected void dialog() {    
	        String[] items = {"分享到微信好友", "分享到微信朋友圈"};    
	        AlertDialog.Builder builder = new AlertDialog.Builder(KBPlayWave.this);    
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	  
	            public void onClick(DialogInterface dialog, int which) {   
	            	
	            	// The png is written before either share choice, each time an item is picked.
	            	File bmpFile = getViewPicture();
	            	String path = KBCommonUtils.getAudioPath()
	    		            		+File.separator+mHistoryRecordData.getFileName().replace("pcm", "wav");
	    		    File f = new File(path);			
	               switch(which)
	               {
	               case 0:
	            	   ShareToWX(0);
	            	 break;
	               case 1:
	            	   ShareToWX(1);
	            	   break;
	             }    	           
	              dialog.dismiss();           
	         }    
	        });   
	         
	      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int whichButton) {  
	            dialog.dismiss();  
	            }  
	        });  
	        builder.create().show();     
	 }  
	   /**
	    * Reads the whole rate-list file, the record name with ".pcm" swapped for ".fl" in the
	    * audio folder, as one string in the platform default charset. A missing file leaves the
	    * result null, which onCreate takes as the cue to use the sample data.
	    */
	   public String getFrequenceList()
		{
			String FirstLocation = KBCommonUtils.getAudioPath();	
			File file =null;
			String waveName =mHistoryRecordData.getFileName().replace(".pcm", ".fl");
			file = new File(FirstLocation+File.separator+waveName);
			String code = null;
			FileInputStream   fis=null;
			try {
				   fis = new FileInputStream(file);
				    // 将FileInputStream的可读长度存到length中
				    int length = fis.available();
				    byte[] buffer = new byte[length];
				
				    // A single read into a buffer sized by available(), so the whole file is
				    // expected to arrive in one call.
				    fis.read(buffer);
				   code=new String(buffer);  
				   fis.close();			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d(TAG,waveName+" 1 ="+code);
			return code;	
		}
	   
	   /**
	    * Same read as getFrequenceList, but for the time-list file with the ".tl" extension; it
	    * also returns null when the file is absent.
	    */
	   public String getFreqTimeList()
		{
			String FirstLocation = KBCommonUtils.getAudioPath();	
			File file =null;
			String waveName =mHistoryRecordData.getFileName().replace(".pcm", ".tl");
			file = new File(FirstLocation+File.separator+waveName);
			String code = null;
			FileInputStream   fis=null;
			try {
				fis = new FileInputStream(file);
				
			    // 将FileInputStream的可读长度存到length中
			    int length = fis.available();
			    byte[] buffer = new byte[length];
			
			    fis.read(buffer);
			   code=new String(buffer);
			   Log.d(TAG,waveName+" 2 ="+code);
			   fis.close();
			   Log.d(TAG,waveName+"="+code);
		   } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return code;	
		}
	   
	   /**
	    * Appends the current epoch milliseconds to type, or returns the milliseconds alone when
	    * type is null.
	    */
	   private String buildTransaction(final String type) {
		   return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		}
		
	   /**
	    * Uploads the record's wav, whose path comes from swapping "pcm" for "wav" in the record
	    * name, to a remote folder named after the logged-in user. It connects with the configured
	    * audio account only when the service is not already connected.
	    */
	   public void SendFileToFTP()
	   {   
	    	String path = KBCommonUtils.getAudioPath()
	    		            		+File.separator+mHistoryRecordData.getFileName().replace("pcm", "wav");
	    	String dir = KBConfig.getLoginUser();
	    	Log.d(TAG,"dir = "+dir);
	    	if(!ftp.IsConnect())
	    	{
	    		ftp.Connect(KBConfiguration.FTP_Host, KBConfiguration.FTP_Port, KBConfiguration.FTP_Audio_User, KBConfiguration.FTP_Audio_Pwd);
	    	}
	    	ftp.UpLoadFile(path, dir);
	   }
	   
		/**
		 * Sends a link message rather than the audio itself; selection 0 targets a chat session
		 * and any other value targets the timeline.
		 */
		public void ShareToWX(int selection)
		{
			String path = KBCommonUtils.getAudioPath()
					      +File.separator+mHistoryRecordData.getFileName().replace("pcm", "wav");
			String dir = KBConfig.getLoginUser();	      
			// The link is the configured share base followed by the query subFolder=<login
			// user>&audioFile=<wav name>, which points at the file uploaded by SendFileToFTP.
			String url = KBConfiguration.FTP_Share + "subFolder=" + dir + "&audioFile=" + new File(path).getName();
			
			Log.d(TAG,"webpage.webpageUrl = "+url);
			
			
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "来自坤贝儿世界-胎语音乐分享";
			msg.description = "\n我家宝贝8个月就会唱歌\n";
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_to_wechart_img);
			msg.thumbData = Util.bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.message = msg;
			if(selection == 0)//chat session
			{
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			else//timeline
			{			
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}	
			boolean ret = api.sendReq(req);
			Log.d(TAG,"ret = "+ret);
		}
	   
	    /**
	     * The intent must carry a Bundle holding a KBHistoryRecordData under "data" and a title
	     * string, or the bundle reads below fail.
	     */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_record);
	 		mPaddingBottom = getResources().getDimension(R.dimen.frequence_view_padding_bottom);	        
	 		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	        ftp = new FTPService(this, 0);	 		
	        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		    boolean ret = api.registerApp("YOUR_WECHAT_APP_ID");
		    Log.d(TAG, "oncreate ret = "+ret);
 
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在连接，上传录音，请稍后......");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			MapList = new ArrayList<String>();
			send = new HashMap<String,Object>();
			
			mRecvMapList = new ArrayList<String>();
			mRecvMap = new ArrayList<HashMap<String,Object>>();
	               
	    	 Intent intent=this.getIntent();
		     Bundle bundle=intent.getExtras();		    
		     mRecordData=(KBHistoryRecordData)bundle.getSerializable("data");
		     mRecordDate = mRecordData.getTime();
		     String title=bundle.getString("title");
		       
		     mHistoryRecordData=(KBHistoryRecordData)bundle.getSerializable("data");
		    	         	         
	    	 mTitleTextView = (TextView)findViewById(R.id.record_title_name);
	    	 mTitleTextView.setText(title);
	    	 
	    	 mAverageFreqTV = (TextView)findViewById(R.id.record_average_freq);
	    	 mRecordTimeLenTV = (TextView)findViewById(R.id.record_time_length);
	    	 mRecordDateTimeTV = (TextView)findViewById(R.id.record_date_time);
	    	 mRecordTimeTV = (TextView)findViewById(R.id.record_time);
	    	 mRecordTimeTV.setText("00:00");
	    	 mRecordFreqTV = (TextView)findViewById(R.id.record_freq);
	    	 mRecordFreqTV.setText("000");
	    	 mBackImgBtn = (ImageButton)findViewById(R.id.record_back_button);
	    	 mTitleButton = (Button)findViewById(R.id.record_tilte_button);
	    	 mShareImgBtn = (ImageButton)findViewById(R.id.record_share_btn);
	    	 mShareImgBtn.setOnClickListener(this);
	    	 mStartImgBtn = (ImageButton)findViewById(R.id.record_start_button);
	    	 mStartImgBtn.setOnClickListener(this);
	    	 mScroll = (HorizontalScrollView)findViewById(R.id.record_scroll_view);
	    	 mLinearLayout = (LinearLayout)findViewById(R.id.record_wave_layout);
	    	 mPlayWaveView = new KBPlayWaveView(this);
	    	 mPlayWaveView = (KBPlayWaveView)findViewById(R.id.record_play_wave_view);
	    	 
	    	 // Entry 0 of this resource array stands in for the rate list and entry 1 for the time
	    	 // list when their files are missing.
	    	 String[] datStr = getResources().getStringArray(R.array.sample_wave_1);
			 mData  = getFrequenceList();
			 if(mData==null)
			 {
				 mData = datStr[0];
			 }
		     // Every comma-separated entry must parse as an integer after trimming, or
		     // Integer.valueOf throws and onCreate fails; the time list below has the same rule
		     // for floats.
		     String[] dataStrings = mData.split(",");
		     mDataCollector.clearData(); 
		      
		     for (int i = 0; i < dataStrings.length; i++) {
		    	 mDataCollector.addData(Integer.valueOf(dataStrings[i].trim()));
		     }
             
             mDataTime = getFreqTimeList();
             if(mDataTime == null)
			 {
            	 mDataTime = datStr[1];
			 }            
             String[] timeStrings = mDataTime.split(",");
		     mTimeCollector.clearData(); 
		      
		     for (int i = 0; i < timeStrings.length; i++) {
		    	 mTimeCollector.addData(Float.valueOf(timeStrings[i].trim()));
		     }

			String temp= getString(R.string.record_heart_beat);
			temp = String.format(temp,getAverageFrequence());
			mAverageFreqTV.setText(temp);

			
			// The last time entry gives the length, for example a list ending in 83.6 rounds to 84
			// s and formats with 1 and 24.
			int playSeconds=Math.round(Float.valueOf(timeStrings[timeStrings.length-1].trim()));
			 temp= getString(R.string.record_time);
			 mPlayTimeSeconds = playSeconds;
			temp = String.format(temp,(playSeconds)/60, (playSeconds)%60);		
			mRecordTimeLenTV.setText(temp);
			
			String fileName = mHistoryRecordData.getFileName();	
			// Same name-to-date conversion as in getViewPicture, giving the label text in the
			// yyyy-MM-dd HH:mm:ss form.
			SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = null;
			try {
				 date = simpleDateFormat.parse(fileName);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SimpleDateFormat tempDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			temp = tempDate.format(date);
			mRecordDateTimeTV.setText(temp);	
	    	// The view gets the collectors themselves, and getBeatRate reads the same rate and
	    	// time collectors later.
	    	mPlayWaveView.setDataList(mDataCollector, mTimeCollector, mTagCollector);
	    	System.out.print("KBPlayWavemPlayWaveView");
	    	Log.d(TAG,"mPlayWaveView");
	 		
	 		mBackImgBtn.setOnClickListener(this);
	 		mTitleButton.setOnClickListener(this);
	 		mShareImgBtn.setOnClickListener(this);
	    }
	    
	    /**
	     * Takes the average from the stored record, not from the rate list loaded above.
	     */
	    public int getAverageFrequence()
	    {
	    	return mHistoryRecordData.getRate();
	    }
	  
		/**
		 * Prepares a new player on the record's wav; on any failure the player is released and
		 * left null, which onClick checks before hiding the start button.
		 */
		private void startPlay()	{

		String PageLocation = KBCommonUtils.getAudioPath();	
        mMilliSeconds = 0;
		String pagepath = PageLocation+File.separator+mHistoryRecordData.getFileName().replace("pcm", "wav");
		boolean prepared = false;
		try {
			
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(pagepath);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.prepare();
			prepared = true;
			mDuration = mMediaPlayer.getDuration();
			Log.d(TAG,"startPlay mDuration="+mDuration);
			Log.d(TAG,"startPlay filename="+pagepath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		// A wav that is missing or cannot be prepared plays nothing; its player is released.
		if (!prepared) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}

		// Turns the current scroll offset into seconds and then milliseconds for the seek; the
		// start button scrolls to 0 first, so that path seeks to 0 while mMilliSeconds also starts
		// at 0.
		int milliSeconds = Math.round(mScroll.getScrollX()/mPlayWaveView.getUnitX())*1000;
		mMediaPlayer.seekTo(milliSeconds);
		mMediaPlayer.start();
		// The first tick follows after 50 ms, and each later tick reschedules itself every 100 ms.
		mHandler.postDelayed(mScrollUiUpdate, 50);

}
	   
    
	@Override	    
	public void onClick(View v)
	{
       switch(v.getId())
       {
          case R.id.record_back_button:
       	         finish();
       	         break;
             case R.id.record_tilte_button:
                        // Passes the wav path, the play length in seconds and the record time to
                        // KBCreateMusic.
                        String path = KBCommonUtils.getAudioPath()
		            		+File.separator+mHistoryRecordData.getFileName().replace("pcm", "wav");
              		    Intent result = new Intent();
              		    Bundle bun = new Bundle();  
              		    Log.d(TAG,"mPlayTimeSeconds = "+mPlayTimeSeconds);
              		    bun.putInt("play_time", mPlayTimeSeconds);
              		    bun.putString("filename", path);  
              		    bun.putString("recorddate", mRecordDate);
              		    result.putExtras(bun);   
              		    result.setClass(this, com.soldetra.activity.KBCreateMusic.class);

              		    startActivity(result);
              		    break;
                case R.id.record_share_btn://share
                        // Only starts the upload; the share dialog opens when the FTP success code
                        // reaches mHand.
                        SendFileToFTP();
                        break;
             case R.id.record_start_button://start play
            	 // Returning to the start makes the seek in startPlay land at 0 and keeps the
            	 // scroll position in line with the reset counter.
            	 mScroll.scrollTo(0, 0);
            	 startPlay();
            	 // Hidden until the timer's last tick or onCompletion shows it again; kept when nothing plays.
            	 if (mMediaPlayer != null) {
            	 	mStartImgBtn.setVisibility(View.INVISIBLE);
            	 }
      		     break;
          default:
               break;
        }
	 }
    /**
     * Cancels a pending tick before releasing the player, so no tick runs after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mScrollUiUpdate);
        }
        
        if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
		}
        super.onDestroy();
    }
    /**
     * Leaving the screen ends playback the same way as onDestroy, so a later start builds a fresh
     * player.
     */
    @Override
    protected void onStop() {
        if (null != mHandler) {
            mHandler.removeCallbacks(mScrollUiUpdate);
        }
        if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
		}
        // Playback ended here, so start is offered again on return.
        mStartImgBtn.setVisibility(View.VISIBLE);
        super.onStop();
    }
    
	/**
	 * Called by the player at the end of the track; it releases the player, moves the wave to its
	 * end and stops the tick.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG,"mMediaPlayer onCompletion");
		if (mMediaPlayer != null) {
        	mMediaPlayer.stop();
        	mMediaPlayer.release();
        	mMediaPlayer = null;
		}		
		// Rounds the wave width up so the scroll reaches the last pixel of the wave.
		mScroll.scrollTo((int) Math.ceil(mPlayWaveView.getWaveWidth()), 0);
		mHandler.removeCallbacks(mScrollUiUpdate);		
		mStartImgBtn.setVisibility(View.VISIBLE);
		
	}
    

}
