/*
 * Holds one queued GATT request as a fixed record: the target characteristic, the descriptor used
 * by the two DESCRIPTOR_ commands, the kind of operation, the bytes to write and a text for logs.
 * The queue reads the fields back through package-private getters, so only code in this package
 * can take an element apart, and toString gives the type, description and characteristic for log
 * lines.
 */
package com.ralrevio.connector.conn.devices.btle.util;

/**
 * One GATT operation waiting in a {@link BTLECommandQueue}.
 */
public class BTLECommandQueueElement {

    public enum CommandType {
        CHARACTERISTIC_CMD_READ,
        CHARACTERISTIC_CMD_WRITE,
        DESCRIPTOR_SET_NOTIFICATION,
        DESCRIPTOR_SET_INDICATION,
    }

    private final BTLECharacteristic characteristic;

    private final BTLEDescriptor descriptor;

    private final CommandType commandType;

    /**
     * The array is kept as passed in, so a caller that changes it after construction changes the
     * bytes this element carries.
     */
    private final byte[] rawValue;

    private final String description;

    /**
     * @param descriptor null for the characteristic commands
     * @param rawValue the value to write, null for a read
     */
    public BTLECommandQueueElement(BTLECharacteristic characteristic, BTLEDescriptor descriptor, CommandType commandType,
            byte[] rawValue, String description) {
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.commandType = commandType;
        this.rawValue = rawValue;
        this.description = description;
    }

    BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    BTLEDescriptor getDescriptor() {
        return descriptor;
    }

    CommandType getCommandType() {
        return commandType;
    }

    byte[] getRawValue() {
        return rawValue;
    }

    String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BTLECommandQueueElement [" + commandType + " " + description + " " + characteristic + "]";
    }
}
