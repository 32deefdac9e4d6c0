/*
 * Wraps the reply to a play-sound request, keeping two one-byte values from the parameters when
 * the reply succeeded and zeros otherwise.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_PlaySoundPacket extends DCPR_Packet {

    private final int binaryKey;
    private final int source;

    public DCPR_PlaySoundPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_PlaySoundPacket, rspCode);
        if (successfull()) {
            binaryKey = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET]);
            // The second value sits right after the first, so a successful payload needs at least
            // four bytes.
            source = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET + 1]);
        } else {
            binaryKey = 0;
            source = 0;
        }
    }

    public int getBinaryKey() {
        return binaryKey;
    }

    public int getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "DCPR_PlaySoundPacket [binaryKey=" + binaryKey + ", source=" + source + ", getRspCode()=" + getRspCode() + "]";
    }
}
