package com.ralrevio.connector.packets;

import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDescriptor;

/**
 * Base class of the standard and Wahoo power meter measurement packets.
 */
public abstract class CPMM_Packet extends Packet implements CrankRevsPacket, WheelRevsPacket {

    public CPMM_Packet(Type type) {
        super(type);
    }

    public CPMM_Packet(Type type, long receptionTimeMsSinceRef) {
        super(type, receptionTimeMsSinceRef);
    }

    /**
     * Picks the layout by descriptor: a characteristic with a user-description descriptor is
     * parsed as the standard format, and any other as the Wahoo format. The bytes are passed on
     * without a length check.
     */
    public static CPMM_Packet create(BTLECharacteristic characteristic) {
        byte[] pData = characteristic.getRawCharacteristic().getValue();

        if (characteristic.containsDescriptor(BTLEDescriptor.Type.CHARACTERISTIC_USER_DESCRIPTION))
            return new CPMMS_Packet(pData);
        else
            return new CPMMW_Packet(pData);
    }

    /**
     * When false, the torque getter's value carries no meaning.
     */
    public abstract boolean hasAccumulatedTorque();

    /**
     * The source of the torque data.
     */
    public abstract BikeTorque.TorqueSource getAccumulatedTorqueSource();

    /**
     * Accumulated torque in 1/32 Nm.
     */
    public abstract int getAccumulatedTorque_1_32Nm();

    public abstract boolean hasPedalPowerBalance();

    /**
     * If known, whether pedal percent is left (which is isLeft() == true)
     */
    public abstract boolean isPowerBalanceKnownLeft();

    /**
     * Pedal power balance in percent.
     */
    public abstract float getPedalPowerBalancePercent();

    /**
     * Instantaneous power in watts.
     */
    public abstract int getInstantaneousPowerWatts();
}
