/*
 * Shows the user agreement by reading useragreement.html from the app assets and rendering it as
 * HTML text.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.BookUtils;

/**
 * 用户协议
 * 
 */
public class UseragreementActivity extends BaseBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useragreement);
		setTitle("用户协议");
		TextView tvIntro = (TextView) findViewById(R.id.tvIntro);
		// Because Error is caught as well as Exception, a failed read or render only logs and
		// leaves the text view as the layout defined it.
		try {
			tvIntro.setText(Html.fromHtml(BookUtils.getAssetString("useragreement.html", this)));
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

	}

}
