/*
 * Offers the CyclePowerMeterControl capability as soon as it is built. Of the incoming packets it
 * only logs control point responses, at info level when the response reports success and at error
 * level otherwise. It keeps no listeners, so clearListeners has nothing to do.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_Packet;

/**
 * Understands the Cycling Power Control Point. The capability is offered from the start; the
 * device's responses are logged.
 */
public class CPMCPS_Helper extends ControlPointHelper implements CyclePowerMeterControl {

    private static final Logger logger = new Logger(CPMCPS_Helper.class);

    public CPMCPS_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);
        registerCapability(Capability.CapabilityType.CyclePowerMeterControl);
    }

    @Override
    public void processPacket(Packet packet) {
        // Any other packet type is ignored.
        if (packet instanceof CPMCPSR_Packet) {
            final CPMCPSR_Packet response = (CPMCPSR_Packet) packet;
            logger.ie(response.success(), "processPacket", response);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
