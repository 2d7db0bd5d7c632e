/*
 * Shows one state of a reading-report entry screen, chosen from a JSON string passed in the
 * launching intent. onCreate parses that string into mReportInfo and binds the views, then
 * createView tests three flags in a fixed order and shows the first matching message. If all three
 * are non-zero, it shows a wrapped list of child name tags built by createMoreChild. Tapping a tag
 * opens ReadingReportActivity for that child's pk.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.DetailaTagHandler;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class ReadingTransitActivity extends BaseBackActivity {
	private TextView tvBefore, tvResult;// 提示信息
	private Map<String, Object> mReportInfo;
	private LinearLayout llMoreChild, llChild;

	/**
	 * 阅读报告过渡界面
	 * 
	 * @param cxt
	 * @param readingReportInfo 相关信息
	 */
	public static void launch(Context cxt, String readingReportInfo) {
		// The extra key must match the one onCreate reads back; the caller passes the report JSON
		// as a raw string.
		Intent intent = new Intent(cxt, ReadingTransitActivity.class);
		intent.putExtra("readingReportInfo", readingReportInfo);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_transit);
		setTitle("阅读报告");
		String readingReportInfo = getIntent().getStringExtra("readingReportInfo");
		// Parsing must happen before createView, which reads every flag from this map.
		mReportInfo = JsonUtil.jsonToMap(readingReportInfo);
		tvBefore = (TextView) findViewById(R.id.tvBefore);
		tvResult = (TextView) findViewById(R.id.tvResult);
		llMoreChild = (LinearLayout) findViewById(R.id.llMoreChild);
		llChild = (LinearLayout) findViewById(R.id.llChild);
		createView();
	}

	private void createView() {
		// All three areas start hidden so that only the branch chosen below becomes visible.
		tvResult.setVisibility(View.GONE);
		tvBefore.setVisibility(View.GONE);
		llMoreChild.setVisibility(View.GONE);
		// The checks run in order and the first zero flag wins, so the before-activity hint shows
		// even when a report already exists.
		if (JsonUtil.getItemInt(mReportInfo, "isDuringTheActivity") == 0) {
			tvBefore.setVisibility(View.VISIBLE);
			tvBefore.setText(Html.fromHtml(
					"在2017年12月31日之前标记这一年孩子读过的书，为孩子生成2017年度阅读报告。 <detaila>(活动详情)</detaila>", null, new DetailaTagHandler(this)));
			tvBefore.setClickable(true);
			// Without a movement method, clickable spans in the parsed text would not receive
			// taps.
			tvBefore.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (JsonUtil.getItemInt(mReportInfo, "generateReadingReport") == 0) {
			tvResult.setVisibility(View.VISIBLE);
			tvResult.setText("很遗憾，因为你没有在小书虫留下孩子2017年的阅读记录，暂无阅读报告。");
		} else if (JsonUtil.getItemInt(mReportInfo, "isGeneratedReadingReport") == 0) {
			tvResult.setVisibility(View.VISIBLE);
			tvResult.setText("阅读报告还在生成中，请耐心等待…");
		} else {
			String childArrayJson = JsonUtil.getItemString(mReportInfo, "childArrayJson");
			List<Map<String, Object>> listChild = JsonUtil.jsonToList(childArrayJson);
			// Only this branch builds child tags, and it rebuilds llChild from scratch.
			createMoreChild(listChild);
			llMoreChild.setVisibility(View.VISIBLE);
		}
	}

	// 拥有多个孩子
	private void createMoreChild(List<Map<String, Object>> childs) {
		llChild.removeAllViews();
		int len;
		// A null list counts as zero children, so the loop is skipped, rowLL stays null and the
		// final guard adds no row.
		if (childs != null) {
			len = childs.size();
		} else {
			len = 0;
		}
		// Usable row width is the screen width minus 30dp.
		int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(30);
		int w = 0;
		LinearLayout rowLL = null;

		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// One params object is shared by every row and every tag, so they all get the same
		// margins.
		params.leftMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);

		for (int i = 0; i < len; i += 1) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			}
			Map<String, Object> map = childs.get(i);

			TextView tagItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item, null);
			tagItem.setTextColor(getResources().getColor(R.color.black));

			String strName = JsonUtil.getItemString(map, "name");
			int tagId = JsonUtil.getItemInt(map, "pk");
			tagItem.setText(strName);
			tagItem.setTag(tagId + "");
			tagItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click only acts when ExitUtil reports this activity as the current page.
					if (ExitUtil.getInstance().isCurrentPage(activity)) {
						TextView viwTag = (TextView) v;
						// The child's pk was stored as a string tag and is parsed back to an int
						// here.
						String strTag = viwTag.getTag().toString();
						ReadingReportActivity.launch(activity, Integer.parseInt(strTag));
					}
				}
			});

			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(strName, 0, strName.length(), paint);

			// Each tag costs its text width plus 25dp. For example, with 25dp = 50px, screenW =
			// 600 and text widths 200, 200 and 100, w goes 250, 500, then 650. The third tag
			// starts a new row with w reset to 150.
			w = w + width + DipUtil.getIntDip(25);
			// The child-count test keeps an over-wide first tag in its own row instead of pushing
			// an empty row.
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + DipUtil.getIntDip(25);
				llChild.addView(rowLL, params);
				rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		// Adds the last, partly filled row, which the loop never adds itself.
		if (rowLL != null) {
			llChild.addView(rowLL, params);
		}
	}
}
