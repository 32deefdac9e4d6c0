/*
 * Wraps the reply to a set-sleep-on-disconnect request, holding one flag byte read on success, and
 * builds that request with the flag as 0x01 or 0x00.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

    private final int sleepOnDisconnect;

    public DCPR_SleepOnDisconnectPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
        if (successfull()) {
            this.sleepOnDisconnect = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET]);
        } else {
            this.sleepOnDisconnect = 0;
        }
    }

    public int getSleepOnDisconnect() {
        return sleepOnDisconnect;
    }

    /**
     * @return {@code true} if sleep on disconnect is set to on
     */
    public boolean isSleepOnDisconnect() {
        // Only the exact byte 0x01 means on; a failed reply leaves 0 and so also reads as off.
        return this.sleepOnDisconnect == 0x01;
    }

    @Override
    public String toString() {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect=" + sleepOnDisconnect + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Always two bytes: the op code 0x10 and then the flag, for example 0x10 0x01 to turn it on.
     */
    public static byte[] encodeRequest(boolean sleepOnDisconnect) {
        return new byte[] {
                DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(),
                (byte) (sleepOnDisconnect ? 0x01 : 0x00),
        };
    }
}
