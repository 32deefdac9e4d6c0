/*
 * Runs Bluetooth LE discovery and tracks sensor connections. Discovery requests are kept per
 * sensor type, and while at least one exists and the adapter is on, one shared LE scan runs. Each
 * advertisement is posted to the handler, classified by its scan record and announced as a new
 * device or an RSSI change, while a periodic check drops devices not heard from recently. An
 * adapter broadcast receiver restarts the scan when Bluetooth comes on and clears it when it goes
 * off. Connections are kept per params, all shared state sits behind lock, and listener calls
 * happen after the lock is released.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEScanRecord;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Bluetooth LE network, over Android's BluetoothAdapter. Discovery runs an LE scan and reports
 * the advertisers whose services give the requested sensor type; the scan runs while discovery is
 * requested and Bluetooth is on. Listener and observer calls are made on the thread that created
 * the stack.
 */
@SuppressWarnings("deprecation")
public class BTLEStack extends Stack {

    private static final Logger log = new Logger(BTLEStack.class);

    /** A discovered device not seen for this long is reported lost. */
    private static final long LOST_TIMEOUT_MS = 10000;

    private static final long LOST_CHECK_PERIOD_MS = 2000;

    /**
     * One entry of discoveredDevices: the params object handed to listeners, reused on every later
     * sighting so its RSSI is updated in place, and the time of the latest sighting.
     */
    private static class DiscoveredDevice {
        final BTLEConnectionParams params;
        long lastSeenMs;

        DiscoveredDevice(BTLEConnectionParams params) {
            this.params = params;
        }
    }

    private final Context context;

    private final Stack.Observer observer;

    /**
     * Bound to the constructing thread's looper, so scan results and lost checks run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /** Guards the fields below. */
    private final Object lock = new Object();

    /**
     * Holds at most one listener per sensor type; a second startDiscovery for the same type
     * replaces the first.
     */
    private final Map<SensorType, DiscoveryListener> discoveryListeners = new HashMap<>();

    /**
     * Keyed by params, so a device seen again finds its earlier entry through the params' equals
     * and hashCode; insertion order keeps listings in discovery order.
     */
    private final Map<ConnectionParams, DiscoveredDevice> discoveredDevices = new LinkedHashMap<>();

    /**
     * Holds one connection per params, and requestSensorConnection returns the stored one for
     * equal params.
     */
    private final Map<ConnectionParams, SensorConnection> connections = new LinkedHashMap<>();

    /**
     * True only between a successful startLeScan and stopDiscovery or the adapter leaving the
     * ready state; it keeps a second startLeScan from being issued.
     */
    private boolean scanning = false;

    /**
     * Once set, adapter broadcasts and new discovery requests are ignored.
     */
    private boolean isShutdown = false;

    /**
     * Set at construction and refreshed only when the adapter broadcast arrives.
     */
    private HardwareConnectorState hardwareState;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results arrive on a binder thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceSeen(device, rssi, scanRecord);
                }
            });
        }
    };

    private final Runnable lostCheck = new Runnable() {
        @Override
        public void run() {
            checkLostDevices();
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            log.i("onReceive adapter state", state);
            // Only the final ON and OFF states act; the turning-on and turning-off states pass, so
            // each switch re-reads the hardware state once.
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                onAdapterStateChanged();
            }
        }
    };

    public BTLEStack(Context context, Stack.Observer observer) {
        this.context = context;
        this.observer = observer;
        this.hardwareState = readHardwareState();
        log.i("construct", hardwareState);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From API 33 the export flag can be given; a not-exported receiver still gets this system
        // broadcast while other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(adapterStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(adapterStateReceiver, filter);
        }
    }

    /**
     * Looked up on every call and may return null when the Bluetooth service is missing, so each
     * caller checks for null.
     */
    private BluetoothAdapter getAdapter() {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private HardwareConnectorState readHardwareState() {
        final BluetoothAdapter adapter = getAdapter();
        // A missing adapter and a device without the LE feature both count as unsupported; only
        // otherwise does isEnabled choose between ready and not enabled.
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }
        return adapter.isEnabled() ? HardwareConnectorState.HARDWARE_READY : HardwareConnectorState.HARDWARE_NOT_ENABLED;
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.BTLE;
    }

    @Override
    public HardwareConnectorState getHardwareState() {
        synchronized (lock) {
            return hardwareState;
        }
    }

    private void onAdapterStateChanged() {
        final HardwareConnectorState newState = readHardwareState();
        final boolean changed;
        synchronized (lock) {
            if (isShutdown) {
                return;
            }
            // The old and new states are compared under the lock so the observer hears only real
            // changes; a repeated ON broadcast while already ready gives no callback.
            changed = newState != hardwareState;
            hardwareState = newState;
            // Clearing the flag lets startScan begin a fresh scan when the adapter returns, and
            // removing the pending check stops devices from being reported lost while the radio is
            // off.
            if (newState != HardwareConnectorState.HARDWARE_READY) {
                // The scan ends with the radio.
                scanning = false;
                handler.removeCallbacks(lostCheck);
            }
        }

        // Called outside the lock because startScan takes it itself; startScan does nothing
        // without a kept request, so only a scan someone asked for is restarted.
        if (newState == HardwareConnectorState.HARDWARE_READY) {
            startScan();
        }

        if (changed) {
            observer.onHardwareStateChanged(this, newState);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Discovery
    // ----------------------------------------------------------------------------------------

    /**
     * Adds the listener for the sensor type and scans. A repeated request keeps the running scan.
     */
    @Override
    public DiscoveryResultCode startDiscovery(SensorType sensorType, DiscoveryListener listener) {
        log.i("startDiscovery", sensorType);

        final HardwareConnectorState state;
        synchronized (lock) {
            if (isShutdown) {
                return DiscoveryResultCode.FAILED;
            }
            state = hardwareState;
            // Unsupported hardware is refused before the listener is stored, unlike the
            // not-enabled case.
            if (state == HardwareConnectorState.HARDWARE_NOT_SUPPORTED) {
                return DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
            }
            // While Bluetooth is off the request is kept, and the scan starts when it comes on.
            discoveryListeners.put(sensorType, listener);
        }

        if (state == HardwareConnectorState.HARDWARE_NOT_ENABLED) {
            return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
        }

        // startScan also returns true when a scan is already running, so a second caller gets
        // SUCCESS and joins that scan.
        return startScan() ? DiscoveryResultCode.SUCCESS : DiscoveryResultCode.FAILED;
    }

    /**
     * Starts the scan if discovery is requested and it is not running. A new scan reports every
     * device as newly discovered.
     */
    private boolean startScan() {
        synchronized (lock) {
            if (scanning) {
                return true;
            }
            if (discoveryListeners.isEmpty()) {
                return false;
            }
            discoveredDevices.clear();
        }

        final BluetoothAdapter adapter = getAdapter();
        // When the adapter is null or startLeScan fails, scanning stays false and no check is
        // scheduled, so the next call tries again.
        final boolean started = adapter != null && adapter.startLeScan(scanCallback);
        log.ie(started, "startScan", started ? "OK" : "FAILED");

        if (started) {
            synchronized (lock) {
                scanning = true;
            }
            // Schedules the first lost check; checkLostDevices posts each following one while
            // scanning stays true.
            handler.postDelayed(lostCheck, LOST_CHECK_PERIOD_MS);
        }
        return started;
    }

    @Override
    public void stopDiscovery() {
        log.i("stopDiscovery");

        final boolean wasScanning;
        synchronized (lock) {
            // All sensor types stop together, because there is no per-type stop.
            discoveryListeners.clear();
            wasScanning = scanning;
            scanning = false;
        }
        handler.removeCallbacks(lostCheck);

        final BluetoothAdapter adapter = getAdapter();
        // Skipped when the adapter is off, since the scan already ended with the radio.
        if (wasScanning && adapter != null && adapter.isEnabled()) {
            adapter.stopLeScan(scanCallback);
        }
    }

    @Override
    public boolean isDiscovering() {
        synchronized (lock) {
            // Reflects kept requests rather than the radio, so it is true while Bluetooth is off
            // if a listener is waiting.
            return !discoveryListeners.isEmpty();
        }
    }

    private void onDeviceSeen(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The type comes from the advertisement, so a device of a type nobody requested finds no
        // listener and is dropped below.
        final SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);
        final long now = System.currentTimeMillis();

        final DiscoveryListener listener;
        final BTLEConnectionParams params;
        final boolean isNew;
        final boolean rssiChanged;

        synchronized (lock) {
            listener = discoveryListeners.get(sensorType);
            // Sightings posted before a stop can still arrive here; the scanning check discards
            // them.
            if (!scanning || listener == null) {
                return;
            }
            // Built only as a lookup key; when an entry already exists, its stored params are
            // reported instead, so listeners always see the same object for a device.
            final BTLEConnectionParams seen = new BTLEConnectionParams(device, sensorType);
            DiscoveredDevice discovered = discoveredDevices.get(seen);
            isNew = discovered == null;
            if (isNew) {
                discovered = new DiscoveredDevice(seen);
                discoveredDevices.put(seen, discovered);
            }
            params = discovered.params;
            // Compared before the update so only a real change fires the callback: -60 followed by
            // -60 gives nothing, while -60 followed by -58 gives one call with -58.
            rssiChanged = params.getRssi() != rssi;
            params.setRssi(rssi);
            discovered.lastSeenMs = now;
        }

        // Listener calls run after the lock is released, so a listener that calls back into the
        // stack does not run while holding it.
        if (isNew) {
            log.i("onDeviceDiscovered", params, rssi);
            GoogleAnalytics.discoveredDevice(context, params);
            listener.onDeviceDiscovered(params);
        } else if (rssiChanged) {
            listener.onDiscoveredDeviceRssiChanged(params, rssi);
        }
    }

    private void checkLostDevices() {
        final long now = System.currentTimeMillis();
        final List<ConnectionParams> lost = new ArrayList<>();
        final List<DiscoveryListener> lostListeners = new ArrayList<>();

        synchronized (lock) {
            // Returning without a repost ends the periodic check once scanning stops.
            if (!scanning) {
                return;
            }
            final Iterator<DiscoveredDevice> it = discoveredDevices.values().iterator();
            while (it.hasNext()) {
                final DiscoveredDevice discovered = it.next();
                final DiscoveryListener listener = discoveryListeners.get(discovered.params.getSensorType());
                // With lastSeenMs 1000 and now 11001 the gap is 10001 ms, over the limit, so the
                // device is removed; at exactly 10000 ms it stays.
                if (now - discovered.lastSeenMs > LOST_TIMEOUT_MS && listener != null) {
                    // Removing through the iterator lets the map shrink during the loop without a
                    // ConcurrentModificationException.
                    it.remove();
                    lost.add(discovered.params);
                    lostListeners.add(listener);
                }
            }
        }
        // The repost comes before the callbacks, so the next check is already scheduled even if a
        // listener throws.
        handler.postDelayed(lostCheck, LOST_CHECK_PERIOD_MS);

        // Both lists are filled in step, so index i pairs each lost device with its own listener.
        for (int i = 0; i < lost.size(); i++) {
            log.i("onDiscoveredDeviceLost", lost.get(i));
            lostListeners.get(i).onDiscoveredDeviceLost(lost.get(i));
        }
    }

    @Override
    public Collection<? extends ConnectionParams> getDiscoveredConnectionParams(SensorType sensorType) {
        // The copy is built under the lock, so the caller can iterate it while scanning keeps
        // changing the map.
        final List<ConnectionParams> result = new ArrayList<>();
        synchronized (lock) {
            for (DiscoveredDevice discovered : discoveredDevices.values()) {
                if (discovered.params.getSensorType() == sensorType) {
                    result.add(discovered.params);
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------
    // Connections
    // ----------------------------------------------------------------------------------------

    @Override
    public SensorConnection requestSensorConnection(ConnectionParams connectionParams, SensorConnection.Listener listener) {
        synchronized (lock) {
            final SensorConnection existing = connections.get(connectionParams);
            // An existing connection is returned as it is, and the listener passed in this time is
            // not attached to it.
            if (existing != null) {
                log.i("requestSensorConnection existing", existing);
                return existing;
            }
        }

        final SensorConnection sensorConnection = new SensorConnection(context, this, observer, connectionParams, listener);
        synchronized (lock) {
            connections.put(connectionParams, sensorConnection);
        }
        log.i("requestSensorConnection new", sensorConnection);
        return sensorConnection;
    }

    @Override
    public void requestSensorDisconnection(SensorConnection sensorConnection) {
        synchronized (lock) {
            // Removed from the map first so lookups stop returning the connection while it
            // disconnects; params that were never stored are simply not found, and disconnect
            // still runs.
            connections.remove(sensorConnection.getConnectionParams());
        }
        sensorConnection.disconnect();
    }

    @Override
    public void disconnectAll() {
        final List<SensorConnection> all;
        synchronized (lock) {
            // The map is copied and emptied under the lock, then each disconnect runs outside it.
            all = new ArrayList<>(connections.values());
            connections.clear();
        }
        for (SensorConnection sensorConnection : all) {
            sensorConnection.disconnect();
        }
    }

    @Override
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        synchronized (lock) {
            return connections.get(connectionParams);
        }
    }

    @Override
    public Collection<? extends SensorConnection> getSensorConnections(SensorType sensorType) {
        final List<SensorConnection> result = new ArrayList<>();
        synchronized (lock) {
            for (SensorConnection sensorConnection : connections.values()) {
                if (sensorConnection.getConnectionParams().getSensorType() == sensorType) {
                    result.add(sensorConnection);
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasNewData() {
        boolean hasNewData = false;
        synchronized (lock) {
            for (SensorConnection sensorConnection : connections.values()) {
                // The |= keeps checking every connection with no early exit, and an empty map
                // yields false.
                hasNewData |= sensorConnection.hasData();
            }
        }
        return hasNewData;
    }

    /**
     * Stops discovery, disconnects every sensor and stops watching the adapter; the stack then
     * reports nothing more.
     */
    @Override
    public void shutdown() {
        log.i("shutdown");
        // Discovery and connections end before isShutdown is set; afterwards, adapter broadcasts
        // and discovery requests are ignored.
        stopDiscovery();
        disconnectAll();
        synchronized (lock) {
            isShutdown = true;
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second shutdown, so it is logged and ignored.
            context.unregisterReceiver(adapterStateReceiver);
        } catch (IllegalArgumentException e) {
            log.w("shutdown receiver not registered");
        }
    }
}
