/*
 * Reply to a test op request, carrying only the base class's response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {

    public CPMCPWR_TestOpPacket(byte[] bytes) {
        super(Type.CPMCPWR_TestOpPacket, bytes);
    }
}
