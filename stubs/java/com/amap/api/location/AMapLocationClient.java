/*
 * Stand-in for AMap's AMapLocationClient (com.amap.api.location): the device's location from
 * Android's LocationManager, with province/city/district from Geocoder when one is present.
 * Each startLocation reports one AMapLocation to the listener on the main looper.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private static final int ERROR_NO_PROVIDER = 1;
    private static final int ERROR_NO_PERMISSION = 2;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    /** The single-update request in flight, if any. */
    private LocationListener pendingRequest;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the newest last-known fix of the enabled providers; without one, asks an enabled
     * provider for a single update and reports that. No enabled provider or no permission
     * reports a location with a non-zero error code.
     */
    public void startLocation() {
        stopLocation();
        try {
            List<String> providers = new ArrayList<String>(locationManager.getProviders(true));
            providers.remove(LocationManager.PASSIVE_PROVIDER);
            if (providers.isEmpty()) {
                deliverError(ERROR_NO_PROVIDER, "no location provider is enabled");
                return;
            }
            Location newest = null;
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            }
            if (newest != null) {
                resolve(newest);
                return;
            }
            // The network provider answers sooner than GPS.
            String provider = providers.contains(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : providers.get(0);
            pendingRequest = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (pendingRequest == this) {
                        pendingRequest = null;
                        resolve(location);
                    }
                }
            };
            locationManager.requestSingleUpdate(provider, pendingRequest, Looper.getMainLooper());
        } catch (SecurityException e) {
            pendingRequest = null;
            deliverError(ERROR_NO_PERMISSION, "no location permission");
        }
    }

    /** Cancels a single-update request still waiting for its fix. */
    public void stopLocation() {
        if (pendingRequest != null) {
            locationManager.removeUpdates(pendingRequest);
            pendingRequest = null;
        }
    }

    /** Releases the client: a request still waiting is cancelled and nothing more is reported. */
    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** Looks up the address off the main thread when a Geocoder is present, then delivers. */
    private void resolve(Location fix) {
        final AMapLocation location = new AMapLocation(fix);
        if (!Geocoder.isPresent()) {
            deliver(location);
            return;
        }
        new Thread(() -> {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address a = addresses.get(0);
                    String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    location.setAddress(orEmpty(a.getAdminArea()), orEmpty(city),
                            orEmpty(a.getSubLocality()));
                }
            } catch (IOException | IllegalArgumentException e) {
                // No address: the fix is delivered with empty province, city and district.
            }
            deliver(location);
        }, "AMapLocationClient-geocoder").start();
    }

    private void deliverError(int code, String info) {
        AMapLocation location = new AMapLocation("");
        location.setError(code, info);
        deliver(location);
    }

    private void deliver(final AMapLocation location) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        });
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
