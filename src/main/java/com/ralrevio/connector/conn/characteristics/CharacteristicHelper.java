/*
 * Lets a device's characteristic helpers report what they can do and follow the device's
 * connection state. A subclass parses packets in processPacket and calls registerCapability for
 * what it finds; the observer hears of each new type once, later, on the main thread. The enabled
 * flag and the registered set share one lock, and while the helper is disabled both queries answer
 * as if nothing were registered. All the connection callbacks funnel into onDeviceNotConnected,
 * and the final disconnect also clears the listeners.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Handler;
import android.os.Looper;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the helpers that turn a device's packets into capabilities. A helper is itself the
 * capability it registers: getCapability returns the helper. Listener callbacks and capability
 * notices are posted to the main thread. While disabled (between a new service discovery and the
 * device finding the helper's characteristic again) no capability is offered.
 */
public abstract class CharacteristicHelper implements Capability {

    /**
     * Of these methods, the code here only calls onNewCapabilityDetected, and always from the main
     * thread.
     */
    public interface Observer {

        public String getName();

        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType);

        public Capability getCurrentCapability(Capability.CapabilityType capabilityType);
    }

    /**
     * Bound to the main looper, so whatever is posted to it runs on the main thread, whichever
     * thread posted it.
     */
    protected final Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    private final Observer observer;

    /** Guarded by its own lock, like enabled. */
    private final Set<Capability.CapabilityType> capabilities = new HashSet<>();

    /**
     * Starts true, so a new helper offers its capabilities at once; it is read and written only
     * under the capabilities lock.
     */
    private boolean enabled = true;

    protected CharacteristicHelper(Observer observer) {
        this.observer = observer;
    }

    protected Observer getObserver() {
        return observer;
    }

    public abstract void processPacket(Packet packet);

    protected abstract void clearListeners();

    /**
     * Records the capability; the observer is told the first time only, on the main thread, so
     * that a helper registering from its constructor is already known to its device by then.
     */
    protected void registerCapability(final Capability.CapabilityType capabilityType) {
        final boolean added;
        synchronized (capabilities) {
            // Set.add returns false for a type already held, so a repeated registration posts
            // nothing.
            added = capabilities.add(capabilityType);
        }
        if (added) {
            // The post is made after the lock is released, and the observer's call runs later on
            // the main thread, never inside the lock.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onNewCapabilityDetected(capabilityType);
                }
            });
        }
    }

    public Collection<Capability.CapabilityType> getCapabilities() {
        synchronized (capabilities) {
            // Hands out a copy, so callers can iterate it while another thread registers more; a
            // disabled helper gives an empty set even when types are registered.
            return enabled ? new HashSet<>(capabilities) : Collections.<Capability.CapabilityType>emptySet();
        }
    }

    /**
     * @return this helper when it has registered the type, else null
     */
    public Capability getCapability(Capability.CapabilityType capabilityType) {
        synchronized (capabilities) {
            // The helper answers only for types it registered itself, and only while enabled.
            return enabled && capabilities.contains(capabilityType) ? this : null;
        }
    }

    public void enable() {
        synchronized (capabilities) {
            enabled = true;
        }
    }

    public void disable() {
        synchronized (capabilities) {
            enabled = false;
        }
    }

    /**
     * Runs the same hook as the two disconnect paths; onDeviceConnected runs none.
     */
    public void onDeviceConnecting() {
        onDeviceNotConnected();
    }

    public void onDeviceConnected() {
    }

    public void onDeviceDisconnecting() {
        onDeviceNotConnected();
    }

    /**
     * The user's disconnect is final: the listeners are dropped too.
     */
    public void onDeviceDisconnected() {
        // The hook runs before the listeners are cleared, so a subclass hook still sees its
        // listeners.
        onDeviceNotConnected();
        clearListeners();
    }

    /**
     * Called whenever the device stops being connected.
     */
    protected void onDeviceNotConnected() {
    }
}
