/*
 * Reply to a set rolling resistance request; it holds nothing beyond the base class's response
 * code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetRollingResistancePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetRollingResistancePacket, bytes);
    }
}
