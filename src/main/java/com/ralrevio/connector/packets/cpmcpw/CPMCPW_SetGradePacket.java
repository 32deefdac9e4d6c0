/*
 * Decodes the grade a trainer echoes from its first two bytes as a float offset from -1.
 */
package com.ralrevio.connector.packets.cpmcpw;

import com.ralrevio.connector.util.Convert;

/**
 * The trainer reports the grade it was set to: 16 bits, 0x8000 per unit from -1, as sent by
 * CPMCPW_Helper.sendSetGrade.
 */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {

    private final float grade;

    public CPMCPW_SetGradePacket(byte[] bytes) {
        super(Type.CPMCPW_SetGradePacket);
        // For example, raw 0x8000 gives 0, raw 0x8CCC gives about 0.1, and raw 0 gives -1.
        grade = Convert.decode2Bytes(bytes[0], bytes[1]) / (float) 0x8000 - 1;
    }

    @Override
    public String toString() {
        return "CPMCPW_SetGradePacket [grade=" + grade + "]";
    }
}
