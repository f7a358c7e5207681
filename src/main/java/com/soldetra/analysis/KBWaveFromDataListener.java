package com.soldetra.analysis;

/**
 * Receives the bpm display array from KBWaveFromData, which passes null for the boolean array.
 */
public interface KBWaveFromDataListener {
    public void onWaveFromData(float[] waveData, boolean[] waveTmpData);
    public void onWaveFormPeak();
}
