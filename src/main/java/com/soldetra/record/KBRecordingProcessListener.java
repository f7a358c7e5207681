package com.soldetra.record;

/**
 * Events of KBRecordingProcess. They come on the recording thread.
 */
public interface KBRecordingProcessListener {
	public void onJumpEvent();
	public void onReceiveBpmEvent(boolean mode, int bpm);
	public void onReceiveWaveFormDataEvent(float[] waveData, boolean[] tagData);
	public void onSDCardFullEvent();
}
