/*
 * Shows the screen for adding a book the user is reading now, offering four ways in: books at
 * home, scanning a book, previously read books, and search. Each row logs a TalkingData event and
 * then starts the matching activity, most of them for a result. When a started screen returns
 * RESULT_OK with the add-success flag, this screen closes itself. When a scan returns because the
 * camera was not allowed, it shows an alert dialog instead.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseReadedBooksActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.DialogUtil;
import com.tendcloud.tenddata.TCAgent;

/**
 * 添加搜索你所读过的书
 */
public class AddSearchReadBookActivity extends BaseBackActivity {
    /**
     * The three option rows are bound in onCreate and handled by this activity's onClick, keyed on
     * their view ids.
     */
    private LinearLayout llItem1;
    private LinearLayout llItem2;
    private LinearLayout llItem3;
    /**
     * Holds the live instance from onCreate until onDestroy clears it, so code outside can reach
     * this screen only while it exists.
     */
    public static AddSearchReadBookActivity addSearchReadBookActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addsearch_read_book);

        addSearchReadBookActivity=this;
        setTitle("添加在读的书");
        // This page-start label must match the one passed to onPageEnd in onDestroy so the
        // page-time pair lines up.
        TCAgent.onPageStart(activity, "添加最近在读的书");

        llItem1 = (LinearLayout) findViewById(R.id.llItem1);
        llItem2 = (LinearLayout) findViewById(R.id.llItem2);
        llItem3 = (LinearLayout) findViewById(R.id.llItem3);
        llItem1.setOnClickListener(this);
        llItem2.setOnClickListener(this);
        llItem3.setOnClickListener(this);
        findViewById(R.id.search_layout).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "添加最近在读的书");
        addSearchReadBookActivity = null;
        super.onDestroy();
    }

    /**
     * Calls the base handler first, then routes by view id; ids not listed fall through with no
     * extra action.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llItem1: {
                TCAgent.onEvent(activity, "添加读过的书","我家的书");
                ChooseBooksFromStoreActivity.launch(this, 51);
            }
            break;
            case R.id.llItem2: {
                TCAgent.onEvent(activity, "添加读过的书","扫描");
                TCAgent.onEvent(activity,"扫描","添加阅读记录");
                // The request code 18 and the prompt text go to the scan screen; its reply arrives
                // in onActivityResult.
                SweepCodeActivity.launch(this, 18,"扫描手边的书");
            }
            break;
            case R.id.llItem3: {
                TCAgent.onEvent(activity, "添加读过的书","已读书");
                ChooseReadedBooksActivity.launch(activity, AddSearchBookListActivity.CODE_HAS_READED);
            }
            break;
            case R.id.search_layout:

                TCAgent.onEvent(activity, "添加读过的书","搜索");
                SearchReadedBookActivity.launch(activity, 51);
                break;

            case R.id.iv_back:
                finish();
                break;
        }
    }
    /**
     * Only RESULT_OK replies are examined, and data may be null, so each branch checks it before
     * reading extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){

            // The success flag wins: if it is set the screen finishes and the camera check is
            // skipped, whatever the request code.
            if(data != null && data.getBooleanExtra("isaddreadedsuccess",false)){
                finish();
            }
            else     if (requestCode == MyConfig.REQUEST_SWEEPCODE && data != null
                    && data.getIntExtra("DisallowedCamera", 0) == 1){
                DialogUtil.showAlertDialog(activity);
            }
        }

    }
}
