/*
 * Shows how a book's ratings are spread across score levels. launch packs the book name, the total
 * rating count and a JSON string of score entries into the intent, and onCreate reads them back,
 * fills the header and passes the JSON to bindScoreDetail. That method makes two passes over the
 * parsed list: the first finds the largest count, and the second inflates one bar row per entry,
 * with the bar width scaled against that maximum and the label showing the entry's percent. The
 * analytics agent gets page start and end calls in onCreate and onDestroy under the same page
 * name.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class BookInfoScoreDetailActivity extends BaseBackActivity {
    private LinearLayout llTags;
    private String bookName;
    private String scoreData;

    /**
     * scoreData is a JSON array whose items carry the name, count and percent fields read in
     * bindScoreDetail.
     */
    public static void launch(Context cxt, String bookName, int totalCount, String scoreData) {
        Intent intent = new Intent(cxt, BookInfoScoreDetailActivity.class);
        intent.putExtra("bookName", bookName);
        intent.putExtra("scoreData", scoreData);
        intent.putExtra("totalCount", totalCount);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_info_tags);
        setTitle("评价分布");
        TCAgent.onPageStart(activity, "评价分布");
        bookName = getIntent().getStringExtra("bookName");
        scoreData = getIntent().getStringExtra("scoreData");
        TextView tvBookName = (TextView) findViewById(R.id.tvBookName);
        TextView tvPublishInfo = (TextView) findViewById(R.id.tvPublishInfo);
        tvBookName.setText(bookName);
        // A missing totalCount extra reads as 0, so the header shows "0人评价".
        tvPublishInfo.setText(String.format("%d人评价", getIntent().getIntExtra("totalCount", 0)));
        // The left padding is a fifth of the screen width minus 17dp in pixels. For example, a
        // 1080px-wide screen at density 3 gives 216 - 51 = 165px.
        tvPublishInfo.setPadding(DipUtil.getScreenWidth()/5 - SystemUtils.dipToPixel(activity, 17), 0, 0, 0);
        tvPublishInfo.setTextColor(getResources().getColor(R.color.text_deep_gray));
        tvPublishInfo.setTextSize(15f);
        llTags = (LinearLayout) findViewById(R.id.llTags);
        llTags.setVisibility(View.VISIBLE);
        bindScoreDetail(scoreData);
    }

    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "评价分布");
        super.onDestroy();
    }

    private void bindScoreDetail(String ratings) {
        List<Map<String, Object>> listScores = JsonUtil.jsonToList(ratings);
        // Old rows are cleared first so they do not stack up if the method is called again.
        llTags.removeAllViews();
        int maxCount = 0;
        // The longest bar is 150dp wide, and every other bar is scaled against it.
        int maxWidth = SystemUtils.dipToPixel(activity, 150);
        // The first pass finds the largest count, so the most-rated entry fills maxWidth.
        for (Map<String, Object> map : listScores) {
            int count = JsonUtil.getItemInt(map, "count");
            if (count > maxCount) {
                maxCount = count;
            }
        }
        for (Map<String, Object> item : listScores) {
            LinearLayout rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.bar_chart_new, null);
            TextView tvTitle = (TextView) rowLL.findViewById(R.id.barTitle);
            View vHas = rowLL.findViewById(R.id.vHas);
            TextView tvNum = (TextView) rowLL.findViewById(R.id.barNum);
            tvTitle.setText(JsonUtil.getItemString(item, "name"));
            int count = JsonUtil.getItemInt(item, "count");
            // Multiplying before dividing keeps integer precision. With maxWidth 450px and
            // maxCount 40, a count of 10 gives 10*450/40 = 112px. If every count is 0, the guard
            // skips the division and all bars get width 0.
            int width = maxCount > 0 ? count * maxWidth / maxCount : 0;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHas
                    .getLayoutParams();
            lp.width = width;
            vHas.setLayoutParams(lp);
            String strPercent = JsonUtil.getItemString(item, "percent");
            // An empty percent shows "0.0%". Otherwise the value is parsed and formatted to one
            // decimal, so "33.333" shows "33.3%". The %% in the format yields a literal percent
            // sign.
            tvNum.setText(String.format("%s%%", TextUtils.isEmpty(strPercent) ? "0.0" : StringUtil.double2StringFormat(Double.parseDouble(strPercent), "###0.0")));
            llTags.addView(rowLL);
        }
    }
}
