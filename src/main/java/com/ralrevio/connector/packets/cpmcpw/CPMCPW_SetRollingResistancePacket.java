/*
 * Decodes the rolling resistance coefficient a trainer echoes from its first two bytes.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.util.Convert;

/**
 * The trainer reports the coefficient it was set to: 16 bits, x 10000 as sent by
 * CPMCPW_Helper.sendSetRollingResistance.
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

    private final float rollingResistance;

    public CPMCPW_SetRollingResistancePacket(byte[] bytes) {
        super(Type.CPMCPW_SetRollingResistancePacket);
        // For example, a raw value of 40 gives 0.004.
        rollingResistance = Convert.decode2Bytes(bytes[0], bytes[1]) / 10000f;
    }

    @Override
    public String toString() {
        return "CPMCPW_SetRollingResistancePacket [rollingResistance=" + rollingResistance + "]";
    }
}
