/*
 * Holds an ordered, growable list of int values with the same rules as the float collector:
 * out-of-range reads return 0 and out-of-range writes are ignored.
 */
package com.soldetra.data;

import java.util.Vector;

public class KBWaveDataCollector {
	private Vector<Integer> mList;
	
	public KBWaveDataCollector() {
		mList = new Vector<Integer>();
	}
	
	public void addData(int data) {
		mList.add(data);
	}
	
	public void clearData() {
		mList.clear();;
	}
	
	public int dataSize() {
		return mList.size();
	}
	
	public int getCurrentData(int index) {
		int ret = 0;
		if (index >= 0 && index < mList.size()) {
			ret = mList.get(index);
		}
		
		return ret;
	}
	
	public void setData(int index, int data) {
		if (index >= 0 && index < mList.size()) {
			mList.set(index, data);
		}
	}
}
