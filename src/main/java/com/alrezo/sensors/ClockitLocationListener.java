/*
 * Adapts LocationListener to ILocationFacade, forwarding only new fixes and provider-enabled
 * events.
 */
package com.alrezo.sensors;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Passes GPS fixes and provider-enabled notices to the facade.
 */
public class ClockitLocationListener implements LocationListener {

    private ILocationFacade facade;

    public ClockitLocationListener(ILocationFacade facade) {
        this.facade = facade;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.facade.onLocationChanged(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
        this.facade.onProviderEnabled(provider);
    }

    /**
     * Disabled providers and status changes are dropped; the facade hears of neither.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
