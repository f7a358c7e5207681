/*
 * Runs a recording screen that shows a live heart-rate number, a scrolling waveform and an
 * elapsed-time clock, and saves the session to files. The recording process calls back into the
 * listener methods, which pack each event into a Bundle and post it to mHandler, so views and
 * lists change only on the handler's thread. While a write file is open (start time above zero),
 * each beat rate is appended with its offset from the file start. Confirming stop halts the
 * recorder and file, writes .af, .fl and .tl files beside the .pcm plus a .wav copy, then JUMP_TO
 * opens KBPlayWave for that .wav and finishes this screen.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soldetra.analysis.KBAudioConverter;
import com.soldetra.config.KBConfig;
import com.soldetra.config.KBSpreferences;
import com.soldetra.data.KBHistoryRecordData;
import com.soldetra.record.KBRecordingProcess;
import com.soldetra.record.KBRecordingProcessListener;
import com.soldetra.utils.KBCommonUtils;
import com.soldetra.view.KBRecordWaveView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class KBRecordWave extends Activity implements android.view.View.OnClickListener,KBRecordingProcessListener{

	/**
	 * Values of Message.what read by mHandler; JUMP_TO shares the same number space, so every code
	 * must stay distinct.
	 */
	public static final int HANDLE_BPM = 0;
	public static final int HANDLE_JUMP = 1;
	public static final int HANDLE_WAVE = 2;
	public static final int HANDLE_SDCARD_FULL = 3;

	public static final int JUMP_TO = 4;

	/**
	 * Bundle keys that carry data from the listener callbacks to the handler methods.
	 */
	public static final String KEY_WAVE_DATA  = "wave_data";
	public static final String KEY_TAG_DATA   = "tag_data";
	public static final String KEY_BPM_DATA   = "bpm_data";
	public static final String KEY_BPM_TIME   = "bpm_time";
	public static final String KEY_BPM_STABLE = "bpm_stable";

	private static final String  TAG = "KBRecordWave";

	private ImageButton mBackImageButton = null;

	private ToggleButton mStartButton   = null;
	private Button       mStopButton    = null;	

	private boolean   mBabyMode   = false;
	private TextView  mRecFQNumTV ;
	private TextView mTimeTV;
	private TextView mShowHeartTimes ;
	private TextView mHeartMove ;
	/**
	 * Parallel lists: doReceiveBpmEvent appends to both at once, so entry i of the time list
	 * (seconds from file start) belongs to entry i of the rate list.
	 */
	private ArrayList<Float> mRecFreqTimeList = new ArrayList<Float>();
	private ArrayList<Long> mRecFrequenceList = new ArrayList<Long>();
	private ImageButton mHeart;

	private TextView mBabyInfo, mFindHeart;

	/**
	 * True until the start toggle is first checked; while true the clock shows 00:00 instead of
	 * counting.
	 */
	private boolean mAudioFlag = true;
	private long mDuration;

	/**
	 * Gates onReceiveWaveFormDataEvent, so no waveform reaches the view before recording starts.
	 */
	private boolean mDrawWaveFlag = false;
	private KBRecordingProcess mRecordingProcess;

	private KBRecordWaveView   mRecordWaveView; 

	private Button mAnalyzeBt;//临时查找胎心音测试按钮
	/**
	 * Manual tap counter shown in mShowHeartTimes; only onClick changes it.
	 */
	private int mHeartRecord = 0;

	private MediaPlayer mPlayer = null;
	private MediaPlayer mPlayer0 = null;
	
	/**
	 * Values under 30 show as "---"; 30 to 99 get a leading space so they take three characters
	 * like larger values, e.g. 85 gives " 85" and 140 gives "140".
	 */
	private void updateRecordFQNum(int fqn)
	{
		if(fqn < 30 )
		{
			mRecFQNumTV.setText("---");
		}
		else if(fqn <100)
		{
			mRecFQNumTV.setText(" "+fqn);
		}
		else
			mRecFQNumTV.setText(""+fqn);
	}
	/**
	 * Re-posts itself every second while mRecordingProcess is non-null; after EndRecord nulls it,
	 * the next run only logs and the chain stops.
	 */
	private Runnable mUpdateAudioTime = new Runnable(){
		DecimalFormat df = new DecimalFormat("00");
		
		public boolean getmDrawWaveFlag(){
			return mDrawWaveFlag;
			
		}
		
		public void run() {
			if(mRecordingProcess == null){
				Log.d(TAG,"mUpdateAudioTime is null.");
			}else{
				if(mAudioFlag == true){
					mTimeTV.setText("00:00");
				}else{
					// Rounds milliseconds since the write start to whole seconds, e.g. 125400 ms
					// gives 125, shown as minutes 02 and seconds 05 through the rw_heart_time
					// format.
					long time = Math.round((System.currentTimeMillis()-mRecordingProcess.getWriteFileStartTime())/1000f);
					String timeFormat = getString(R.string.rw_heart_time);
					mTimeTV.setText(String.format(timeFormat, df.format(time/60),df.format(time%60)));
				}
				mHandler.postDelayed(mUpdateAudioTime, 1000);
			}

		}
	};
	/**
	 * Every value is followed by a comma, the last one included, e.g. [1.5, 3.0] gives "1.5,3.0,";
	 * null or empty gives "".
	 */
	private String floatArrayToString(ArrayList<Float> list) {
		if (list == null || list.size() == 0)
				return "";

		StringBuffer ret = new StringBuffer();

		for (Float l : list ) {
			ret.append(String.valueOf(l));
			ret.append(',');
		}

		return ret.toString();
	}

	/**
	 * Same layout as floatArrayToString, e.g. [120, 135] gives "120,135,".
	 */
	private String longArrayToString(ArrayList<Long> list) {
		if (list == null || list.size() == 0)
			return "";

		StringBuffer ret = new StringBuffer();

		for (Long l : list) {
			ret.append(String.valueOf(l));
			ret.append(',');
		}

		return ret.toString();
	}

	/**
	 * Writes four single bytes in this order: average rate, mode (0 adult, 1 baby), passed weeks
	 * and the day count from the due date. OutputStream.write(int) keeps only the low 8 bits, so
	 * each value is stored modulo 256.
	 */
	public void doSaveAverageFrequence(String filename) {
		FileOutputStream fout;
		// String.replace swaps every ".pcm" in the path, so the side file sits next to the
		// recording with the same base name.
		File out = new File(filename.replace(".pcm", ".af"));

		try {
			fout = new FileOutputStream(out);

			fout.write(getAverageFrequence());

			fout.write(getBabyMode());
			String DueDate = KBConfig.getDueDate();
			int pass_week = KBCommonUtils.getPassedWeeks(DueDate);
			int pass_day = KBCommonUtils.daysBetween(DueDate);
			fout.write(pass_week);
			fout.write(pass_day);
			
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the comma list of every recorded rate, zeros included, as bytes in the platform
	 * default charset.
	 */
	public void doSaveFrequenceList(String filename) {
		FileOutputStream fout;
		File out = new File(filename.replace(".pcm", ".fl"));

		try {
			fout = new FileOutputStream(out);

			fout.write(getFrequence().getBytes());

			fout.close();
			
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void doSaveFreqTimeList(String filename) {
		FileOutputStream fout;
		File out = new File(filename.replace(".pcm", ".tl"));

		try {
			fout = new FileOutputStream(out);

			// The last time entry is overwritten with the write length divided by 1000 before the
			// list is written.
			fout.write(getBeatTimeArrayString(mRecordingProcess.getWriteFileTimeLen()).getBytes());

			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


	}
	/**
	 * Called from the stop confirmation after stopWriteFile; the three side files are written
	 * first, then the .pcm is converted to a .wav at the same path.
	 */
	public void doSaveInfo(){

		File file = mRecordingProcess.getWriteFile();
		File destFile = new File(file.getAbsolutePath().replace(".pcm", ".wav"));
		doSaveAverageFrequence(file.getAbsolutePath());
		doSaveFrequenceList(file.getAbsolutePath());
		doSaveFreqTimeList(file.getAbsolutePath());
		KBAudioConverter.pcmToWave(file, destFile);
		Log.d(TAG, "filename="+destFile.getAbsolutePath());
	}
	
	/**
	 * Zero rates are skipped in both sum and count, e.g. [0, 120, 140] gives 260 / 2 = 130;
	 * integer division drops any fraction, and an empty or all-zero list gives 0.
	 */
	public int getAverageFrequence() {
		if (mRecFrequenceList == null || mRecFrequenceList.size() == 0)
			return 0;

		long total = 0;
		int  counter = 0;
		for (Long l : mRecFrequenceList) {
			if (l == 0)
				continue;
		
			total += l;

			counter ++;
		}
		
		if (counter == 0)
			return 0;

		return (int)(total / counter);
	}
	//0代表成人1代表宝宝
	public int getBabyMode() {
		return mBabyMode?1:0;
	}

	/**
	 * Changes the list itself: the last offset becomes recordTime / 1000, e.g. [2.1, 4.0] with
	 * 65300 becomes [2.1, 65.3]. Calls after the first overwrite the same slot.
	 */
	public String getBeatTimeArrayString(long recordTime) {
		if (mRecFreqTimeList != null && mRecFreqTimeList.size() > 0) {
			mRecFreqTimeList.set(mRecFreqTimeList.size() - 1,
					recordTime / 1000.0f);
		}

		return floatArrayToString(mRecFreqTimeList);
	}

	public String getFrequence() {
		return longArrayToString(mRecFrequenceList);
	}




	/**
	 * The on-screen number updates for every event, but the lists grow only after startWriteFile
	 * has set a start time. The catch covers events that arrive after EndRecord has set
	 * mRecordingProcess to null.
	 */
	private void doReceiveBpmEvent(Bundle bundle) {
		int bpm = bundle.getInt(KEY_BPM_DATA);
		bundle.getBoolean(KEY_BPM_STABLE);
		long time  = bundle.getLong(KEY_BPM_TIME);
		updateRecordFQNum(bpm);
		try{
			long startTime = mRecordingProcess.getWriteFileStartTime();

			if (startTime > 0) {
				mRecFrequenceList.add(new Long(bpm ));
				// The offset is taken from the listener's timestamp, e.g. 12500 ms after the start
				// gives 12.5.
				mRecFreqTimeList.add(new Float((time - startTime)/1000.0f));
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			Log.e(TAG,"NULL Piont Exception");
		}
	}


	/**
	 * Bluetooth SCO and speakerphone are switched off while the screen is visible; onStop switches
	 * both back on.
	 */
	@Override  
	protected void onStart() {  
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(false);
		audioManager.setSpeakerphoneOn(false);
		super.onStart();  
	} 



	@Override
	protected void onStop() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setBluetoothScoOn(true);
		audioManager.setSpeakerphoneOn(true);
		super.onStop();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_record_wave);
		KBSpreferences.initPreferences(this);

		Log.d(TAG,"onCreate ..."); 

		Intent intent = this.getIntent(); 
		// 接收Bundle

		Bundle bundle = intent.getExtras();  


		// Without extras, baby mode stays false and the adult layout is used.
		if (bundle != null) {  
			mBabyMode = bundle.getBoolean("baby_mode");  
		} 	

		Log.d(TAG,"mBabyMode ..."+mBabyMode); 
		DisplayMetrics dm = new DisplayMetrics();//获取屏幕尺寸
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// The recording process is sized by the screen width in pixels.
		mRecordingProcess = new KBRecordingProcess(this,dm.widthPixels);
		mRecordingProcess.setRecordingProcessListener(this);

		mBackImageButton = (ImageButton)findViewById(R.id.rw_back_imagebtn);
		mStartButton     = (ToggleButton) findViewById(R.id.rw_start_button);		
		mStopButton      = (Button) findViewById(R.id.rw_stop_button);
		mAnalyzeBt = (Button) findViewById(R.id.record_test_button);
		mAnalyzeBt.setOnClickListener(this);

		mRecFQNumTV      =  (TextView)findViewById(R.id.rw_recordwave_heart_beat);
		mShowHeartTimes = (TextView)findViewById(R.id.rw_heart_show_times);
		mHeartMove = (TextView)findViewById(R.id.rw_heart_textview);
		mHeart = (ImageButton)findViewById(R.id.rw_fetal_motion);
		mShowHeartTimes.setText("0");

		mRecFQNumTV.setText("---");
		mTimeTV = (TextView)findViewById(R.id.rw_heart_beat_time);
		mTimeTV.setText("00:00");
		mBabyInfo = (TextView)findViewById(R.id.rw_baby_info);
		mFindHeart = (TextView)findViewById(R.id.rw_find_heart);
		if (mBabyMode) {
			mBabyInfo.setText("宝宝模式");
		}
		else
		{
			mBabyInfo.setText("成人模式");
			// Adult mode hides the test button and disables fetal-motion counting.
			mAnalyzeBt.setVisibility(View.GONE);
			mHeartMove.setEnabled(false);
			mHeart.setEnabled(false);
			
		}


		mRecordWaveView  = (KBRecordWaveView)findViewById(R.id.rw_wave_view);
		mBackImageButton.setOnClickListener(this);
		mStartButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// The write file is started before the recorder. Unchecking asks first; the confirm
				// stops the recorder before the file is closed.
				if(isChecked){
					// Checked again after a cancelled stop: the recording goes on as it is.
					if (mRecordingProcess.getWriteFileStartTime() > 0) {
						return;
					}
					mAudioFlag = false;
					mDrawWaveFlag = true;
					mHandler.postDelayed(mUpdateAudioTime, 1000);
					mRecordingProcess.startWriteFile();
					mRecordingProcess.startAudioRecord(mBabyMode);

				}else{
					doDialog();

				}
			}
		});
		mStopButton.setOnClickListener(this);
		mFindHeart.setOnClickListener(this);
		mShowHeartTimes.setOnClickListener(this);
		mHeartMove.setOnClickListener(this);
		mHeart.setOnClickListener(this);

		// Beat listening starts at once, so rates are shown before any file exists; they are
		// stored only after the toggle starts the write file.
		mHandler.postDelayed(mUpdateAudioTime, 1000);
		mRecordingProcess.StartListenHeartNum(mBabyMode);
			ShowCommandText("正在进行数据采集,6秒内不要拔出设备!");
	}
	public void ShowCommandText(String text){
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		// The clock stops while the screen is paused; onResume posts it again.
		super.onPause();		
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateAudioTime);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The timer runs again; onCreate's first post is replaced, not doubled.
		mHandler.removeCallbacks(mUpdateAudioTime);
		mHandler.postDelayed(mUpdateAudioTime, 1000);
	}
	@Override
	protected void onDestroy() {
		EndRecord();
		super.onDestroy();
	}

	/**
	 * Stops the recorder, then the file, then releases the recorder, and drops the reference so
	 * later timer runs and rate events see null.
	 */
	public void EndRecord(){
		if (mHandler != null) {
			mHandler.removeCallbacks(mUpdateAudioTime);
		}

		if (mRecordingProcess != null) {
			mRecordingProcess.stopAudioRecord();
			mRecordingProcess.stopWriteFile();
			mRecordingProcess.destroyAudioRecord();

			mRecordingProcess = null;

		}
	}

	/**
	 * Runs the listener's events on its own thread: HANDLE_BPM updates the number and lists,
	 * HANDLE_WAVE feeds the view, JUMP_TO opens playback and closes this screen. Other codes are
	 * ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case HANDLE_BPM:
				doReceiveBpmEvent(msg.getData());
				break;
			case HANDLE_WAVE:
				doReceiveWaveFormDataEvent(msg.getData());
				break;
			case JUMP_TO:
				JumpTo();
				finish();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Confirming stops the clock, recorder and file in that order, saves every output file, then
	 * posts JUMP_TO; JumpTo still reads mRecordingProcess, so EndRecord must not run before it.
	 */
	private void doDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认停止录音吗？");

		builder.setTitle("提示");

		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mHandler.removeCallbacks(mUpdateAudioTime);
				mRecordingProcess.stopAudioRecord();
				mRecordingProcess.stopWriteFile();
				doSaveInfo();

				mHandler.sendEmptyMessageAtTime(JUMP_TO,1000);
			}
		});

		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The recording goes on, and the start toggle shows it again.
				mStartButton.setChecked(true);
			}
		});

		builder.create().show();
	}
	/**
	 * Looks up the history entry by the .wav file name. Type 1 uses the entry's time info as the
	 * title, any other type a fixed adult label, and the parsed entry goes to KBPlayWave as a
	 * Serializable extra.
	 */
	public void JumpTo() {
		File file = mRecordingProcess.getWriteFile();
		File destFile = new File(file.getAbsolutePath().replace(".pcm", ".wav"));
		Log.d("222222","destFile.getAbsolutePath() "+ destFile.getName());
		KBHistoryRecordData data = new KBHistoryRecordData(destFile.getName());
		data.parse();

		String title = "";

		if (data.getType() == 1) {
			title = data.getTimeInfo();
		}
		else {
			title = "成人";
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("title",title);

		bundle.putSerializable("data", data);
		intent.putExtras(bundle);
		intent.setClass(this, KBPlayWave.class);
		this.startActivity(intent);
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.rw_back_imagebtn:
			finish();
			break;
		// Tapping the count resets it to zero.
		case R.id.rw_heart_show_times:{
			mHeartRecord = 0;
			mShowHeartTimes.setText(String.valueOf(mHeartRecord));
		}break;
		// Both fetal-motion views add one; in adult mode onCreate disables them.
		case R.id.rw_fetal_motion:
		case R.id.rw_heart_textview:{
			mHeartRecord++;
			mShowHeartTimes.setText(String.valueOf(mHeartRecord));
		}break;
		// Does the same as unchecking the start toggle, once a recording is under way.
		case R.id.rw_stop_button:
			if (mRecordingProcess.getWriteFileStartTime() > 0) {
				doDialog();
			}
			break;
		// The find-heart text and the test button open the same screen.
		case R.id.rw_find_heart:
		case R.id.record_test_button:
			startActivity(new Intent(KBRecordWave.this, KBFindHeart.class));
			break;

		default:
			break;
		}
	}
	public void StartPlay(){
		if (mPlayer != null) {

			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
			mPlayer0.stop();
			mPlayer0.release();
			mPlayer0 = null;
		} else {
			
			String SourcePath = Environment.getExternalStorageDirectory().getPath()+"/Music/BandeHainHumUske.mp3";
			String SourcePath1 = Environment.getExternalStorageDirectory().getPath()+"/Music/关不上的窗.mp3";
			try {
				mPlayer = new MediaPlayer();
				mPlayer.setDataSource(SourcePath);
				mPlayer.prepare();
				
				mPlayer0 = new MediaPlayer();
				mPlayer0.setDataSource(SourcePath1);
				mPlayer0.prepare();
				mPlayer.start();
				mPlayer0.start();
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
	private void doReceiveWaveFormDataEvent(Bundle bundle) {
		// The view receives the float array exactly as the listener passed it in.
		mRecordWaveView.updateVisualizer(bundle.getFloatArray(KEY_WAVE_DATA));
	}
	@Override
	public void onJumpEvent() {

	}

	@Override
	public void onReceiveBpmEvent(boolean mode, int bpm) {
		// Events are dropped unless KBConfig reports activation.
		if (!KBConfig.getActivation()) {
			Log.d(TAG,"onReceiveBpmEvent ");
			return;
		}
		Message msg = mHandler.obtainMessage(HANDLE_BPM);
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_BPM_DATA,bpm);
		bundle.putBoolean(KEY_BPM_STABLE,mode);
		// The timestamp is taken when the callback fires, not when the handler runs, so stored
		// offsets follow arrival at the listener.
		bundle.putLong(KEY_BPM_TIME,System.currentTimeMillis());
		msg.setData(bundle);

		mHandler.sendMessage(msg);

	}
	@Override
	public void onReceiveWaveFormDataEvent(float[] waveData, boolean[] tagData) {
		if (!KBConfig.getActivation()) {
			Log.d(TAG,"onReceiveWaveFormDataEvent ");
			return;
		}
		
		// Waveform data is forwarded only after recording starts and only when activated.
		if (mDrawWaveFlag) {
			Log.d(TAG,"onReceiveWaveFormDataEvent ");
			Message msg = Message.obtain();

			msg.what = HANDLE_WAVE;		
			Bundle bundle = new Bundle();
			bundle.putFloatArray(KEY_WAVE_DATA, waveData);
			bundle.putBooleanArray(KEY_TAG_DATA, tagData);

			msg.setData(bundle);

			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onSDCardFullEvent() {
		if (!KBConfig.getActivation()) {
			Log.d(TAG,"onReceiveBpmEvent ");
			return;
		}
		
		
		
	}
}
