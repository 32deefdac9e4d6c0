/*
 * The reply to setting the crank length, which carries only the response code and no parameters.
 */
package com.ralrevio.connector.packets.cpmcps.response;

public class CPMCPSR_SetCrankLengthPacket extends CPMCPSR_Packet {

    public CPMCPSR_SetCrankLengthPacket(CPMCPSR_RspCode rspCode) {
        super(Type.CPMCPSR_SetCrankLengthPacket, rspCode);
    }

    @Override
    public String toString() {
        return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
    }
}
