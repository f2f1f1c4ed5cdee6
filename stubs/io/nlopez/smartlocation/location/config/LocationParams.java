/*
 * Stand-in for the SmartLocation library, which no registry reached here serves: only the
 * members that MonitorService calls.
 */
package io.nlopez.smartlocation.location.config;

import android.location.Criteria;

/**
 * The accuracy asked of a fix, as a Criteria accuracy.
 */
public class LocationParams {
    /* The finest provider that is on; Android's getBestProvider loosens it when none is */
    public static final LocationParams BEST_EFFORT = new LocationParams(Criteria.ACCURACY_FINE);

    private final int accuracy;

    public LocationParams(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
