/*
 * Keeps an ordered, growable list of float values that callers append to, read and overwrite by
 * position, and clear.
 */
package com.soldetra.data;

import java.util.Vector;

/***********************************************************************
 * SYNOPSIS:    收集实数列表数据
***********************************************************************/

public class KBFloatDataCollector {
	/**
	 * Vector synchronizes each single call, but a size check followed by get or set is two calls
	 * and is not atomic as a pair.
	 */
	private Vector<Float> mList;
	
	public KBFloatDataCollector() {
		mList = new Vector<Float>();
	}
	
	/***********************************************************************
	 * SYNOPSIS:    添加数据
	 ***********************************************************************/
	public void addData(float data) {
		mList.add(data);
	}
	
	/***********************************************************************
	 * SYNOPSIS:    清空数据队列
	 ***********************************************************************/
	public void clearData() {
		mList.clear();;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取数据队列当前的容量
	 ***********************************************************************/
	public int dataSize() {
		return mList.size();
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取当前数据
	 * @param index	 获取当前index指向的数据
	 ***********************************************************************/
	public float getCurrentData(int index) {
		// An out-of-range index returns 0, which looks the same as a stored 0; for example, index
		// 3 on a 3-item list gives 0.
		float ret = 0;
		if (index >= 0 && index < mList.size()) {
			ret = mList.get(index);
		}
		
		return ret;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置当前数据
	 * @param index	修改当前index的数据
	 * @param data	数据
	 ***********************************************************************/
	public void setData(int index, float data) {
		// Only replaces existing slots; an out-of-range index is silently ignored, so new values
		// must go through addData.
		if (index >= 0 && index < mList.size()) {
			mList.set(index, data);
		}
	}
}
