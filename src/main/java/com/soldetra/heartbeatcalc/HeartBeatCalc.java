/*
 * Estimates a heart rate in beats per minute from 16-bit audio samples. start() runs a fixed
 * pipeline over shared fields: it resamples the clip to 8000 Hz while taking absolute values, then
 * smooths it with an integer first-order low-pass. It then scores every whole rate from 50 to 210
 * bpm by autocorrelation and picks the strongest rate within the mode's band. setSampleFrequency
 * and setSampleData must be called before start(); the getters then read the bpmRaw and bpmPrefer
 * results.
 */
package com.soldetra.heartbeatcalc;

/**
 * <p>
 * 用来计算心跳的计算库。
 * </p>
 * 
 */
public class HeartBeatCalc implements HeartBeat {

	/**期望的采样频率*/
	private static final int DESIRED_SAMPLING_FREQUENCY = 8000;
	/**普通模式的心跳最低值*/
	private static final int NORMAL_BPM_LOW = 50;
	/**普通模式的心跳最高值*/
	private static final int NORMAL_BPM_HIGH = 130;
	/**宝宝模式的心跳最低值*/
	private static final int BABY_BPM_LOW = 100;
	/**宝宝模式的心跳最高值*/
	private static final int BABY_BPM_HIGH = 210;
	/**平滑处理所需的因子*/
	private static final int SMOOTHING_FACTOR = 30;
	/**录音文件时长*/
	private static final int FILE_LENGTH = 4;
	
	/**采样频率*/
	private int Fs;
	/**心跳+噪音*/
	private short[] audio_s;
	/**将心跳提取成放电样子的的数据*/
	private long[] signal;
	/**根据频率对音频进行降频，对噪音进行处理后的数据长度*/
	private int length_mod;
	/**自相关处理*/
	private double[] autocorrelation;
	/**参考心跳值*/
	private int bpmStable;
	/**初始-低*/
	private int bpmLow;
	/**初始-高*/
	private int bpmHigh;
	/**原始心跳*/
	private int bpmRaw;
	/**偏好心跳*/
	private int bpmPrefer;
	/**平滑因子*/
	private int smoothing;
	/**工作模式，true为宝宝模式，false为正常模式*/
	private boolean mode = true;

	/**
	 * 构造器，负责设置工作模式
	 * @param mode boolean,宝宝模式与正常模式。
	 */
	public HeartBeatCalc(boolean mode) {
		// The bpm band is not set here; start() sets it through initialize().
		this.mode = mode;
	}
	/**
	 * 一系列的初始化工作
	 */
	private void initialize() {
		if (!mode) {
			bpmLow = NORMAL_BPM_LOW;
			bpmHigh = NORMAL_BPM_HIGH;
		} else {
			bpmLow = BABY_BPM_LOW;
			bpmHigh = BABY_BPM_HIGH;
		}
		smoothing = SMOOTHING_FACTOR;
	}
	/**
	 * <p>
	 * 把采样频率进行统一，目前采用的频率是8000HZ，并取采样值的绝对值。
	 * </p>
	 */
	private void downSamplerAndPowerLimiter() throws IllegalArgumentException {
		int n, m;
		// Step between source samples. For example, Fs 44100 gives d = 5.5125, so output sample 1
		// reads source sample 5.
		double d = (double) Fs / DESIRED_SAMPLING_FREQUENCY;
		// Integer division drops any partial second, and an Fs of zero throws ArithmeticException.
		// For example, 176400 samples at 44100 Hz give 32000 samples.
		length_mod = (audio_s.length / Fs) * DESIRED_SAMPLING_FREQUENCY;
		signal = new long[length_mod];
		for (n = 0; n < length_mod; n++) {
			m = (int) (n * d);
			signal[n] = Math.abs(audio_s[m]);
		}
	}

	/**
	 * <p>
	 * 降频处理后的数据，对噪音进行处理。
	 * </p>
	 * <p>
	 * 最简单的算法是用一阶低通滤波器来进行过滤。
	 * </p>
	 */
	private void lowpassFilter() {
		int n;
		for (n = 1; n < length_mod; n++) {
			// Integer form of y[n] = y[n-1] + (x[n] - y[n-1]) / 30, where the division truncates
			// toward zero. From 0 toward 100, the next value is 3.
			signal[n] = (signal[n] - signal[n - 1]) / smoothing + signal[n - 1];
		}
	}

	/**
	 * <p>
	 * 对提取后的数据进行自相关处理。
	 * </p>
	 * <p>
	 * 自相关后的数据中有最高值，该最高值的索引就是最终的心跳值所在。
	 * </p>
	 */
	private void autocorrelation() {
		int OFFSET = NORMAL_BPM_LOW;
		// One slot per whole bpm from 50 to 210, which is 161 slots, indexed as bpm - 50.
		autocorrelation = new double[BABY_BPM_HIGH-OFFSET+1];
		int n, m;
		int samplesPerMinute = 60 * DESIRED_SAMPLING_FREQUENCY;
		int n_mod;
		double sum_m;
		for (n = NORMAL_BPM_LOW; n <= BABY_BPM_HIGH; n++) {
			// The lag in samples for one beat at n bpm. For example, 120 bpm gives 480000 / 120 =
			// 4000 samples, which is half a second.
			n_mod = length_mod - Math.round(samplesPerMinute / n);
			sum_m = 0;
			for (m = 0; m < n_mod; m++) {
				// The second index equals m + lag, so each sample is multiplied by the sample one
				// beat later.
				sum_m += signal[m] * signal[length_mod - n_mod + m];
			}
			autocorrelation[n - OFFSET] = sum_m;
		}
	}

	/**
	 * <p>
	 * 计算过程，就两个部分，一是区间判定，二是计算最值。
	 * </p>
	 * <p>
	 * 在得到正式的心跳前用户通常会提供一个参考值，这样该心跳能更加精确一些。
	 * </p>
	 */
	private void heartBeatCalculator() {
		double max = 0;
		int OFFSET = 0;
		int n;
		/** 确定范围 */
		OFFSET = NORMAL_BPM_LOW;
		int low = bpmLow;
		int high = bpmHigh;
		// Walks high down while the score still rises toward the band's top edge, so the search
		// cannot settle on the edge of a rising tail.
		while ((high > low)
				&& (autocorrelation[high - OFFSET] > autocorrelation[high
						- OFFSET - 1])) {
			high--;
		}
		/** 获取心跳极值 */
		for (n = low; n <= high; n++) {
			// max starts at 0, so when all scores are 0, bpmRaw keeps its earlier value.
			if (autocorrelation[n - OFFSET] > max) {
				max = autocorrelation[n - OFFSET];
				bpmRaw = n;
			}
		}

		/** 计算过程就两个部分，一是区间判定，二是计算最值 */
		if (bpmStable != 0) {
			max = 0;
			// Searches bpmStable ± 10, clamped to 50..210. For example, a reference of 125
			// searches 115..135.
			OFFSET = bpmStable - 10;
			if (OFFSET < NORMAL_BPM_LOW)
				OFFSET = NORMAL_BPM_LOW;
			low = OFFSET;
			OFFSET = bpmStable + 10;
			if (OFFSET > BABY_BPM_HIGH)
				OFFSET = BABY_BPM_HIGH;
			high = OFFSET;
			/** 获取心跳极值 */
			for (n = low; n <= high; n++) {
				if (autocorrelation[n - NORMAL_BPM_LOW] > max) {
					max = autocorrelation[n - NORMAL_BPM_LOW];
					bpmPrefer = n;
				}
			}
		} else {
			// With no reference value, this repeats the raw search, so bpmPrefer equals bpmRaw.
			max = 0;
			OFFSET = NORMAL_BPM_LOW;
			low = bpmLow;
			high = bpmHigh;
			/** 确定范围 */
			while ((high > low)
					&& (autocorrelation[high - OFFSET] > autocorrelation[high
							- OFFSET - 1])) {
				high--;
			}
			/** 获取心跳极值 */
			for (n = low; n <= high; n++) {
				if (autocorrelation[n - OFFSET] > max) {
					max = autocorrelation[n - OFFSET];
					bpmPrefer = n;
				}
			}
		}
	}

	@Override
	public void setMode(boolean mode) {
		this.mode = mode;
		initialize();
	}

	@Override
	public void setSampleData(short[] data,int bpmStable) {
		// Cloned, so later changes to the caller's array do not affect a run.
		audio_s = data.clone();
		this.bpmStable = bpmStable;
	}

	@Override
	public void setSampleFrequency(int sampleFrequency) {
		Fs = sampleFrequency;
	}

	@Override
	public int getSampleFrequency() {
		return Fs;
	}

	@Override
	public void start() {
		// initialize() must run first because it sets the bpm band that heartBeatCalculator()
		// searches.
		initialize();
		downSamplerAndPowerLimiter();
		lowpassFilter();
		autocorrelation();
		heartBeatCalculator();
	}

	@Override
	public int getBpmRaw() {
		return bpmRaw;
	}

	@Override
	public int getBpmPrefer() {
		return bpmPrefer;
	}

	@Override
	public boolean getMode() {
		return mode;
	}
	
	@Override
	public int getRecordTime() {
		return FILE_LENGTH;
	}
}
