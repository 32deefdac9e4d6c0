/*
 * Decodes the answer to a start-sensor-offset-compensation request and builds the one-byte request
 * itself. On a SUCCESS result it reads strain ticks from the two bytes starting at index 3 and a
 * temperature from the byte after them. Any other result sets both values to -1.
 */
package com.ralrevio.connector.packets.cpmcps.response;

import com.ralrevio.connector.capabilities.CyclePowerMeterControl;
import com.ralrevio.connector.util.Convert;

public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet implements CyclePowerMeterControl.ManualZeroCalibrationResult {

    // The starting address for the Strain Ticks information
    private final static int CPMCPSR_STRAIN_TICKS_OFFSET = 3;
    
    private final int strainTicks;
    
    @Override
    public int getStrainTicks() {
        return strainTicks;
    }

    private final int temperatureDegC;
    
    @Override
    public int getTemperatureDegC() {
        return temperatureDegC;
    }
    
    public CPMCPSR_StartSensorOffsetPacket(CPMCPSR_RspCode rspCode,  byte[] bytes) {

        super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);
        
        // Index 2 is skipped, and reading starts at 3.
        byte nextByte = CPMCPSR_STRAIN_TICKS_OFFSET;
        
        if (success()) {
            // Java evaluates arguments left to right, so bytes[3] and then bytes[4] are passed.
            // The temperature comes from bytes[5], so a successful frame needs at least six bytes.
            strainTicks = Convert.decode2Bytes(bytes[nextByte++], bytes[nextByte++]);

            temperatureDegC = Convert.decode1Byte(bytes[nextByte++]);
        } else {
            strainTicks = -1;
            temperatureDegC = -1;
        }
    }

    @Override
    public String toString() {
        return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {

        // The request holds only the op code and carries no parameters.
        byte[] bytes = new byte[1];
        bytes[0] = CPMCPS_OpCode.START_SENSOR_OFFSET_COMENSATION.getCode();

        return bytes;
    }
}
