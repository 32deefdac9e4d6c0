/*
 * Decodes a firmware init-data-transfer response: byte 2 gives encryption support and byte 3 gives
 * a bootloader command version, and the leading bytes are left to FCPR_Packet. Each value has a
 * matching Known flag, so callers can tell a decoded value from a fallback default.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class FCPR_InitDataTansferPacket extends FCPR_Packet {
	
	private static final Logger logger = new Logger(FCPR_InitDataTansferPacket.class);

	// ***************************************************************************
	// Data

	private final boolean supportsEncryption;
	/**
	 * Holds 0x00 when the data is too short to contain index 3.
	 */
	private final byte bootloaderCommandVersion;
	private final boolean supportsEncryptionKnown;
	private final boolean bootloaderCommandVersionKnown;

	
	// ***************************************************************************
	// Construction

	public FCPR_InitDataTansferPacket(byte[] pData) {
		super(Packet.Type.FCPR_InitDataTansferPacket, pData);
		
		// Index 2 needs at least 3 bytes; a 2-byte reply logs an error and reports encryption
		// support as true with Known false.
		if (pData.length > 2) {
			// Any positive byte counts as true; because Java bytes are signed, 0x80 to 0xFF read
			// as false.
			this.supportsEncryption = pData[2] > 0;
			this.supportsEncryptionKnown = true;
		} else {
			logger.e("construct failed to decode supportsEncryption");
			this.supportsEncryption = true;
			this.supportsEncryptionKnown = false;
		}
		
		// Index 3 needs at least 4 bytes, so a 3-byte reply still decodes encryption but not the
		// version.
		if (pData.length > 3) {
			this.bootloaderCommandVersion = pData[3];
			this.bootloaderCommandVersionKnown = true;
		} else {
			logger.e("construct failed to decode bootloaderCommandVersion");
			this.bootloaderCommandVersion = 0x00;
			this.bootloaderCommandVersionKnown = false;
		}
	}
	
	// ***************************************************************************
	// Properties
	
	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}
	
	public byte getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	/**
	 * Callers should check this before relying on isSupportsEncryption, since a missing byte
	 * yields true.
	 */
	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}
	
	// ***************************************************************************
	// toString()
	
	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [" 
				+ "supportsEncryption=" + supportsEncryption 
				+ ", bootloaderCommandVersion=" + bootloaderCommandVersion 
				+ ", successfull()=" + successfull() 
				+ "]";
	}
}
