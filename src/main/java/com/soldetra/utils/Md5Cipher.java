package com.soldetra.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Cipher {

	/**
	 * MD5 of the password as 32 lowercase hex digits (UTF-8 bytes), the form the server compares.
	 */
	public static String encrypt(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
