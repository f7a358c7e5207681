/*
 * Describes one saved recording by its file name, date label, rate, type, pregnancy week and day,
 * and play time. A record is built either from a file name alone and then filled by parse, which
 * reads the name's timestamp prefix and the companion .af file, or directly from known values.
 * DeleteFile removes the whole group of files that share the name's prefix in the audio directory.
 * The class is Serializable so records can be passed around as a whole.
 */
package com.soldetra.data;

import android.util.Log;

import com.soldetra.utils.KBCommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/***********************************************************************
 * SYNOPSIS:    管理记录数据
***********************************************************************/
public class KBHistoryRecordData implements Serializable {
	private static String TAG = "KBHistoryRecordData";
	private String mFileName = null;
	private String mTime = null;
	private String mTimeInfo = null;
	private String mWeeksTime = null;
	private String mSrcType;
	/**
	 * Filled by parse from the first two bytes of the .af file, so each stays in 0..255, or is -1
	 * if the file is shorter.
	 */
	private int mRate = 0;
	private int mType = 0;
	private int mPlayTime = 0;//音频播放时间
	
	public KBHistoryRecordData(String name) {
		// Every occurrence of wav becomes pcm, so 20151024160813.wav is stored as
		// 20151024160813.pcm, the name the other methods derive the companion files from.
		mFileName = name.replace("wav", "pcm");
	}
	
	/***********************************************************************
	 * SYNOPSIS:    根据给定的属性创建记录
	 *
	 * ARGUMENTS:
	 *     name: 录音文件名，
	 *     命名前缀根据时间戳产生， 例如：20151024133840
	 *     对应的保存文件包括：
	 *     20151024160813.af
	 *     20151024160813.fl
	 *     20151024160813.pcm
	 *     20151024160813.tl
	 *     20151024160813.wav
	 ***********************************************************************/
	public KBHistoryRecordData(String name, String month_day, String week_day
			                  , int rate, int type) {
		// The name is kept as given, so DeleteFile and parse only find the companion files if it
		// ends in .pcm.
		mFileName = name;
		mTime = month_day;
		mTimeInfo = week_day;
		mRate = rate;
		mType = type;		
	}
	
	/***********************************************************************
	 * SYNOPSIS:    删除当前记录的文件
	 * @return false 删除的数据为空
	 ***********************************************************************/
	public boolean DeleteFile() {
		boolean ret = false;
		
		if (mFileName == null || mFileName.isEmpty()) {
			return ret;
		}
		// Each companion file is found by swapping the .pcm suffix; if the name has no .pcm,
		// replace changes nothing and the same file is tried each time.
		File file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName);
        if (file.exists()) {
            file.delete();
        }
        
        file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName.replace(".pcm", ".wav"));
        if (file.exists()) {
            file.delete();
        }
        
        file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName.replace(".pcm", ".af"));
        if (file.exists()) {
            file.delete();
        }
        
        file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName.replace(".pcm", ".fl"));
        if (file.exists()) {
            file.delete();
        }
        
        file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName.replace(".pcm", ".tl"));
        if (file.exists()) {
            file.delete();
        }		
                
		// True whenever the name is non-empty, whether or not any file existed or was deleted; the
		// results of File.delete are not checked.
		ret = true;
		return ret;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    解析
	 ***********************************************************************/
	public boolean parse() {
		boolean ret = false;
		
		if (mFileName == null || mFileName.isEmpty()) {
			return ret;
		}
		
		// For 20151024160813.pcm, lastIndexOf gives 14, so the first 14 characters form the
		// timestamp; a name with no dot gives -1 and substring throws, which none of the catch
		// blocks handle.
		String dstr = mFileName.substring(0, Math.min(14, mFileName.lastIndexOf('.')));
		
		SimpleDateFormat sdfSource;
		try {
			sdfSource = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = sdfSource.parse(dstr);
			
			SimpleDateFormat sdfDay = new SimpleDateFormat("dd/MM");
			// For the example above this yields 24/10; mTime is set even when the .af file is
			// missing and parse returns false.
			mTime = sdfDay.format(date);
			
			// 打开保存录音信息的文件
			File file = new File(KBCommonUtils.getAudioPath() + File.separator + mFileName.replace(".pcm", ".af"));
			if (file.exists()) {
				FileInputStream fi = new FileInputStream(file);
				// Each read returns a single byte as 0..255, or -1 past the end, in the fixed
				// order rate, type, week, day, play time.
				mRate = fi.read();
				mType = fi.read();
				int week = fi.read();
				int day  = fi.read();
				mWeeksTime = week + "周";
				// Bytes 3 and 2 give 3周 and 3周2天.
				mTimeInfo = week + "周" + day + "天";
				mPlayTime = fi.read();
				Log.d(TAG, "parse  mPlayTime = " + mPlayTime + " mType " +  mType );
				fi.close();
                ret = true;
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
        }
		
		// A timestamp that does not parse returns false before the .af file is opened.
		return ret;
	}
	
	public String GetWeeksTime() {
		return mWeeksTime;
	}
	
	public int GetPlayTime() {
		return mPlayTime;
		
	}
	
	public String GetSrcType() {
		return mSrcType;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置音频文件的名称
	 ***********************************************************************/
	public void setFileName(String name) {
		mFileName = name;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取音频文件名称
	 ***********************************************************************/
	public String getFileName() {
		return mFileName;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置类型
	 ***********************************************************************/
	public void setType(int type) {
		mType = type;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取类型
	 ***********************************************************************/
	public int getType() {
		return mType;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置记录的rate值
	 ***********************************************************************/
	public void setRate(int rate) {
		mRate = rate;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取记录的rate值
	 ***********************************************************************/
	public int getRate() {
		return mRate;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置音频文件的时间
	 ***********************************************************************/
	public void setTime(String time) {
		mTime = time;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取音频文件的时间
	 ***********************************************************************/
	public String getTime() {
		return mTime;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    设置时间的信息，比如3周2天
	 ***********************************************************************/
	public void setTimeInfo(String timeInfo) {
		mTimeInfo = timeInfo;
	}
	
	/***********************************************************************
	 * SYNOPSIS:    获取时间的信息，比如3周2天
	 ***********************************************************************/
	public String getTimeInfo() {
		return mTimeInfo;
	}
}
