package com.zensavia.readingclub.utils;

/**
 * Base64 text from the server ("J" of a compressed reply) to bytes.
 */
public class Base64 {

	public static byte[] decode(String text) {
		return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
	}
}
