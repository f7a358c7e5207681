/*
 * Estimates a heart rate in bpm from 16-bit PCM audio and reports it to two listeners. Samples go
 * into a ring buffer twice the length of the analysis window (HeartBeat record time times sample
 * rate); once a full window of loud enough audio has gathered, the newest window goes to
 * HeartBeat, and resultModifier checks its raw and preferred bpm against a 16-entry history and
 * the recent display values. Each inputData call reports a bpm, 0 while not ready, to the analysis
 * listener, and when the start flag is set also appends it to a sliding float array sent to the
 * wave listener. Both listeners must be set before data arrives.
 */
package com.soldetra.analysis;

import android.util.Log;

import com.soldetra.heartbeatcalc.HeartBeat;
import com.soldetra.heartbeatcalc.HeartBeatFactory;

public class KBWaveFromData {

    private static final String TAG = "KBWaveFromData";
    /**
     * Size of the raw bpm history that resultModifier votes over.
     */
    private static final int RES_MOD_LEN = 16;

	/**
	 * Sliding display history of reported bpm values, sized by readlength; mWaveFromOffset counts
	 * values appended and keeps growing past the array length.
	 */
	private float[] mWaveFromData = null;
    private int mWaveFromOffset = 0;
	private KBWaveFromDataListener mWaveFromDataListener = null;
    private KBAnalysisDataListener mAnalysisDataListener;
    private short[] mData;
    private int mDataLength = 0;
    private int mDataBufferLength = 0;
    /**
     * Next write index in the mData ring buffer.
     */
    private int wp = 0;
    private int mSampleFrequency = 0;
    private int bpmStable = 0;
    /**
     * Circular history of raw bpm values; resultModCounter is the next slot to overwrite.
     */
    private int[] resultMod = new int[RES_MOD_LEN];
    private int resultModCounter = 0;
    private boolean mStartFlag = false;
    private HeartBeat mHeartBeat = HeartBeatFactory.create();

    /**
     * Samples received since the last reset, capped near 17 windows: with mDataLength 1000 it
     * stops growing at 17000, which keeps it from overflowing.
     */
    private int initializingTracker;
    /**
     * Tolerance base for resultModifier: 5 gives an offsetLimit of (int) 11.0 = 11.
     */
    private static float mOffsetValue = 5f;

    public static float getOffsetValue() 
    {
        return mOffsetValue;
    }

    public KBWaveFromData(int readlength, int frequency, int msPerSample,
			boolean ispregnant) {
    	// The mode is set before getRecordTime is read for the window size.
    	mHeartBeat.setMode(ispregnant);
        mWaveFromData = new float[readlength];
        // If getRecordTime returned 4 at 8000 Hz, the window would be 32000 samples and the ring
        // 64000.
        mDataLength = mHeartBeat.getRecordTime() * frequency;
        mSampleFrequency = frequency;
        mDataBufferLength = mDataLength * 2;
        mData = new short[mDataBufferLength];
        initializingTracker = 0;
        wp = 0;
        mWaveFromOffset = 0;
        this.mHeartBeat.setSampleFrequency(mSampleFrequency);
    }

    public void setWaveFromDataListener(KBWaveFromDataListener listener) {
        mWaveFromDataListener = listener;
    }
    
    public void setAnalyzeDataListener(KBAnalysisDataListener listener)
    {
        mAnalysisDataListener = listener;
    }

    public void inputData(byte[] data, boolean bstart, int readlength) {
    	// The start flag is stored even when the data turns out to be invalid.
    	mStartFlag = bstart;
        if (data == null || data.length == 0) {
            Log.w(TAG, "Input data array is inavlid");
            return;
        }
        
        // Bytes are paired little-endian; a trailing odd byte is ignored.
        short[] buffer = new short[data.length / 2];
        for (int i = 0; i < data.length / 2; i++) {
            // The high byte keeps its sign and the low byte is masked: bytes 0x34, 0x12 give
            // 0x1234, and 0x00, 0xFF give -256.
            short val = data[i * 2 + 1];
            val = (short)(val << 8);
            val = (short)(val | (data[i * 2] & 0xff));
            buffer[i] = val;
        }
        inputData(buffer);
    }

    public void inputData(short[] data) {
        int bpm;

        int i = 0;
        for (i = 0; i < data.length; i++) {
            // Once wp wraps, the newest samples overwrite the oldest.
            mData[wp++] = data[i];
            if (initializingTracker / mDataLength <= RES_MOD_LEN) {
                initializingTracker++;
            }
            if (wp >= mDataBufferLength) {

                wp = 0;
            }
        }
        // detect the wave is static point
        // set initializingTracker = 0 for restart calculate bpm
        double signalPower = 0;
        // check the sum of squares (signal power) of the newest data
        for (i = 0; i < data.length; i++) {
            signalPower += data[i] * data[i];
        }
        // A chunk whose sum of squares is below 5,000,000 counts as silence and resets the
        // tracker, so a full window of sound must gather again: 320 samples of ±100 sum to
        // 3,200,000 and reset it.
        if (signalPower < Math.pow(10, 6) * 5) {
            initializingTracker = 0;
        }

        if (initializingTracker >= mDataLength) {
            // read the newest mDataLength samples from the ring buffer
            int rp = wp - mDataLength;
            if (rp < 0) {
                rp += mDataBufferLength;
            }
            short[] window = new short[mDataLength];

            int j;
            for (j = 0; j < mDataLength; j++) {
                window[j] = mData[rp++];
                if (rp >= mDataBufferLength) {
                    rp = 0;
                }
            }
            this.mHeartBeat.setSampleData(window, bpmStable);
            this.mHeartBeat.start();

            // While the tracker is below 9 windows, one extra raw bpm goes into the history per
            // call, so it fills faster at first.
            if (initializingTracker / mDataLength <= RES_MOD_LEN / 2) {
                this.mHeartBeat.getBpmPrefer();
                resultMod[resultModCounter++] = this.mHeartBeat.getBpmRaw();
                if (resultModCounter >= RES_MOD_LEN) {
                    resultModCounter = 0;
                }
            }
            // resultModifier stores one more raw bpm in the history before voting.
            bpm = resultModifier();
        } else {
            bpm = 0;
        }

        // Called on every input chunk, with bpm 0 until a full window is available.
        mAnalysisDataListener.onBpmAnalyze(mHeartBeat.getMode(), bpm);

        if (mStartFlag) {
            // Once the array is full, the oldest value is shifted out and the new bpm is written
            // at the end.
            if (mWaveFromOffset >= mWaveFromData.length) {
                System.arraycopy(mWaveFromData, 1, mWaveFromData, 0,
                        mWaveFromData.length - 1);
                mWaveFromData[mWaveFromData.length - 1] = bpm;
            } else {
                mWaveFromData[mWaveFromOffset] = bpm;
            }
            mWaveFromDataListener.onWaveFromData(mWaveFromData, null);
            mWaveFromOffset++;
        }
    }

    /*
     * Returns the raw bpm when it agrees with most recent results, otherwise
     * the preferred bpm if it matches enough recent wave values, else 0.
     */
    private int resultModifier() {
        int matchCounter = 0;
        int startPt = 0;
        int offsetLimit = 0;
        int tolerateCounter = 8;
        int searchLimit = 20;
        int bpmPref = 0;
        int bpm = this.mHeartBeat.getBpmRaw();
        // With the default offset value of 5 this is 11, so values within 10 bpm count as matches.
        offsetLimit = (int) ((mOffsetValue * 2.2));

        bpmPref = this.mHeartBeat.getBpmPrefer();
        resultMod[resultModCounter++] = bpm;
        if (resultModCounter >= RES_MOD_LEN) {
            resultModCounter = 0;
        }
        // The entry just stored always matches itself; zero-filled slots count too until the
        // history fills.
        for (int i = 0; i < RES_MOD_LEN; i++) {
            if ((bpm - resultMod[i]) < offsetLimit
                    && (bpm - resultMod[i]) > -offsetLimit) {
                matchCounter++;
            }
        }
        // More than 12.8 matches means at least 13 of 16 agree, and then the raw bpm is returned.
        if (!(matchCounter > (RES_MOD_LEN * 0.8))) {
            // When the display array is full, the scan starts at its last slot; otherwise it
            // starts at mWaveFromOffset.
            if (mWaveFromOffset >= mWaveFromData.length) {
                matchCounter = 0;
                startPt = mWaveFromData.length - 1;
                // Up to 20 slots are checked backward and index 0 is never checked; bpmPref is
                // returned as soon as 8 of them lie within the limit.
                for (int j = 0; j < searchLimit; j++) {
                    if (startPt > 0) {
                        if ((mWaveFromData[startPt] - bpmPref) < offsetLimit
                                && (mWaveFromData[startPt] - bpmPref) > -offsetLimit) {
                            matchCounter++;
                        }
                        startPt--;
                    } else {
                        break;
                    }
                    if (matchCounter >= tolerateCounter) {
                        return bpmPref;
                    }
                }
                return 0;
            } else {
                // This index is below the array length here, so it is always valid.
                startPt = mWaveFromOffset;
                matchCounter = 0;
                for (int j = 0; j < searchLimit; j++) {
                    if (startPt > 0) {
                        if ((mWaveFromData[startPt] - bpmPref) < offsetLimit
                                && (mWaveFromData[startPt] - bpmPref) > -offsetLimit) {
                            matchCounter++;
                        }
                        startPt--;
                    } else {
                        break;
                    }
                    if (matchCounter >= tolerateCounter) {
                        return bpmPref;
                    }
                }
                return 0;
            }
        }
        return bpm;
    }
}
