package com.ralrevio.connector;

public class HardwareConnectorEnums {

	/**
	 * Listed in lifecycle order: DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, then back to
	 * DISCONNECTED.
	 */
	public enum SensorConnectionState {
		DISCONNECTED, // Device is disconnected
		CONNECTING, // Initiating a connection for this device
		CONNECTED, // Device is connected
		DISCONNECTING, // Request to disconnect this device
	}

	/**
	 * Every value is BTLE-specific. Connect-time failures are kept apart from later characteristic
	 * and descriptor failures, so a caller can tell setup problems from a lost link.
	 */
	public enum SensorConnectionError {
		// BTLE Errors.

		BTLE_CONFIGURE_CHARACTERISTICS_ERROR, // could not configure characteristics

		BTLE_READ_CHARACTERISTICS_ERROR, // could not read characteristics

		BTLE_WRITE_DESCRIPTOR_ERROR, // could not write descriptors.

		// Connection GATT Errors
		BTLE_DISCOVER_SERVICES_FAILURE, // discover services failed
		BTLE_CONNECT_GATT_TIMEOUT, // no response from connectGatt()
		BTLE_DISCOVER_SERVICES_TIMEOUT, // no response from discoverServices()
		BTLE_CONNECTION_LOST, // the connection was lost
		BTLE_CONNECT_GATT_FAILURE, // connectGatt() failed
		BTLE_CONNECT_GATT_EXCEPTION, // threw exception in call to connectGatt()
		BTLE_UNEXPECTED_DISCONNECT, // disconnect had not been explicitly requested for this device
		BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM, // encryption and man in the middle protection are insufficient
		BTLE_CONNECT_GATT_UNKNOWN_ERROR, // connectGatt() issued an unknown error that was not any of the above errors
		BTLE_DISABLED, // BTLE is disabled
		BTLE_DESCRIPTOR_SET_VALUE_ERROR, // could not set the descriptor value.
		BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR, // failed to set the characteristic notification.
		BTLE_CHARACTERISTIC_SET_VALUE_ERROR, // could not set the characteristic value.
	}

	// ------------------------------------------------------
	// Hardware Connector State Values
	// ------------------------------------------------------

	public enum HardwareConnectorState {
		HARDWARE_READY, // Hardware available and enabled
		HARDWARE_NOT_SUPPORTED, // hardware is not supported
		HARDWARE_NOT_ENABLED; // hardware is not enabled
		/**
		 * Only HARDWARE_READY counts as ready. Both unsupported and disabled hardware return
		 * false.
		 */
		public boolean ready() {
			return this.equals(HARDWARE_READY);
		}
	}

}
