/*
 * Receiver for location updates and for providers being enabled.
 */
package com.alrezo.sensors;

import android.location.Location;

public interface ILocationFacade {
    void onLocationChanged(Location location);

    void onProviderEnabled(String provider);
}
