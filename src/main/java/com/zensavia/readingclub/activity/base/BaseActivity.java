/*
 * Base for the app's screens that registers each instance with ExitUtil on create and removes it
 * on destroy, wires the title bar when setContentView runs, and hides the soft keyboard on pause,
 * destroy and vertical drags. onStop records whether the app went to the background, and the next
 * onResume then asks the server whether it is in maintenance and shows an alert if so. Subclasses
 * that want location call initLocalListener to build a listener that uploads a fix or, when none
 * comes, offers to open the system location settings. Returning from those settings re-requests
 * the location through MainActivity.reLoadLocation.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.XDialog;
import com.zensavia.readingclub.XLocationManager;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends FragmentActivity implements
        View.OnClickListener {
    @SuppressWarnings("unused")
    public final static String TAG = BaseActivity.class.getSimpleName();
    /**
     * Read by setContentView; subclasses clear it before calling setContentView to skip the title
     * lookup and initTitle.
     */
    protected boolean mHaveTitleView = true;
    protected TextView mTitleTextView;
    /**
     * The location prompt, kept so a repeat prompt replaces the old one and onDestroy can dismiss
     * it.
     */
    protected Dialog xldialog;
    /**
     * Created lazily by initLocalListener and cleared in onDestroy; onActivityResult only
     * re-requests location while it is set.
     */
    protected XLocationManager.OnGetLocationListener xllistener;
    /**
     * Becomes false once onStop sees the app out of the foreground, and onResume uses that drop to
     * run the maintenance check once per return.
     */
    protected boolean isActive = true;
    /**
     * Set in onCreate and nulled in onDestroy; async callbacks test it to skip work after the
     * screen is gone.
     */
    protected Activity activity;

    /**
     * Starts cls from cxt with an intent that carries no extras or flags.
     */
    public static void launch(Context cxt, Class<?> cls) {
        Intent intent = new Intent(cxt, cls);
        cxt.startActivity(intent);
    }


    /**
     * Focuses et, then forces the keyboard open; any exception, such as one from a null et, is
     * swallowed.
     */
    protected void showSoftInput(EditText et) {
        try {
            et.requestFocus();
            InputMethodManager iMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            iMM.showSoftInput(et, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
        }
    }

    /**
     * Uses et's window token; if that throws, as when et is null on a screen without a title view,
     * it falls back to the decor view's token.
     */
    protected void hideSoftInput(TextView et) {
        final InputMethodManager iMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            iMM.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Exception e) {
            iMM.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    /**
     * Builds but does not show the dialog; one listener serves both buttons, so callers tell them
     * apart by the which argument, and a null noText leaves out the negative button.
     */
    public XDialog createYesNoDialog(Context context, String yesText,
                                     String noText, String message, DialogInterface.OnClickListener listener) {
        XDialog d = new XDialog(context);
        d.setMessage(message).setPositiveButton(yesText, listener);
        if (noText != null) {
            d.setNegativeButton(noText, listener);
        }
        return d;
    }

    /**
     * Same as the title-less overload, with a title added.
     */
    public Dialog createYesNoDialog(Context context, String title,
                                    String yesText, String noText, String message, DialogInterface.OnClickListener listener) {
        XDialog d = createYesNoDialog(context, yesText, noText, message,
                listener);
        d.setTitle(title);
        return d;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        ExitUtil.getInstance().addActivity(this);
    }

    /**
     * Builds the listener only once; repeat calls keep the existing one.
     */
    protected void initLocalListener() {
        if (xllistener == null) {
            xllistener = new XLocationManager.OnGetLocationListener() {
                @Override
                public void onGetLocationFinished(
                        final AMapLocation location, boolean bSuccess) {
                    // Skipped after onDestroy has nulled activity. A non-null location is uploaded
                    // longitude first, then latitude, whatever bSuccess says.
                    if (activity != null)
                        if (location != null) {
                            MainActivity.uploadLocation(activity, location.getLongitude(), location.getLatitude());
                        } else {
                            // Any prompt still showing is dismissed first, so only one is on
                            // screen.
                            if (xldialog != null && xldialog.isShowing()) {
                                xldialog.dismiss();
                                xldialog = null;
                            }
                            xldialog = createYesNoDialog(activity,
                                    "定位服务未开启", "开启定位", "取消",
                                    "定位后，可以查找自己所在位置周边的书友",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Only the positive button acts; the negative one just
                                            // closes the dialog.
                                            if (which == Dialog.BUTTON_POSITIVE) {
                                                Intent intent = new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                // Request code 233 is matched in onActivityResult to
                                                // reload the location on return.
                                                startActivityForResult(intent, 233);
                                            }
                                        }
                                    });
                            xldialog.show();
                        }
                }
            };
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // When the flag is true, title_txt is looked up and initTitle applies the default title
        // bar, which subclasses can change by overriding initTitle.
        if (mHaveTitleView) {
            this.mTitleTextView = (TextView) findViewById(R.id.title_txt);
            initTitle();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a move to the background clears isActive; stopping while the app's process is still
        // foreground leaves it true.
        if (!isAppOnForeground(this)) {
            isActive = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the keyboard from staying up after the screen pauses.
        hideSoftInput(mTitleTextView);
    }

    @Override
    protected void onDestroy() {
        // Nulled first so pending callbacks from initLocalListener and whetherInMaintenance see
        // the screen as gone.
        activity = null;
        xllistener = null;
        if (xldialog != null && xldialog.isShowing()) {
            xldialog.dismiss();
        }
        xldialog = null;
        hideSoftInput(mTitleTextView);
        ExitUtil.getInstance().remove(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the check once per return from the background rather than on every resume; the
        // first start skips it because isActive begins true.
        if (!isActive) {
            isActive = true;
            whetherInMaintenance();
        }
    }
    /**
     * 查询服务器是否处于维护中，是则弹出提示
     */
    private void whetherInMaintenance() {
        // Sends an empty JSON object with a GET and parses the reply into a map.
        String url = "http://www.app-host.example:83/Reading.svc/whetherInMaintenance";
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity == null) {
                    return;
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) {
                    return;
                }
                Map<String, Object> resultObj = JsonUtil.jsonToMap(responseInfo.result);
                if (resultObj != null) {
                    // The alert shows only when field M is the string 1001 and J is 1; the "" +
                    // prefix turns a missing key into "null", so it fails the match instead of
                    // throwing.
                    if (("" + resultObj.get("M")).equals("1001") && ("" + resultObj.get("J")).equals("1")) {
                        DialogUtil.showAlertDialog(activity, "示例App在2:30-3:30系统维护，暂不能使用，请稍候再来哦。", "知道了");
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String message) {
                if (activity == null) {
                    return;
                }
            }
        });
    }
    /**
     * Default bar: a back icon on the left that calls onBackPressed, no right icon, and empty
     * text.
     */
    protected void initTitle() {
        initTitle(R.drawable.icon_back, 0, "", null, null);
    }

    public void setTitle(String title) {
        // A null title or a missing title view leaves the text unchanged.
        if (mTitleTextView != null && title != null) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Each icon is touched only if the layout contains it. lrecid 0 hides the left icon but still
     * attaches a listener, while the right icon shows only when both rrecid and its listener are
     * given; for example, rrecid set with a null listener stays invisible.
     */
    protected void initTitle(int lrecid, int rrecid, String txt,
                             View.OnClickListener onLeftClickListener,
                             View.OnClickListener onRightClickListener) {

        ImageView icon = (ImageView) findViewById(R.id.title_left);
        if (icon != null) {
            if (lrecid != 0) {
                icon.setImageResource(lrecid);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
            // A null left listener defaults to onBackPressed.
            icon.setOnClickListener(onLeftClickListener == null ? new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            } : onLeftClickListener);
        }

        icon = (ImageView) findViewById(R.id.title_right);
        if (icon != null) {
            if (rrecid != 0 && onRightClickListener != null) {
                icon.setImageResource(rrecid);
                icon.setOnClickListener(onRightClickListener);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
        setTitle(txt);
    }

    /**
     * Scans running processes for one whose name equals the package name with foreground
     * importance; a null process list counts as background.
     */
    public static boolean isAppOnForeground(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        String packageName = activity.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Y of the last ACTION_DOWN, the reference point for the drag test.
     */
    private float mTouchY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // A drag of more than 8 pixels from the touch-down point hides the keyboard. For
            // example, with a down at y=100, a move to 109 hides it and a move to 105 does not.
            // The event is always passed on.
            if (Math.abs(ev.getY() - mTouchY) > 8) {
                hideSoftInput(mTitleTextView);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for the location-settings request code, and only while the listener exists.
        if (requestCode == 233 && xllistener != null) {
            MainActivity.reLoadLocation(xllistener);
        }
    }

}
