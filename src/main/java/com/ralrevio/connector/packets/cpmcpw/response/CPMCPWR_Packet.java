/*
 * Base of every reply to a trainer control point request. It decodes the response code that all
 * replies share, and create dispatches on the answered op code to the matching subclass, which
 * then decodes its own parameters. Subclasses pass the whole reply value to the protected
 * constructor and index their parameters from RESPONSE_PARAMS_OFFSET. encodeKeyedRequest builds
 * the bytes of keyed requests for subclasses that send them.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;

/**
 * Base for replies to trainer control point requests. bytes is the value after the RESPONSE op
 * code: byte 0 is the op code being answered, byte 1 the response code, and parameters start at
 * byte 2, little-endian.
 */
public class CPMCPWR_Packet extends CPMCPW_Packet {

    private static final Logger logger = new Logger(CPMCPWR_Packet.class);

    /**
     * The constructor always reads the response code at offset 1, so every reply value must hold
     * at least two bytes.
     */
    protected static final int RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int RESPONSE_CODE_OFFSET = 1;
    protected static final int RESPONSE_PARAMS_OFFSET = 2;

    public enum CPMCPWR_RspCode {
        NULL(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        INVALID_PARAMETER(0x03),
        OPERATION_FAILED(0x04),
        ;

        private final byte code;

        private CPMCPWR_RspCode(int code) {
            // Stored as a byte so that it compares directly with the byte read from a reply.
            this.code = (byte) code;
        }

        /**
         * Built once from values() and keyed by code, so fromCode is a lookup and not a scan.
         */
        private static final SparseArray<CPMCPWR_RspCode> codesByValue = new SparseArray<CPMCPWR_RspCode>();
        static {
            for (CPMCPWR_RspCode code : CPMCPWR_RspCode.values()) {
                // The byte code is widened to an int key. fromCode widens the same way, so equal
                // bytes map to equal keys.
                codesByValue.put(code.getCode(), code);
            }
        }

        /**
         * An unlisted code maps to NULL, which success() reports as failure.
         */
        public static CPMCPWR_RspCode fromCode(byte code) {
            CPMCPWR_RspCode value = codesByValue.get(code);
            // For example, 0x05 is not listed, so it maps to NULL.
            return value != null ? value : NULL;
        }

        public byte getCode() {
            return code;
        }
    }

    private final CPMCPWR_RspCode rspCode;

    protected CPMCPWR_Packet(Type packetType, byte[] bytes) {
        super(packetType);
        // Decoded before any subclass reads its parameters, so subclass constructors can call
        // success().
        this.rspCode = CPMCPWR_RspCode.fromCode(bytes[RESPONSE_CODE_OFFSET]);
    }

    public CPMCPWR_RspCode getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return rspCode == CPMCPWR_RspCode.SUCCESS;
    }

    /**
     * @return the reply for the answered op code, or null for op codes without a reply class
     */
    public static CPMCPWR_Packet create(byte[] bytes) {
        // Byte 0 names the request this reply answers, and the switch picks the reply class from
        // that byte.
        final CPMCPW_OpCode opcode = CPMCPW_OpCode.fromCode(bytes[RESPONSE_TO_OPCODE_OFFSET]);

        switch (opcode) {
        case FACTORY_CALIBRATE:               return new CPMCPWR_FactoryCalibratePacket(bytes);
        case SET_SLOPE:                       return new CPMCPWR_SetSlopePacket(bytes);
        case SET_TEMP_SLOPE:                  return new CPMCPWR_SetTempSlopePacket(bytes);
        case ENABLE_ANT_RADIO:                return new CPMCPWR_EnableAntRadioPacket(bytes);
        case ASSIGN_DEVICE_INFO:              return new CPMCPWR_AssignDeviceInfoPacket(bytes);
        case READ_TEMPERATURE:                return new CPMCPWR_ReadTemperaturePacket(bytes);
        case READ_CALIBRATION:                return new CPMCPWR_ReadCalibrationPacket(bytes);
        case READ_DEVICE_INFO:                return new CPMCPWR_ReadDeviceInfoPacket(bytes);
        case READ_DEVICE_CAPABILITIES:        return new CPMCPWR_ReadDeviceCapabilitiesPacket(bytes);
        case READ_ACCELEROMETER:              return new CPMCPWR_ReadAcceleromoterPacket(bytes);
        case TRAINER_SET_RESISTANCE_MODE:     return new CPMCPWR_SetResistanceModePacket(bytes);
        case TRAINER_SET_STANDARD_MODE:       return new CPMCPWR_SetStandardModePacket(bytes);
        case TRAINER_SET_ERG_MODE:            return new CPMCPWR_SetErgModePacket(bytes);
        case TRAINER_SET_SIM_MODE:            return new CPMCPWR_SetSimModePacket(bytes);
        case TRAINER_SET_CRR:                 return new CPMCPWR_SetRollingResistancePacket(bytes);
        case TRAINER_SET_C:                   return new CPMCPWR_SetWindResistancePacket(bytes);
        case TRAINER_SET_GRADE:               return new CPMCPWR_SetGradePacket(bytes);
        case TRAINER_SET_WIND_SPEED:          return new CPMCPWR_SetWindSpeedPacket(bytes);
        case TRAINER_SET_WHEEL_CIRCUMFERENCE: return new CPMCPWR_SetWheelCircumferencePacket(bytes);
        case TRAINER_INIT_SPINDOWN:           return new CPMCPWR_InitSpindownPacket(bytes);
        case TRAINER_READ_MODE:               return new CPMCPWR_ReadModePacket(bytes);
        case TRAINER_TEST_OP:                 return new CPMCPWR_TestOpPacket(bytes);
        default:
            // Op codes with no reply class here are logged and dropped, so callers of create must
            // handle null.
            logger.e("create unexpected response op code", opcode);
            return null;
        }
    }

    /**
     * op code, the 16-bit key (low byte first), then the parameters.
     */
    protected static byte[] encodeKeyedRequest(CPMCPW_OpCode opcode, int key, byte... params) {
        // Three header bytes: the op code and two key bytes. For example, key 0x1234 with params
        // {7} gives {op, 0x34, 0x12, 7}.
        byte[] bytes = new byte[3 + params.length];
        bytes[0] = opcode.getCode();
        bytes[1] = (byte) key;
        bytes[2] = (byte) (key >> 8);
        System.arraycopy(params, 0, bytes, 3, params.length);
        return bytes;
    }

    @Override
    public String toString() {
        // getSimpleName gives the runtime subclass name, so subclasses without their own toString
        // still print under their own name.
        return getClass().getSimpleName() + " [rspCode=" + rspCode + "]";
    }
}
