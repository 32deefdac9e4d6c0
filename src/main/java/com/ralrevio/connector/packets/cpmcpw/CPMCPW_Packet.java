/*
 * Base type and factory for packets on the trainer control point. create takes the command bytes
 * and the op code from the characteristic and maps the op code through CPMCPW_OpCode. It returns a
 * response packet through CPMCPWR_Packet.create, or builds a set-C, set-grade or spindown-result
 * packet directly from the bytes. Any other op code, including unknown bytes mapped to NULL, is
 * logged and gives null.
 */
package com.ralrevio.connector.packets.cpmcpw;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpmcpw.response.CPMCPWR_Packet;

public abstract class CPMCPW_Packet extends Packet {

    private static final Logger logger = new Logger(CPMCPW_Packet.class);

    protected CPMCPW_Packet(Type packetType) {
        super(packetType);
    }

    /**
     * @return CPMCPW_Packet or null
     */
    public static CPMCPW_Packet create(BTLECharacteristic btleCharacteristic) {
        final byte[] bytes = btleCharacteristic.getCommandResponseBytes();
        final byte opcodeByte = btleCharacteristic.getOpCode();

        // fromCode never returns a null reference, so the switch always has a constant; unknown
        // bytes reach the default branch.
        final CPMCPW_OpCode opcode = CPMCPW_OpCode.fromCode(opcodeByte);

        switch (opcode) {
        case RESPONSE:
            return CPMCPWR_Packet.create(bytes);
        case TRAINER_SET_C:
            return new CPMCPW_SetRollingResistancePacket(bytes);
        case TRAINER_SET_GRADE:
            return new CPMCPW_SetGradePacket(bytes);
        case TRAINER_SPINDOWN_RESULT:
            return new CPMCPW_SpindownResultPacket(bytes);
        default:
            logger.e("create unrecognized op code", opcode);
            return null;
        }
    }

    /**
     * Common WF Opcodes.
     */
    public enum CPMCPW_OpCode {
        RESPONSE(1),
        RESERVED_02(2),
        FACTORY_CALIBRATE(3),
        SET_SLOPE(4),
        SET_TEMP_SLOPE(5),
        ENABLE_ANT_RADIO(6),
        ASSIGN_DEVICE_INFO(7),
        READ_TEMPERATURE(8),
        READ_CALIBRATION(9),
        READ_DEVICE_INFO(10),
        SET_DEVICE_CAPABILITIES(11),
        READ_DEVICE_CAPABILITIES(12),
        RESERVED_20(32),
        READ_ACCELEROMETER(33),

        TRAINER_SET_RESISTANCE_MODE(64),
        TRAINER_SET_STANDARD_MODE(65),
        TRAINER_SET_ERG_MODE(66),
        TRAINER_SET_SIM_MODE(67),
        TRAINER_SET_CRR(68),
        TRAINER_SET_C(69),
        TRAINER_SET_GRADE(70),
        TRAINER_SET_WIND_SPEED(71),
        TRAINER_SET_WHEEL_CIRCUMFERENCE(72),
        TRAINER_INIT_SPINDOWN(73),
        TRAINER_READ_MODE(74),
        TRAINER_SET_FTP_MODE(75),
        TRAINER_CONNECT_ANT_SENSOR(79),
        TRAINER_TEST_OP(80),
        TRAINER_SET_CONTROL_PASSCODE(81),
        TRAINER_RESET_CONTROL_PASSCODE(82),
        TRAINER_ENABLE_CONTROL(83),
        TRAINER_SPINDOWN_RESULT(90),

        KURT_SET_DRIVE_CIRCUMFERENCE(128),
        KURT_SET_SPINDOWN_PARAMS(129),
        KURT_SET_DRAG_PARAMS(130),
        KURT_SET_MOMENT_OF_INERTIA(131),
        KURT_SPINDOWN_RESULT(138),

        /**
         * 255 narrows to the byte -1, which is the key that NULL is stored under.
         */
        NULL(255)

        ;

        /**
         * Codes of 128 and above are stored as negative bytes; for example, 138 becomes -118.
         * Because fromCode takes a byte, a raw byte read from the wire matches this key directly.
         */
        private final byte code;

        private CPMCPW_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Filled once in the static block. If two constants shared a code, only the later one
         * would stay in the map, but no codes are shared here.
         */
        private static SparseArray<CPMCPW_OpCode> codesByValue = new SparseArray<CPMCPW_OpCode>();

        static {
            for (CPMCPW_OpCode code : CPMCPW_OpCode.values())
                codesByValue.put(code.getCode(), code);
        }

        /**
         * @return CPMCPW_OpCode if valid, else NULL
         */
        public static CPMCPW_OpCode fromCode(byte code) {
            // SparseArray.get returns null for a missing key, and that null is replaced with NULL.
            final CPMCPW_OpCode value = codesByValue.get(code);
            return (value != null) ? value : NULL;
        }
    }
}
