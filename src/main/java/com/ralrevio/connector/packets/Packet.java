/*
 * Defines the common base of the packets read from a Bluetooth LE device: a Type tag, a reception
 * time in milliseconds, and a factory that turns a characteristic into the matching subclass. The
 * factory switches on the characteristic's type. It constructs simple packets directly and
 * delegates battery-unrelated control points, power measurement and firmware update
 * characteristics to factories on those classes. An exception thrown while decoding is logged and
 * becomes a null result, as does an unmapped characteristic type, so callers must check for null.
 */
package com.ralrevio.connector.packets;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.cpmcps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

/**
 * Base class for packets received from the BTLE connected device.
 */
public abstract class Packet {
    /**
     * create uses this logger to report unmapped types and decoding failures.
     */
    private static final Logger log = new Logger(Packet.class);

    /**
     * Tags each concrete packet kind: subclasses pass one to the constructor, and callers compare
     * it with isType. Entries are not in family order; inserting one mid-list changes the ordinal
     * of each constant after it.
     */
    public enum Type {
        AppearencePacket,
        BatteryLevelPacket,
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToNordicDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetErgModePacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetResistanceModePacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetSimModePacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetStandardModePacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        /**
         * The semicolon on its own line lets a constant be appended without editing the line
         * above.
         */
        ;

    }

    /**
     * Both fields are final and set once in a constructor, so a packet's type and time never
     * change.
     */
    private final Type type;
    private final long receptionTimeMsSinceRef;

    /**
     * Stamps the packet with the wall-clock time at construction, so the recorded time is the
     * moment of decoding.
     */
    protected Packet(Type type) {
        this.type = type;
        this.receptionTimeMsSinceRef = System.currentTimeMillis();
    }

    /**
     * Keeps a caller-supplied time, as the computed heart rate and hand-built revolution packets
     * use, so a packet built later can carry an earlier time.
     */
    protected Packet(Type type, long receptionTimeMsSinceRef) {
        this.type = type;
        this.receptionTimeMsSinceRef = receptionTimeMsSinceRef;
    }

    /**
     * The time the packet was received relative to the java ref (January 1, 1970 UTC) ms.
     */
    public long getReceptionTimeMsSinceRef() {
        // Milliseconds since the epoch: from System.currentTimeMillis when the one-argument
        // constructor was used, otherwise whatever the caller passed.
        return receptionTimeMsSinceRef;
    }

    /**
     * Returns the type of packet.
     */
    public Type getType() {
        return type;
    }

    /**
     * Checks the type of the packet.
     *
     * @param type requested packet type.
     * @return true if the internal packet type matches the requested type.
     */
    public boolean isType(Type type) {
        // Identity comparison is exact for enum constants.
        return getType() == type;
    }

    /**
     * Creates the correct sub-class of Packet from the specified characteristic.
     *
     * @param characteristic from which packet will be created.
     * @return specific type of packet, or null if there is no mapping from specified characteristic Type to a Packet.
     */
    public static Packet create(BTLECharacteristic characteristic) {
        // This read sits outside the try block, so an exception from getRawCharacteristic or
        // getValue reaches the caller instead of becoming null. Only the speed-cadence and heart
        // rate cases use pData; every other case passes the characteristic.
        byte[] pData = characteristic.getRawCharacteristic().getValue();
        Packet packet;

        try {
            BTLECharacteristic.Type type = characteristic.getType();

            // Switching on a null enum throws NullPointerException, which the catch below turns
            // into a null packet.
            switch (type) {
                case BATTERY_LEVEL_STATE:
                    packet = new LevelStatePacket(characteristic);
                    break;
                case BATTERY_POWER_STATE:
                    packet = new PowerStatePacket(characteristic);
                    break;
                case BATTERY_LEVEL:
                    packet = new BatteryLevelPacket(characteristic);
                    break;

                case CYC_SPEED_CADENCE_MEASUREMENT:
                    packet = new CSCM_Packet(pData);
                    break;
                // CPMM_Packet.create picks the standard parser when the characteristic has a user
                // description descriptor, and the CPMMW_Packet parser otherwise.
                case CYC_POWER_METER_MEASUREMENT:
                    packet = CPMM_Packet.create(characteristic);
                    break;
                // Results of the delegated factories, including null, are returned unchanged.
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                    packet = CPMCPW_Packet.create(characteristic);
                    break;
                case CYC_POWER_METER_CONTROL_POINT:
                    packet = CPMCPS_Packet.create(characteristic);
                    break;

                case DATA_TRANSFER_CONTROL_POINT:
                    packet = DTCP_Packet.create(characteristic);
                    break;
                case DISPLAY_CONTROL_POINT:
                    packet = DCP_Packet.create(characteristic);
                    break;

                case HEARTRATE_MEASUREMENT:
                    packet = new HRM_Packet(pData);
                    break;

                case FIRMWARE_CONTROL_POINT:
                    packet = FCP_Packet.create(characteristic);
                    break;
                case FIRMWARE_DEBUG:
                    packet = new FD_Packet(characteristic);
                    break;

                case DEVICE_HARDWARE_REV:
                    packet = new HardwareRevisionPacket(characteristic);
                    break;
                case DEVICE_FIRMWARE_REV:
                    packet = new FirmwareRevisionPacket(characteristic);
                    break;

                case SCALE_CONTROL_POINT:
                    // This packet records only its type and does not read the characteristic's
                    // bytes.
                    packet = new WeightScaleControlPointPacket(characteristic);
                    break;

                case NORDIC_DFU_CONTROL_POINT:
                    packet = DFUCP_Packet.create(characteristic);
                    break;

                case GENERAL_APPEARANCE:
                    packet = new AppearencePacket(characteristic);
                    break;
                case GENERAL_DEVICE_NAME:
                    packet = new DeviceNamePacket(characteristic);
                    break;

                case DEVICE_MODEL_NUMBER:
                    packet = new ModelNumberPacket(characteristic);
                    break;
                case DEVICE_SERIAL_NUMBER:
                    packet = new SerialNumberPacket(characteristic);
                    break;
                case DEVICE_MANUFACTURER_NAME:
                    packet = new ManufacturerNamePacket(characteristic);
                    break;

                case DEVICE_SOFTWARE_REV:
                    packet = new SoftwareRevisionPacket(characteristic);
                    break;
                case DEVICE_SYSTEM_ID:
                    packet = new SystemIdPacket(characteristic);
                    break;

                // A characteristic type without a case is logged together with the type and yields
                // null instead of an exception.
                default:
                    log.e("create packet not supported", type);
                    packet = null;
                    break;
            }
        } catch (Exception e) {
            // Any decoding exception, such as an index past the end of a short value array, is
            // logged with its message and stack trace and mapped to null, so one malformed
            // notification does not surface as an exception.
            log.e("create", e.getMessage());
            e.printStackTrace();
            packet = null;
        }

        // A null result means either an unmapped type or a failed decode, and the return value
        // alone does not show which.
        return packet;
    }
}
