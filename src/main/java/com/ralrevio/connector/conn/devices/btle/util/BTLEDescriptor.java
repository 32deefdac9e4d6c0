/*
 * Wraps an Android GATT descriptor together with one of two known descriptor types, found by
 * matching its UUID. create is the only way to build one and returns null for any other UUID, so
 * every instance has a non-null type. Equality and hashing use the type and the owning
 * characteristic's UUID rather than the wrapped object. As a result, two wrappers for the same
 * kind of descriptor on the same characteristic act as one key in sets and maps.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * A supported GATT descriptor and its {@link Type}.
 */
public class BTLEDescriptor {

    public enum Type {
        CHARACTERISTIC_USER_DESCRIPTION(0x2901),
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
        ;

        private final UUID uuid;

        Type(int code) {
            // Puts the 16-bit code into the Bluetooth base UUID as four lowercase hex digits, so
            // 0x2902 becomes 00002902-0000-1000-8000-00805f9b34fb.
            this.uuid = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", code));
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * A linear search over the two values; an unknown UUID returns null, and so does a null
         * argument, because UUID.equals(null) is false.
         */
        public static Type fromUuid(UUID uuid) {
            for (Type type : values()) {
                if (type.uuid.equals(uuid)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * @return the wrapper of a supported descriptor, or null when its UUID has no Type.
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor descriptor) {
        Type type = Type.fromUuid(descriptor.getUuid());
        return type != null ? new BTLEDescriptor(descriptor, type) : null;
    }

    private final BluetoothGattDescriptor rawDescriptor;

    private final Type type;

    private BTLEDescriptor(BluetoothGattDescriptor rawDescriptor, Type type) {
        this.rawDescriptor = rawDescriptor;
        this.type = type;
    }

    public BluetoothGattDescriptor getRawDescriptor() {
        return rawDescriptor;
    }

    public Type getType() {
        return type;
    }

    /**
     * Null when the descriptor is not attached to a characteristic; hashCode and equals then treat
     * every unattached descriptor of one type as equal.
     */
    private UUID getCharacteristicUuid() {
        return rawDescriptor.getCharacteristic() != null ? rawDescriptor.getCharacteristic().getUuid() : null;
    }

    @Override
    public int hashCode() {
        UUID chUuid = getCharacteristicUuid();
        return 31 * type.hashCode() + (chUuid != null ? chUuid.hashCode() : 0);
    }

    /**
     * Equal when of the same type on the same characteristic.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BTLEDescriptor)) {
            return false;
        }
        BTLEDescriptor other = (BTLEDescriptor) obj;
        UUID chUuid = getCharacteristicUuid();
        return type == other.type && (chUuid == null ? other.getCharacteristicUuid() == null : chUuid.equals(other.getCharacteristicUuid()));
    }

    @Override
    public String toString() {
        return "BTLEDescriptor [type=" + type + ", characteristic=" + getCharacteristicUuid() + "]";
    }
}
