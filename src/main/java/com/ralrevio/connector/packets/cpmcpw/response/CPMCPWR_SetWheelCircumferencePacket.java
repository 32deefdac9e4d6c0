/*
 * Reply to a set wheel circumference request, plus the encoder for that request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

public class CPMCPWR_SetWheelCircumferencePacket extends CPMCPWR_Packet {

    public CPMCPWR_SetWheelCircumferencePacket(byte[] bytes) {
        super(Type.CPMCPWR_SetWheelCircumferencePacket, bytes);
    }

    /**
     * op code, then the circumference in mm x 10 as 16 bits.
     */
    public static byte[] encodeRequest(float wheelCircumferenceMM) {
        // The value is in tenths of a millimetre, truncated. 2096.5 mm gives 20965, sent low byte
        // first as 0xE5, 0x51.
        int value = (int) (wheelCircumferenceMM * 10);
        return new byte[] { CPMCPW_OpCode.TRAINER_SET_WHEEL_CIRCUMFERENCE.getCode(), (byte) value, (byte) (value >> 8) };
    }
}
