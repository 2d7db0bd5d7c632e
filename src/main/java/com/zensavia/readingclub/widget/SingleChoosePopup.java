/*
 * A popup that lists text options from setData in single-choice or multi-choice mode. In single
 * mode, tapping an item dismisses the popup and passes the item view, tagged with its index under
 * tag_id, to the caller's listener. In multi mode, item taps toggle selection in mChooseIndex. The
 * bottom button, relabelled ok, dismisses the popup and passes itself tagged with that index list.
 * setData must run before the popup is shown, since it adds the item views and wires the clicks.
 */
package com.zensavia.readingclub.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;

/**
 * 单选对话框
 *
 */
@SuppressLint("InflateParams")
public class SingleChoosePopup extends TPopupWindow implements View.OnClickListener {
    private final View mView;
    private boolean bSingleChoose = true;
    /**
     * Indices selected in multi mode, held as the Integer objects taken from item tags.
     */
    private ArrayList<Object> mChooseIndex;
    private View.OnClickListener mSinglleClickListener;
    private boolean ishastitle=true;
    /**
     * Number of rows shown before the list area gets a fixed height.
     */
    final private int mDefaultCount=6;
    public SingleChoosePopup(Context context) {
        super(context);

        mView = LayoutInflater.from(context).inflate(R.layout.popup_singlechoose_bottom, null);

        this.setContentView(mView);
    }

    /**
     * The shorter overloads default itnum to mDefaultCount and the preselected indices to none.
     */
    public void setData(String vTitle, String[] vObjs, boolean vSingleChoose, View.OnClickListener vOnClickListener) {
        setData(vTitle, vObjs, vSingleChoose, null,mDefaultCount, vOnClickListener);
    }
    public void setData(String vTitle, String[] vObjs, boolean vSingleChoose, int itnum, View.OnClickListener vOnClickListener) {
        setData(vTitle, vObjs, vSingleChoose, null,itnum, vOnClickListener);
    }

    public void setData(
            String vTitle,
            String[] vObjs,
            boolean vSingleChoose,
            ArrayList<Integer> vChooseIndex,
            View.OnClickListener vOnClickListener) {
        this.setData(vTitle, vObjs, vSingleChoose,vChooseIndex,mDefaultCount, vOnClickListener);
    }
    public void setData(
            String vTitle,
            String[] vObjs,
            boolean vSingleChoose,
            ArrayList<Integer> vChooseIndex,
            int itnum,
            View.OnClickListener vOnClickListener) {
        // Both null is rejected. A non-null title with null options fails later, at vObjs.length.
        if (vTitle == null && vObjs == null) {
            throw new NullPointerException("空指针异常！");
        }

        if (vTitle == null) { //没有标题
            (mView.findViewById(R.id.tvTitle)).setVisibility(View.GONE);
            ishastitle=false;
        } else { //有标题
            (mView.findViewById(R.id.tvTitle)).setVisibility(View.VISIBLE);
            ((TextView) (mView.findViewById(R.id.tvTitle))).setText(vTitle);
        }
        // Values below 1 fall back to six rows.
        if(itnum<1){
            itnum=mDefaultCount;
        }

        bSingleChoose = vSingleChoose;
        mChooseIndex = new ArrayList<>();
        mSinglleClickListener = vOnClickListener;

        LinearLayout root = (LinearLayout) mView.findViewById(R.id.vItems);
        final int len = vObjs.length;
        final  int itemh=42;
        // With more rows than itnum, the parent height is capped at 42dp per row. For example, 10
        // items with itnum 6 give 252dp, and the remaining rows scroll.
        if(len> itnum){
            ViewGroup parent = (ViewGroup) root.getParent();
            ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
            layoutParams.height = SystemUtils.dipToPixel(mView.getContext(),itemh*itnum);

        }

        if (vChooseIndex == null) {
            vChooseIndex = new ArrayList<>();
        }
        int height= SystemUtils.dipToPixel(mView.getContext(), itemh);

        for (int i = 0; i < len; i++) {

            TextView child = (TextView) LayoutInflater.from(mView.getContext()).inflate(R.layout.popup_item_view,null);
            // Item text is parsed as HTML.
            child.setText(Html.fromHtml(vObjs[i]));
            child.setId(R.id.id_item);
            int recId;
            // With a title above, the last row gets the bottom shape and the rest the middle one.
            // Without a title, a lone row gets the full shape; otherwise the first row is top, the
            // last is bottom and the rest are middle.
            if (ishastitle) {
                if (i == len - 1) {
                    recId = R.drawable.text_btn_bottom;
                } else{
                    recId = R.drawable.text_btn_middle;
                }
            } else {
                if (len == 1) {
                    recId = R.drawable.text_btn_bg_n;
                } else if (i == 0) {
                    recId= R.drawable.text_btn_top;
                } else if (i == len - 1) {
                    recId= R.drawable.text_btn_bottom;
                } else {
                    recId= R.drawable.text_btn_middle;
                }
            }
            child.setBackgroundResource(recId);
            child.setOnClickListener(this);
            child.setTag(R.id.tag_id,i);
            root.addView(child,ViewGroup.LayoutParams.MATCH_PARENT, height);
            // Preselected indices outside 0 to len-1 never match and are ignored.
            if (vChooseIndex.indexOf(i) != -1) {
                child.setSelected(true);
                mChooseIndex.add(i);
            }

        }
        if (!bSingleChoose) {
            ((TextView) (mView.findViewById(R.id.tvCancel))).setText(R.string.ok);
        }

        (mView.findViewById(R.id.tvCancel)).setOnClickListener(this);
        (mView.findViewById(R.id.popup_topview)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Multi mode handles the confirm button and item taps here, and item taps return without
        // dismissing.
        if ((v.getId() == R.id.tvCancel || v.getId() == R.id.id_item) && !bSingleChoose) {
            if (v.getId() == R.id.tvCancel) {
                v.setTag(R.id.tag_id, mChooseIndex);
                dismiss();

                if (mSinglleClickListener != null) {
                    mSinglleClickListener.onClick(v);
                }
            } else {
                if (v.getTag(R.id.tag_id) != null) {
                    Object obj = v.getTag(R.id.tag_id);
                    // obj is typed Object, so remove(Object) removes the matching Integer by value
                    // rather than by position.
                    if (mChooseIndex.indexOf(obj) != -1) {
                        mChooseIndex.remove(obj);
                        v.setSelected(false);
                    } else {
                        mChooseIndex.add(obj);
                        v.setSelected(true);
                    }
                }
            }

            return;
        }

        // Reached in single mode, and in multi mode for other taps such as the top area. The
        // listener runs only for views carrying a tag_id, such as the item rows.
        dismiss();

        if (v.getTag(R.id.tag_id) != null && mSinglleClickListener != null) {
            mSinglleClickListener.onClick(v);
        }
    }
}
