/*
 * Presents a search box and four ways to add a book to a children's booklist. Each way opens
 * another screen tagged with AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST, except the scanner,
 * which gets a fixed request type and prompt. onActivityResult closes this screen when a child
 * screen reports a successful add, and shows an alert when the scanner reports the camera was
 * disallowed. A static reference to the live instance is set in onCreate and cleared in onDestroy.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseReadedBooksActivity;
import com.zensavia.readingclub.activity.tabreading.SearchReadedBookActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.DialogUtil;

public class AddBookWithChildrenBooklistActivity extends BaseBackActivity {


    private LinearLayout llItem1, llItem2, llItem3, llItem4;

    /**
     * Static handle to the live instance. It is null whenever no instance is alive.
     */
    public static AddBookWithChildrenBooklistActivity addBookWithChildrenBooklistActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbook_with_childrenbooklist);

        addBookWithChildrenBooklistActivity=this;

        setTitle("添加图书");
        llItem1 = (LinearLayout) findViewById(R.id.llItem1);
        llItem2 = (LinearLayout) findViewById(R.id.llItem2);
        llItem3 = (LinearLayout) findViewById(R.id.llItem3);
        llItem4 = (LinearLayout) findViewById(R.id.llItem4);

        llItem1.setOnClickListener(this);
        llItem2.setOnClickListener(this);
        llItem3.setOnClickListener(this);
        llItem4.setOnClickListener(this);
        findViewById(R.id.search_layout).setOnClickListener(this);
        // The back button's listener is this activity; onClick finishes the screen for it.
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        addBookWithChildrenBooklistActivity = null;
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this switch routes it. iv_back finishes the
        // screen here as well.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.search_layout:
                // Search is tagged with the children-booklist code so the search screen knows
                // where the picked book goes.
                SearchReadedBookActivity.launch(activity, AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.llItem1:
                ChooseBooksFromStoreActivity.launch(this, AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST);

                break;

            case R.id.llItem2:
                // The scanner receives a fixed request type and prompt text instead of the
                // children-booklist code.
                SweepCodeActivity.launch(this, 31, "扫描手边的书");
                break;

            case R.id.llItem3:
                ChooseReadedBooksActivity.launch(activity, AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST);
                break;
            case R.id.llItem4:
                // Opens the screen for writing in a book by hand, with the same children-booklist
                // tag.
                UBLSelectBookWithWriteActivity.launch(this, AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are acted on; a cancelled child screen leaves this screen open.
        if (resultCode == Activity.RESULT_OK) {
            // Any child screen that returns isaddreadedsuccess true closes this screen as well, so
            // the user lands back on the booklist.
            if (data.getBooleanExtra("isaddreadedsuccess", false)) {
                finish();
            } else if (requestCode == MyConfig.REQUEST_SWEEPCODE) {
                // When the scanner returns DisallowedCamera 1, an alert dialog is shown instead of
                // closing.
                if (data != null && data.getIntExtra("DisallowedCamera", 0) == 1) {
                    DialogUtil.showAlertDialog(activity);
                }
            }
        }
    }

}
