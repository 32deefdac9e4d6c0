/*
 * Wraps the reply to both set- and get-backlight requests, reading one percentage byte on success,
 * and builds those two requests.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_BacklightPacket extends DCPR_Packet {

    private final int backlightPercent;

    public DCPR_BacklightPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_BacklightPacket, rspCode);
        // Offset 2 is the first parameter byte after the op code and response code; on a failed
        // reply the percentage stays 0, so isBacklightOn then also reports false.
        if (successfull()) {
            this.backlightPercent = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {
        return backlightPercent;
    }

    /**
     * @return {@code true} if the backlight percentage is above zero, false otherwise
     */
    public boolean isBacklightOn() {
        return backlightPercent > 0;
    }

    @Override
    public String toString() {
        return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Only the low eight bits of value are sent, so 256 goes out as 0.
     */
    public static byte[] encodeSetRequest(int value) {
        return new byte[] {
                DCP_OpCode.SET_BACKLIGHT.getCode(),
                (byte) value,
        };
    }

    public static byte[] encodeGetRequest() {
        return new byte[] {
                DCP_OpCode.GET_BACKLIGHT.getCode(),
        };
    }
}
