/*
 * Serves as the base for replies to DCP commands: it reads which op code a reply answers and its
 * status byte, then passes the payload to the matching response class. Those classes receive the
 * parsed response code and read their parameters, from offset 2 onward, only when that code is
 * SUCCESS, falling back to zero, null or empty values otherwise. The nested ResponseCode enum maps
 * the status byte and sends unknown bytes to UNSPECIFIED_ERROR.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {
    
    private static final Logger logger = new Logger(DCPR_Packet.class);
    
    static enum ResponseCode {
        //@formatter:off
        RESERVED(0x00),
        SUCCESS(0x01),
        UNKNOWN_OPCODE(0x02),
        NOT_SUPPORTED(0x03),
        UNSPECIFIED_ERROR(0x04),
        ;
        //@formatter:on

        private final byte code;

        private static final SparseArray<ResponseCode> codeMap = new SparseArray<ResponseCode>();

        static {
            for (ResponseCode f : ResponseCode.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private ResponseCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static ResponseCode fromCode(byte code) {
            ResponseCode rc = codeMap.get(code);
            // Mapping unknown bytes, such as any code above 0x04, to an error keeps successfull()
            // false for any status that cannot be read.
            return rc != null ? rc : UNSPECIFIED_ERROR;
        }
    }


    // Bytes encoding code
    protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final byte RESPONSE_ERROR_OFFSET = 1;
    protected static final byte RESPONSE_PARAMS_OFFSET = 2;

    private final ResponseCode responseCode;

    protected DCPR_Packet(Type type, ResponseCode rspCode) {
        super(type);
        this.responseCode = rspCode;
    }

    /**
     * Only SUCCESS counts; RESERVED and every error code give false.
     */
    public boolean successfull() {
        return responseCode == ResponseCode.SUCCESS;
    }

    public ResponseCode getRspCode() {
        return responseCode;
    }

    /**
     * pData needs at least two bytes, with byte 0 naming the answered op code and byte 1 the
     * status. Set and get variants of one setting share a class. Op codes without a case,
     * including NULL for an unmapped byte, are logged and give null.
     */
    public static DCPR_Packet create(byte[] pData) {
        final DCP_OpCode dcpOpCode = DCP_OpCode.fromCode(pData[RESPONSE_TO_OPCODE_OFFSET]);
        final ResponseCode rspCode = ResponseCode.fromCode(pData[RESPONSE_ERROR_OFFSET]);

        DCPR_Packet packet = null;

        switch (dcpOpCode) {
        case SET_BACKLIGHT:
        case GET_BACKLIGHT:
            packet = new DCPR_BacklightPacket(pData, rspCode);
            break;
        case SET_COLOR_INVERTED:
        case GET_COLOR_INVERTED:
            packet = new DCPR_ColorInvertedPacket(pData, rspCode);
            break;
        case SET_PAGE:
        case GET_PAGE:
            packet = new DCPR_PageIndexPacket(pData, rspCode);
            break;
        case SET_DATE:
        case GET_DATE:
            packet = new DCPR_DatePacket(pData, rspCode);
            break;
        case SET_DATE_DISPLAY_OPTIONS:
        case GET_DATE_DISPLAY_OPTIONS:
            packet = new DCPR_DateDisplayOptionsPacket(pData, rspCode);
            break;
        case GET_CONFIG_VERSIONS:
            packet = new DCPR_ConfigVersionsPacket(pData, rspCode);
            break;
        case SET_AUTO_PAGE_SCROLL:
            packet = new DCPR_AutoPageScrollPacket(pData, rspCode);
            break;
        case SET_SLEEP_ON_DISCONNECT:
            packet = new DCPR_SleepOnDisconnectPacket(pData, rspCode);
            break;
        case PLAY_SOUND:
            packet = new DCPR_PlaySoundPacket(pData, rspCode);
            break;
        default:
            logger.e("create unexpected DCPR op code", dcpOpCode);
            break;
        }

        return packet;
    }
}
