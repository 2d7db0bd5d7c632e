/*
 * Serves two screens, chosen by the launch extras. With no prizeId (read as 0) it shows the user's
 * points in a list header above the redeemable books, and reloads both in onResume. With a prizeId
 * it shows that prize's name and cost above a shipping form, prefilled from the last shipping
 * record. Both lists come through getList, which GETs a per-user endpoint and unpacks field J
 * before passing the rows to an OnList callback. Submitting the form POSTs the order in exchange,
 * reports the spent points to a live SingleFreeGetBookActivity and closes this screen.
 */
package com.zensavia.readingclub.activity.freebook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.FreeGetBookAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 赠书：我的积分和可用积分兑换的书（每行两本，点开看详情）；带上一本书打开时是它的兑换：填写收货人、电话、地址后兑换
 */
public class FreeGetBookActivity extends BaseBackActivity {

    /**
     * Base of every request here. Method names and the user id are appended with no separator, so
     * each method name followed by an id must end in "/".
     */
    private static final String URL = "http://www.readingclub.example:83/Reading.svc/";

    /**
     * 0 selects list mode; any other value selects redeem mode and is sent as prizeId in exchange.
     */
    private int mPrizeId = 0;
    /**
     * Points the prize costs. It is shown on the form and passed to SingleFreeGetBookActivity
     * after a successful exchange.
     */
    private int mCredit = 0;
    private EditText etName, etPhone, etAddress;
    /**
     * Only created in list mode, so onResume uses its nullness to tell the two modes apart.
     */
    private FreeGetBookAdapter mAdapter;
    private TextView tvIntegration;

    /**
     * Sets no extras, so onCreate reads prizeId as 0 and opens list mode.
     */
    public static void launch(Context cxt) {
        cxt.startActivity(new Intent(cxt, FreeGetBookActivity.class));
    }

    /**
     * 兑换这本书
     * @param credit 兑换所需积分
     */
    public static void launch(Context cxt, int prizeId, String prizeName, int credit) {
        // These extra keys must match the ones onCreate reads.
        Intent intent = new Intent(cxt, FreeGetBookActivity.class);
        intent.putExtra("prizeId", prizeId);
        intent.putExtra("prizeName", prizeName);
        intent.putExtra("credit", credit);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrizeId = getIntent().getIntExtra("prizeId", 0);
        if (mPrizeId == 0) {
            setContentView(R.layout.activity_free_get_books);
            setTitle("赠书");
            // The header is inflated without a parent and added as non-selectable, so tapping it
            // is not a list click. It goes in before setAdapter, which older Android versions
            // require.
            View header = getLayoutInflater().inflate(R.layout.free_book_header, null);
            tvIntegration = (TextView) header.findViewById(R.id.tvIntegration);
            ListView lvFreeBook = (ListView) findViewById(R.id.lvFreeBook);
            lvFreeBook.addHeaderView(header, null, false);
            mAdapter = new FreeGetBookAdapter();
            lvFreeBook.setAdapter(mAdapter);
            // Returns early so the redeem-mode views, which this layout lacks, are never looked
            // up.
            return;
        }
        setContentView(R.layout.activity_freegetbook);
        setTitle("兑换礼品");
        mCredit = getIntent().getIntExtra("credit", 0);

        ((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("prizeName"));
        ((TextView) findViewById(R.id.tvCredit)).setText(String.format("需要%d积分", mCredit));
        etName = (EditText) findViewById(R.id.etName);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etAddress = (EditText) findViewById(R.id.etAddress);
        // Clicks go to this activity's onClick, which only handles this button.
        findViewById(R.id.tvExchange).setOnClickListener(this);

        // Prefills the form asynchronously; anything typed before the reply arrives is overwritten
        // if a record exists.
        getShippingAddress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only list mode refreshes. Doing it on every resume means that coming back from a book's
        // page reloads the points and the list.
        if (mAdapter != null) {
            queryFreeBooks();
        }
    }

    /**
     * 我的积分和所有赠书（回到这里时刷新：兑换过的书已记下）
     */
    private void queryFreeBooks() {
        // A GET that still carries an empty JSON object as its body. Field J is shown as it comes.
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL + "getIntegrationInfoForFreeBook/" + MainActivity.userId,
                new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Skips the callback once the inherited activity field is null, so views of a
                // closed screen are not touched.
                if (activity == null) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // Only an M of "1001" updates the text; any other reply and any failure leave the
                // points label as it was.
                if (map != null && ("" + map.get("M")).equals("1001")) {
                    tvIntegration.setText("我的积分：" + map.get("J"));
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
        // Runs alongside the points request; the two replies may arrive in either order.
        getList("getAllPrizeForFreeBook2/", new OnList() {
            @Override
            public void onList(List<Map<String, Object>> list) {
                // Clearing first makes each reload replace the rows rather than append to them.
                mAdapter.clear();
                mAdapter.setData(list);
            }
        });
    }

    private interface OnList {
        void onList(List<Map<String, Object>> list);
    }

    /**
     * 取本用户的一个列表（J 为 Base64 的压缩 JSON）
     */
    private void getList(String method, final OnList onList) {
        // For example, method "getShippingAddressForFreeBook/" with user id 42 requests URL +
        // "getShippingAddressForFreeBook/42".
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, URL + method + MainActivity.userId, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // An unparsable reply, or an M other than "1001", ends here without calling
                // onList; network failures are dropped the same way.
                if (map == null || !("" + map.get("M")).equals("1001")) return;
                // J goes from Base64 to gzip bytes to a UTF-8 JSON string to a list of row maps.
                onList.onList(JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8")));
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvExchange) {
            String name = etName.getText().toString().trim();
            String phone = etPhone.getText().toString().trim();
            String address = etAddress.getText().toString().trim();
            // Values are trimmed first, so a field holding only spaces counts as empty. All three
            // fields are required.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(address)) {
                CustomToast.showWorningToast(activity, "请填写完整的收货信息");
            } else {
                exchange(name, phone, address);
            }
        }
    }

    /**
     * 上次兑换时填写的收货信息
     */
    private void getShippingAddress() {
        getList("getShippingAddressForFreeBook/", new OnList() {
            @Override
            public void onList(List<Map<String, Object>> list) {
                // Only the first record is used; an empty or null list leaves the fields as they
                // are.
                if (list != null && list.size() > 0) {
                    Map<String, Object> address = list.get(0);
                    etName.setText(JsonUtil.getItemString(address, "name"));
                    etPhone.setText(JsonUtil.getItemString(address, "phone"));
                    etAddress.setText(JsonUtil.getItemString(address, "address"));
                }
            }
        });
    }

    private void exchange(String name, String phone, String address) {
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("prizeId", mPrizeId);
        dataObject.addProperty("name", name);
        dataObject.addProperty("phone", phone);
        dataObject.addProperty("address", address);
        // The payload is nested as a JSON string under J beside C = 0, the same envelope the other
        // POSTs in this program use.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        String url = URL + "exchangePrizeForFreeBook";
        // A new dialog is made per call, shown in onStart and dismissed on both success and
        // failure.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // An unparsable reply ends here with the dialog already dismissed and no message
                // shown.
                if (map == null) return;
                // Success needs both M equal to "1001" and J equal to "1"; anything else shows a
                // failure toast and keeps the form open for another try.
                if (!("" + map.get("M")).equals("1001") || !("" + map.get("J")).equals("1")) {
                    CustomToast.showWorningToast(activity, "兑换失败！");
                    return;
                }
                // The other screen is reached through its static reference, and only while that
                // reference is set.
                if (SingleFreeGetBookActivity.singleFreeGetBookActivity != null) {
                    SingleFreeGetBookActivity.singleFreeGetBookActivity.exchangeSucess(mCredit);
                }
                // The screen closes only on success.
                finish();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }
}
