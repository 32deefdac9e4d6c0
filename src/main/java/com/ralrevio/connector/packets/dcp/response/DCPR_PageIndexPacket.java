/*
 * Wraps the reply to set- and get-page requests, reading the page index from the first parameter
 * byte on success, and builds both requests.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

public class DCPR_PageIndexPacket extends DCPR_Packet {

    private final int pageIndex;

    public DCPR_PageIndexPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_PageIndexPacket, rspCode);
        if (successfull()) {
            this.pageIndex = Convert.decode1Byte(pData[RESPONSE_PARAMS_OFFSET]);
        } else {
            // A failed reply reports page 0, the same as a successful reply with index 0.
            this.pageIndex = 0;
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public String toString() {
        return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * byte - DCP opcode<br>
     */
    public static byte[] encodeGetRequest() {
        return new byte[] {
                DCP_OpCode.GET_PAGE.getCode(),
        };
    }

    public static byte[] encodeSetRequest(int pageIndex) {
        return encodeSetRequest(pageIndex, 0);
    }

    /**
     * Both values are cut to one byte, so a page index of 300 goes out as 44 (300 - 256); the
     * one-argument form sends a timeout of 0.
     */
    public static byte[] encodeSetRequest(int pageIndex, int timeoutSeconds) {
        return new byte[] {
                DCP_OpCode.SET_PAGE.getCode(),
                (byte) pageIndex,
                (byte) timeoutSeconds,
        };
    }
}
