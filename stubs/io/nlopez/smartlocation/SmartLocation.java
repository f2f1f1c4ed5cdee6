/*
 * Stand-in for the SmartLocation library, which no registry reached here serves: only the
 * members that MonitorService calls. It asks Android's LocationManager for the fix.
 */
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public class LocationControl {
        private LocationParams params = LocationParams.BEST_EFFORT;

        /* Only single fixes are asked for here */
        public LocationControl oneFix() {
            return this;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /**
         * Asks for one fix; it reaches the listener later, on the main looper. With no provider
         * on, none comes.
         */
        public void start(final OnLocationUpdatedListener listener) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(params.getAccuracy());
            String provider = manager.getBestProvider(criteria, true);
            if (provider == null) {
                return;
            }
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationUpdated(location);
                }
            }, Looper.getMainLooper());
        }
    }
}
