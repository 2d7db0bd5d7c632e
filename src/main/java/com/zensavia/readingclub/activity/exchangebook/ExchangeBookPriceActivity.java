/*
 * Lets the user edit an intended price, a shipping fee and a condition tag for a book exchange,
 * then hands the values back to the publish screen. launch passes the current values as intent
 * extras, and onCreate copies them into fields, fills the two edit boxes and highlights the
 * matching tag. Each tag click stores that tag's label in recency and restyles the tags. Confirm
 * turns both boxes into doubles and sends them, with recency, through the static
 * exchangeBookPublishActivity reference before closing.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.EditTextUtil;
import com.zensavia.readingclub.utils.StringUtil;

public class ExchangeBookPriceActivity extends BaseBackActivity {

    private EditText etPrice;
    private EditText etShipment;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    /**
     * Current condition label. It starts as the caller's extra and is replaced on every tag click,
     * and confirm sends whatever it holds.
     */
    private String recency;
    private String price;
    private String shipment;

    private TextView tvRight;

    /**
     * These four labels are written into recency and also matched by equals in initSelected, so a
     * caller's recency highlights a tag only if it matches one exactly.
     */
    private String NEW = "全新";
    private String ONENEW = "较新";
    private String HALFNEW = "半新";
    private String OLD = "有折旧";

    /**
     * The extra keys must stay identical to the ones onCreate reads.
     */
    public static void launch(Activity act, String price, String recency, String shipment) {
        Intent intent = new Intent(act, ExchangeBookPriceActivity.class);
        intent.putExtra("price", price);
        intent.putExtra("recency", recency);
        intent.putExtra("shipment", shipment);
        act.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before setContentView because this layout carries its own title bar, whose views
        // are looked up below.
        mHaveTitleView = false;
        price = getIntent().getStringExtra("price");
        recency = getIntent().getStringExtra("recency");
        shipment = getIntent().getStringExtra("shipment");
        setContentView(R.layout.activity_exchange_book_price);
        TextView title = (TextView) findViewById(R.id.title_txt);
        title.setText("意向价格");
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("确定");
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        tvRight.setOnClickListener(this);

        tv1 = (TextView) findViewById(R.id.tv1);
        tv2 = (TextView) findViewById(R.id.tv2);
        tv3 = (TextView) findViewById(R.id.tv3);
        tv4 = (TextView) findViewById(R.id.tv4);
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tv4.setOnClickListener(this);

        etPrice = (EditText) findViewById(R.id.etPrice);
        etShipment = (EditText) findViewById(R.id.etShipment);
        // The phone input type brings up a numeric keypad for both amounts.
        etPrice.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        etShipment.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        EditTextUtil.setPricePoint(etPrice);
        etPrice.setText(price);
        etShipment.setText(shipment);
        // Places the cursor after the prefilled price.
        etPrice.setSelection(price.length());

        initSelected();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_right_tv:
                // The keyboard is hidden before either leaving path, so it does not stay up over
                // the publish screen.
                hintKeyboard();
                doConfirm();
                break;
            case R.id.title_left_tv:
                hintKeyboard();
                finish();
                break;
            case R.id.tv1:
                recency = NEW;
                // Clearing all four tags first keeps just the clicked one highlighted.
                resetSelected();
                setSelectedStyle(tv1, true);
                break;
            case R.id.tv2:
                recency = ONENEW;
                resetSelected();
                setSelectedStyle(tv2, true);
                break;
            case R.id.tv3:
                recency = HALFNEW;
                resetSelected();
                setSelectedStyle(tv3, true);
                break;
            case R.id.tv4:
                recency = OLD;
                resetSelected();
                setSelectedStyle(tv4, true);
                break;
            default:
                break;
        }

    }

    /**
     * 确定按钮点击事件
     */
    private void doConfirm() {
        String strPrice = StringUtil.trimEndWithChar(etPrice.getText().toString().trim(), ".");
        String strShipment = StringUtil.trimEndWithChar(etShipment.getText().toString().trim(), ".");
        // If the publish screen reference is null, nothing is sent but the screen still finishes.
        if (ExchangeBookPublishActivity.exchangeBookPublishActivity != null) {
            double dbPrice;
            // An empty box counts as zero; for example, a blank price with shipment "8" sends 0.0
            // and 8.0.
            if (TextUtils.isEmpty(strPrice)) {
                dbPrice = 0;
            } else {
                dbPrice = Double.parseDouble(strPrice);
            }
            double dbShipment;
            if (TextUtils.isEmpty(strShipment)) {
                dbShipment = 0;
            } else {
                // If the shipment text does not parse, the method returns before setPrice and
                // before finish, so the screen stays open.
                try {
                    dbShipment = Double.parseDouble(strShipment);
                } catch (NumberFormatException e) {
                    return;
                }
            }
            ExchangeBookPublishActivity.exchangeBookPublishActivity.setPrice(dbPrice, recency, dbShipment);
        }
        finish();
    }

    private void initSelected() {
        // Separate checks; the four labels differ, so at most one tag is highlighted, and an
        // unmatched recency leaves all four plain.
        if (recency.equals(NEW)) {
            setSelectedStyle(tv1, true);
        }
        if (recency.equals(ONENEW)) {
            setSelectedStyle(tv2, true);
        }
        if (recency.equals(HALFNEW)) {
            setSelectedStyle(tv3, true);
        }
        if (recency.equals(OLD)) {
            setSelectedStyle(tv4, true);
        }
    }

    private void resetSelected() {
        hintKeyboard();
        setSelectedStyle(tv1, false);
        setSelectedStyle(tv2, false);
        setSelectedStyle(tv3, false);
        setSelectedStyle(tv4, false);
    }

    private void setSelectedStyle(TextView tv, boolean isSelected) {
        // Selected tags use the r background with red text, and unselected tags use the n
        // background with light-black text.
        tv.setBackgroundResource(isSelected ? R.xml.text_tag_round_bg_r : R.xml.text_tag_round_bg_n);
        tv.setTextColor(tv.getResources().getColor(isSelected ? R.color.red : R.color.text_light_black));
    }

    private void hintKeyboard() {
        // Both fields are hidden because either one may hold focus.
        hideSoftInput(etPrice);
        hideSoftInput(etShipment);
    }

}
