/*
 * Parses a display-state notification into a timestamp, a page index and a button bitmask, and
 * tests single buttons against that bitmask.
 */
package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.connector.util.Convert;

public class DCP_DisplayStatePacket extends DCP_Packet {

    // Bytes encoding code
    protected static final byte DISPLAY_PAGE_INDEX_OFFSET = 2;

    private final int pageIndex;

    private final int buttonState;

    private final int timestamp;

    /**
     * The payload must hold at least five bytes: bytes 0 and 1 give the timestamp, byte 2 the page
     * index and bytes 3 and 4 the button state.
     */
    public DCP_DisplayStatePacket(byte[] pData) {
        super(Type.DCP_DisplayStatePacket);
        this.timestamp = Convert.decode2Bytes(pData[0], pData[1]);
        this.pageIndex = Convert.decode1Byte(pData[DISPLAY_PAGE_INDEX_OFFSET]);
        this.buttonState = Convert.decode2Bytes(pData[3], pData[4]);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getButtonState() {
        return buttonState;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * @return {@code true} if the button is pressed
     */
    public boolean isButtonPressed(DisplayButtonPosition buttonPosition) {
        // A button counts as pressed when its mask bit is clear; with buttonState 0b10 and mask
        // 0b01 the AND is 0, so that button reads as pressed.
        return (this.buttonState & buttonPosition.getMask()) == 0;
    }

    @Override
    public String toString() {
        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState + ", timestamp=" + timestamp + "]";
    }
}
