/*
 * Reply to a set wind speed request, plus the encoder for that request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWindSpeedPacket(byte[] bytes) {
        super(Type.CPMCPWR_SetWindSpeedPacket, bytes);
    }

    /**
     * op code, then the wind speed in m/s x 1000 as signed 16 bits (negative is a tail wind).
     */
    public static byte[] encodeRequest(float windSpeedMetersPerSecond) {
        int value = (int) (windSpeedMetersPerSecond * 1000);
        // The arithmetic shift keeps the sign in the high byte. -2.5 m/s gives -2500, sent as
        // 0x3C, 0xF6, which is the 16-bit two's complement of -2500.
        return new byte[] { CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode(), (byte) value, (byte) (value >> 8) };
    }
}
