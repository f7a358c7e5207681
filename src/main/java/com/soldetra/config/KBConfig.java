/*
 * Gives typed, named access to the app's persisted settings: activation, modes, notification
 * flags, pregnancy dates, baby details, login details and device ID. Each getter and setter
 * forwards one fixed key to KBSpreferences, so every value lives in one shared preferences file
 * and nothing is cached here. KBSpreferences.initPreferences must run before any setter, because
 * setters edit the shared store directly; getters called earlier just return the default of their
 * type. Each key is read and written with one value type, so SharedPreferences never meets a
 * stored type other than the one asked for.
 */
package com.soldetra.config;

public class KBConfig {
	/**
	 * These strings are the keys under which values are saved on the device; changing one leaves
	 * values saved under the old key unread, so the getter returns its default.
	 */
	private static final String ACTIVATION_FLAG = "activation_flag";
	private static final String ACTIVATION_TIME = "activation_time";
	private static final String ACTIVE_NUM  = "active_num";
	private static final String ADULT_FLAG = "adult_flag";
	private static final String AUTO_BACKUP_FLAG = "auto_backup_flag";
	private static final String BABY_NOTIFY_FLAG = "baby_notify_flag";
	private static final String BROADCAST_FLAG = "broadcast_flag";
	private static final String DEVELOPMENT_FLAG  = "development_flag";
	private static final String MAMA_NOTIFY_FLAG = "mama_notify_flag";
	private static final String LAST_RECORD_TIME_FLAG = "last_rec_time_flag";
	private static final String BIRTHDAY_DATE = "birthday_date";
	private static final String ANTENATEL_NUM = "antenatel_num";
	private static final String REGISTER_STATUS = "reg_status";
	private static final String DUE_DATE = "due_date";
	private static final String NEXT_DUE_DATE = "next_due_date";
	private static final String BABY_NAME = "baby_name";
    private static final String BABY_MODE = "baby_mode";
    private static final String LOGIN_REMEMBER = "login_remember";
    private static final String LOGIN_USER_NAME = "login_user";
    private static final String LOGIN_USER_PWD = "login_pwd";
    private static final String UNIQUE_CODE = "unique_code";
    private static final String FLIGHT_MODE = "flight_mode";
    
	/**
	 * Returns false both when the flag was never set and when preferences are not initialized yet.
	 */
	public static boolean getActivation() {
		return KBSpreferences.getBooleanValue(ACTIVATION_FLAG);
	}
	
	/**
	 * Returns null if no activation time has been saved or preferences are not initialized; the
	 * string comes back exactly as it was given to setActivationTime.
	 */
	public static String getActivationTime() {
		return KBSpreferences.getStringValue(ACTIVATION_TIME);
	}
	
	public static String getActiveNum() {
		return KBSpreferences.getStringValue(ACTIVE_NUM);
	}
	
	public static boolean getAdultMode() {
		return KBSpreferences.getBooleanValue(ADULT_FLAG);
	}
	
	public static boolean getAutoBackupMode() {
		return KBSpreferences.getBooleanValue(AUTO_BACKUP_FLAG);
	}
	
	public static String getBirthday() {
		return KBSpreferences.getStringValue(BIRTHDAY_DATE);
	}
	
	public static boolean getBroadCastMode() {
		return KBSpreferences.getBooleanValue(BROADCAST_FLAG);
	}
	
	/**
	 * Stored as an int rather than a boolean; the Integer from KBSpreferences is unboxed and
	 * defaults to 0.
	 */
	public static int getDevelopmentMode() {
		return KBSpreferences.getIntegerValue(DEVELOPMENT_FLAG);
	}
	
	public static String getDueDate() {
		return KBSpreferences.getStringValue(DUE_DATE);	
	}
	
	public static boolean getFlightModeFlag() {
		return KBSpreferences.getBooleanValue(FLIGHT_MODE);
	}
	
	/**
	 * Read as a long with default 0, so a missing value and a saved 0 read the same.
	 */
	public static long getLastRecordTime() {
		return KBSpreferences.getLongValue(LAST_RECORD_TIME_FLAG);
	}
	
	public static boolean getMixBabyNoNotifyFlag() {
		return KBSpreferences.getBooleanValue(BABY_NOTIFY_FLAG);
	}
	
	public static boolean getMixMamaNoNotifyFlag() {
		return KBSpreferences.getBooleanValue(MAMA_NOTIFY_FLAG);
	}
	
	public static boolean getRegistrationStatus() {
		return KBSpreferences.getBooleanValue(REGISTER_STATUS);
	}
	
    public static String getBabyName() {
        return KBSpreferences.getStringValue(BABY_NAME);
    }
    
    /**
     * Defaults to 0 when unset; the key must stay paired with the int type used by
     * setAntenatelNum.
     */
    public static int getAntenatelNum() {
		return KBSpreferences.getIntegerValue(ANTENATEL_NUM);
	}

	public static boolean getBabyMode() {
		return KBSpreferences.getBooleanValue(BABY_MODE);
	}

	public static boolean getLoginRem() {
		return KBSpreferences.getBooleanValue(LOGIN_REMEMBER);
	}

	public static String getLoginUser() {
	    return KBSpreferences.getStringValue(LOGIN_USER_NAME);
	}

	public static String getLoginPwd() {
		return KBSpreferences.getStringValue(LOGIN_USER_PWD);
	}

	public static String getDeviceID() {
		return KBSpreferences.getStringValue(UNIQUE_CODE);
	}

	public static String getNextDueDate() {
		return KBSpreferences.getStringValue(NEXT_DUE_DATE);
	}

	/**
	 * Like every setter here, this writes synchronously through commit before returning, so a
	 * getter called right after sees the new value.
	 */
	public static void setActivation(boolean value) {
		KBSpreferences.setBooleanValue(ACTIVATION_FLAG, value);
	}
	
	public static void setActivationTime(String value) {
		KBSpreferences.setStringValue(ACTIVATION_TIME, value);
	}
	
	public static void setActiveNum(String value) {
		KBSpreferences.setStringValue(ACTIVE_NUM, value);
	}
	
	public static void setAdultMode(boolean value) {
		KBSpreferences.setBooleanValue(ADULT_FLAG, value);
	}
	
	public static void setAutoBackupMode(boolean value) {
		KBSpreferences.setBooleanValue(AUTO_BACKUP_FLAG, value);
	}
	
	public static void setBirthday(String value) {
		KBSpreferences.setStringValue(BIRTHDAY_DATE, value);
	}
	
	public static void setBroadCastMode(boolean value) {
		KBSpreferences.setBooleanValue(BROADCAST_FLAG, value);
	}
	
	public static void setDevelopmentMode(int value) {
		KBSpreferences.setIntegerValue(DEVELOPMENT_FLAG, value);
	}
	
	/**
	 * Dates are stored as free-form strings and no format is checked here, so readers must agree
	 * on the format used by whoever calls this.
	 */
	public static void setDueDate(String value) {		
		KBSpreferences.setStringValue(DUE_DATE, value);
	}
	
	public static void setFlightModeFlag(boolean value) {
		KBSpreferences.setBooleanValue(FLIGHT_MODE, value);
	}
	
	/**
	 * Must be written as a long, matching getLastRecordTime; storing an int under the same key
	 * would make the long read fail with a ClassCastException.
	 */
	public static void setLastRecordTime(long value) {
		KBSpreferences.setLongValue(LAST_RECORD_TIME_FLAG, value);
	}
	
	public static void setMixBabyNoNotifyFlag(boolean value) {
		KBSpreferences.setBooleanValue(BABY_NOTIFY_FLAG, value);
	}
	
	public static void setMixMamaNoNotifyFlag(boolean value) {
		KBSpreferences.setBooleanValue(MAMA_NOTIFY_FLAG, value);
	}
	
	public static void setRegistrationStatus(boolean value) {
		KBSpreferences.setBooleanValue(REGISTER_STATUS, value);
	}
	
	public static void setBabyName(String value) {
		KBSpreferences.setStringValue(BABY_NAME, value);
	}
	
	public static void setAntenatelNum(int value) {
		KBSpreferences.setIntegerValue(ANTENATEL_NUM, value);;
	}
	
	public static void setBabyMode(boolean value) {
		KBSpreferences.setBooleanValue(BABY_MODE, value);
	}
	
	/**
	 * Only records the flag; the user name and password are kept separately by setLoginUser and
	 * setLoginPwd.
	 */
	public static void setLoginRem(boolean value) {
		KBSpreferences.setBooleanValue(LOGIN_REMEMBER, value);
	}
	
	public static void setLoginUser(String value) {
		KBSpreferences.setStringValue(LOGIN_USER_NAME, value);
	}
	
	public static void setLoginPwd(String value) {
		KBSpreferences.setStringValue(LOGIN_USER_PWD, value);
	}

	public static void setDeviceID(String value) {
		KBSpreferences.setStringValue(UNIQUE_CODE, value);
	}

	public static void setNextDueDate(String value) {
		KBSpreferences.setStringValue(NEXT_DUE_DATE, value);
	}
}
