/*
 * Stand-in for MobTools' R helper (com.mob.tools.utils), which ShareSDK's share screens use to
 * find resources by name in the app's own package.
 */
package com.mob.tools.utils;

import android.content.Context;

public final class R {

    private R() {
    }

    /** The id of drawable name in the app's package, 0 when there is none. */
    public static int getBitmapRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The id of string name in the app's package, 0 when there is none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
