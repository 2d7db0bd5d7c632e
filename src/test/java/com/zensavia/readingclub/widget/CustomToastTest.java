/*
 * Checks that CustomToast does not show the same text twice in a row but still shows a different
 * text. The main looper is idled after each call, and the toasts Robolectric recorded are then
 * counted.
 */
package com.zensavia.readingclub.widget;

import android.os.Looper;
import android.widget.TextView;

import com.zensavia.readingclub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

	@Test
	public void theSameTextIsNotShownAgainAtOnce() {
		CustomToast.showRightToast(RuntimeEnvironment.getApplication(), "添加成功");
		shadowOf(Looper.getMainLooper()).idle();
		CustomToast.showRightToast(RuntimeEnvironment.getApplication(), "添加成功");
		shadowOf(Looper.getMainLooper()).idle();
		CustomToast.showErrorToast(RuntimeEnvironment.getApplication(), "请求失败！");
		shadowOf(Looper.getMainLooper()).idle();

		// Three calls with one repeat in a row give two toasts.
		assertEquals(2, ShadowToast.shownToastCount());
		// The toast uses a custom view, whose toast_tv holds the latest text.
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_tv);
		assertEquals("请求失败！", text.getText().toString());
	}
}
