/*
 * Decodes the reply to a read device capabilities request into one int and builds that request.
 * The constructor relies on the base class for the response code check and the parameter offset,
 * and decodes the field only when success() holds.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;

/**
 * Parameters: the capability bits, 16 bits. -1 when the request failed.
 */
public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {

    private final int deviceCapabilities;

    public CPMCPWR_ReadDeviceCapabilitiesPacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadDeviceCapabilitiesPacket, bytes);
        // The two parameter bytes are read only after success(), so a failed reply never indexes
        // parameters it may lack. Decode.uint16 gives 0..65535, so -1 cannot be mistaken for real
        // capability bits.
        deviceCapabilities = success() ? Decode.uint16(bytes[RESPONSE_PARAMS_OFFSET], bytes[RESPONSE_PARAMS_OFFSET + 1]) : -1;
    }

    public int getDeviceCapabilities() {
        return deviceCapabilities;
    }

    /**
     * op code, then the 16-bit key, low byte first.
     */
    public static byte[] encodeRequest(int key) {
        return encodeKeyedRequest(CPMCPW_OpCode.READ_DEVICE_CAPABILITIES, key);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + deviceCapabilities + ", rspCode=" + getRspCode() + "]";
    }
}
