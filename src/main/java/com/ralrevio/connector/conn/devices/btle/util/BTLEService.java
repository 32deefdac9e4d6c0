/*
 * Wraps a discovered GATT service whose 16-bit code is listed in Type, paired with the
 * characteristics that BTLECharacteristic.create accepts. create extracts the code from the
 * service UUID and returns null for an unlisted code or any exception, so callers must handle
 * null. The characteristic collection is built once in the constructor and cannot be changed
 * afterwards.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * Representation of a BTLEService.
 * 
 * <br>
 * The list of supported services is maintained in {@link Type}.
 * 
 * <br>
 * Each service 'provides access' to one or more characteristics. This class will, on construction, iterate the
 * BluetoothGattService and pull out all the supported characteristics in to a collection of {@link BTLECharacteristic}.
 * 
 */
public class BTLEService {

    public enum Type2 {
        ;
    };

    public enum Type {
        GENERAL(0x1800), GENERIC(0x1801), DEVICE(0x180A), BATTERY(0x180F), HEARTRATE(0x180D), LINK_LOSS(0x1803), TX_POWER(0x1804), THERMOMETER(0x1809), BLOOD_PRESSURE(
                0x1810), BLOOD_GLUCOSE(0x1808), CYC_SPEED_CADENCE(0x1816), CYC_POWER_METER(0x1818), RUN_SPEED_CADENCE(0x1814), FIRMWARE(0xEE01), DISPLAY(
                0xEE02), DATA_TRANSFER(0xEE03), SCALE(0x1901), IMMEDIATE_ALERT(0x1802), NORDIC_DFU(0x1530);

        /**
         * Code-to-type lookup filled once in the static block; fromCode returns null for any code
         * not listed.
         */
        private final static SparseArray<Type> codeMap = new SparseArray<>();

        static {
            for (Type type : Type.values()) {
                codeMap.put(type.getCode(), type);
            }
        }

        private final int code;

        private Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * e.g. fromCode(0x180F) gives BATTERY, while an unlisted code gives null.
         */
        public static Type fromCode(int code) {
            return codeMap.get(code);
        }
    }

    public static BTLEService create(BluetoothGattService gattService) {
        try {
            // Get the code from the UUID - UUIDs take the form:
            // 0000xxxx-0000-1000-8000-00805F9B34FB
            String uuidHex = gattService.getUuid().toString().substring(4, 8);
            // Parses the four hex characters, e.g. 180f to 6159 (0x180F); a non-hex string throws
            // and ends in the catch with null.
            int code = Integer.parseInt(uuidHex, 16);
            Type type = Type.fromCode(code);

            return type != null ? new BTLEService(gattService, type) : null;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private final Type type;

    private final BluetoothGattService gattService;

    private final Collection<BTLECharacteristic> characteristics;

    private final Logger logger;

    private BTLEService(BluetoothGattService gattService, Type type) {
        this.gattService = gattService;
        this.type = type;

        logger = new Logger(BTLEService.class.getSimpleName() + " " + type);
        logger.d("alloc-construct");

        Collection<BTLECharacteristic> btleCharacteristics = new ArrayList<>();
        // Unsupported characteristics are logged and dropped, so the collection can be smaller
        // than the service's own list, or empty.
        for (BluetoothGattCharacteristic btGattCharacteristic : gattService.getCharacteristics()) {
            BTLECharacteristic btleCharacteristic = BTLECharacteristic.create(btGattCharacteristic);
            if (btleCharacteristic != null) {
                btleCharacteristics.add(btleCharacteristic);
            } else {
                logger.w("Unsupported characteristic " + btGattCharacteristic.getUuid());
            }

        }

        // Wrapped read-only so callers of getCharacteristics can iterate but can't add or remove
        // entries.
        this.characteristics = Collections.unmodifiableCollection(btleCharacteristics);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return characteristics;
    }

    public Type getType() {
        return type;
    }

    public UUID getUuid() {
        return gattService.getUuid();
    }

    public BluetoothGattService getService() {
        return gattService;
    }

    @Override
    public String toString() {
        return "BTLEService [mType=" + type + ", UUID=" + gattService.getUuid() + "]";
    }
}
