/*
 * Gives control point helpers one way to send a request: build the bytes, put them on the owning
 * device's GATT link, and ask the link to run what is queued. The single-byte forms send an op
 * code alone. The forms that take a characteristic send to a characteristic other than the
 * helper's own.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceGattLink;

/**
 * Base of the helpers that write requests to a control point characteristic. Writes are queued on
 * the device's GATT link and run in order.
 */
public abstract class ControlPointHelper extends CharacteristicHelper {

    public interface Observer extends CharacteristicHelper.Observer {

        public boolean isConnected();

        public BTLEDeviceGattLink getGattLink();
    }

    private final BTLECharacteristic characteristic;

    protected ControlPointHelper(Observer observer, BTLECharacteristic characteristic) {
        super(observer);
        this.characteristic = characteristic;
    }

    protected BTLECharacteristic getCharacteristic() {
        return characteristic;
    }

    protected void executeWriteCommand(byte[] data, String description) {
        executeWriteCommand(characteristic, data, description);
    }

    protected void executeWriteCommand(byte opcode, String description) {
        executeWriteCommand(characteristic, new byte[] { opcode }, description);
    }

    protected void executeWriteCommand(BTLECharacteristic characteristic, byte opcode, String description) {
        executeWriteCommand(characteristic, new byte[] { opcode }, description);
    }

    protected void executeWriteCommand(BTLECharacteristic characteristic, byte[] data, String description) {
        // The constructor accepts only a ControlPointHelper.Observer, so this cast holds for the
        // helper's own observer.
        final BTLEDeviceGattLink gattLink = ((Observer) getObserver()).getGattLink();
        gattLink.queueWriteCommand(characteristic, data, description);
        // Queuing alone sends nothing. This call asks the link to run its queue, where the new
        // write may wait behind earlier commands.
        gattLink.executeCurrentCommandAndCheckNext();
    }
}
