/*
 * Keeps the latest firmware debug packet and hands its bytes to registered FirmwareDebug
 * listeners. processPacket stores each FD_Packet, and notifyDebugData copies the listener set
 * under the state lock and posts delivery to mCallbackHandler. The constructor registers the
 * FirmwareDebug capability straight away.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareDebug;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic;
import com.ralrevio.connector.packets.FD_Packet;
import com.ralrevio.connector.packets.Packet;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives firmware debug data and passes it to the FirmwareDebug listeners.
 */
public class FD_Helper extends ControlPointHelper implements FirmwareDebug {

    private static class DebugState {

        /**
         * A HashSet, so adding the same listener twice keeps one entry.
         */
        final Set<Listener> listeners = new HashSet<Listener>();
        
        FD_Packet lastPacket;

        public DebugState() {
        }
        
    }

    private final DebugState state = new DebugState();

    @Override
    public void addListener(Listener listener) {
        synchronized (state) {
            state.listeners.add(listener);
        }
    }

    @Override
    public byte[] getDebugData() {
        synchronized (state) {
            // Null until the first FD_Packet arrives.
            return state.lastPacket != null ? state.lastPacket.getData() : null;
        }
    }

    @Override
    public void processPacket(Packet packet) {
        if (packet.isType(Packet.Type.FD_Packet)) {
            synchronized (state) {
                state.lastPacket = (FD_Packet) packet;
                // Called while holding the lock; Java monitors are reentrant, so the lock taken
                // again inside notifyDebugData does not block.
                notifyDebugData(state.lastPacket.getData());
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (state) {
            state.listeners.remove(listener);
        }
    }

    public FD_Helper(ControlPointHelper.Observer observer, BTLECharacteristic characteristic) {
        super(observer, characteristic);

        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }
    
    @Override
    protected void clearListeners() {
        synchronized (state) {
            state.listeners.clear();
        }
    }

    private void notifyDebugData(final byte[] data) {
        final HashSet<Listener> listenersCopy;
        synchronized (state) {
            // With no listeners nothing is posted.
            if (state.listeners.isEmpty()) return;
            // The copy lets callbacks run on the handler without the lock, and adding or removing
            // a listener meanwhile does not disturb that iteration.
            listenersCopy = new HashSet<FirmwareDebug.Listener>(state.listeners);
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listenersCopy) {
                    listener.onDebugDataReceived(data);
                }
            }
        });
    }

}
