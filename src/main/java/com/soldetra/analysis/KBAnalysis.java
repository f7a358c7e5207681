/*
 * Picks a bpm range for KBAnalysisCore by mode, 180 to 100 for BABY and 130 to 50 for ADULT, and
 * passes listener changes on to that core.
 */
package com.soldetra.analysis;

import android.util.Log;

public class KBAnalysis 
{
    public static final String TAG = "KBAnalysis";
    
    private KBAnalysisCore mAnalysisCore;

    public static enum AnalysisMode {
        BABY, // 婴儿
        ADULT, // 成人
    }

    public KBAnalysis(AnalysisMode mode)
    {
        this(mode, null);
    }
    
    public KBAnalysis(AnalysisMode mode, KBAnalysisDataListener listener)
    {
		if (mode == AnalysisMode.BABY) {
            mAnalysisCore = new KBAnalysisCore(180, 100, listener);
		} else if (mode == AnalysisMode.ADULT) {
            mAnalysisCore = new KBAnalysisCore(130, 50, listener);
		} else {
			// Only a null mode reaches this branch; mAnalysisCore then stays null and
			// setAnalyzeDataListener does nothing.
			Log.d(TAG, "Mode is invalid!");
		}
    }
    
    public void setAnalyzeDataListener(KBAnalysisDataListener listener)
    {
    	if (mAnalysisCore != null) {
            mAnalysisCore.setAnalysisDataListener(listener);
    	}
    }
    
    public int preProcessPcm(byte[] inData, byte[] outData)
    {
    	int ret = 0;
        if (inData == null || inData.length == 0
                || outData == null || outData.length == 0) {
            Log.d(TAG, "Input param is invalid");
            // Returns -1 for a null or empty array on either side; otherwise returns 0 and leaves
            // outData as it was.
            return -1;
        }
    	return ret;
    }

}
