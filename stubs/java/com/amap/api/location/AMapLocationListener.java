/*
 * Stand-in for AMap's AMapLocationListener (com.amap.api.location): receives the result of
 * AMapLocationClient.startLocation on the main looper.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
