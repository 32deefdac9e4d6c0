/*
 * Reply to a set resistance mode request; it holds nothing beyond the base class's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetResistanceModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetResistanceModePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetResistanceModePacket, bytes);
    }
}
