/*
 * Turns Battery service packets into Battery.Data and serves the Battery capability. Level packets
 * and level state packets both go through updateBatteryLevel, which stores the data, registers the
 * capability and posts the listeners on mCallbackHandler. Power state packets are only logged.
 * sendReadBatteryData queues a read for each characteristic that exists and then starts the GATT
 * link's queue. The listener set and the last data sit in one BatteryState, guarded by its
 * monitor.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.util.BTLEDeviceGattLink;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;

import java.util.HashSet;
import java.util.Set;

/**
 * Understands the Battery service: the level, and the legacy level state and power state
 * characteristics (any of the three may be absent). The Battery capability is registered once a
 * level is known, so getBatteryData() is never null for a client told about it.
 */
public class Batt_Helper extends CharacteristicHelper implements Battery {

    private static final Logger logger = new Logger(Batt_Helper.class);

    /**
     * Grouped so that one lock, on this object, guards both the listener set and the last data.
     */
    private static class BatteryState {
        final Set<Listener> listeners = new HashSet<Listener>();
        Battery.Data lastData;
    }

    private final BatteryState state = new BatteryState();

    private final BTLECharacteristic batteryLevel;
    private final BTLECharacteristic levelState;
    private final BTLECharacteristic powerState;
    private final BTLEDeviceGattLink gattLink;

    public Batt_Helper(CharacteristicHelper.Observer observer, BTLECharacteristic batteryLevel, BTLECharacteristic levelState,
            BTLECharacteristic powerState, BTLEDeviceGattLink gattLink) {
        super(observer);
        this.batteryLevel = batteryLevel;
        this.levelState = levelState;
        this.powerState = powerState;
        this.gattLink = gattLink;
    }

    @Override
    public void processPacket(Packet packet) {
        switch (packet.getType()) {
        case BatteryLevelPacket:
            updateBatteryLevel(packet, ((BatteryLevelPacket) packet).getBatteryLevel());
            break;
        case LevelStatePacket:
            // A level state packet is logged in full and then treated like a level packet.
            logger.d("processPacket", packet);
            updateBatteryLevel(packet, ((LevelStatePacket) packet).getBatteryLevel());
            break;
        case PowerStatePacket:
            logger.d("processPacket", ((PowerStatePacket) packet).getBatteryPowerState());
            break;
        default:
            break;
        }
    }

    private void updateBatteryLevel(Packet packet, int percent) {
        final Battery.Data data = new Battery.Data(TimeInstant.fromMillisecondsSinceRef(packet.getReceptionTimeMsSinceRef()),
                new BatteryLevel(percent));
        final Set<Listener> listeners;
        synchronized (state) {
            state.lastData = data;
            // The listener set is copied under the lock so the callbacks can run without it; a
            // listener added or removed in the meantime does not change this delivery.
            listeners = new HashSet<Listener>(state.listeners);
        }

        // Called outside the lock and after lastData is stored, so anything that reacts to the
        // registration already finds data.
        registerCapability(Capability.CapabilityType.Battery);

        // Nothing is posted when no listener is registered, but the data is still kept for
        // getBatteryData.
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onBatteryData(data);
                    }
                }
            });
        }
    }

    @Override
    public void sendReadBatteryData() {
        boolean queued = false;
        // A null entry stands for a characteristic the device lacks; the present ones are queued
        // in the order level, level state, power state.
        for (BTLECharacteristic characteristic : new BTLECharacteristic[] { batteryLevel, levelState, powerState }) {
            if (characteristic != null) {
                gattLink.queueReadCommand(characteristic);
                queued = true;
            }
        }
        // The queue is started only when a read was added, so a device with none of the three is
        // left untouched.
        if (queued) {
            gattLink.executeCurrentCommandAndCheckNext();
        }
    }

    @Override
    public Battery.Data getBatteryData() {
        synchronized (state) {
            return state.lastData;
        }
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
    protected void clearListeners() {
        // Only the listeners are removed; the last data stays readable.
        synchronized (state) {
            state.listeners.clear();
        }
    }
}
