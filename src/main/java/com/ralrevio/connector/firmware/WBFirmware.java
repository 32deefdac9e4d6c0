/*
 * Holds one firmware image and a cursor through it, and turns the image into control-point
 * messages, one per encodeDataPacket call. Callers set the bootloader command version and call
 * resetCodePointer, then call encodeDataPacket while hasDataToSend is true. blockPercent reports
 * progress from the same cursor. With version 0 the image goes out as plain data packets followed
 * by END_TRANSFER. From version 1 on, each block of up to 1024 bytes is framed by block start and
 * end messages.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.nio.ByteBuffer;

/**
 * A firmware image and its position in the transfer to the device's firmware control point. Each
 * message is at most 20 bytes: DATA_PACKET is the op code, a sequence number and up to 18 image
 * bytes; END_TRANSFER ends the image. Bootloaders of command version 1 and up also take the image
 * in blocks: DATA_BLOCK_START (op code, block number as 16 bits) and DATA_BLOCK_END (op code, block
 * number, 8-bit sum of the block's bytes) around each block's data packets.
 */
public class WBFirmware {

    /**
     * The block number sent in block messages is the block's start offset divided by this size.
     */
    private static final int BLOCK_SIZE = 1024;

    private final long baseAddress;

    private final boolean encrypted;

    private final byte[] image;

    /**
     * Read on every encodeDataPacket call, so it must be set before the first message of a
     * transfer.
     */
    private byte bootloadCommandVersion = 0;

    /**
     * Index of the next image byte to send; blockPercent reads it as well.
     */
    private int offset;

    /**
     * Counts data packets. Only its low 8 bits are sent, so the value on the wire wraps after 256
     * packets.
     */
    private int sequenceNumber;

    private boolean blockStarted;

    /**
     * Together with blockEnd, this gives the range [blockStart, blockEnd) of the open block, and
     * both are valid only while blockStarted is set.
     */
    private int blockStart;

    private int blockEnd;

    private boolean endSent;

    WBFirmware(long baseAddress, boolean encrypted, byte[] image) {
        this.baseAddress = baseAddress;
        this.encrypted = encrypted;
        this.image = image;
    }

    public void setBootloadCommandVersion(byte version) {
        this.bootloadCommandVersion = version;
    }

    public void resetCodePointer() {
        // blockStart and blockEnd are left as they are, because the next block start sets them
        // again.
        offset = 0;
        sequenceNumber = 0;
        blockStarted = false;
        endSent = false;
    }

    public boolean hasDataToSend() {
        return !endSent;
    }

    /**
     * Writes the next message into out.
     *
     * @return the message's op code
     */
    public byte encodeDataPacket(ByteBuffer out) {
        final boolean blocks = bootloadCommandVersion >= 1;

        // Opens a block when none is open and bytes remain. For example, a 2500-byte image opens
        // blocks at 0, 1024 and 2048, and the last of them ends at 2500.
        if (blocks && !blockStarted && offset < image.length) {
            blockStart = offset;
            blockEnd = Math.min(offset + BLOCK_SIZE, image.length);
            blockStarted = true;
            final int blockIndex = blockStart / BLOCK_SIZE;
            // The block number goes low byte first.
            return put(out, FCP_OpCode.DATA_BLOCK_START, (byte) blockIndex, (byte) (blockIndex >> 8));
        }

        // Every byte of the open block has been sent, so the block is closed with its checksum.
        // The next call then opens the following block or falls through to END_TRANSFER.
        if (blocks && blockStarted && offset == blockEnd) {
            final int blockIndex = blockStart / BLOCK_SIZE;
            int sum = 0;
            for (int i = blockStart; i < blockEnd; i++) {
                // The sum is over signed bytes, but only its low 8 bits are sent, and those equal
                // the low 8 bits of the unsigned sum.
                sum += image[i];
            }
            blockStarted = false;
            return put(out, FCP_OpCode.DATA_BLOCK_END, (byte) blockIndex, (byte) (blockIndex >> 8), (byte) sum);
        }

        if (offset < image.length) {
            // Never more than the payload limit, and in block mode never past the block end, so no
            // packet spans two blocks. With an 18-byte limit, a 1024-byte block takes 56 full
            // packets and then one of 16 bytes.
            final int count = Math.min(FCP_Packet.WF_WFCP_MAX_PACKET_PAYLOAD, (blocks ? blockEnd : image.length) - offset);
            out.put(FCP_OpCode.DATA_PACKET.getCode());
            out.put((byte) sequenceNumber++);
            out.put(image, offset, count);
            offset += count;
            return FCP_OpCode.DATA_PACKET.getCode();
        }

        // Reached only when every byte has been sent and no block is open; after this,
        // hasDataToSend returns false.
        endSent = true;
        return put(out, FCP_OpCode.END_TRANSFER);
    }

    private static byte put(ByteBuffer out, FCP_OpCode opcode, byte... params) {
        out.put(opcode.getCode());
        out.put(params);
        return opcode.getCode();
    }

    /** The share of the image sent, in percent. */
    public int blockPercent() {
        // 100 * offset is computed in long so it cannot overflow on large images, and an empty
        // image reports 100. For example, offset 1250 of 2500 gives 50.
        return image.length > 0 ? (int) (100L * offset / image.length) : 100;
    }

    public long ulBaseAddress() {
        return baseAddress;
    }

    /** 1 for an encrypted image, else 0. */
    public byte getEncryptedByte() {
        return (byte) (encrypted ? 1 : 0);
    }
}
