/*
 * Lets code read wheel revolutions and their rolling timer from any packet that implements it,
 * whatever that packet's format.
 */
package com.ralrevio.connector.packets;

/**
 * A packet that may carry a cumulative wheel revolution count and its event time.
 */
public interface WheelRevsPacket {

    public boolean hasWheelRevs();

    public long getWheelRevs();

    /** The time of the last wheel event, in ticks of a rolling timer. */
    public int getWheelRevsTicks();

    public int getWheelRevsTicksPerSecond();

    public int getWheelRevsTickRolloverMs();
}
