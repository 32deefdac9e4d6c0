/*
 * Decodes the reply to a read temperature request into whole degrees, or -1 on failure.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

/**
 * Parameters: temperature as 16 bits, x100 with a +300 bias like the spindown result, reported
 * in whole degrees. -1 when the request failed.
 */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {

    private final int temperature;

    public CPMCPWR_ReadTemperaturePacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadTemperaturePacket, bytes);
        // Integer division drops the fraction before the bias is removed. A raw 32550 gives 325 -
        // 300 = 25, and a raw 32599 also gives 25.
        temperature = success() ? Decode.uint16(bytes[RESPONSE_PARAMS_OFFSET], bytes[RESPONSE_PARAMS_OFFSET + 1]) / 100 - 300 : -1;
    }

    public int getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature + ", rspCode=" + getRspCode() + "]";
    }
}
