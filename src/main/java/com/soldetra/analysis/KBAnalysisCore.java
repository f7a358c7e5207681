/*
 * Keeps the listener that receives bpm results; each constructor ends in the three-argument one,
 * and the no-argument form passes 180 and 100 with no listener.
 */
package com.soldetra.analysis;

public class KBAnalysisCore
{
    @SuppressWarnings("unused")
    private static final String TAG = "KBAnalysisCore";
    
    private KBAnalysisDataListener mListener;
    
    public KBAnalysisCore()
    {
        this(180, 100, null);
    }

    public KBAnalysisCore(int maxBpm, int minBpm)
    {
        this(maxBpm, minBpm, null);
    }
    
    public KBAnalysisCore(int maxBpm, int minBpm, KBAnalysisDataListener listener)
    {
        setAnalysisDataListener(listener);
    }
    
    public void setAnalysisDataListener(KBAnalysisDataListener listener)
    {
        mListener = listener;
    }
    
    public int processPcm(byte[] inData, byte[] outData)
    {
        return 0;
    }

}
