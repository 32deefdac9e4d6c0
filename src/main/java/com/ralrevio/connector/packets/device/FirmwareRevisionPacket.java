/*
 * Wraps a firmware revision string read from a Bluetooth LE characteristic, stored trimmed and
 * with its leading zeros removed. From that one value it derives a version number without the side
 * suffix, and which firmware side (A, B or unknown) the revision names.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {
		
	private final String rawRevision;
	
	public FirmwareRevisionPacket(BTLECharacteristic bleChar) {
		super(Packet.Type.FirmwareRevisionPacket);

		// The pattern "^0*" strips every leading zero, so "0.5.A" is stored as ".5.A" and "00.5.a"
		// as ".5.a", while "10.2" stays as it is; getFirmwareRevisionNumber puts a single zero
		// back.
		rawRevision = bleChar.getRawCharacteristic().getStringValue(0).trim().replaceFirst("^0*","");
	}
	
	public String getFirmwareRevisionRawString() {
		return rawRevision;
	}
	
	@Override
	public String toString() {
		return "FirmwareRevisionPacket [firmwareRevision=" + rawRevision + "]";
	}

	public String getFirmwareRevisionNumber() {
		// Removes the side suffix in either case and restores the leading zero, so ".5.B" gives "0.5".
		return rawRevision.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
	}
	
	public FirmwareLocation getCurrentFirmwareLocation() {
		// Lower-casing with a fixed locale lets ".A" and ".a" match alike; a revision with neither
		// suffix, such as "10.2", gives UNKNOWN.
		boolean isASide = rawRevision.toLowerCase(Locale.US).endsWith(".a");
		boolean isBSide = rawRevision.toLowerCase(Locale.US).endsWith(".b");
		return isASide ? FirmwareLocation.A_SIDE : isBSide ? FirmwareLocation.B_SIDE : FirmwareLocation.UNKNOWN;
	}
	

	
}
