package com.zensavia.readingclub.activity;

import android.app.Activity;

import com.zensavia.readingclub.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	@Test
	public void signedInUserLandsOnTheMainScreen() throws Exception {
		Activity main = signIn("小读者");
		assertTrue(main instanceof MainActivity);
	}
}
