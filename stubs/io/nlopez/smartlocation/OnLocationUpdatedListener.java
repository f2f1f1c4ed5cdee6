/*
 * Stand-in for the SmartLocation library, which no registry reached here serves: only the
 * members that MonitorService calls.
 */
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
