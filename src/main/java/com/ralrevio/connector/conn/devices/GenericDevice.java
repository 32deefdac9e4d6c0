/*
 * Provides the shared base for a connected sensor device. It holds the connection parameters, the
 * observer, and a store with the latest packet per packet type and one characteristic helper per
 * helper class. Subclasses register helpers and pass incoming packets to processPacket, which
 * records each packet and then hands it to every registered helper. Capability queries are
 * answered by asking those helpers. Every read or write of the store locks on the store object,
 * and the methods that loop over helpers work on copies taken under that lock, so helper calls run
 * without holding it.
 */
package com.ralrevio.connector.conn.devices;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.data.SensorData;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class GenericDevice {

    private final static Logger log = new Logger(GenericDevice.class);

    // ----------------------------------------------------------------------------------------
    // Observer
    // ----------------------------------------------------------------------------------------

    public interface Observer {
        void onDeviceConnecting(GenericDevice device);

        void onDeviceConnected(GenericDevice device);

        void onDeviceDisconnecting(GenericDevice device);

        void onDeviceDisconnected(GenericDevice device);

        void onDeviceError(GenericDevice device, HardwareConnectorEnums.SensorConnectionError sensorError);

        // ----------------------------------------------------------------------------------------

        void onFirmwareUpdateRequired(GenericDevice device,
                                      String currentFirmwareVersion,
                                      String recommendedFirmwareVersion);

        // ----------------------------------------------------------------------------------------

        void onNewCapabilityDetected(GenericDevice device,
                                     Capability.CapabilityType capabilityType);
    }

    // ----------------------------------------------------------------------------------------
    // Data Storage
    // ----------------------------------------------------------------------------------------

    private static class PacketAndHelperStore {
        /**
         * Keeps only the most recent packet of each type; a new packet of the same type replaces
         * the stored one.
         */
        final Map<Packet.Type, Packet> packets = new HashMap<>();
        /**
         * Keyed by each helper's exact runtime class, so at most one helper of a class is held and
         * lookups must use that same class.
         */
        final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = new HashMap<>();
    }

    // ----------------------------------------------------------------------------------------
    // Instance
    // ----------------------------------------------------------------------------------------

    private final Context context;

    private final ConnectionParams connectionParams;

    private final Observer observer;

    /**
     * Its monitor guards both maps.
     */
    private final PacketAndHelperStore store = new PacketAndHelperStore();

    protected GenericDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        this.context = context;
        this.connectionParams = connectionParams;
        this.observer = observer;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getName();

    public abstract String getAddress();

    public abstract HardwareConnectorTypes.SensorSubType getSensorSubType();

    public abstract boolean hasData();

    public abstract SensorData getData();

    public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();

    public abstract int getRssi();

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public abstract String getDeviceManufacturer();

    public Observer getObserver() {
        return observer;
    }

    public abstract void disconnect();

    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        final Collection<Capability.CapabilityType> capabilities = new HashSet<>();

        // Loops over a copy, so helpers registered meanwhile do not disturb the loop; the set
        // turns a capability type reported by several helpers into one entry.
        for (CharacteristicHelper helper : copyHelpersAsList()) {
            capabilities.addAll(helper.getCapabilities());
        }

        return capabilities;
    }

    public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
        // Returns the first non-null answer; helper order comes from a HashMap, so when two
        // helpers report the same type, which one wins is not fixed.
        for (CharacteristicHelper helper : copyHelpersAsList()) {
            final Capability capability = helper.getCapability(capabilityType);
            if (capability != null)
                return capability;
        }

        // Null means no registered helper reports this type, which includes the case where none
        // are registered.
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // Protected
    // ----------------------------------------------------------------------------------------

    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        synchronized (store) {
            return new HashMap<>(store.helpers);
        }
    }

    /**
     * Looks up by exact class, so asking with a superclass of a registered helper yields null; the
     * cast succeeds because each key is its value's own class.
     */
    public <T extends CharacteristicHelper> T getCharacteristicHelper(Class<T> clazz) {
        synchronized (store) {
            return clazz.cast(store.helpers.get(clazz));
        }
    }

    protected List<CharacteristicHelper> copyHelpersAsList() {
        synchronized (store) {
            return new ArrayList<>(store.helpers.values());
        }
    }

    /**
     * Each helper class may be registered once; registering a second helper of the same class
     * throws AssertionError.
     */
    protected void registerHelper(CharacteristicHelper helper) {
        synchronized (store) {
            final CharacteristicHelper existingHelper = store.helpers.put(helper.getClass(), helper);
            if (existingHelper != null) {
                throw new AssertionError("Helper already registered for type " + helper.getClass().getSimpleName());
            }
        }
    }

    /**
     * Stores the packet before helpers are called, so a helper that calls getPacket for this type
     * already sees it; helpers are then called over a copy outside the lock, so their work does
     * not block other threads using the store.
     */
    protected void processPacket(Packet packet) {
        synchronized (store) {
            store.packets.put(packet.getType(), packet);
        }

        for (CharacteristicHelper helper : copyHelpersAsList()) {
            helper.processPacket(packet);
        }
    }

    public Packet getPacket(Packet.Type packetType) {
        synchronized (store) {
            return store.packets.get(packetType);
        }
    }

    public Collection<Packet> getPackets() {
        synchronized (store) {
            // Like the helper accessors, this returns a copy, so packets that arrive later don't
            // change it while a caller walks it.
            return new ArrayList<>(store.packets.values());
        }
    }

    /**
     * Afterwards getPacket returns null for this type until another packet of it is processed.
     */
    protected void removePacket(Packet.Type packetType) {
        log.i("removePacket", packetType);

        synchronized (store) {
            store.packets.remove(packetType);
        }
    }

}
