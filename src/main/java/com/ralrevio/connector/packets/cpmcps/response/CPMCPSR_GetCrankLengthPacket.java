/*
 * Decodes the crank length from a successful control point reply, and reads no parameters when the
 * reply failed.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.util.Convert;

/**
 * Response to Request Crank Length (Cycling Power Control Point): the crank length as 16 bits in
 * 1/2 mm at the parameter offset. -1 when the request failed.
 */
public class CPMCPSR_GetCrankLengthPacket extends CPMCPSR_Packet {

    private final float crankLengthMm;

    public CPMCPSR_GetCrankLengthPacket(CPMCPSR_RspCode rspCode, byte[] bytes) {
        super(Type.CPMCPSR_GetCrankLengthPacket, rspCode);
        if (success()) {
            // The units are half millimetres, so a raw value of 345 gives 172.5 mm.
            crankLengthMm = Convert.decode2Bytes(bytes[CPMCP_RESPONSE_PARAMETER_OFFSET], bytes[CPMCP_RESPONSE_PARAMETER_OFFSET + 1]) / 2f;
        } else {
            crankLengthMm = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPSR_GetCrankLengthPacket [crankLengthMm=" + crankLengthMm + ", getRspCode()=" + getRspCode() + "]";
    }
}
