/*
 * Reply to a set temperature slope request, keeping only the base class's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetTempSlopePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetTempSlopePacket, bytes);
    }
}
