/*
 * Decodes the strain tick count from a factory calibration reply.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

/**
 * Parameters: strain ticks, 16 bits. -1 when the request failed.
 */
public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

    private final int strainTicks;

    public CPMCPWR_FactoryCalibratePacket(byte[] bytes) {
        super(Type.CPMCPWR_FactoryCalibratePacket, bytes);
        // Parameters are read only on success, so a short failed reply is never indexed past byte
        // 1. The -1 cannot clash with an unsigned 16-bit value.
        strainTicks = success() ? Decode.uint16(bytes[RESPONSE_PARAMS_OFFSET], bytes[RESPONSE_PARAMS_OFFSET + 1]) : -1;
    }

    public int getStrainTicks() {
        return strainTicks;
    }

    @Override
    public String toString() {
        return "CPMCPWR_FactoryCalibratePacket [strainTicks=" + strainTicks + ", rspCode=" + getRspCode() + "]";
    }
}
