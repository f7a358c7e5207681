package com.soldetra.heartbeatcalc;

/**
 * <p>
 * 此类为生产心跳计算类的工厂类。
 * </p>
 * 
 */
public class HeartBeatFactory {
	/**
	 * <b>产生宝宝模式或正常模式的心跳生产对象。</b>
	 * @param mode 工作模式，宝宝模式或者正常模式
	 * @return HeartBeatCalc
	 */
	synchronized static public HeartBeat create(boolean mode) {
		// Each call returns a new, independent calculator.
		return new HeartBeatCalc(mode);
	}
/**
 * <b>产生宝宝模式默认工作模式的心跳生产对象。</b>
 * @return HeartBeatCalc
 */
	public static HeartBeat create() {
		// The default is baby mode.
		return create(true);
	}
}
