/*
 * A device info reply that carries only the shared response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

    public CPMCPWR_AssignDeviceInfoPacket(byte[] bytes) {
        super(Type.CPMCPWR_AssignDeviceInfoPacket, bytes);
    }
}
