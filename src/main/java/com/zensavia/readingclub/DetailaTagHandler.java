/*
 * Makes the text between detaila tags in Html output clickable. The opening tag records the output
 * length in mStart, and the closing tag spans from there to the end of the output. A click sends
 * an ACTION_VIEW intent for the fixed page through the activity given at construction.
 */
package com.zensavia.readingclub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import org.xml.sax.XMLReader;

/**
 * Html 中 &lt;detaila&gt;…&lt;/detaila&gt; 标签的处理：标签内的文字可点击，打开活动详情页
 */
public class DetailaTagHandler implements Html.TagHandler {
	private static final String DETAIL_URL = "http://www.readingclub.example:83/web/readingreport2017.aspx";

	private Activity mActivity;
	private int mStart;

	public DetailaTagHandler(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!"detaila".equalsIgnoreCase(tag)) {
			return;
		}
		// Tags do not nest: a second opening tag before a close overwrites mStart.
		if (opening) {
			mStart = output.length();
		} else {
			output.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DETAIL_URL)));
				}
			}, mStart, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
