/*
 * Turns a received BLE characteristic into a typed packet by reading its op code and payload
 * bytes, then choosing the packet class from the op code. Response frames go on to the response
 * factory, display-state frames are parsed here, and anything else is logged and yields null. The
 * nested op code enum maps raw bytes to constants, both for decoding and for building requests.
 */
package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;

public abstract class DCP_Packet extends Packet {

    private static final Logger logger = new Logger(DCP_Packet.class);

    protected DCP_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * Returns null for any op code other than RESPONSE and DISPLAY_STATE, including NULL for an
     * unmapped byte, so callers must check the result.
     */
    public static DCP_Packet create(BTLECharacteristic characteristic) {

        byte[] pData = characteristic.getCommandResponseBytes();
        DCP_OpCode dcpOpCode = DCP_OpCode.fromCode(characteristic.getOpCode());

        DCP_Packet packet = null;

        switch (dcpOpCode) {
        case RESPONSE:
            packet = DCPR_Packet.create(pData);
            break;
        case DISPLAY_STATE:
            packet = new DCP_DisplayStatePacket(pData);
            break;
        default:
            logger.e("create unexpected DCP op code", dcpOpCode);
            break;
        }

        return packet;
    }

    public static enum DCP_OpCode {
        // @formatter:off
        NULL(0x00),
        RESPONSE(0x09),
        
        DISPLAY_STATE(0x01),
        GET_DISPLAY_STATE(0x04),
        
        SET_BACKLIGHT(0x02),
        GET_BACKLIGHT(0x05),
        
        SET_PAGE(0x03),
        GET_PAGE(0x06),
        
        SET_DATE(0x07),
        GET_DATE(0x08),
        
        SET_COLOR_INVERTED(0x0a),
        GET_COLOR_INVERTED(0x0b),
        
        GET_CONFIG_VERSIONS(0x0c),
        
        SET_AUTO_PAGE_SCROLL(0x0d),
        
        SET_DATE_DISPLAY_OPTIONS(0x0e),
        GET_DATE_DISPLAY_OPTIONS(0x0f),
        
        SET_SLEEP_ON_DISCONNECT(0x10),
        GET_SLEEP_ON_DISCONNECT(0x11),
        
        PLAY_SOUND(0x12),
        ;
        // @formatter:on

        private final byte code;

        /**
         * Must be declared before the static block that fills it; enum static fields run after all
         * constants exist, so values() is complete when that loop runs.
         */
        private static final SparseArray<DCP_OpCode> codeMap = new SparseArray<DCP_OpCode>();

        static {
            for (DCP_OpCode f : DCP_OpCode.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private DCP_OpCode(int code) {
            // All codes lie within 0x00 to 0x12, so the byte cast keeps each value and widening
            // back to the int SparseArray key leaves it unchanged.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Returns NULL for any code not listed above.
         */
        public static DCP_OpCode fromCode(byte code) {
            return codeMap.get(code, NULL);
        }
    }
}
