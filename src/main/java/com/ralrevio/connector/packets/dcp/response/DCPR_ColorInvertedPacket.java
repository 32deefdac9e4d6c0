/*
 * Wraps the reply to set- and get-color-inverted requests, holding one flag byte read on success,
 * and builds those two requests with the flag as 0x01 or 0x00.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_ColorInvertedPacket extends DCPR_Packet {

    private final int inverted;

    public DCPR_ColorInvertedPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_ColorInvertedPacket, rspCode);
        // A failure leaves inverted at 0, which reads the same as a successful reply saying not
        // inverted.
        if (successfull()) {
            this.inverted = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.inverted = 0;
        }
    }

    public int getInverted() {
        return inverted;
    }

    /**
     * @return {@code true} if inverted is on
     */
    public boolean isInverted() {
        // Only the exact value 0x01 counts; any other byte, such as 0x02, yields false.
        return this.inverted == 0x01;
    }

    @Override
    public String toString() {
        return "DCPR_InvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeSetRequest(boolean value) {
        return new byte[] {
                DCP_OpCode.SET_COLOR_INVERTED.getCode(),
                (byte) (value ? 0x01 : 0x00),
        };
    }

    /**
     * byte - DCP opcode<br>
     */
    public static byte[] encodeGetRequest() {
        return new byte[] {
                DCP_OpCode.GET_COLOR_INVERTED.getCode(),
        };
    }
}
