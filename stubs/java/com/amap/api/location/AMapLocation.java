/*
 * Stand-in for AMap's AMapLocation (com.amap.api.location): a device location with its
 * province, city and district, and an error code (LOCATION_SUCCESS when the fix is good).
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "";
    private String province = "";
    private String city = "";
    private String district = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /** A copy of a fix from LocationManager. */
    AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Why there is no fix; empty on success. */
    public String getErrorInfo() {
        return errorInfo;
    }

    /** Empty when unknown. */
    public String getProvince() {
        return province;
    }

    /** Empty when unknown. */
    public String getCity() {
        return city;
    }

    /** Empty when unknown. */
    public String getDistrict() {
        return district;
    }

    void setError(int errorCode, String errorInfo) {
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    void setAddress(String province, String city, String district) {
        this.province = province;
        this.city = city;
        this.district = district;
    }
}
