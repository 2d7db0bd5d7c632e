/*
 * Pins Const.getMD5Str to the lowercase hex MD5 form that passwords are sent in.
 */
package com.zensavia.readingclub.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConstTest {

	@Test
	public void passwordsAreSentAsLowerCaseMd5() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Const.getMD5Str("123456"));
	}
}
