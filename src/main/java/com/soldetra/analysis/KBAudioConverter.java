/*
 * Converts a raw PCM file into a WAV file by writing the 44-byte header built by KBWaveFormatHdr
 * and then copying the PCM bytes after it unchanged. The String overloads reject empty paths and
 * delegate to the File overload; the two-argument overloads default to 8000 Hz, one channel and 16
 * bits. Each returns true on success and false when the source is missing or an I/O error occurs.
 */
package com.soldetra.analysis;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

// 音频格式转换
public class KBAudioConverter {

    private static final String TAG = "KBAudioConverter";

    // 写入wave头
    private static void writeWaveFileHeader(FileOutputStream fos,
            long waveSize, long pcmSize, long sampleRate, int channel, int bitsPerSample)
            throws IOException {
    	byte[] header;
        // format tag 1 = PCM
        KBWaveFormatHdr wave = new KBWaveFormatHdr(
                1, sampleRate, channel, bitsPerSample);
        // The format tag is always 1 here, so createPcmWavHdr returns a header rather than null.
        header = wave.createPcmWavHdr(waveSize, pcmSize);
        fos.write(header, 0, header.length);
    }

    /***************************************************************************
     * PcmToWave方法封装，需要先处理
     * 
     * @param src
     *            : 要转换的pcm文件
     * @param dest
     *            ：转换后wave文件要存放的文件名
     */
    public static boolean pcmToWave(File src, File dest, int sampleRate, int channel, int bitsPerSample) {
        // The source must exist; an existing destination is deleted and written again.
        if (src == null || dest == null || !src.exists()) {
            Log.d(TAG, "pcmToWave src=null or dest =null");
            return false;
        }
        if (dest.exists()) {
            Log.w(TAG, "Dest file(" + dest.getAbsolutePath() + ") is exit, and delete it");
            dest.delete();
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // 输出的录音为wav格式
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            // The RIFF size is the PCM size plus 36, the 44 header bytes minus the 8 taken by
            // "RIFF" and the size field: a 16000-byte PCM file gives 16036, with 16000 as the data
            // size.
            long fileSize = fis.getChannel().size();
            writeWaveFileHeader(fos, (36 + fileSize), fileSize, sampleRate, channel, bitsPerSample);
            // At the default 8000 Hz, mono, 16-bit format (16000 bytes per second), 320 bytes is
            // 20 ms of audio.
            byte[] buffer = new byte[320];
            boolean end = false;
            while (!end) {
                int len = fis.read(buffer);
                if (len == -1) {
                    end = true;
                    break;
                }
                fos.write(buffer, 0, len);
            }
            fis.close();
            fos.close();
        } catch (FileNotFoundException e) {
            // On failure any part of dest already written is left on disk.
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    // 默认采样率为8000，单声道，16bit
    public static boolean pcmToWave(File src, File dest) {
        return pcmToWave(src, dest, 8000, 1, 16);
    }
    
    // 默认采样率为8000，单声道，16bit
    public static boolean pcmToWave(String src, String dest) {
        return pcmToWave(src, dest, 8000, 1, 16);
    }
    
    public static boolean pcmToWave(String src, String dest, int sampleRate, int channel, int bitsPerSample) {
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            Log.d(TAG, "pcmToWave src=null or dest =null");
            return false;
        }
        
        File srcFile = new File(src);
        File destFile = new File(dest);
        return pcmToWave(srcFile, destFile, sampleRate, channel, bitsPerSample);
    }
}
