/*
 * Decodes the reply to a get-config-versions request into a list of one-byte version numbers, and
 * builds that request.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;

import java.util.Arrays;

public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

    private final int[] versions;

    public DCPR_ConfigVersionsPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_ConfigVersionsPacket, rspCode);
        if (successfull()) {

            // The first parameter byte is an unsigned count from 0 to 255, followed by that many
            // version bytes; parameters 02 05 07 give versions [5, 7], and the payload needs 3 +
            // count bytes.
            int configurationCount = Decode.uint8(pData[RESPONSE_PARAMS_OFFSET]);
            this.versions = new int[configurationCount];

            for (int i = 0, k = RESPONSE_PARAMS_OFFSET + 1; i < configurationCount; i++, k++) {
                this.versions[i] = Decode.uint8(pData[k]);
            }
        } else {
            this.versions = new int[0];
        }
    }

    public int getVersionsCount() {
        return versions.length;
    }

    public int getVersion(int index) {
        return versions[index];
    }

    /**
     * Returns a copy so callers cannot change the stored versions; a failed reply gives an empty
     * array and a count of 0.
     */
    public int[] getVersions() {
        return Arrays.copyOf(versions, versions.length);
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * byte - DCP opcode<br>
     */
    public static byte[] encodeRequest() {
        return new byte[] {
                DCP_OpCode.GET_CONFIG_VERSIONS.getCode(),
        };
    }
}
