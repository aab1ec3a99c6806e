package com.mobile.bizo.common;

public class SignatureUtils {

	/** The request signature: HashUtils' hash of data (null when hashing is unavailable). */
	public static String hash(String data) {
		return HashUtils.hash(data);
	}
}
