package com.soldetra.heartbeatcalc;

/**
 * 宝宝心宝的心跳计算库
 * 
 */
public interface HeartBeat {
	/**宝宝模式*/
	public static final boolean BABY_MODE = true;
	/**正常模式*/
	public static final boolean NORMAL_MODE = false;

	/**
	 * 设置数据的采样频率
	 * @param fs 数据采样的频率
	 */
	public void setSampleFrequency(int fs);

	/**
	 * 传入数据的必要参数
	 * @param data 要计算的数据
	 * @param bpmStable 经验值
	 */
	public void setSampleData(short[] data, int bpmStable);

	/**
	 * 获得采样频率
	 * @return 采样频率
	 */
	public int getSampleFrequency();
/**
 * 设置工作模式，正常模式/宝宝模式
 * @param mode boolean
 */
	public void setMode(boolean mode);
/**
 * 获得工作模式
 * @return boolean
 */
	public boolean getMode();
/**
 * 开始计算
 */
	public void start();
/**
 * 获得原始心跳值
 * @return 原始心跳
 */
	public int getBpmRaw();
/**
 * 获得偏好心跳值
 * @return 偏好心跳
 */
	public int getBpmPrefer();
	
	/**
	 * Returns the assumed recording length. HeartBeatCalc always returns 4 and does not derive it
	 * from the sample data or the frequency.
	 */
	public int getRecordTime();
}
