/*
 * Reply to a set standard mode request, plus the encoder for that request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetStandardModePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetStandardModePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetStandardModePacket, bytes);
    }

    /**
     * op code, then the level as one byte.
     */
    public static byte[] encodeRequest(int level) {
        // The cast keeps only the low 8 bits, so a level above 255 wraps.
        return new byte[] { CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(), (byte) level };
    }
}
