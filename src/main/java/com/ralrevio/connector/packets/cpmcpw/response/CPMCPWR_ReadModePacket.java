/*
 * Decodes the reply to a read mode request by mapping the op code the trainer reports back to a
 * BikeTrainerMode. The mode is fixed at construction and read through getBikeTrainerMode, with
 * null marking a failed reply.
 */
package com.ralrevio.connector.packets.cpmcpw.response;

import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;

/**
 * Parameter: the current mode, as the op code of the request that sets it. null when the request
 * failed, NONE for any other code.
 */
public class CPMCPWR_ReadModePacket extends CPMCPWR_Packet {

    private final BikeTrainerMode bikeTrainerMode;

    public CPMCPWR_ReadModePacket(byte[] bytes) {
        super(Type.CPMCPWR_ReadModePacket, bytes);
        if (success()) {
            // Only the first parameter byte is read, and the trainer names its mode by the
            // set-mode op code, so a reported TRAINER_SET_ERG_MODE code becomes ERG. A mode
            // without a case here reads as NONE.
            switch (CPMCPW_OpCode.fromCode(bytes[RESPONSE_PARAMS_OFFSET])) {
            case TRAINER_SET_RESISTANCE_MODE: bikeTrainerMode = BikeTrainerMode.RESISTANCE; break;
            case TRAINER_SET_STANDARD_MODE:   bikeTrainerMode = BikeTrainerMode.STANDARD;   break;
            case TRAINER_SET_ERG_MODE:        bikeTrainerMode = BikeTrainerMode.ERG;        break;
            case TRAINER_SET_SIM_MODE:        bikeTrainerMode = BikeTrainerMode.SIM;        break;
            case TRAINER_SET_FTP_MODE:        bikeTrainerMode = BikeTrainerMode.FTP;        break;
            default:                          bikeTrainerMode = BikeTrainerMode.NONE;       break;
            }
        } else {
            // null rather than NONE, so callers can tell a failed request from a mode this switch
            // does not list.
            bikeTrainerMode = null;
        }
    }

    public BikeTrainerMode getBikeTrainerMode() {
        return bikeTrainerMode;
    }

    @Override
    public String toString() {
        return "CPMCPWR_ReadModePacket [bikeTrainerMode=" + bikeTrainerMode + ", rspCode=" + getRspCode() + "]";
    }
}
