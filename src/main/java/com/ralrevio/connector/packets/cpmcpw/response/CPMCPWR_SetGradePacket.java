/*
 * Reply to a set grade request, carrying only the response code the base class parses.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetGradePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetGradePacket, bytes);
    }
}
