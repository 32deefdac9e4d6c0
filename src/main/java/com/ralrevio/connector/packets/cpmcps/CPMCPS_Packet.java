/*
 * Base type and factory for packets that arrive on the cycling power control point. create takes
 * the command response bytes and the op code from the characteristic, then maps the op code
 * through CPMCPS_OpCode. RESPONSE frames are handed to CPMCPSR_Packet.create; any other op code is
 * logged and yields null. The offset constants give the positions of fields inside a response
 * frame, for use by subclasses.
 */
package com.ralrevio.connector.packets.cpmcps;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcps.response.CPMCPSR_Packet;

public abstract class CPMCPS_Packet extends Packet {

    // BTLE Bytes position mapping for generic response messages
    protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 1;
    
    // BTLE Bytes position mapping for error messages
    protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET = 2;
    
    // BTLE Bytes position mapping for specific responses that include data after the generic message
    protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 2;
    /**
     * PARAMETER and WF_ERROR share index 2, and the response type decides which one applies. WF
     * parameters begin one byte later, at index 3.
     */
    protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = 3;

    private static final Logger logger = new Logger(CPMCPS_Packet.class);

    public CPMCPS_Packet(Type packetType) {
        super(packetType);
    }

    public static CPMCPS_Packet create(BTLECharacteristic btleCharacteristic) {
        byte[] bytes = btleCharacteristic.getCommandResponseBytes();
        byte opcode = btleCharacteristic.getOpCode();

        CPMCPS_Packet rsp = null;

        // fromCode returns NULL rather than a null reference for unmapped bytes, so the switch
        // always has a constant to match.
        CPMCPS_OpCode type = CPMCPS_OpCode.fromCode(opcode);
        switch (type) {
            case RESPONSE:
                rsp = CPMCPSR_Packet.create(bytes);
                break;
            default:
                logger.e("create unrecognized op code", type, opcode);
                break;
        }

        return rsp;
    }

    public enum CPMCPS_OpCode {
        SET_CUMMULATIVE_VALUE(0x01),
        UPDATE_SENSOR_LOCATION(0x02),
        REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
        SET_CRANK_LENGTH(0x04),
        REQUEST_CRANK_LENGTH(0x05),
        SET_CHAIN_LENGTH(0x06),
        REQUEST_CHAIN_LENGTH(0x07),
        SET_CHAIN_WEIGHT(0x08),
        REQUEST_CHAIN_WEIGHT(0x09),
        SET_SPAN_LENGTH(0x0A),
        REQUEST_SPAN_LENGTH(0x0B),
        START_SENSOR_OFFSET_COMENSATION(0x0C),
        MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
        REQUEST_SENSOR_SAMPLING_RATE(0x0E),
        REQUEST_FACTORY_CALIBRATION_DATE(0x0F),
        
        /**
         * RESPONSE is the only op code that create dispatches on. Every other constant falls to
         * the default branch.
         */
        RESPONSE(0x20),
        NULL(0x00),
        ;

        private final byte code;

        public byte getCode() {
            return code;
        }

        private CPMCPS_OpCode(int code) {
            // The code is narrowed to a byte. Every value in this enum lies in 0x00..0x20, so none
            // turns negative.
            this.code = (byte) code;
        }

        /**
         * Filled once in the static block, keyed by the byte code widened to int.
         */
        private static final SparseArray<CPMCPS_OpCode> codesByValue = new SparseArray<>();
        static {
            for (CPMCPS_OpCode code : CPMCPS_OpCode.values())
                codesByValue.put(code.getCode(), code);
        }

        /**
         * Takes an int, and any key not present in the map returns NULL. Code 0x00 also resolves
         * to NULL, because that is NULL's own entry.
         */
        public static CPMCPS_OpCode fromCode(int code) {
            CPMCPS_OpCode value = codesByValue.get(code);
            return (value != null) ? value : NULL;
        }
    }
}
