/*
 * Shows one redeemable gift book, described by a JSON string passed in the launching intent, and
 * lets the user claim it. That JSON, kept in pInfo, is the screen's only data: bindData parses it
 * to fill the cover, name, stock and point cost, and the claim button checks its flags before
 * handing off to FreeGetBookActivity. A static reference to the open instance lets other code call
 * exchangeSucess. That method rewrites pInfo to mark the book claimed with one less in stock,
 * redraws, and shows a confirmation dialog.
 */
package com.zensavia.readingclub.activity.freebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HScaleImageView;

import java.util.Map;

public class SingleFreeGetBookActivity extends BaseBackActivity {

    private HScaleImageView ivCover;
    private TextView tvName,tvNum1,tvNum2,tvGet,tvContent;

    private String pInfo;

    /**
     * Set in onCreate only after pInfo passes its check, and cleared in onDestroy, so it is null
     * while no such screen is open.
     */
    public static SingleFreeGetBookActivity singleFreeGetBookActivity;

    /**
     * Works on a fresh parse of pInfo: it sets exchangeFlag to 1 so the next tap is refused and
     * lowers inventory by one (e.g. 5 becomes 4), then serializes back into pInfo and redraws.
     */
    public void refreshData() {
        Map<String,Object> data = JsonUtil.jsonToMap(pInfo);
        data.put("exchangeFlag", 1);
        data.put("inventory",JsonUtil.getItemInt(data, "inventory") - 1);
        pInfo = JsonUtil.objectToJson(data).toString();
        bindData();
    }

    /**
     * The JSON string travels under the "pInfo" extra, which onCreate reads back.
     */
    public static void launch(Context cxt,String cInfo) {
        Intent it = new Intent(cxt, SingleFreeGetBookActivity.class);
        it.putExtra("pInfo", cInfo);
        cxt.startActivity(it);
    }

    /**
     * The data is refreshed before the dialog appears, so the lowered stock shows beneath it;
     * addCredit fills the %d as the points deducted.
     */
    public void exchangeSucess(int addCredit) {
        refreshData();

        DialogUtil.showAlertDialog(activity, String
                .format("兑换成功，祝贺！\n\n已从你的账户里扣除%d个积分。\n\n我们会在每周三统一邮寄礼品，通常情况下3-10天内收到。"
                                + "如果没有收到，可以在App内私信，或者直接微信（readingeditor）找到小编，我们会第一时间处理。", addCredit), "知道了");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pInfo = getIntent().getStringExtra("pInfo");
        // A missing or empty extra closes the screen before any layout is set, and the return
        // skips the view setup.
        if (pInfo==null || pInfo.length()==0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_single_free_get_book);

        findViewById(R.id.title_right).setVisibility(View.GONE);

        singleFreeGetBookActivity = this;

        ivCover = (HScaleImageView)findViewById(R.id.ivCover);
        tvName = (TextView)findViewById(R.id.tvName);
        tvNum1 = (TextView)findViewById(R.id.tvNum1);
        tvNum2 = (TextView)findViewById(R.id.tvNum2);
        tvGet = (TextView)findViewById(R.id.tvGet);
        tvContent = (TextView)findViewById(R.id.tvContent);

        tvGet.setOnClickListener(this);

        bindData();
    }

    private void bindData() {
        Map<String,Object> data = JsonUtil.jsonToMap(pInfo);
        String strName = JsonUtil.getItemString(data, "name");
        setTitle(strName);
        // The scale is height divided by width plus one, e.g. 400 over 299 gives 400/300 ≈ 1.33.
        // The +1 keeps the divisor nonzero when width is 0, and the float cast makes the division
        // fractional.
        ivCover.setScale((float)JsonUtil.getItemInt(data, "pictureHeight")/(JsonUtil.getItemInt(data, "pictureWidth")+1));
        int width = JsonUtil.getItemInt(data, "frontCoverWidth");
        int height = JsonUtil.getItemInt(data, "frontCoverHeight");
        // The cover's own size goes through computeBigPictureSize, and the width and height it
        // returns are put into the image URL.
        Map<String,Object> size = SystemUtils.computeBigPictureSize(width, height);
        HImageLoader.displayImage(HImageLoader.getBookImgUrl2(
                JsonUtil.getItemString(data, "picture"),
                JsonUtil.getItemInt(size, "width"),
                JsonUtil.getItemInt(size, "height")), ivCover, HImageLoader.createOptions(0, 0));
        tvName.setText(strName);
        String content = JsonUtil.getItemString(data, "introduction");
        // A null introduction is replaced by an empty string before it is shown.
        if (content==null)
            content = "";

        tvNum1.setText(JsonUtil.getItemInt(data, "inventory")+"");
        tvNum2.setText(JsonUtil.getItemInt(data, "integration")+"");
        tvContent.setText(content);
    }

    @Override
    protected void onDestroy() {
        singleFreeGetBookActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvGet:{
                Map<String,Object> data = JsonUtil.jsonToMap(pInfo);

                // The checks run in order: already claimed, not enough points, then out of stock.
                // The first one that fails shows its toast and stops the claim.
                if (JsonUtil.getItemInt(data, "exchangeFlag") == 1) {
                    CustomToast.showWorningToast(v.getContext(), "您本月已领取过");
                    break;
                }
                int addCredit = JsonUtil.getItemInt(data, "integration");
                if (JsonUtil.getItemInt(data, "integrationEnough") == 0) {
                    CustomToast.showWorningToast(v.getContext(), "您的积分不够");
                    break;
                }
                if (JsonUtil.getItemInt(data, "inventory")<=0) {
                    CustomToast.showWorningToast(v.getContext(), "已被抢光");
                    break;
                }
                // Hands over the book's pk, its name and its point cost, which was read into
                // addCredit before the checks.
                FreeGetBookActivity.launch(v.getContext(),
                        JsonUtil.getItemInt(data, "pk"),
                        JsonUtil.getItemString(data, "name"),
                        addCredit);

            }break;
            default:
        }
    }

}
