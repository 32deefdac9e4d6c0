/*
 * Keeps the most recent firmware revision packet and reports its revision number. The
 * FirmwareRevision capability is registered when such a packet arrives, and the cache is cleared
 * on disconnect.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareRevision;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;

public class DFR_Helper extends CharacteristicHelper implements FirmwareRevision {

	private static final Logger logger = new Logger(DFR_Helper.class);

	private static class FirmwareRevisionState {
		FirmwareRevisionPacket firmwareRevisionPacket;
	}

	private final FirmwareRevisionState state = new FirmwareRevisionState();

	public DFR_Helper(Observer observer) {
		super(observer);
	}

	@Override
	public String getCurrentFirwareRevision() {
		synchronized (state) {
			return state.firmwareRevisionPacket != null ? state.firmwareRevisionPacket.getFirmwareRevisionNumber()
					: null;
		}
	}

	@Override
	protected void onDeviceNotConnected() {
		logger.i("onDeviceNotConnected");
		synchronized (state) {
			// After a disconnect, getCurrentFirwareRevision returns null until a new firmware
			// revision packet arrives.
			state.firmwareRevisionPacket = null;
		}
	}

	@Override
	public void processPacket(Packet packet) {
		synchronized (state) {
			// Packets of any other type pass through without effect.
			switch (packet.getType()) {
			case FirmwareRevisionPacket:
				logger.i("processPacket", packet);
				state.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;
				registerCapability(Capability.CapabilityType.FirmwareRevision);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Has no listeners, so there is nothing to clear.
	 */
	@Override
	protected void clearListeners() {
	}
}
