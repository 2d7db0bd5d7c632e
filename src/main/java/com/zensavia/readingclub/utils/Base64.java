package com.zensavia.readingclub.utils;

/**
 * Base64 text from the server ("J" of a compressed reply) to bytes.
 */
public class Base64 {

	/**
	 * No bytes for text that is no Base64, such as the plain count some replies hold where a caller
	 * decodes J anyway: MessageGZIP then reads no data from it.
	 */
	public static byte[] decode(String text) {
		try {
			return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
