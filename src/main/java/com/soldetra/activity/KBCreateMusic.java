/*
 * Lets the user play a fetal recording and a background track, separately or together, and mix the
 * two into a new WAV file. Two MediaPlayer fields are shared by the click, toggle, seek-bar and
 * completion callbacks. Boolean flags record whether each button shows play and whether the next
 * press should resume or prepare afresh. In play-both mode a Timer updates the progress bar and
 * posts UPDATE_UI to mHand, which shows the background player's position. Saving reads both files
 * whole, adds their 16-bit samples on a worker thread, writes the mix and a small .af file, then
 * opens KBPlayMusic on the UI thread.
 */
package com.soldetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soldetra.config.KBConfig;
import com.soldetra.file.CallbackBundle;
import com.soldetra.file.OpenFileDialog;
import com.soldetra.utils.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, seek-bar and completion listener, so each callback branches on the view
 * id or on which player finished.
 */
public class KBCreateMusic extends Activity implements OnClickListener,
		OnSeekBarChangeListener, OnCompletionListener {

	private Button mPlayBt = null; // 播放音乐
	private ToggleButton mLisenerBt = null; // 同时试听
	private ImageButton mSaveBt = null; // 保存
	private ImageButton mBack = null; // 返回
	private TextView mTextSelect = null; // 来自本地
	private TextView mTextSelectFetal = null; // 选择的胎教音乐文件名称
	private ImageButton mRecordStart = null;// 开始录制
	private ImageButton mPlayFetalMusic = null; // 播放/暂停胎教音乐
	private ImageButton mPlayBgMusic = null; // 播放选中的背景音乐
	private ImageButton mSelectFetal = null; // 选择胎教音乐
	private ImageButton mSelectBg = null; // 选择伴奏音乐
	private SeekBar mFetalVoice = null; // 调节胎教音量
	private SeekBar mBgVoice = null; // 伴奏音量
	private TextView mFetalPlayTime = null; // 显示时间
	private TextView mBgPlayTime = null; // 显示时间
	private TextView mPlayRunTime = null; // 显示播放的运行时间
	private TextView mPlayEndTime = null; // 显示播放的结束时间
	private ProgressBar mProBar = null; // 显示播放进度

	/**
	 * Base folder for written mixes, ending in a slash so file names can be appended directly.
	 */
	private String mRecordFilePath = new StringBuilder().append(
			Environment.getExternalStorageDirectory().getPath()).append(
			"/SoldeTra/Audio/").toString();
	private String TAG = "KBCreateMusic";
	private String mGetFetalFile = null; // 获取需合成的文件名
	private String mRecordDate = null; // 获取或的录制文件的时间

	/**
	 * Full path of the background track. It starts null, onCreate sets it to the default local
	 * track, and a KBSelectFile result replaces it with the picked name plus ".wav".
	 */
	private String ReturnName = null; // 选择文件的名称
	/**
	 * Comes from the "play_time" extra, or stays 0 without extras; SavePCMInfo writes its low byte
	 * into the .af file.
	 */
	private int mPlayTime = 0; // 录制文件播放的时间

	/**
	 * Initial values are the seek bars' starting progress (20 and 50) divided by 100;
	 * onProgressChanged updates them and each play sets them on the players.
	 */
	private float mFetalMusicVoice = (float) 0.2; // 胎教音量大小
	private float mBgMusicVoice = (float) 0.5; // 伴奏音量大小
	private MediaPlayer mMediaBgMusicPlayer = null; // 播放背景音乐
	private MediaPlayer mMediaFetalMusicPlayer = null; // 播放胎教音乐
	/**
	 * True after the play-both toggle paused both players, so checking it again resumes them with
	 * start() instead of restarting through PlayTwoMusic.
	 */
	private boolean mPlayTwoPauseFlag = false;
	/**
	 * True while play-both mode is on: the fetal player then loops, and the background player
	 * drives the progress timer and ends the mode when it completes.
	 */
	private boolean mPlayTwoFlag = false;
	/**
	 * True while the fetal button shows the play icon, so the next press plays rather than pauses.
	 */
	private boolean mFetalBtFlag = true;
	private boolean mBgBtFlag = true;
	/**
	 * True after a pause, so the next play resumes with start() and skips prepare; ReleaseMedia
	 * and onCompletion clear it.
	 */
	private boolean mFetalPlayPauseFlag = false;
	private boolean mBgPlayPauseFlag = false;
	
	private String mSelectBackgroundMusicFile = null; // 选中的背景音乐文件
	private String mSelectFetalMusicFile = null; // 选中的胎教音乐文件
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;

	/**
	 * Request code for KBSelectFile, matched in onActivityResult.
	 */
	private static final int SUBACTIVITY1 = 0;
	private static final int UPDATE_UI = 1;
	private static final String FILEPATH = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * Dialog id 0 is the fetal-track picker; onClick passes 1 literally for the background picker.
	 */
	private static int openfileDialogId = 0;

	/**
	 * Created with the activity, so UPDATE_UI sent from the Timer thread runs UI() on this
	 * handler's thread rather than on the timer thread.
	 */
	private Handler mHand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_UI:
				UI();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Converts the background player's position from milliseconds to minutes and seconds for the
	 * running-time label. For example, 125000 ms becomes 125 s and is formatted with 2 and 5.
	 */
	public void UI() {
		float currentposition = mMediaBgMusicPlayer.getCurrentPosition();
		int time = (int) currentposition / 1000;

		String disptime = getString(R.string.record_running_time);
		disptime = String.format(disptime, time / 60, time % 60);
		Log.d(TAG, " time = " + time);
		mPlayRunTime.setText(disptime);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_create_music);
		mBack = (ImageButton) this.findViewById(R.id.create_music_back_button);
		mPlayBt = (Button) this.findViewById(R.id.create_music_tilte_button);
		mTextSelect = (TextView) this
				.findViewById(R.id.create_music_select_local);
		mTextSelectFetal = (TextView) this
				.findViewById(R.id.create_music_select_fetal);
		mLisenerBt = (ToggleButton) this
				.findViewById(R.id.create_music_play_lisener);
		mSaveBt = (ImageButton) this.findViewById(R.id.create_music_play_save);
		mRecordStart = (ImageButton) this
				.findViewById(R.id.create_music_start_record);
		mPlayFetalMusic = (ImageButton) this
				.findViewById(R.id.create_music_start_stop);
		mPlayBgMusic = (ImageButton) this
				.findViewById(R.id.create_music_play_bg);
		mSelectFetal = (ImageButton) this
				.findViewById(R.id.create_music_select_local_fetal);
		mSelectBg = (ImageButton) this
				.findViewById(R.id.create_music_select_local_bg);
		mFetalVoice = (SeekBar) this.findViewById(R.id.create_music_fetal_voice);
		mBgVoice = (SeekBar) this.findViewById(R.id.create_music_bg_voice);
		mFetalPlayTime = (TextView) this.findViewById(R.id.create_music_fetal_play_time);
		mBgPlayTime = (TextView) this.findViewById(R.id.create_music_bg_play_time);
		mPlayRunTime = (TextView) this.findViewById(R.id.create_music_run_time);
		mPlayEndTime = (TextView) this.findViewById(R.id.create_music_end_time);
		mProBar = (ProgressBar) this.findViewById(R.id.create_music_play_progress);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		mBack.setOnClickListener(this);
		mPlayBt.setOnClickListener(this);
		mTextSelect.setOnClickListener(this);
		mTextSelectFetal.setOnClickListener(this);
		// Checking starts play-both mode: it resumes both players if they were paused by this
		// toggle, or restarts both otherwise. Unchecking pauses both and marks them for resuming.
		mLisenerBt.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mPlayTwoFlag = true;
					if (mPlayTwoPauseFlag) {
						mMediaBgMusicPlayer.start();
						mMediaFetalMusicPlayer.start();
					} else {
						PlayTwoMusic();
					}
					mPlayTwoPauseFlag = false;
				} else {
					mPlayTwoPauseFlag = true;
					mMediaBgMusicPlayer.pause();
					mMediaFetalMusicPlayer.pause();
				}
			}
		});
		mSaveBt.setOnClickListener(this);
		mRecordStart.setOnClickListener(this);
		mPlayFetalMusic.setOnClickListener(this);
		mPlayBgMusic.setOnClickListener(this);
		mSelectFetal.setOnClickListener(this);
		mSelectBg.setOnClickListener(this);
		mFetalVoice.setOnSeekBarChangeListener(this);
		mBgVoice.setOnSeekBarChangeListener(this);

		// Without extras, mGetFetalFile stays null and mPlayTime stays 0.
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			mPlayTime = bun.getInt("play_time");
			mGetFetalFile = bun.getString("filename");
			mRecordDate = bun.getString("recorddate");
			Log.d(TAG, "mGetFetalFile = " + mGetFetalFile + " mPlayTime="
					+ mPlayTime);

			// Shows the recording's file name without its ".wav" suffix.
			mTextSelectFetal.setText(new File(mGetFetalFile).getName().replace(".wav", ""));
		}
		// The fetal player gets its source only here and in onStop; the play methods prepare and
		// start it but never change that source.
		mMediaFetalMusicPlayer = new MediaPlayer();
		try {
			mMediaFetalMusicPlayer.setDataSource(mGetFetalFile);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaBgMusicPlayer = new MediaPlayer();
		// The default backgrounds are local samples, so they are copied before any is used.
		KBSelectFile.CopySamples(this);
		try {
			// ReturnName is still null on creation, so the background player always starts on the
			// default local track.
			if (ReturnName == null) {
				ReturnName = new StringBuilder()
						.append(FILEPATH)
						.append("/SoldeTra/local/摇篮曲-舒伯特.wav").toString();
			}
			mMediaBgMusicPlayer.setDataSource(ReturnName);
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

	/**
	 * Maps progress to a gain by dividing by 100, so 35 gives 0.35. The fetal player is set on the
	 * right channel only and the background player on the left only. Any exception from setVolume
	 * is swallowed, so only the stored value changes, and the next play applies it.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.create_music_fetal_voice:
			mFetalMusicVoice = (float) progress / 100;
			try {
				mMediaFetalMusicPlayer.setVolume(0, mFetalMusicVoice);
			} catch (Exception e) {
			}
			break;
		case R.id.create_music_bg_voice:
			mBgMusicVoice = (float) progress / 100;
			try {
				mMediaBgMusicPlayer.setVolume(mBgMusicVoice, 0);
			} catch (Exception e) {
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View view) {
		// Branches on the id of the clicked view; the play buttons flip between play and pause
		// using their flags.
		switch (view.getId()) {
		case R.id.create_music_back_button:
			KBCreateMusic.this.finish();
			break;
		// Opens the recorder with baby_mode set to false.
		case R.id.create_music_start_record: {
			Intent resultIntent = new Intent();
			Bundle bun = new Bundle();
			bun.putBoolean("baby_mode", false);
			resultIntent.putExtras(bun);
			resultIntent.setClass(this, KBRecordWave.class);
			startActivity(resultIntent);
		}
			break;
		case R.id.create_music_start_stop:
			// With the play icon showing, a press resumes or starts the track and swaps to the
			// pause icon. With the pause icon showing, it pauses and marks the next press as a
			// resume.
			if (mFetalBtFlag) {
				if (mFetalPlayPauseFlag) {
					mMediaFetalMusicPlayer.start();
				} else {
					StartPlayFetalMusic(mSelectFetalMusicFile);
				}
				mPlayFetalMusic.setBackgroundResource(R.drawable.play_music_pause);
				mFetalBtFlag = false;
				
				// getDuration is in milliseconds; for example, 200500 becomes 200 s, shown as 3
				// and 20.
				float duration = mMediaFetalMusicPlayer.getDuration();
				int time = (int) duration / 1000;

				String disptime = getString(R.string.record_running_time);
				disptime = String.format(disptime, time / 60, time % 60);
				Log.d(TAG, " time = " + time);
				mFetalPlayTime.setText(disptime);
			} else {
				mFetalPlayPauseFlag = true;
				mMediaFetalMusicPlayer.pause();
				mFetalBtFlag = true;
				mPlayFetalMusic.setBackgroundResource(R.drawable.play_music);
			}
			break;
		// The picked background name comes back through onActivityResult with request code
		// SUBACTIVITY1.
		case R.id.create_music_select_local: {
			Intent intent = new Intent();
			intent.setClass(KBCreateMusic.this, KBSelectFile.class);
			this.startActivityForResult(intent, SUBACTIVITY1);
			break;
		}
		case R.id.create_music_play_bg:
			if (mBgBtFlag) {
				if (mBgPlayPauseFlag) {
					mMediaBgMusicPlayer.start();
				} else {
					StartPlayBgMusic(ReturnName);
				}
				mPlayBgMusic.setBackgroundResource(R.drawable.play_music_pause);
				mBgBtFlag = false;

				float duration = mMediaBgMusicPlayer.getDuration();
				int time = (int) duration / 1000;

				String disptime = getString(R.string.record_running_time);
				disptime = String.format(disptime, time / 60, time % 60);
				Log.d(TAG, " time = " + time);
				mBgPlayTime.setText(disptime);
			} else {
				mBgPlayPauseFlag = true;
				mMediaBgMusicPlayer.pause();
				mBgBtFlag = true;
				mPlayBgMusic.setBackgroundResource(R.drawable.play_music);
			}
			break;
		// Asks for confirmation before mixing; the mix itself happens in MakeFetalMusic.
		case R.id.create_music_play_save: {
			InputName();
		}
			break;
		case R.id.create_music_select_local_fetal:
			showDialog(openfileDialogId);
			break;
		case R.id.create_music_select_local_bg:
			showDialog(1);
			break;
		default:
			break;
		}
	}

	/**
	 * KBSelectFile returns the name without an extension under "result", so ".wav" is appended
	 * here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SUBACTIVITY1:
			if (resultCode == RESULT_OK) {
				Bundle bun = data.getExtras();
				ReturnName = bun.getString("result");
				Log.d("onActivityResult", ReturnName);
				ReturnName = ReturnName + ".wav";
				File f = new File(ReturnName);
				mTextSelect.setText(f.getName().replace(".wav", ""));
			}
			break;

		default:
			break;
		}
		// Runs for any result, including a cancelled pick. reset() returns the background player
		// to idle with ReturnName as its source, so the next play has to prepare it again.
		try {
			mMediaBgMusicPlayer.reset();
			mMediaBgMusicPlayer.setDataSource(ReturnName);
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

	/**
	 * Clears both buttons' flags and icons, then starts the fetal track before the background one.
	 * Because mPlayTwoFlag is already set, the fetal player loops and the background start
	 * installs the progress timer.
	 */
	public void PlayTwoMusic() {
		ReleaseMedia();
		StartPlayFetalMusic(mSelectFetalMusicFile);
		StartPlayBgMusic(ReturnName);
	}

	/**
	 * Builds the file picker for id 0, which lists .wav files and stores the choice in
	 * mSelectFetalMusicFile. For id 1 it lists .mp3 files and stores the choice in
	 * mSelectBackgroundMusicFile. The icon map keys the root, parent, folder and wav entries. Any
	 * other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == openfileDialogId) {
			Map<String, Integer> images = new HashMap<String, Integer>();
			images.put(OpenFileDialog.sRoot, R.drawable.filedialog_root); // 根目录图标
			images.put("..", R.drawable.filedialog_folder_up); // 返回上一层的图标
			images.put(".", R.drawable.filedialog_folder); // 文件夹图标
			images.put("wav", R.drawable.filedialog_wavfile); // wav文件图标
			images.put("", R.drawable.filedialog_wavfile);
			dialog = OpenFileDialog.createDialog(id, this, "打开文件",
					new CallbackBundle() {
						@Override
						public void callback(Bundle bundle) {
							String filepath = bundle.getString("path");
							// The chosen path replaces the activity title.
							setTitle(filepath); // 把文件路径显示在标题上

							mSelectFetalMusicFile = filepath;
							Log.d("--fileName = ", mSelectFetalMusicFile);
						}
					}, ".wav;", images);
		} else if (id == 1) {
			Map<String, Integer> images = new HashMap<String, Integer>();
			images.put(OpenFileDialog.sRoot, R.drawable.filedialog_root); // 根目录图标
			images.put("..", R.drawable.filedialog_folder_up); // 返回上一层的图标
			images.put(".", R.drawable.filedialog_folder); // 文件夹图标
			images.put("wav", R.drawable.filedialog_wavfile); // wav文件图标
			images.put("", R.drawable.filedialog_wavfile);
			dialog = OpenFileDialog.createDialog(id, this, "打开文件",
					new CallbackBundle() {
						@Override
						public void callback(Bundle bundle) {
							String filepath = bundle.getString("path");
							setTitle(filepath); // 把文件路径显示在标题上

							mSelectBackgroundMusicFile = filepath;
							Log.d("--fileName = ", mSelectBackgroundMusicFile);
						}
					}, ".mp3;", images);
		}
		return dialog;
	}

	/**
	 * Reads the whole file at Openpath, boosts it and writes it to Savepath; a null read returns
	 * without writing.
	 */
	public void MakeMusic(String Openpath, String Savepath) {
		// Each call appends to the mRecordFilePath field itself, which other methods also use to
		// build paths.
		mRecordFilePath = mRecordFilePath + "makemusic.wav";
		byte[] BgMusicData = ReadFileToByteArray(Openpath);
		if (BgMusicData == null) {
			return;
		}
		// Bytes 0..43, the canonical WAV header, are left as they are, and so are the last 44
		// bytes. Each 16-bit sample is doubled and clipped: 5000 becomes 10000, 20000 becomes 32767.
		for (int i = 44; i < BgMusicData.length - 44; i += 2) {
			PutSample(BgMusicData, i, GetSample(BgMusicData, i) * 2);
		}
		WriteByteArrayToFile(Savepath, BgMusicData);
	}

	/**
	 * Reads the selected fetal file and builds a same-size copy with the original header. A worker
	 * thread fills the data region with averaged samples and writes it to a fixed name under
	 * mRecordFilePath, creating that folder first if needed.
	 */
	public void MakeSingleMusic() {
		byte[] FM = new byte[4];

		File dir = new File(mRecordFilePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		Log.d(TAG + "1", mRecordFilePath);
		final String path = mRecordFilePath + "makesiglemusic.wav";
		final File file = new File(path);
		Log.d(TAG + "2", path);

		final byte[] FetalMusicData = ReadFileToByteArray(mSelectFetalMusicFile);
		if (FetalMusicData == null) {
			return;
		}
		// Content holds everything after the 44-byte header, so Content[k] is FetalMusicData[k +
		// 44].
		final byte[] Content = new byte[FetalMusicData.length - 44];
		final byte[] New = new byte[FetalMusicData.length];

		// Bytes 24..27 are the sample-rate field of a canonical WAV header; they are only logged.
		System.arraycopy(FetalMusicData, 24, FM, 0, FM.length);
		Log.i("MakeFetalMusic",
				"FM= " + ByteUtil.bytearrayToHexString(FM, FM.length));

		System.arraycopy(FetalMusicData, 44, Content, 0,
				FetalMusicData.length - 44);
		System.arraycopy(FetalMusicData, 0, New, 0, 44);
		new Thread() {
			@Override
			public void run() {
				for (int i = 44; i < Content.length - 44; i += 2) {
					// Content starts at source offset 44, so each output sample averages the
					// source samples at bytes i+44 and i: 4000 and 2000 give 3000. Bytes of New
					// from index Content.length-44 onward stay zero.
					PutSample(New, i, (GetSample(Content, i) + GetSample(FetalMusicData, i)) / 2);
				}
				WriteByteArrayToFile(path, New);
			}
		}.start();
	}

	/**
	 * Mixes the background track at Openpath with the recording in mGetFetalFile. Savepath is not
	 * read. The file reads and the toast run on the caller's thread; the mix and the write run on
	 * a new thread.
	 */
	public void MakeFetalMusic(String Openpath, String Savepath) {
		byte[] FM = new byte[4];

		// A null background path falls back to a bundled local track.
		if (Openpath == null) {
			Openpath = FILEPATH + "/SoldeTra/local/" + "天鹅-圣桑"
					+ ".wav";
		}

				if (Openpath != null && mGetFetalFile != null) {
					final byte[] BgMusicData = ReadFileToByteArray(Openpath);
					final byte[] FetalMusicData = ReadFileToByteArray(mGetFetalFile);
					// A missing or unreadable file gives null, and nothing is mixed.
					if (BgMusicData == null || FetalMusicData == null) {
						ShowCommandText("请选择播放曲目");
						return;
					}

					System.arraycopy(BgMusicData, 24, FM, 0, FM.length);
					Log.i("MakeFetalMusic",
							"FM= " + ByteUtil.bytearrayToHexString(FM, FM.length));

					// The output is as long as the longer input, so the shorter one is the one
					// that loops.
					final int MaxLen;
					if (BgMusicData.length > FetalMusicData.length) {
						MaxLen = BgMusicData.length;
					} else {
						MaxLen = FetalMusicData.length;
					}

					final byte[] MakeMusicData = new byte[MaxLen];
					// The header comes from the longer file, so its size fields fit the output
					// length.
					if (MaxLen == BgMusicData.length) {
						System.arraycopy(BgMusicData, 0, MakeMusicData, 0, 44);
					} else {
						System.arraycopy(FetalMusicData, 0, MakeMusicData, 0, 44);
					}

					// A millisecond timestamp gives each save its own name, placed in a per-user
					// subfolder of mRecordFilePath.
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyyMMddHHmmssSSS");
					Date curDate = new Date(System.currentTimeMillis());
					String str = formatter.format(curDate);
					String user = KBConfig.getLoginUser();
					final String FileName = mRecordFilePath + user + File.separator + str
							+ ".wav";

					// The mix uses the raw samples at full scale; the seek-bar volumes only affect
					// playback.
					new Thread() {
						public void run() {

							// The shorter track is looped over the longer one
							if (MaxLen == BgMusicData.length) {
								// Output index i walks the longer background track while j walks
								// the fetal track and jumps back to 44 at its end, so the
								// recording repeats without re-reading its header. Example:
								// background 1044 bytes, fetal 544 bytes: i takes the samples at
								// 44..998, j those at 44..542 and then restarts at 44. The last 44
								// bytes of the output stay zero.
								for (int i = 44, j = 44; i < MaxLen - 44; i += 2, j += 2) {
									if (j + 1 >= FetalMusicData.length) {
										j = 44;
									}

									// The 16-bit samples are added and the sum is clipped, so
									// 20000 + 20000 gives 32767.
									PutSample(MakeMusicData, i, GetSample(FetalMusicData, j) + GetSample(BgMusicData, i));
								}
							} else {
								// Here the fetal track is longer: i walks the fetal track and j
								// walks the background and wraps to 44. For example, fetal 1044
								// bytes and background 544 bytes: j restarts after its sample at
								// 542.
								for (int i = 44, j = 44; i < MaxLen - 44; i += 2, j += 2) {
									if (j + 1 >= BgMusicData.length) {
										j = 44;
									}

									PutSample(MakeMusicData, i, GetSample(FetalMusicData, i) + GetSample(BgMusicData, j));
								}
							}
							WriteByteArrayToFile(FileName, MakeMusicData);
							Log.d("FileName--FileName=", FileName);
							// The .af file is written next to the mix before the player screen
							// opens.
							SavePCMInfo(FileName);
							// The player opens once the mix and its .af are written.
							runOnUiThread(new Runnable() {
								public void run() {
									Intent resultIntent = new Intent();
									Bundle bun = new Bundle();
									bun.putString("save_path", FileName);
									resultIntent.putExtras(bun);
									resultIntent.setClass(KBCreateMusic.this, KBPlayMusic.class);
									startActivity(resultIntent);
								}
							});
						}
					}.start();
				} else {
					ShowCommandText("请选择播放曲目");
				}
	}

	/**
	 * Writes a five-byte side file named like the WAV but ending in ".af". OutputStream.write(int)
	 * keeps only the low 8 bits, so mPlayTime 300 is stored as 44. Errors are printed and leave
	 * the file missing or partial.
	 */
	public void SavePCMInfo(String filename) {
		File file = new File(filename.replace(".wav", ".af"));
		FileOutputStream os;
		try {
			os = new FileOutputStream(file);
			os.write(0);
			os.write(2);
			os.write(0);
			os.write(0);
			os.write(mPlayTime);
			os.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an input layout, then shows a confirm dialog; "确定" mixes with the current background
	 * track and "取消" does nothing.
	 */
	public void InputName() {
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.baby_name_input, null);
		EditText input = (EditText) layout
				.findViewById(R.id.baby_name_input_dialog);
		input.setHint("我家宝贝会唱歌");

		new AlertDialog.Builder(this)
				.setMessage("胎音文件制作")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// ReturnName is the background track set in onCreate or picked in
								// KBSelectFile.
								MakeFetalMusic(ReturnName, "");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
	}

	/**
	 * Prepares and starts the background player, shows its length, and in play-both mode starts
	 * the progress timer.
	 */
	private void StartPlayBgMusic(String SourcePath) {
		if (SourcePath == null) {
			SourcePath = FILEPATH + "/SoldeTra/local/摇篮曲-舒伯特.wav";
		}

		// When this file exists, the player keeps the source it was given in onCreate,
		// onActivityResult or onStop, and SourcePath is only checked here.
		File play = new File(SourcePath);
		if (!play.exists()) {
			SourcePath = FILEPATH + "/SoldeTra/local/摇篮曲-舒伯特.wav";
		}

		try {
			// The missing file is the player's source, so the fallback is set in its place.
			if (!play.exists()) {
				mMediaBgMusicPlayer.reset();
				mMediaBgMusicPlayer.setDataSource(SourcePath);
			}
			mMediaBgMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The background plays at its seek bar's volume, on the left channel only.
			mMediaBgMusicPlayer.setVolume(mBgMusicVoice, 0);
			mMediaBgMusicPlayer.setOnCompletionListener(this);
			// Exceptions from prepare are printed, and start still runs after them.
			mMediaBgMusicPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mMediaBgMusicPlayer.start();

		// Duration in milliseconds becomes whole seconds, then minutes and seconds: 95000 shows 1
		// and 35.
		float duration = mMediaBgMusicPlayer.getDuration();
		int time = (int) duration / 1000;

		String disptime = getString(R.string.record_running_time);
		disptime = String.format(disptime, time / 60, time % 60);
		Log.d(TAG, " time = " + time);
		mBgPlayTime.setText(disptime);
		// The end-time label shows the same length as the background label, because the background
		// track sets the length of play-both mode.
		mPlayEndTime.setText(disptime);
		if (mPlayTwoFlag) {
			// The progress bar counts milliseconds, matching the getCurrentPosition values that
			// the timer feeds it.
			mProBar.setMax(mMediaBgMusicPlayer.getDuration());
			// A timer left from an earlier play-both start is ended before the new one.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mProBar.setProgress(mMediaBgMusicPlayer
							.getCurrentPosition());
					mHand.sendEmptyMessage(UPDATE_UI);
				}
			};
			// Runs at once and then every 1000 ms, off the UI thread; the message lets UI() update
			// the label through mHand.
			mTimer.schedule(mTimerTask, 0, 1000);
		}
	}

	/**
	 * Falls back to mGetFetalFile when no file was picked and shows a toast if the file is
	 * missing. SourcePath is only checked for existence, because the player plays the source it
	 * already holds.
	 */
	private void StartPlayFetalMusic(String SourcePath) {
		if (SourcePath == null) {
			SourcePath = mGetFetalFile;
		}
		File play = new File(SourcePath);
		if (!play.exists()) {
			ShowCommandText("请选择播放曲目");
		} else {

			Log.d("StartPlayFetalMusic--fileName = ", SourcePath);
			// A press while the track is already playing changes nothing.
			if (mMediaFetalMusicPlayer == null
					|| !mMediaFetalMusicPlayer.isPlaying()) {
				try {
					mMediaFetalMusicPlayer.setOnCompletionListener(this);
					mMediaFetalMusicPlayer.prepare();
					// The fetal track plays at its seek bar's volume, on the right channel only.
					mMediaFetalMusicPlayer.setVolume(0, mFetalMusicVoice);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mMediaFetalMusicPlayer.start();

				float duration = mMediaFetalMusicPlayer.getDuration();
				int time = (int) duration / 1000;

				String disptime = getString(R.string.record_running_time);
				disptime = String.format(disptime, time / 60, time % 60);
				Log.d(TAG, " time = " + time);
				mFetalPlayTime.setText(disptime);

				if (mPlayTwoFlag) {
					// In play-both mode the recording repeats until the background track
					// completes.
					mMediaFetalMusicPlayer.setLooping(true);
				}
			}
		}
	}

	public void ShowCommandText(String t) {
		Toast.makeText(this, t, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only flags and icons are reset; the players are left as they are, so the next press goes
	 * through the full start path instead of resume.
	 */
	public void ReleaseMedia() {
		mFetalPlayPauseFlag = false;
		mFetalBtFlag = true;
		mPlayFetalMusic.setBackgroundResource(R.drawable.play_music);
		mBgPlayPauseFlag = false;
		mBgBtFlag = true;
		mPlayBgMusic.setBackgroundResource(R.drawable.play_music);
	}

	/**
	 * As in onActivityResult, reset() and the data sources set again leave both players to be
	 * prepared by the next play, and the flags say so.
	 */
	@Override
	protected void onStop() {
		// If the toggle was checked, unchecking it runs its listener, which pauses both players
		// and sets mPlayTwoPauseFlag. The next line clears that flag, so returning to the screen
		// restarts play-both instead of resuming it.
		mLisenerBt.setChecked(false);
		mPlayTwoPauseFlag = false;
		ReleaseMedia();
		// Only IOException is caught here; other exceptions from reset or setDataSource leave this
		// method.
		try {
			mMediaFetalMusicPlayer.reset();
			mMediaFetalMusicPlayer.setDataSource(mGetFetalFile);
			mMediaBgMusicPlayer.reset();
			mMediaBgMusicPlayer.setDataSource(ReturnName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	protected void onDestroy() {
		// The progress timer and its queued updates end before the players are released.
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		mHand.removeMessages(UPDATE_UI);
		if (mMediaFetalMusicPlayer != null) {
			mMediaFetalMusicPlayer.release();
			mMediaFetalMusicPlayer = null;
		}
		if (mMediaBgMusicPlayer != null) {
			mMediaBgMusicPlayer.release();
			mMediaBgMusicPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns the whole file as one array, or null when the name is null (after a toast) or the
	 * file cannot be opened or read.
	 */
	public byte[] ReadFileToByteArray(String fileName) {
		byte[] byteArray = null;
		Log.d("ReadFileToByteArray--fileName = ", String.valueOf(fileName));
		if (fileName == null) {
			ShowCommandText("请选择播放曲目");
		} else {
			File f = new File(fileName);
			// A missing file only has its exception printed; the FileInputStream below then
			// throws, and the catch leaves byteArray null.
			if (!f.exists()) {
				try {
					throw new FileNotFoundException(fileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			FileChannel channel = null;
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(f);
				channel = fs.getChannel();
				// The buffer is sized to the file, so a read fills it exactly.
				ByteBuffer byteBuffer = ByteBuffer.allocate((int) channel
						.size());
				Log.d("ReadFileToByteArray--(int)channel.size() = ", String
						.valueOf((int) channel.size()));
				// read returns 0 once the buffer is full and -1 at end of file, so the loop stops
				// in either case.
				while (channel.read(byteBuffer) > 0) {
					// do nothing
				}

				Log.d("ReadFileToByteArray--byteBuffer_len = ", String
						.valueOf(byteBuffer.array().length));
				// The backing array is returned directly, so its length equals the file size.
				byteArray = byteBuffer.array();

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (channel != null) {
						channel.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fs != null) {
						fs.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return byteArray;
	}

	/**
	 * Mode "rw" creates the file if needed and writes from offset 0 without truncating it, so an
	 * existing longer file keeps its old tail. Errors are printed only.
	 */
	public void WriteByteArrayToFile(String fileName, byte[] fileByte) {
		try (RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw")) {
			randomFile.write(fileByte);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recordings and the local tracks are 16-bit little-endian PCM, so the sample at byte i
	 * is data[i] (low) and data[i + 1] (high).
	 */
	private static int GetSample(byte[] data, int i) {
		// The high byte is left signed, so the result ranges from -32768 to 32767. For example,
		// bytes 0x10, 0xFF give 16 + (-256) = -240.
		return (data[i] & 0xff) | (data[i + 1] << 8);
	}

	// Stores the sample at byte i, clipped to the 16-bit range.
	private static void PutSample(byte[] data, int i, int sample) {
		// For example, -40000 is clipped to -32768 and stored as bytes 0x00, 0x80.
		sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
		data[i] = (byte) sample;
		data[i + 1] = (byte) (sample >> 8);
	}

	/**
	 * When the fetal track ends, its button returns to play, so the next press runs the full start
	 * path.
	 */
	@Override
	public void onCompletion(MediaPlayer media) {
		if (media == mMediaFetalMusicPlayer) {
			Log.d("onCompletion", "mMediaFetalMusicPlayer stop");
			mFetalPlayPauseFlag = false;
			mFetalBtFlag = true;
			mPlayFetalMusic.setBackgroundResource(R.drawable.play_music);
		} else {
			Log.d("onCompletion", "mPlayBgMusic stop");
			if (mPlayTwoFlag) {
				// When the background track ends in play-both mode, unchecking the toggle runs its
				// listener, which pauses both players, including the looping recording, and sets
				// mPlayTwoPauseFlag.
				mLisenerBt.setChecked(false);
				mPlayTwoFlag = false;
				// The progress timer stops with the background track, so the bar and label stay at
				// the last update.
				mTimer.cancel();
				mTimerTask.cancel();
			} else {
				mBgPlayPauseFlag = false;
				mBgBtFlag = true;
				mPlayBgMusic.setBackgroundResource(R.drawable.play_music);
			}
		}
	}
}
