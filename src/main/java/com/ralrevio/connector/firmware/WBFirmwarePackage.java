/*
 * Reads a firmware package file and keeps the images for one flash side, one plain and one
 * encrypted. fromFile walks the sections in order: it checks each header against the bytes left,
 * copies out the image, and keeps it only when it is for the target side. The first bad section
 * rejects the whole file, even when earlier sections were valid.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A firmware package file: images for the A and B flash sides, each plain and/or encrypted. The
 * file is a sequence of sections, little-endian: side ('A' or 'B', 1 byte), encrypted (0 or 1,
 * 1 byte), flash base address (4 bytes), image length (4 bytes), then the image.
 */
public class WBFirmwarePackage {

    private static final Logger log = new Logger(WBFirmwarePackage.class);

    /**
     * Side (1 byte), encrypted flag (1), base address (4) and length (4).
     */
    private static final int SECTION_HEADER_SIZE = 10;

    private WBFirmware firmwareEncrypted;

    private WBFirmware firmwarePlain;

    private WBFirmwarePackage() {
    }

    /**
     * @return the images for the target side, or null when the file cannot be read, is malformed
     *         or holds no image for that side
     */
    public static WBFirmwarePackage fromFile(File file, boolean targetIsASide) {
        final byte[] bytes = FileReader.readBytes(file);
        if (bytes == null) {
            return null;
        }

        final byte targetSide = (byte) (targetIsASide ? 'A' : 'B');
        final WBFirmwarePackage pack = new WBFirmwarePackage();
        final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

        while (buffer.hasRemaining()) {
            // A tail shorter than a header cannot be a section, so the file is treated as
            // truncated and not simply ignored.
            if (buffer.remaining() < SECTION_HEADER_SIZE) {
                log.e("fromFile truncated section header", file);
                return null;
            }
            final byte side = buffer.get();
            final boolean encrypted = buffer.get() != 0;
            // Masking keeps the 32-bit address unsigned, so an address such as 0x80000000 stays
            // positive in the long.
            final long baseAddress = buffer.getInt() & 0xFFFFFFFFL;
            final int length = buffer.getInt();
            // length is a signed int, and a negative length or one larger than the bytes left
            // would make the copy below fail, so both are rejected first.
            if ((side != 'A' && side != 'B') || length < 0 || length > buffer.remaining()) {
                log.e("fromFile malformed section", file, side, length);
                return null;
            }
            final byte[] image = Arrays.copyOfRange(bytes, buffer.position(), buffer.position() + length);
            // Skips past the image so that the next pass of the loop reads the following section's
            // header.
            buffer.position(buffer.position() + length);

            // A later section for the same side and encryption replaces an earlier one.
            if (side == targetSide) {
                final WBFirmware firmware = new WBFirmware(baseAddress, encrypted, image);
                if (encrypted) {
                    pack.firmwareEncrypted = firmware;
                } else {
                    pack.firmwarePlain = firmware;
                }
            }
        }

        return (pack.firmwareEncrypted != null || pack.firmwarePlain != null) ? pack : null;
    }

    public WBFirmware getFirmwareEncrypted() {
        return firmwareEncrypted;
    }

    public WBFirmware getFirmwarePlain() {
        return firmwarePlain;
    }
}
