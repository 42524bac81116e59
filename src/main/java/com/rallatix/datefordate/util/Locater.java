package com.rallatix.datefordate.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.rallatix.datefordate.Events;

import de.greenrobot.event.EventBus;

/**
 * Keeps track of the device's location. Created once, it asks every location provider for
 * updates and posts LocationWasUpdatedEvent whenever one arrives.
 */
public class Locater {
    private static final String TAG = LogUtils.makeLogTag(Locater.class);
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;
    private static Locater sInstance;

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * The last location delivered to the listener, null until one arrives.
     */
    private Location mLastLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            EventBus.getDefault().post(new Events.LocationWasUpdatedEvent());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The instance lives on the application context, so any context may be passed. A new
     * application (a new process) gets a new instance.
     */
    public static synchronized Locater getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Locater(appContext);
        }
        return sInstance;
    }

    private Locater(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates are asked of every provider, also disabled ones, so a provider switched on later
        // reports too. Updates arrive on the main thread.
        for (String provider : mLocationManager.getAllProviders()) {
            try {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
                        mLocationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, "No permission for " + provider, e);
            } catch (IllegalArgumentException e) {
                LogUtils.LOGE(TAG, "", e);
            }
        }
    }

    /**
     * The newest of the last received location and the last known locations of the enabled
     * providers, or null when none is known yet.
     */
    public Location currentLocation() {
        Location best = mLastLocation;
        for (String provider : mLocationManager.getProviders(true)) {
            try {
                final Location location = mLocationManager.getLastKnownLocation(provider);
                // At equal times the provider's own last fix wins over the received one.
                if (location != null && (best == null || location.getTime() >= best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                LogUtils.LOGE(TAG, "No permission for " + provider, e);
            }
        }
        return best;
    }
}
