/*
 * Reply to a set sim mode request, keeping only the base class's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetSimModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSimModePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetSimModePacket, bytes);
    }
}
