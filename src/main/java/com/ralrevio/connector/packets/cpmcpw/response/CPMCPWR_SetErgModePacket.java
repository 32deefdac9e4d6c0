/*
 * Reply to a set ERG mode request. The constructor keeps only what the base class reads, and
 * encodeRequest builds the request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetErgModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetErgModePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetErgModePacket, bytes);
    }

    /**
     * op code, then the target power in watts as 16 bits, low byte first.
     */
    public static byte[] encodeRequest(int watts) {
        // Only the low 16 bits of watts are sent, so 250 W gives 0xFA, 0x00.
        return new byte[] { CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(), (byte) watts, (byte) (watts >> 8) };
    }
}
