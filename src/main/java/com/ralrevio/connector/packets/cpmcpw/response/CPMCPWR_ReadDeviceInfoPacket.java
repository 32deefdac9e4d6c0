/*
 * Decodes the reply to a read device info request into an ANT id and a serial number. It exposes
 * them through BikeTrainer.DeviceInfo, so callers can treat this reply like any other device info
 * source, and its static encodeRequest builds the matching keyed request.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

/**
 * Parameters in the layout of the assign device info request: ANT device id (16 bits), then the
 * serial number (32 bits). Both -1 when the request failed.
 */
public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {

    private final int antId;
    /**
     * A long, since an unsigned 32-bit serial can exceed Integer.MAX_VALUE.
     */
    private final long serialNumber;

    public CPMCPWR_ReadDeviceInfoPacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadDeviceInfoPacket, bytes);
        if (success()) {
            // The cursor walks the parameters in order: bytes 0-1 give the ANT id and bytes 2-5
            // the serial number. Java evaluates arguments left to right, so each post-increment
            // takes the next byte exactly once.
            int i = RESPONSE_PARAMS_OFFSET;
            antId = Decode.uint16(bytes[i++], bytes[i++]);
            serialNumber = Decode.uint32(bytes[i++], bytes[i++], bytes[i++], bytes[i++]);
        } else {
            antId = -1;
            serialNumber = -1;
        }
    }

    @Override
    public int getAntId() {
        return antId;
    }

    @Override
    public long getSerialNumber() {
        return serialNumber;
    }

    /**
     * op code, then the 16-bit key, low byte first.
     */
    public static byte[] encodeRequest(int key) {
        return encodeKeyedRequest(CPMCPW_OpCode.READ_DEVICE_INFO, key);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadDeviceInfoPacket [antId=" + antId + ", serialNumber=" + serialNumber + ", rspCode=" + getRspCode() + "]";
    }
}
