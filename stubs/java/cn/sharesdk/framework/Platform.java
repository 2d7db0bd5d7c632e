/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework), one sign-in/share service such as
 * Wechat or SinaWeibo. Nothing leaves the device: authorize, showUser and share complete at once
 * with this device's account (PlatformDb), reporting to the listener on the main looper.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final String userName;
    private Context context;
    private PlatformDb db;
    private PlatformActionListener listener;
    /** True from the start of an action until its result is reported; further calls are dropped. */
    private boolean busy;

    Platform(String name, String userName) {
        this.name = name;
        this.userName = userName;
    }

    void setContext(Context context) {
        this.context = context;
    }

    public String getName() {
        return name;
    }

    /** This device's account on the platform. */
    public PlatformDb getDb() {
        if (db == null) {
            db = new PlatformDb(context, name, userName);
        }
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Signs in; reports onComplete with ACTION_AUTHORIZING and the account's details. */
    public void authorize() {
        complete(ACTION_AUTHORIZING, accountDetails());
    }

    /** Signs in if needed and reports the user's details; account is ignored. */
    public void showUser(String account) {
        complete(ACTION_USER_INFOR, accountDetails());
    }

    /** Shares; reports onComplete with ACTION_SHARE. */
    public void share(ShareParams params) {
        complete(ACTION_SHARE, new HashMap<String, Object>());
    }

    /** The Wechat platforms give the account's id as "unionid"; the others give nothing extra. */
    private HashMap<String, Object> accountDetails() {
        HashMap<String, Object> res = new HashMap<String, Object>();
        if (name.startsWith("Wechat")) {
            res.put("unionid", getDb().getUserId());
        }
        return res;
    }

    /**
     * Posts onComplete to the main looper. A call made while another action is still unreported
     * (showUser followed at once by authorize) is dropped, so one sign-in reports once.
     */
    private void complete(final int action, final HashMap<String, Object> res) {
        if (busy) {
            return;
        }
        busy = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            busy = false;
            if (listener != null) {
                listener.onComplete(Platform.this, action, res);
            }
        });
    }

    /** What to share; the stand-in keeps the values and sends them nowhere. */
    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String url;
        private String site;
        private String siteUrl;
        private String comment;
        private String venueName;
        private String venueDescription;
        private String imagePath;
        private String filePath;
        private Bitmap imageData;
        private int shareType;
        private int contentType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setVenueName(String venueName) {
            this.venueName = venueName;
        }

        public void setVenueDescription(String venueDescription) {
            this.venueDescription = venueDescription;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        /** SHARE_IMAGE or SHARE_WEBPAGE. */
        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }
    }
}
