/*
 * Static helpers for per-user storage folders, date arithmetic and file sharing. getAudioPath and
 * getPicturePath build folders under external storage only while it is mounted, then call
 * checkDirectory, which creates a missing folder and runs FirstRun to seed defaults in KBConfig.
 * The week and day counters parse a yyyy-MM-dd due date, step back ten months to a start date and
 * count whole days from there to now, while daysBetween counts from now to a date. The two share
 * methods send a file to one fixed external app through an explicit-component SEND intent.
 */
package com.soldetra.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.soldetra.config.KBConfig;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class KBCommonUtils {
    private static final String TAG = "KBCommonUtils";

    public static final String QUESTION_FIELD = "question";
    public static final String ANSWER_FIELD = "answer";

    /**
     * A null or empty path is skipped; File.delete reports failure by returning false, which is
     * dropped here, so a missing file or non-empty folder is left without notice.
     */
    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            file.delete();
        }
    }

    /**
     * Returns null when external storage is not mounted; otherwise <storage
     * root>/SoldeTra/Audio/<login user>, created on demand, so each logged-in user gets a separate
     * folder.
     */
    public static String getAudioPath() {
        String audio = null;
        String path = getExternalStoragePath();
        if (path == null || path.length() == 0) {
            Log.d(TAG, "getAudioPath path is null");
        } else {
            String userName = KBConfig.getLoginUser();
            audio = path + File.separator + "SoldeTra" + File.separator + "Audio" + File.separator + userName;
            checkDirectory(audio);
        }
        return audio;
    }

    /**
     * Same layout as getAudioPath but under a Picture folder, and likewise null when storage is
     * not mounted.
     */
    public static String getPicturePath() {
        String photo = null;
        String path = getExternalStoragePath();
        if (path == null || path.length() == 0) {
            Log.d(TAG, "getAudioPath path is null");
        } else {
            String userName = KBConfig.getLoginUser();
            photo = path + File.separator + "SoldeTra" + File.separator + "Picture" + File.separator + userName;
            checkDirectory(photo);
        }
        return photo;
    }

    /**
     * Does nothing unless storage is mounted. The audio and picture folders each run FirstRun when
     * missing; it only fills settings that are not stored yet.
     */
    public static void checkDirectory(String path) {
        if (path == null || path.length() == 0) {
            Log.d(TAG, "checkDirectory dir is null");
            return;
        }
        // Nothing is created on unmounted storage, so FirstRun waits until a later call finds
        // storage mounted and the folder still missing.
        if (isExternalStorageWriteable()) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
                // A missing directory is treated as the first run: store default settings
                FirstRun();
            }
        }
    }

    public static void FirstRun() {
        Log.d(TAG, "first run");

        // Only a setting not yet stored takes its default, so a due date or baby name the user
        // gave survives a folder made later (a new login user's folders, say).
        if (KBConfig.getDueDate() == null) KBConfig.setDueDate("2015-8-05");
        if (KBConfig.getBabyName() == null) KBConfig.setBabyName("Kitty");
        if (KBConfig.getNextDueDate() == null) KBConfig.setNextDueDate("2100-1-1");
    }

    /**
     * Null unless storage is mounted, which is the case both path builders test for before
     * appending their folders.
     */
    public static String getExternalStoragePath() {
        String path = null;
        if (isExternalStorageWriteable()) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount and every other state give false.
     */
    public static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Whole weeks since a start date ten months before the given yyyy-MM-dd date, or 0 for null or
     * unparseable input; for example 100 days since the start gives 100 / 7 = 14.
     */
    public static int getPassedWeeks(String intime) {
        int days = 0;
        if (intime != null) {
            Calendar cal = Calendar.getInstance();

            // Now must be read before setTime below replaces the calendar's time.
            long time1 = cal.getTimeInMillis();
            Log.d(TAG, "Time1:" + cal.toString());

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                cal.setTime(simpleDateFormat.parse(intime));

                // Start date is taken as ten months before the due date
                cal.add(Calendar.MONTH, -10);
                Log.d(TAG, "Time2:" + cal.toString());
            } catch (ParseException e) {
                e.printStackTrace();
                return days;
            }
            long time2 = cal.getTimeInMillis();
            // Integer division drops any partial day, and if now is still before the start date
            // the count comes out negative.
            long between_days = (time1 - time2) / (1000 * 3600 * 24);
            Log.d(TAG, "time1=" + time1 + "time2=" + time2 + "between_days=" + between_days);
            days = Integer.parseInt(String.valueOf(between_days));

            days = days / 7;
        }
        return days;
    }

    /**
     * Same day count as getPassedWeeks but returns the remainder: 100 days gives 100 % 7 = 2, so
     * the pair reads as 14 weeks and 2 days.
     */
    public static int getPassedDaysInWeek(String intime) {
        int days = 0;
        if (intime != null) {
            Calendar cal = Calendar.getInstance();

            long time1 = cal.getTimeInMillis();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                cal.setTime(simpleDateFormat.parse(intime));

                cal.add(Calendar.MONTH, -10);
            } catch (ParseException e) {
                e.printStackTrace();
                return days;
            }
            long time2 = cal.getTimeInMillis();
            long between_days = (time1 - time2) / (1000 * 3600 * 24);
            days = Integer.parseInt(String.valueOf(between_days));

            // With a negative day count Java's remainder is negative too, for example -9 % 7 = -2.
            days = days % 7;
        }
        return days;
    }

    /**
     * Days from now to the given yyyy-MM-dd date, positive for the future; null or unparseable
     * input gives 0.
     */
    public static int daysBetween(String date) {
        int days = 0;
        if (date != null) {
            Calendar cal = Calendar.getInstance();

            long time1 = cal.getTimeInMillis();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                cal.setTime(simpleDateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                return days;
            }
            long time2 = cal.getTimeInMillis();
            long between_time = time2 - time1;

            // The parsed date is midnight, so today's date normally lands here and gives -1, where
            // plain truncation would have given 0.
            if (between_time < 0 && between_time > -1000 * 3600 * 24) {
                days = -1;
            } else {
                // Truncates toward zero: 1.5 days ahead gives 1, and 1.5 days behind gives -1, the
                // same result as the same-day case.
                long between_days = (between_time) / (1000 * 3600 * 24);
                days = Integer.parseInt(String.valueOf(between_days));
            }
        }
        return days;
    }

    /**
     * An empty or null format falls back to yyyyMMddHHmmss, and a fileTime of zero or less formats
     * the current time, so getTimeString(0, null) gives a 14-digit timestamp of now.
     */
    public static String getTimeString(long fileTime, String format) {
        SimpleDateFormat simpleDateFormat = null;
        if (TextUtils.isEmpty(format)) {
            simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            simpleDateFormat = new SimpleDateFormat(format);
        }

        Date date;
        if (fileTime > 0) {
            date = new Date(fileTime);
        } else {
            date = new Date();
        }

        return simpleDateFormat.format(date);
    }

    public static void shareToFriend(Activity context, File file) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_TEXT, "测试微信");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(intent);
    }

    public static void shareToTimeLine(Activity context, File file) {
        Intent intent = new Intent();
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType("image/*");
        context.startActivity(intent);
    }
}
