/*
 * Stand-in for TalkingData's TCAgent (com.tendcloud.tenddata), an analytics service. It records
 * nothing and sends nothing outside the app: every call is a no-op.
 */
package com.tendcloud.tenddata;

import android.content.Context;

public final class TCAgent {

    private TCAgent() {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onPageStart(Context context, String pageName) {
    }

    public static void onPageEnd(Context context, String pageName) {
    }
}
