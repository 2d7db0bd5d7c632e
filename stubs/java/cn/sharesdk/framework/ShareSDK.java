/*
 * Stand-in for ShareSDK (cn.sharesdk.framework), a sign-in and share service. It is not rebuilt:
 * getPlatform hands out one stand-in Platform per known platform name.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class ShareSDK {

    private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

    private ShareSDK() {
    }

    /**
     * The platform of that name (Wechat, WechatMoments, SinaWeibo, QQ, QZone), the same object on
     * every call; null for any other name.
     */
    public static synchronized Platform getPlatform(Context context, String name) {
        String userName = defaultUserName(name);
        if (userName == null) {
            return null;
        }
        Platform platform = PLATFORMS.get(name);
        if (platform == null) {
            platform = new Platform(name, userName);
            PLATFORMS.put(name, platform);
        }
        platform.setContext(context.getApplicationContext());
        return platform;
    }

    private static String defaultUserName(String name) {
        switch (name) {
        case "Wechat":
        case "WechatMoments":
            return "微信用户";
        case "SinaWeibo":
            return "微博用户";
        case "QQ":
        case "QZone":
            return "QQ用户";
        default:
            return null;
        }
    }
}
