/*
 * Reply to a set wind resistance request, plus the encoder, which uses the TRAINER_SET_C op code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindResistancePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetWindResistancePacket, bytes);
    }

    /**
     * op code, then the wind resistance x 1000 as 16 bits, the scale of the sim mode request.
     */
    public static byte[] encodeRequest(float windResistance) {
        // The value is in thousandths, truncated. 0.5 gives 500, sent as 0xF4, 0x01, and only the
        // low 16 bits survive.
        int value = (int) (windResistance * 1000);
        return new byte[] { CPMCPW_OpCode.TRAINER_SET_C.getCode(), (byte) value, (byte) (value >> 8) };
    }
}
