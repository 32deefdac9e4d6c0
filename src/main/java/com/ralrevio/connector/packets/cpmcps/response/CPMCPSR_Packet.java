/*
 * Response packets for the cycling power control point. create reads the op code being answered
 * from byte 0 and the result code from byte 1, then builds the subclass for that op code. Only
 * start-offset-compensation, set-crank-length and request-crank-length answers are built;
 * responses to any other op code return null. success() reports whether the stored result code is
 * SUCCESS.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import android.util.SparseArray;

import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;

public class CPMCPSR_Packet extends CPMCPS_Packet {

    public enum CPMCPSR_RspCode {
        NULL(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        INVALID_PARAMETER(0x03),
        OPERATION_FAILED(0x04),
        WF_CALIBRATION_ERROR(0x05),
        ;

        private final byte code;

        private CPMCPSR_RspCode(int code) {
            this.code = (byte) code;
        }

        private static SparseArray<CPMCPSR_RspCode> codesByValue = new SparseArray<CPMCPSR_RspCode>();
        static {
            for (CPMCPSR_RspCode code : CPMCPSR_RspCode.values()) {
                codesByValue.put(code.getCode(), code);
            }
        }

        /**
         * Unknown result bytes map to NULL, so rspCode is never a null reference.
         */
        public static CPMCPSR_RspCode fromCode(byte code) {
            CPMCPSR_RspCode value = codesByValue.get(code);
            return value != null ? value : NULL;
        }

        public byte getCode() {
            return code;
        }
    }

    private final CPMCPSR_RspCode rspCode;
    
    public CPMCPSR_RspCode getRspCode() {
        return rspCode;
    }
    
    public CPMCPSR_Packet(Type packetType, CPMCPSR_RspCode rspCode) {
        super(packetType);
        this.rspCode = rspCode; 
    }
        
    public boolean success() {
        return rspCode == CPMCPSR_RspCode.SUCCESS;
    }
    
    public static CPMCPSR_Packet create(byte[] bytes) {
        // A frame shorter than two bytes throws ArrayIndexOutOfBoundsException here, before any
        // decoding takes place.
        byte opcode = bytes[CPMCP_RESPONSE_TO_OPCODE_OFFSET];
        byte rspCodeByte = bytes[CPMCP_RESPONSE_CODE_OFFSET];
        
        CPMCPS_OpCode type = CPMCPS_OpCode.fromCode(opcode);
        CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(rspCodeByte);
        
        CPMCPSR_Packet pkt = null;
        
        // The whole frame is passed on, so subclass offsets count from the op code byte at index
        // 0.
        switch (type) {
        case START_SENSOR_OFFSET_COMENSATION:
            pkt = new CPMCPSR_StartSensorOffsetPacket(rspCode, bytes);
            break;
        case SET_CRANK_LENGTH:
            pkt = new CPMCPSR_SetCrankLengthPacket(rspCode);
            break;
        case REQUEST_CRANK_LENGTH:
            pkt = new CPMCPSR_GetCrankLengthPacket(rspCode, bytes);
            break;
        }
        
        return pkt;
    }
}
