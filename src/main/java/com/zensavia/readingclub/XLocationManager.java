package com.zensavia.readingclub;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

/**
 * Asks once for the device's location and reports it to a listener.
 */
public class XLocationManager {

	public interface OnGetLocationListener {
		/** location is null and bSuccess false when no location could be had. */
		void onGetLocationFinished(AMapLocation location, boolean bSuccess);
	}

	public static void requestGetLocation(final OnGetLocationListener listener) {
		final AMapLocationClient client = new AMapLocationClient(MyApplication.getApplication());
		client.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation location) {
				client.stopLocation();
				client.onDestroy();
				boolean success = location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS;
				listener.onGetLocationFinished(success ? location : null, success);
			}
		});
		client.startLocation();
	}
}
