/*
 * Declares no methods of its own; it only nests the TorqueSource enum.
 */
package com.ralrevio.connector.capabilities;

/**
 * A capability that provides bike torque information.
 */
public interface BikeTorque extends Capability {

    /**
     * Where the torque is measured.
     */
    public enum TorqueSource {
        CRANK, WHEEL, UNKNOWN
    }
}
