/*
 * An ANT radio reply that carries only the shared response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

    public CPMCPWR_EnableAntRadioPacket(byte[] bytes) {
        super(Type.CPMCPWR_EnableAntRadioPacket, bytes);
    }
}
