/*
 * Shows a fixed list of recommended books that arrives as a JSON array string in the launch
 * intent, with no network request. onCreate parses that string once, gives the rows to the adapter
 * and shows or hides the empty-state text. The bottom-load footer is hidden and onBottomLoad does
 * nothing, because the whole list is already present. A static reference to the running instance
 * is set in onCreate and cleared in onDestroy.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.SearchBooksAdapter1;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

//我喜欢这本书的人也读了
public class GuessYouLikeActivity extends BottomLoadActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
     */
    public static GuessYouLikeActivity guessYouLikeActivity;
    private TextView tvNoData;

    private String mLikeArrayJson = "";
    private SearchBooksAdapter1 mAdapter;

    /**
     * The extra key written here must match the one onCreate reads back.
     */
    public static void launch(Context cxt, String likeThisBookKidsAlsoLikeBookArrayJson) {
        Intent intent = new Intent(cxt, GuessYouLikeActivity.class);
        intent.putExtra("likeThisBookKidsAlsoLikeBookArrayJson", likeThisBookKidsAlsoLikeBookArrayJson);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_you_like);
        guessYouLikeActivity = this;
        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        } else {
            // getStringExtra returns null when the extra is missing, which replaces the ""
            // default; whatever jsonToList makes of that decides the empty-state branch below.
            mLikeArrayJson = intent.getStringExtra("likeThisBookKidsAlsoLikeBookArrayJson");
        }

        findViewById(R.id.title_left).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setVisibility(View.GONE);
        this.setTitle("猜你喜欢");//我喜欢这本书的人也读了

        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无图书");

        //设置listview
        mAdapter = new SearchBooksAdapter1();
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);
        // No paging here, so the load-more footer stays hidden.
        mLoadListView.hideBottomView();

        List<Map<String, Object>> datas = JsonUtil.jsonToList(mLikeArrayJson);
        // Rows are shown only when parsing yields at least one item; a null or empty result shows
        // the "no books" text instead.
        if (null != datas && datas.size() > 0) {
            tvNoData.setVisibility(View.GONE);
            mAdapter.setData(datas);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        guessYouLikeActivity = null;
        super.onDestroy();
    }

    /**
     * Left empty because all items came with the intent.
     */
    @Override
    public void onBottomLoad(ListView listView) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
        }
    }
}
