/*
 * Holds connection settings for a socket server, FTP uploads with separate image and audio
 * accounts, and web pages, as public static non-final fields that any code can reassign at run
 * time.
 */
package com.soldetra.utils;

public class KBConfiguration {
	public static String Socket_Host = "203.0.113.10";
	public static int Socket_Port = 5800;

	public static String FTP_Host = "203.0.113.10";
	public static int FTP_Port = 3417;
	public static String FTP_User = "ftp_image_user";
	public static String FTP_Pwd = "YOUR_FTP_PASSWORD";
	
	public static String FTP_Audio_User = "ftp_audio_user";
	public static String FTP_Audio_Pwd = "YOUR_FTP_PASSWORD";
	
	public static String FTP_Share = "http://203.0.113.10:8280/root/video_showAll.do?";
	
	public static String Web_Forget_Pwd = "http://portal.example/root/login_toLogin.do";
}
