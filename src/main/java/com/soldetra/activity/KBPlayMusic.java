/*
 * Plays WAV recordings from the app's audio folder with a play/pause toggle, previous and next
 * buttons, and a progress bar driven by a once-a-second tick. It also uploads the current file
 * over FTP and then offers to share a link to it through the WeChat SDK. The start path comes from
 * the launching intent's "save_path" extra: onCreate sets it on one shared MediaPlayer, and
 * InitView reads its length from the WAV header and collects the sibling .wav files that previous
 * and next step through. The toggle listener, StartPlayFetalMusic, ResetUI and onCompletion share
 * mPlayPauseFlag, mRunningTime and mPlayTime, which decide whether a check resumes or prepares
 * afresh and how the tick counts. The player must have a data source before StartPlayFetalMusic
 * prepares it, so each track change resets the player and sets the source first.
 */
package com.soldetra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soldetra.activity.wxapi.Util;
import com.soldetra.config.KBConfig;
import com.soldetra.ftpservice.FTPService;
import com.soldetra.utils.ByteUtil;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.utils.KBConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class KBPlayMusic  extends Activity implements View.OnClickListener, MediaPlayer.OnCompletionListener  {
    private static String TAG = "KBPlayMusic";
    private ToggleButton mStartBt;
    private ImageButton mBeforeBt;
    private ImageButton mNextBt;
    private ImageButton mShareBt;
    private ProgressBar mProgress;

    private TextView mLengthTime;
    private TextView mRunTime;
    private TextView mEndTime;
    private TextView mFileDate;

    /**
     * Track length in whole seconds from GetFileTime; while it is 0 the tick neither updates
     * progress nor reschedules itself.
     */
    private int mPlayTime = 0;
    /**
     * Seconds counted by mUpdateAudioTime for the current track; ResetUI and onCompletion set it
     * back to 0.
     */
    private int mRunningTime = 0;
    private MediaPlayer mMusicPlayer = null;
    private String mFilePath;
    private ImageButton back;
    /**
     * Absolute paths of the .wav files in the audio folder, in whatever order listFiles returns
     * them with no sorting; InitView fills it once.
     */
    private ArrayList<String> Files = new ArrayList<String>();
    private int mPlayPosition = 0;
    /**
     * True while a prepared track is paused, so the next toggle check resumes with start() instead
     * of preparing again; it also freezes the tick's counter.
     */
    private boolean mPlayPauseFlag = false;
    private ImageView imageView;
    private AnimationDrawable animationDrawable;
    
    /**
     * Message code for mHand; only the success code is handled, and it opens the share dialog.
     */
    private static final int FTP_UPLOADFILE_SUCCESS = 3;
    private static final int FTP_UPLOADFILE_FAILT = 4;
    
    private FTPService ftp;
    private IWXAPI api;
    
    


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_music);
		
		ftp = new FTPService(this, 2);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mMusicPlayer = new MediaPlayer();
        boolean ret = api.registerApp("YOUR_WECHAT_APP_ID");
        Log.d(TAG, "oncreate ret = " + ret);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				mFilePath = bundle.getString("save_path");
			}
			Log.d("StartPlayFetalMusic--mFilePath = ", 
					mFilePath + " mPlayTime = " + mPlayTime);
		}
		
		// Only the data source is set here; prepare and start wait for the first check of the
		// start toggle. Failures are only printed, leaving the player without a source.
		try {
			mMusicPlayer.setDataSource(mFilePath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		back = (ImageButton)findViewById(R.id.play_music_back_button);
		mStartBt = (ToggleButton)findViewById(R.id.play_music_start);
		mBeforeBt = (ImageButton)findViewById(R.id.play_music_before);
		mNextBt = (ImageButton)findViewById(R.id.play_music_next);
		mShareBt = (ImageButton)findViewById(R.id.paly_music_share_btn);
		imageView = (ImageView)findViewById(R.id.imageView);
		mProgress = (ProgressBar)findViewById(R.id.play_music_progress);
		mLengthTime = (TextView)findViewById(R.id.paly_music_length);
		mRunTime = (TextView)findViewById(R.id.paly_music_run_time);
		mEndTime = (TextView)findViewById(R.id.paly_music_end_time);
		mFileDate = (TextView)findViewById(R.id.paly_music_file_date);
		
		imageView.setBackgroundResource(R.anim.animation_list);   
         
        //Get the background, which has been compiled to an AnimationDrawable object.   
		animationDrawable = (AnimationDrawable) imageView.getBackground();   
         
        //Loop the animation.   
        animationDrawable.setOneShot(false);   
         
        //Start the animation 
        if (!animationDrawable.isRunning()) {
        	animationDrawable.start();   
        }
		
		back.setOnClickListener(this);
		
		mStartBt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// A paused track resumes from its position; otherwise StartPlayFetalMusic
					// prepares the set source and starts it from the beginning.
					if (mPlayPauseFlag) {
						mMusicPlayer.start();
					} else {
						StartPlayFetalMusic(mFilePath);
					}
					mPlayPauseFlag = false;
					int time = mMusicPlayer.getDuration();
					Log.d(TAG, " time = " + time);
				} else {
					if (mMusicPlayer.isPlaying()) {
						mMusicPlayer.pause();
					}
					// Set even when nothing was playing, so the next check calls start() rather
					// than preparing again.
					mPlayPauseFlag = true;
				}
			}
		});
		
		mBeforeBt.setOnClickListener(this);
		mNextBt.setOnClickListener(this);
		mShareBt.setOnClickListener(this);
		
		// Read before InitView, which formats this value into the end and length labels.
		mPlayTime = GetFileTime(mFilePath);
		InitView();
	}
    
    @SuppressLint("SimpleDateFormat") 
	public void InitView() {
    	String text = getString(R.string.record_running_time);
    	// The string resource takes minutes then seconds; for example, 125 s gives 2 and 5.
    	text = String.format(text, mPlayTime/60, mPlayTime%60);
    	mEndTime.setText(text);
    	mLengthTime.setText(text);
    	
    	// The name without ".wav" must be 17 digits matching yyyyMMddHHmmssSSS; if parsing fails,
    	// date stays null and is passed to setText as is.
    	String name = new File(mFilePath).getName().replace(".wav", "");
    	String date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    	Log.d(TAG, "name = " + name);
    	try {
    		Date d = sdf.parse(name);
    		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf1.format(d);
			Log.d(TAG, "date = " + date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	mFileDate.setText(date);
    	
    	String audioPath = KBCommonUtils.getAudioPath();
		File audioFiles = new File(audioPath);
		// listFiles returns null when the folder is missing or unreadable, leaving Files empty.
		File subFiles[] = audioFiles.listFiles();
		if (subFiles != null){
			for (int i = 0; i< subFiles.length; i++) {
				String filename = subFiles[i].getName();
				if (filename.trim().toLowerCase().endsWith(".wav")){
					Files.add(subFiles[i].getAbsolutePath());
				}
			}
		}
		
		// Gives -1 when the start file is not in the audio folder; PlayNext then moves to index 0,
		// and PlayBefore does nothing.
		mPlayPosition = Files.indexOf(mFilePath);
		Log.d(TAG, "Files len = " + Files.size() +" mPlayPosition " + mPlayPosition);
    }
    
    public void PlayNext(){
		// Stops at the last entry with no wrap-around; an empty list makes the bound -1, so
		// nothing happens.
		if (mPlayPosition < (Files.size() - 1)){
			mPlayPosition++;
			if (mMusicPlayer.isPlaying()){
				mMusicPlayer.stop();
			}
			// reset returns the player to its idle state, the only state in which setDataSource is
			// accepted.
			mMusicPlayer.reset();
			try {
				mMusicPlayer.setDataSource(Files.get(mPlayPosition));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After reset the player is not playing, so StartPlayFetalMusic prepares and starts
			// it; ResetUI refreshes the labels only when mPlayPauseFlag is false.
			StartPlayFetalMusic(Files.get(mPlayPosition));
		}
	}
	
	public void PlayBefore(){
		// Stops at index 0; the -1 position from an unlisted start file also fails this check.
		if (mPlayPosition > 0){
			mPlayPosition--;
			if (mMusicPlayer.isPlaying()){
				mMusicPlayer.stop();
			}
			mMusicPlayer.reset();
			try {
				mMusicPlayer.setDataSource(Files.get(mPlayPosition));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			StartPlayFetalMusic(Files.get(mPlayPosition));
		}
	}
	
	public int GetFileTime(String filename) {
		File file = new File(filename);
		byte FM[] = new byte[4];
		byte All[] = new byte[4];
		byte Head[] = new byte[44];
		try (FileInputStream in = new FileInputStream(file)) {
			in.read(Head, 0, 44);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// WAV header: byte rate at offset 28, data size at offset 40 (little endian)
		System.arraycopy(Head, 28, FM, 0, 4);
		System.arraycopy(Head, 40, All, 0, 4);
        Log.i(TAG, "FM= " + ByteUtil.bytearrayToHexString(FM, FM.length));  
        Log.i(TAG, "All= " + ByteUtil.bytearrayToHexString(All, All.length));
        // Only the three low bytes of the byte rate are used. For example, FM =
        // 0x88,0x58,0x01,0x00 gives 136 + 88*256 + 1*65536 = 88200, and a data size of 882000 then
        // yields 10 seconds.
        int byteRate = ((FM[0]&0xff) + (FM[1]&0xff) * 256 + (FM[2]&0xff) * 256 * 256) ;
        int dataSize = ((All[0]&0xff) + (All[1]&0xff) * 256 + (All[2]&0xff) * 256 *256 + (All[3]&0xff) * 256 * 256 *256);
        Log.d(TAG, "time " + byteRate + " all " + dataSize);
		// Whole seconds, rounded down; 0 when no header could be read.
		return byteRate == 0 ? 0 : dataSize / byteRate ;
	}
	
	/**
	 * Exposes mHand, the only place the upload-success message is handled.
	 */
	public Handler getHandler() {
		return mHand;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.play_music_back_button:
			finish();
			break;
		case R.id.play_music_before:
			PlayBefore();
			break;
		case R.id.play_music_next:
			PlayNext();
			break;
		case R.id.paly_music_share_btn:
			SendFileToFTP();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs on mHand once a second. It counts only while not paused, but keeps rescheduling during
	 * a pause.
	 */
	private Runnable mUpdateAudioTime = new Runnable() {
		DecimalFormat df = new DecimalFormat("00");

		public void run () {
			if (!mPlayPauseFlag){
				mRunningTime++;
			}
			if (mPlayTime != 0)
			{
				// For example, 30 of 120 seconds gives 25; values above 100 are not applied.
				int progress = (int)(((float)mRunningTime / mPlayTime) * 100);
				if (progress <= 100){
					mProgress.setProgress(progress);
				}
				
				// The chain ends once the counter passes the track length, so it must be restarted
				// by ResetUI or onCompletion.
				if (mRunningTime <= mPlayTime){
					String text = getString(R.string.record_running_time);
					text = String.format(text, mRunningTime/60, mRunningTime%60);
					mRunTime.setText(text);
					mHand.postDelayed(mUpdateAudioTime, 1000);
				}
			}
		}
	};
	
	/**
	 * Created on the activity's thread, so handleMessage can show the dialog directly.
	 */
	private Handler mHand = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case FTP_UPLOADFILE_SUCCESS:
					dialog();
				break;
					default:
				break;
			}
		};
	};
	
	/**
	 * Item 0 shares to a chat session and item 1 to the timeline, with the scene chosen in
	 * ShareToWX; Cancel only dismisses.
	 */
	protected void dialog() {
        String[] items = new String[] { "分享到微信好友", "分享到微信朋友圈"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which){  
                case 0:	//分享到微信好友
                	ShareToWX(0);
                    break;  
                case 1:	//分享到微信朋友圈
                	ShareToWX(1);
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }	
	
	
	/**
	 * Connects and then uploads the current file into a directory named by the login user; the
	 * share dialog appears only after a success message reaches mHand.
	 */
	public void SendFileToFTP() {
		String dir = KBConfig.getLoginUser();
		
		ftp.Connect(KBConfiguration.FTP_Host,KBConfiguration.FTP_Port, KBConfiguration.FTP_Audio_User,KBConfiguration.FTP_Audio_Pwd);
		ftp.UpLoadFile(mFilePath, dir);
	}
	
	public void ShareToWX(int type) {
		String path = KBConfig.getLoginUser();
		File file = new File(mFilePath);
		
		WXWebpageObject webpage = new WXWebpageObject();
		// The link carries the same login-user name as the upload directory, plus the file name,
		// so it names the file that SendFileToFTP sent.
		webpage.webpageUrl = KBConfiguration.FTP_Share + "subFolder=" + path + "&audioFile=" + file.getName();

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "来自小星星乐园-胎语音乐分享";
		msg.description = "\n我家宝贝8个月就会唱歌\n";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_to_wechart_img);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		// Any type other than 0 goes to the timeline.
		if (type == 0){
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		boolean ret = api.sendReq(req);
		Log.d(TAG, "ret = " + ret);
	}
    
    private void StartPlayFetalMusic(String SourcePath){
		if(SourcePath == null){
			ShowCommandText("请选择播放曲目");
			return ;
		}
		File play = new File(SourcePath);
		

		if (!play.exists()) {
			ShowCommandText("请选择播放曲目");
			return;
		}
		Log.d("StartPlayFetalMusic--fileName = ", SourcePath);

		// A player that is already playing is left alone, so a second call does not prepare it
		// twice.
		if (!mMusicPlayer.isPlaying()) {
			try {
				// Set before prepare; if preparing fails, nothing starts and ResetUI is skipped.
				mMusicPlayer.setOnCompletionListener(this);
				mMusicPlayer.prepare();
				// Only a prepared track is started.
				mMusicPlayer.start();
				ResetUI(SourcePath);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
	public void ResetUI(String SourcePath){
		if (!mPlayPauseFlag)
		{
			mRunTime.setText("00:00");
			mProgress.setProgress(0);
			mRunningTime = 0;
			// A delay of 0 runs the first tick at once, which also counts the first second. A tick
			// still pending from the last track is dropped first.
			mHand.removeCallbacks(mUpdateAudioTime);
			mHand.postDelayed(mUpdateAudioTime,0);
			mPlayTime = GetFileTime(SourcePath);
			String text = getString(R.string.record_running_time);
			text = String.format(text, mPlayTime/60, mPlayTime%60);
			mEndTime.setText(text);
			mLengthTime.setText(text);
		}
	}
    
    public void ShowCommandText(String t)
	{
		Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Setting the field to null makes a second call do nothing.
     */
    public void ReleaseMedia() {
		if (mMusicPlayer != null) {
			mMusicPlayer.stop();
			mMusicPlayer.release();
			mMusicPlayer = null;
		}
	}
	@Override
	protected void onStop() {
		// Unchecking the start toggle pauses a playing track; the player is kept for the return.
		mStartBt.setChecked(false);
		animationDrawable.stop();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Removing the tick first stops its one-second reposting before the player is released.
		mHand.removeCallbacks(mUpdateAudioTime);
		ReleaseMedia();
		super.onDestroy();
	}
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mPlayPauseFlag = false;
		// Unchecking the toggle runs the toggle listener's pause branch, which sets mPlayPauseFlag
		// back to true. The next check therefore calls start(), which plays the track from its
		// beginning, so the runtime counter starts again from 0 and ticks on.
		mStartBt.setChecked(false);
		mRunningTime = 0;
		mHand.removeCallbacks(mUpdateAudioTime);
		mHand.postDelayed(mUpdateAudioTime, 1000);
	}
	
}
