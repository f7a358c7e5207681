package com.soldetra.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.soldetra.analysis.KBAnalysisDataListener;
import com.soldetra.analysis.KBWaveFromData;
import com.soldetra.analysis.KBWaveFromDataListener;
import com.soldetra.utils.KBCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the mic (the doppler on the headset jack) at 8000 Hz mono 16 bit on its own thread. Every
 * chunk goes to KBWaveFromData, whose bpm and chart events are handed on to the listener, and,
 * between startWriteFile and stopWriteFile, is appended to a .pcm file named after its start time.
 */
public class KBRecordingProcess implements KBAnalysisDataListener, KBWaveFromDataListener {

	private static final String TAG = "KBRecordingProcess";

	public static final int SAMPLE_RATE = 8000;
	/** 1000 samples (125 ms) per chunk, the chunk KBWaveFromData's quiet test is sized for. */
	private static final int READ_BYTES = 2000;
	/** Screen pixels per chart point; KBRecordWaveView draws the points from 100 px in. */
	private static final int CHART_PIXELS_PER_POINT = 2;

	private int mChartLength;
	private KBRecordingProcessListener mListener = null;

	private AudioRecord mAudioRecord = null;
	private Thread mThread = null;
	private volatile boolean mListening = false;
	private volatile boolean mChartFlag = false;
	private KBWaveFromData mWaveFromData = null;

	private final Object mFileLock = new Object();
	private FileOutputStream mWriteStream = null;
	private File mWriteFile = null;
	private long mWriteFileStartTime = 0;
	private long mWriteBytes = 0;

	public KBRecordingProcess(Context context, int screenWidth) {
		mChartLength = Math.max(2, (screenWidth - 100) / CHART_PIXELS_PER_POINT);
	}

	public void setRecordingProcessListener(KBRecordingProcessListener listener) {
		mListener = listener;
	}

	/**
	 * Starts reading the mic; bpm events flow from now on, the chart only after startAudioRecord.
	 */
	public void StartListenHeartNum(boolean babyMode) {
		if (mListening) {
			return;
		}
		mWaveFromData = new KBWaveFromData(mChartLength, SAMPLE_RATE, 1000 * READ_BYTES / 2 / SAMPLE_RATE, babyMode);
		mWaveFromData.setAnalyzeDataListener(this);
		mWaveFromData.setWaveFromDataListener(this);

		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), READ_BYTES * 2);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mAudioRecord.startRecording();
		mListening = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, TAG);
		mThread.start();
	}

	private void readLoop() {
		byte[] buffer = new byte[READ_BYTES];
		while (mListening) {
			int len = mAudioRecord.read(buffer, 0, READ_BYTES);
			if (len <= 0) {
				Log.d(TAG, "read " + len);
				continue;
			}
			writeData(buffer, len);
			byte[] chunk = buffer;
			if (len < READ_BYTES) {
				chunk = new byte[len];
				System.arraycopy(buffer, 0, chunk, 0, len);
			}
			mWaveFromData.inputData(chunk, mChartFlag, len);
		}
	}

	private void writeData(byte[] data, int len) {
		boolean full = false;
		synchronized (mFileLock) {
			if (mWriteStream != null) {
				try {
					mWriteStream.write(data, 0, len);
					mWriteBytes += len;
				} catch (IOException e) {
					e.printStackTrace();
					closeWriteStream();
					full = true;
				}
			}
		}
		if (full && mListener != null) {
			mListener.onSDCardFullEvent();
		}
	}

	/**
	 * Opens a new yyyyMMddHHmmss.pcm in the user's audio folder; PCM is appended from then on.
	 */
	public void startWriteFile() {
		boolean full = false;
		synchronized (mFileLock) {
			closeWriteStream();
			String path = KBCommonUtils.getAudioPath();
			String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".pcm";
			mWriteBytes = 0;
			try {
				if (path == null) {
					throw new IOException("no external storage");
				}
				mWriteFile = new File(path, name);
				mWriteStream = new FileOutputStream(mWriteFile);
				mWriteFileStartTime = System.currentTimeMillis();
				Log.d(TAG, "startWriteFile " + mWriteFile.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
				mWriteStream = null;
				full = true;
			}
		}
		if (full && mListener != null) {
			mListener.onSDCardFullEvent();
		}
	}

	/** Chart on: KBWaveFromData fills and hands on its chart array. */
	public void startAudioRecord(boolean babyMode) {
		mChartFlag = true;
	}

	public void stopAudioRecord() {
		mChartFlag = false;
	}

	public void stopWriteFile() {
		synchronized (mFileLock) {
			closeWriteStream();
			mWriteFileStartTime = 0;
		}
	}

	private void closeWriteStream() {
		if (mWriteStream != null) {
			try {
				mWriteStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mWriteStream = null;
		}
	}

	/** Stops the reading thread and frees the mic. */
	public void destroyAudioRecord() {
		mListening = false;
		if (mThread != null) {
			try {
				mThread.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
		if (mAudioRecord != null) {
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	/** System time the write file was started, 0 while no file is being written. */
	public long getWriteFileStartTime() {
		return mWriteFileStartTime;
	}

	public File getWriteFile() {
		return mWriteFile;
	}

	/** Milliseconds of audio in the write file. */
	public long getWriteFileTimeLen() {
		return mWriteBytes * 1000 / (SAMPLE_RATE * 2);
	}

	@Override
	public void onBpmAnalyze(boolean mode, int bpm) {
		if (mListener != null) {
			mListener.onReceiveBpmEvent(mode, bpm);
		}
	}

	@Override
	public void onWaveFromData(float[] waveData, boolean[] tagData) {
		if (mListener != null) {
			mListener.onReceiveWaveFormDataEvent(waveData, tagData);
		}
	}

	@Override
	public void onWaveFormPeak() {
		if (mListener != null) {
			mListener.onJumpEvent();
		}
	}
}
