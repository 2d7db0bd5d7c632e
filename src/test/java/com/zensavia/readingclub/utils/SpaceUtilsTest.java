/*
 * Checks SpaceUtils.createChildData. Given a JSON array of children and a limit, it adds at most
 * that many TextViews to the layout, each showing the child's birth year with a drawable on its
 * left.
 */
package com.zensavia.readingclub.utils;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SpaceUtilsTest {

	@Test
	public void childrenShowTheirBirthYearWithTheirZodiacUpToTheLimit() {
		LinearLayout ll = new LinearLayout(RuntimeEnvironment.getApplication());

		SpaceUtils.createChildData(ll, "[{\"birthday\":\"2015-06-01\",\"daughterOrSon\":1,\"zodiac\":8},"
				+ "{\"birthday\":\"2012-01-01\",\"daughterOrSon\":0,\"zodiac\":5},"
				+ "{\"birthday\":\"2010-01-01\",\"daughterOrSon\":0,\"zodiac\":3}]", 2);

		// Three children with a limit of 2 give two views, so the third is dropped.
		assertEquals(2, ll.getChildCount());
		TextView first = (TextView) ll.getChildAt(0);
		// Only the year part of "2015-06-01" is shown.
		assertEquals("2015", first.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable.
		assertNotNull(first.getCompoundDrawables()[0]);
	}
}
