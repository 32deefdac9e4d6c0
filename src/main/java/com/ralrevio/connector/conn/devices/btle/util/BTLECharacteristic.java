/*
 * Wraps an Android GATT characteristic whose UUID matches one of the known types, so the rest of
 * the code can switch on a Type instead of raw UUIDs. Each Type builds its UUID by putting a
 * 16-bit code into a 128-bit template, and a static map turns UUIDs back into types. A wrapper
 * keeps two Android objects, one for the value and one for descriptors. It copies the value once,
 * so later changes on the Android object do not reach getOpCode or the response bytes.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.ralrevio.connector.util.WFUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A supported GATT characteristic: the raw Android characteristic, its {@link Type} and a copy of
 * the value it held when this object was made.
 */
public class BTLECharacteristic {

    /**
     * The Bluetooth base UUID; standard 16-bit assigned numbers go where xxxx stands.
     */
    private static final String SIG_TEMPLATE = "0000xxxx-0000-1000-8000-00805f9b34fb";

    /** The code's own 128-bit template for vendor attributes (see HardwareConnectorTypes). */
    private static final String VENDOR_TEMPLATE = "A026xxxx-0A7D-4AB3-97FA-F1500F9FEB8B";

    private static final String NORDIC_DFU_TEMPLATE = "0000xxxx-1212-EFDE-1523-785FEABCD123";

    /**
     * Each constant's UUID is fixed when the class loads. A constant whose code repeats another's
     * in the same template would overwrite that entry in the map, and fromUuid would return the
     * later one.
     */
    public enum Type {
        // Generic Access
        GENERAL_DEVICE_NAME(SIG_TEMPLATE, 0x2A00),
        GENERAL_APPEARANCE(SIG_TEMPLATE, 0x2A01),

        // Battery
        BATTERY_LEVEL(SIG_TEMPLATE, 0x2A19),
        BATTERY_POWER_STATE(SIG_TEMPLATE, 0x2A1A),
        BATTERY_LEVEL_STATE(SIG_TEMPLATE, 0x2A1B),

        // Device Information
        DEVICE_SYSTEM_ID(SIG_TEMPLATE, 0x2A23),
        DEVICE_MODEL_NUMBER(SIG_TEMPLATE, 0x2A24),
        DEVICE_SERIAL_NUMBER(SIG_TEMPLATE, 0x2A25),
        DEVICE_FIRMWARE_REV(SIG_TEMPLATE, 0x2A26),
        DEVICE_HARDWARE_REV(SIG_TEMPLATE, 0x2A27),
        DEVICE_SOFTWARE_REV(SIG_TEMPLATE, 0x2A28),
        DEVICE_MANUFACTURER_NAME(SIG_TEMPLATE, 0x2A29),

        // Heart rate, cycling speed/cadence, cycling power
        HEARTRATE_MEASUREMENT(SIG_TEMPLATE, 0x2A37),
        CYC_SPEED_CADENCE_MEASUREMENT(SIG_TEMPLATE, 0x2A5B),
        CYC_POWER_METER_MEASUREMENT(SIG_TEMPLATE, 0x2A63),
        CYC_POWER_METER_CONTROL_POINT(SIG_TEMPLATE, 0x2A66),

        // Nordic legacy DFU
        NORDIC_DFU_CONTROL_POINT(NORDIC_DFU_TEMPLATE, 0x1531),
        NORDIC_DFU_PACKET(NORDIC_DFU_TEMPLATE, 0x1532),

        // Vendor characteristics; the codes are this library's choice within its template.
        FIRMWARE_CONTROL_POINT(VENDOR_TEMPLATE, 0xE002),
        FIRMWARE_DEBUG(VENDOR_TEMPLATE, 0xE003),
        DISPLAY_CONTROL_POINT(VENDOR_TEMPLATE, 0xE004),
        DATA_TRANSFER_CONTROL_POINT(VENDOR_TEMPLATE, 0xE005),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(VENDOR_TEMPLATE, 0xE006),
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(VENDOR_TEMPLATE, 0xE007),
        SCALE_CONTROL_POINT(VENDOR_TEMPLATE, 0xE008),
        ;

        private static final Map<UUID, Type> typesByUuid = new HashMap<>();

        static {
            for (Type type : values()) {
                typesByUuid.put(type.uuid, type);
            }
        }

        private final UUID uuid;

        Type(String template, int code) {
            // Example: 0x2A00 formats as "2a00", giving 00002a00-0000-1000-8000-00805f9b34fb.
            // UUID.fromString ignores case, so the upper-case templates also compare equal to the
            // UUIDs Android reports.
            this.uuid = UUID.fromString(template.replace("xxxx", String.format("%04x", code)));
        }

        public UUID getUuid() {
            return uuid;
        }

        public static Type fromUuid(UUID uuid) {
            // Returns null for any UUID not in the enum, which is how create() rejects unsupported
            // characteristics.
            return typesByUuid.get(uuid);
        }
    }

    /**
     * @return the wrapper of a supported characteristic, or null when its UUID has no Type.
     */
    public static BTLECharacteristic create(BluetoothGattCharacteristic characteristic) {
        Type type = Type.fromUuid(characteristic.getUuid());
        // The same Android object serves for both the value and the descriptors, so the raw
        // characteristic here is the live one, though the value is still copied now.
        return type != null ? new BTLECharacteristic(characteristic, characteristic, type) : null;
    }

    /**
     * Like {@link #create(BluetoothGattCharacteristic)}, but the raw characteristic is a detached
     * copy holding the current value, so a later notification on the shared Android object cannot
     * change what the packets read from it.
     */
    public static BTLECharacteristic createSnapshot(BluetoothGattCharacteristic characteristic) {
        Type type = Type.fromUuid(characteristic.getUuid());
        if (type == null) {
            return null;
        }
        // The copy is built from UUID, properties and permissions only, so it has no descriptors;
        // descriptor lookups therefore go to the original, passed as gattCharacteristic.
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        byte[] value = characteristic.getValue();
        if (value != null) {
            // Copied again so the copy and the Android object share no array.
            copy.setValue(Arrays.copyOf(value, value.length));
        }
        return new BTLECharacteristic(copy, characteristic, type);
    }

    private final BluetoothGattCharacteristic rawCharacteristic;

    /** The characteristic as known to the GATT connection, which holds the descriptors. */
    private final BluetoothGattCharacteristic gattCharacteristic;

    private final Type type;

    /**
     * Fixed at construction; getOpCode, getCommandResponseBytes and getValueHumanReadable all read
     * this array.
     */
    private final byte[] value;

    private BTLECharacteristic(BluetoothGattCharacteristic rawCharacteristic, BluetoothGattCharacteristic gattCharacteristic, Type type) {
        this.rawCharacteristic = rawCharacteristic;
        this.gattCharacteristic = gattCharacteristic;
        this.type = type;
        byte[] v = rawCharacteristic.getValue();
        // A characteristic with no value yet gives an empty array, never null.
        this.value = v != null ? Arrays.copyOf(v, v.length) : new byte[0];
    }

    public Type getType() {
        return type;
    }

    public boolean isType(Type type) {
        return this.type == type;
    }

    public BluetoothGattCharacteristic getRawCharacteristic() {
        return rawCharacteristic;
    }

    /**
     * @return the descriptor of this type, or null when the characteristic has none.
     */
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type descriptorType) {
        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(descriptorType.getUuid());
        // Wraps the found descriptor in a new BTLEDescriptor on every call.
        return descriptor != null ? BTLEDescriptor.create(descriptor) : null;
    }

    public boolean containsDescriptor(BTLEDescriptor.Type descriptorType) {
        return gattCharacteristic.getDescriptor(descriptorType.getUuid()) != null;
    }

    /** The first byte of the value: the op code of a control point message. */
    public byte getOpCode() {
        // Throws ArrayIndexOutOfBoundsException when the value is empty, so check for an empty
        // message before calling this.
        return value[0];
    }

    /** The value after its op code byte. */
    public byte[] getCommandResponseBytes() {
        // Example: value {0x01, 0x05, 0x06} gives {0x05, 0x06}; a value of one byte or none gives
        // an empty array.
        return value.length > 1 ? Arrays.copyOfRange(value, 1, value.length) : new byte[0];
    }

    public String getValueHumanReadable() {
        return WFUtility.getHexString(value);
    }

    @Override
    public int hashCode() {
        // Hash and equality use the type only, so two wrappers of the same characteristic with
        // different values are equal. The command queue uses this equality to match a completion
        // to its command.
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BTLECharacteristic && ((BTLECharacteristic) obj).type == type;
    }

    @Override
    public String toString() {
        return "BTLECharacteristic [type=" + type + "]";
    }
}
