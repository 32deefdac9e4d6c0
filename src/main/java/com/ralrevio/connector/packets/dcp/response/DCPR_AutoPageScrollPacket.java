/*
 * Builds the set-auto-page-scroll request and wraps its reply, which carries only the response
 * code because the constructor reads nothing from the payload.
 */
package com.ralrevio.connector.packets.dcp.response;

public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

    public DCPR_AutoPageScrollPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_AutoPageScrollPacket, rspCode);
    }

    @Override
    public String toString() {
        return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
    }

    /**
     * byte - DCP opcode<br>
     * byte - 0<br>
     * byte - autoScrollDelay LSB<br>
     * byte - autoScrollDelay MSB<br>
     * 
     * @param autoScrollDelay
     *            in MS, capped at 65535
     */
    public static byte[] encodeRequest(int autoScrollDelay) {
        // Short.MAX_VALUE * 2 + 1 is 65535, the largest two-byte value; 1500 becomes 0x05DC and is
        // sent as 0xDC then 0x05, while 70000 is cut to 0xFF 0xFF.
        int delay = Math.min(autoScrollDelay, Short.MAX_VALUE * 2 + 1);
        byte delayLSB = (byte) delay;
        byte delayMSB = (byte) (delay >> 8);

        return new byte[] {
                DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(),
                0,
                delayLSB,
                delayMSB,
        };
    }
}
