/*
 * Sorts a connect status code into three error kinds. Authentication and encryption shortfalls
 * both map to the encrypted-link error, the generic failure code has its own kind, and every other
 * value, GATT_SUCCESS included, falls to the unknown error.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGatt;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;

/**
 * Maps the status of a failed GATT connect to a {@link SensorConnectionError}.
 */
public class GattErrorMapper {

    public static SensorConnectionError fromGattStatus(int status) {
        switch (status) {
        case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
        case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
            return SensorConnectionError.BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM;
        case BluetoothGatt.GATT_FAILURE:
            return SensorConnectionError.BTLE_CONNECT_GATT_FAILURE;
        default:
            return SensorConnectionError.BTLE_CONNECT_GATT_UNKNOWN_ERROR;
        }
    }
}
