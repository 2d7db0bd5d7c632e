/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework): the account a Platform signed in
 * with. In this stand-in it is an account of this device: a user id made once per platform and
 * kept in the app's SharedPreferences, a default user name and no icon.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {

    /** The stand-in's own preferences file. */
    private static final String PREFS = "sharesdk_standin";

    private final String userId;
    private final String userName;

    /** Reads this platform's user id, making and storing one on first use. */
    PlatformDb(Context context, String platformName, String userName) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "userId_" + platformName;
        String id = sp.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, id).commit();
        }
        this.userId = id;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /** No picture comes with the account. */
    public String getUserIcon() {
        return "";
    }
}
