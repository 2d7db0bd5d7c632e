/*
 * Shows a short message with an optional icon through one shared Toast, whose view is inflated on
 * first use. show fills in the text and icon, skips a repeat of the same text shown within the
 * last two seconds, and cancels any current toast. It then posts showRunnable, which shows the
 * toast and records the time.
 */
package com.zensavia.readingclub.widget;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.SystemUtils;

public class CustomToast {
    private static Toast toast;
    /**
     * Bound to the looper of the thread that first loads this class, so showRunnable runs on that
     * thread.
     */
    private static Handler mHandler = new Handler();
    private static long mLastTime;
    private static String mLastTxt;
    /**
     * Padding of the text view as inflated, restored whenever an icon is shown.
     */
    private static int[] mTvPadding;
    private static Runnable showRunnable = new Runnable() {

        @Override
        public void run() {
            if (toast != null) {
                try {
                    toast.show();
                    mLastTime = System.currentTimeMillis();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };

    public static void showRightToast(Context context, String txt) {
        show(context, R.drawable.toast_right, txt);
    }

    public static void showWorningToast(Context context, String txt) {
        show(context, R.drawable.toast_worning, txt);
    }

    public static void showErrorToast(Context context, String txt) {
        show(context, R.drawable.toast_error, txt);
    }

    public static void show(Context context, int resImg, String txt) {
        if(context==null){
            return;
        }
        if (toast == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.toast_scoolike, null);
            TextView tv = (TextView) view.findViewById(R.id.toast_tv);
            mTvPadding = new int[]{tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom()};
            toast = new Toast(context);
            toast.setView(view);//模板

        }

        // mLastTime is set only in showRunnable, so the 2000 ms window counts from the last real
        // display. Different text always passes this check.
        if (mLastTxt != null && mLastTxt.equals(txt) && System.currentTimeMillis() - mLastTime < 2000) {
            return;
        }
        if (toast != null) {
            toast.cancel();
        }
        mLastTxt = txt;
        View v = toast.getView();
        TextView tvToast = (TextView) v.findViewById(R.id.toast_tv);              //显示内容
        tvToast.setText(txt);
        ImageView imgToast = (ImageView) v.findViewById(R.id.toast);           //提示图标
        // A resImg of 0 hides the icon and gives the text 8dp padding on each side instead of the
        // layout padding.
        imgToast.setVisibility(resImg==0?View.GONE:View.VISIBLE);
        imgToast.setImageResource(resImg==0?R.color.transparent:resImg);
        if (resImg==0) {
            tvToast.setPadding(SystemUtils.dipToPixel(context, 8), 0, SystemUtils.dipToPixel(context, 8), 0);
        } else {
            tvToast.setPadding(mTvPadding[0], mTvPadding[1], mTvPadding[2], mTvPadding[3]);
        }
        mHandler.post(showRunnable);
    }


}
