/*
 * Reply to a set slope request, plus the encoder for that keyed request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetSlopePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetSlopePacket, bytes);
    }

    /**
     * op code, key, then the slope x 1000 as 16 bits (the scale CPMCPWR_ReadCalibrationPacket
     * reads it back with).
     */
    public static byte[] encodeRequest(float slope, int key) {
        // The cast truncates toward zero after scaling. A slope of 1.2345 gives 1234, sent low
        // byte first as 0xD2, 0x04.
        int value = (int) (slope * 1000);
        return encodeKeyedRequest(CPMCPW_OpCode.SET_SLOPE, key, (byte) value, (byte) (value >> 8));
    }
}
