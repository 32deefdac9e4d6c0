/*
 * Lets code read crank revolutions and their rolling timer from any packet that implements it,
 * whatever that packet's format.
 */
package com.ralrevio.connector.packets;

/**
 * A packet that may carry a cumulative crank revolution count and its event time.
 */
public interface CrankRevsPacket {

    public boolean hasCrankRevs();

    public int getCrankRevs();

    /** The time of the last crank event, in ticks of a rolling timer. */
    public int getCrankRevsTicks();

    public int getCrankRevsTicksPerSecond();

    public int getCrankRevsTickRolloverMs();
}
