/*
 * Passes each heart-rate sample from the connector straight to the facade, unchanged.
 */
package com.alrezo.sensors;

import com.ralrevio.connector.capabilities.Heartrate;

public class ClockitHRListener implements Heartrate.Listener {

    /**
     * Called for every sample, so it must be non-null.
     */
    private IHRSensorFacade facade;

    public ClockitHRListener(IHRSensorFacade facade){
        this.facade = facade;
    }

    @Override
    public void onHeartrateData(Heartrate.Data data) {
        this.facade.onHeartrateData(data);
    }
}
