/*
 * A spindown reply that carries only the shared response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_InitSpindownPacket extends CPMCPWR_Packet {

    public CPMCPWR_InitSpindownPacket(byte[] bytes) {
        super(Type.CPMCPWR_InitSpindownPacket, bytes);
    }
}
