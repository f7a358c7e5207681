/*
 * Callback receiving each computed bpm together with the calculator's boolean mode.
 */
package com.soldetra.analysis;

public interface KBAnalysisDataListener 
{
    public void onBpmAnalyze(boolean mode, int bpm);
}
