/*
 * Collects device information strings such as name, revisions, model, serial number and system id,
 * and lets callers read them or request fresh reads. The constructor maps the available BLE
 * characteristics to DeviceInfo types. sendReadDeviceInfo queues a GATT read for one of those
 * characteristics. processPacket turns matching device info packets into (type, string) pairs,
 * caches them and posts them to listeners. getDeviceInfo answers only from that cache, so a
 * requested read shows up there once its packet is processed.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceGattLink;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceInfo_Helper extends CharacteristicHelper implements DeviceInfo {

	private static final Logger logger = new Logger(DeviceInfo_Helper.class);

	private static class DeviceInfoState {
		final Set<Listener> listeners = new HashSet<Listener>();
		final Map<Type, String> valuesByType = new HashMap<Type, String>();
	}

	private final DeviceInfoState state = new DeviceInfoState();

	/**
	 * Filled only in the constructor and read by sendReadDeviceInfo. It is kept outside the locked
	 * state because it does not change after construction.
	 */
	private final Map<Type, BTLECharacteristic> characteristicsByType = new HashMap<Type, BTLECharacteristic>();

	private final BTLEDeviceGattLink gattLink;

	public DeviceInfo_Helper(Observer observer, Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics,
			BTLEDeviceGattLink gattLink) {
		super(observer);

		// A null characteristics map leaves the map empty, so sendReadDeviceInfo always returns
		// false. Missing entries are simply not mapped.
		if (characteristics != null) {
			BTLECharacteristic deviceNameCH = characteristics.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
			if (deviceNameCH != null)
				characteristicsByType.put(Type.DEVICE_NAME, deviceNameCH);

			BTLECharacteristic firmwareRevisionCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_FIRMWARE_REV);
			if (firmwareRevisionCH != null)
				characteristicsByType.put(Type.FIRMWARE_REVISION, firmwareRevisionCH);

			BTLECharacteristic hardwareRevisionCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_HARDWARE_REV);
			if (hardwareRevisionCH != null)
				characteristicsByType.put(Type.HARDWARE_REVISION, hardwareRevisionCH);

			BTLECharacteristic manufacturerNameCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_MANUFACTURER_NAME);
			if (manufacturerNameCH != null)
				characteristicsByType.put(Type.MANUFACTURER_NAME, manufacturerNameCH);

			BTLECharacteristic modelNumberCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_MODEL_NUMBER);
			if (modelNumberCH != null)
				characteristicsByType.put(Type.MODEL_NUMBER, modelNumberCH);

			BTLECharacteristic softwareRevisionCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_SOFTWARE_REV);
			if (softwareRevisionCH != null)
				characteristicsByType.put(Type.SOFTWARE_REVISION, softwareRevisionCH);

			BTLECharacteristic generalDeviceNameCH = characteristics
					.get(BTLECharacteristic.Type.GENERAL_DEVICE_NAME);
			if (generalDeviceNameCH != null)
				characteristicsByType.put(Type.DEVICE_NAME, generalDeviceNameCH);

			BTLECharacteristic serialNumberCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_SERIAL_NUMBER);
			if (serialNumberCH != null)
				characteristicsByType.put(Type.SERIAL_NUMBER, serialNumberCH);

			BTLECharacteristic systemIdCH = characteristics
					.get(BTLECharacteristic.Type.DEVICE_SYSTEM_ID);
			if (systemIdCH != null)
				characteristicsByType.put(Type.SYSTEM_ID, systemIdCH);
		}

		this.gattLink = gattLink;
		// The capability is registered at construction, before any value is known, so
		// getDeviceInfo may still return null for every type.
		registerCapability(Capability.CapabilityType.DeviceInfo);
	}

	@Override
	public void processPacket(final Packet packet) {
		// type stays null for unhandled packet types, which makes the packet a no-op below.
		Type type = null;
		String value = null;

		switch (packet.getType()) {

		case DeviceNamePacket: {
			DeviceNamePacket p = (DeviceNamePacket) packet;
			type = Type.DEVICE_NAME;
			value = p.getDeviceName();
			break;
		}
		case FirmwareRevisionPacket: {
			FirmwareRevisionPacket p = (FirmwareRevisionPacket) packet;
			type = Type.FIRMWARE_REVISION;
			value = p.getFirmwareRevisionNumber();
			break;
		}
		case HardwareRevisionPacket: {
			HardwareRevisionPacket p = (HardwareRevisionPacket) packet;
			type = Type.HARDWARE_REVISION;
			value = p.getHardwareRevision();
			break;
		}
		case ManufacturerNamePacket: {
			ManufacturerNamePacket p = (ManufacturerNamePacket) packet;
			type = Type.MANUFACTURER_NAME;
			value = p.getManufacturerName();
			break;
		}
		case ModelNumberPacket: {
			ModelNumberPacket p = (ModelNumberPacket) packet;
			type = Type.MODEL_NUMBER;
			value = p.getModelNumber();
			break;
		}
		case SerialNumberPacket: {
			SerialNumberPacket p = (SerialNumberPacket) packet;
			type = Type.SERIAL_NUMBER;
			value = p.getSerialNumber();
			break;
		}
		case SoftwareRevisionPacket: {
			SoftwareRevisionPacket p = (SoftwareRevisionPacket) packet;
			type = Type.SOFTWARE_REVISION;
			value = p.getSoftwareRevision();
			break;
		}
		case SystemIdPacket: {
			SystemIdPacket p = (SystemIdPacket) packet;
			type = Type.SYSTEM_ID;
			// The system id arrives as bytes and is stored as a String built with the platform
			// default charset.
			value = new String(p.getSystemId());
			break;
		}
		default:
			break;
		}

		// A handled packet whose getter returns null is neither cached nor announced. A repeated
		// type overwrites the earlier value.
		if (type != null && value != null) {
			synchronized (state) {
				state.valuesByType.put(type, value);
			}
			// Called after the lock is released. The notifier takes the lock again only to copy
			// the listener set.
			notifyDeviceInfoData(type, value);
		}
	}

	private void notifyDeviceInfoData(final Type type, final String value) {
		logger.d("notifyDeviceInfoData", type, value);

		final Set<Listener> listeners;
		synchronized (state) {
			if (state.listeners.isEmpty()) return;
			listeners = new HashSet<Listener>(state.listeners);
		}

		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onDeviceInfo(type, value);
				}
			}
		});
	}

	@Override
	protected void clearListeners() {
		synchronized (state) {
			state.listeners.clear();
		}
	}

	/**
	 * Returns true only when a GATT link exists and a characteristic was mapped for the type. True
	 * means the read was queued, not that a value has arrived.
	 */
	@Override
	public boolean sendReadDeviceInfo(Type type) {
		boolean isAvailable = false;

		if (gattLink != null) {
			BTLECharacteristic characteristic = characteristicsByType.get(type);

			if (characteristic != null) {
				// The read is queued first and then the link is told to run its current command
				// and move on. Without the second call the read might wait behind the queue.
				gattLink.queueReadCommand(characteristic);
				gattLink.executeCurrentCommandAndCheckNext();
				isAvailable = true;
			}
		}

		return isAvailable;
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (state) {
			state.listeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (state) {
			state.listeners.remove(listener);
		}
	}

	@Override
	public String getDeviceInfo(Type type) {
		synchronized (state) {
			// Returns null for any type that no processed packet has supplied yet.
			return state.valuesByType.get(type);
		}
	}
}
