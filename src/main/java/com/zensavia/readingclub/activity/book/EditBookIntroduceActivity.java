/*
 * Lets the user edit a book introduction and hand it back to the caller. launch passes the current
 * text as "content". The confirm button returns the trimmed text under the same key with
 * RESULT_OK, while the back button, or confirming an empty text, just finishes.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.config.MyConfig;

public class EditBookIntroduceActivity extends BaseBackActivity {
    private EditText tvIntro;

    public static void launch(Activity activity, String intro){
        Intent intent = new Intent(activity, EditBookIntroduceActivity.class);
        intent.putExtra("content", intro);
        activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mHaveTitleView = false;
        setContentView(R.layout.activity_edit_book_introduce);
        tvIntro = (EditText) findViewById(R.id.tvIntro);

        String intro = getIntent().getStringExtra("content");
        // The selection call that follows reads intro.length(), so the "content" extra has to be
        // present.
        tvIntro.setText(intro);
        //光标默认放在最后
        tvIntro.setSelection(intro.length());
        findViewById(R.id.title_left).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                hideSoftInput(tvIntro);
                finish();
                break;
            case R.id.title_right_tv:
				//提交数据，返回上个布局 修改
                confirm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground, not only on the two
        // buttons.
        hideSoftInput(tvIntro);
    }

    private void confirm(){
        hideSoftInput(tvIntro);

        String intro = tvIntro.getText().toString().trim();
        // An empty trimmed text finishes without setResult, so the caller receives RESULT_CANCELED
        // and no content.
        if (TextUtils.isEmpty(intro)) {
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra("content", intro);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
