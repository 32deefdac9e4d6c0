/*
 * Decodes a calibration reply into the four values of BikeTrainer.CalibrationInfo, and builds the
 * request that asks for them. Parameters are read only when the reply reports success, so a failed
 * reply that is short is never indexed past its response code.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.capabilities.BikeTrainer;

/**
 * Parameters: dpot (8 bits), slope (16 bits), strain gauge slope x 1000 (16 bits) and temperature
 * slope x 1000 (signed 16 bits). All zero when the request failed.
 */
public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {

    private final int dpot;
    private final int slope;
    private final double strainGaugeSlope;
    private final double temperatureSlope;

    public CPMCPWR_ReadCalibrationPacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadCalibrationPacket, bytes);
        if (success()) {
            // i advances through the parameters: byte 2 is dpot, bytes 3–4 the slope, 5–6 the
            // strain gauge slope and 7–8 the temperature slope. Left-to-right argument evaluation
            // keeps each pair in order.
            int i = RESPONSE_PARAMS_OFFSET;
            dpot = Decode.uint8(bytes[i++]);
            slope = Decode.uint16(bytes[i++], bytes[i++]);
            // For example, raw 1500 gives 1.5, and a signed raw value of -250 for the temperature
            // slope gives -0.25.
            strainGaugeSlope = Decode.uint16(bytes[i++], bytes[i++]) / 1000.0;
            temperatureSlope = Decode.sint16(bytes[i++], bytes[i++]) / 1000.0;
        } else {
            dpot = 0;
            slope = 0;
            strainGaugeSlope = 0;
            temperatureSlope = 0;
        }
    }

    @Override
    public int getDpot() {
        return dpot;
    }

    @Override
    public int getSlope() {
        return slope;
    }

    @Override
    public double getStrainGaugeSlope() {
        return strainGaugeSlope;
    }

    @Override
    public double getTemperatureSlope() {
        return temperatureSlope;
    }

    /**
     * op code, then the 16-bit key, low byte first.
     */
    public static byte[] encodeRequest(int key) {
        // The request carries only the key. For example, key 0x0102 gives the READ_CALIBRATION
        // code followed by 0x02 and 0x01.
        return encodeKeyedRequest(CPMCPW_OpCode.READ_CALIBRATION, key);
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadCalibrationPacket [dpot=" + dpot + ", slope=" + slope + ", strainGaugeSlope=" + strainGaugeSlope
                + ", temperatureSlope=" + temperatureSlope + ", rspCode=" + getRspCode() + "]";
    }
}
