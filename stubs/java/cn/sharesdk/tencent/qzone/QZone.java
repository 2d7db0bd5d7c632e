/*
 * Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone): only its name, used with
 * ShareSDK.getPlatform.
 */
package cn.sharesdk.tencent.qzone;

public final class QZone {

    public static final String NAME = "QZone";

    private QZone() {
    }
}
