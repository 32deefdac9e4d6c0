package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * This class handles searching and connecting to ANT+ and BTLE devices.
 */
public class HardwareConnector {

	private static final Logger log = new Logger(HardwareConnector.class);

	/**
	 * This callback will be used when sensors change state, and optionally at sample time to notify the client of new data
	 */
	public interface Callback {

		/**
		 * Called every {@link HardwareConnector#getSampleRate()} ms if
		 * {@link HardwareConnector#setSampleTimerDataCheck(boolean)} is set to false, if
		 * {@link HardwareConnector#setSampleTimerDataCheck(boolean)} is set to true then this callback will only be
		 * called if there is new data available.
		 */
		void hasData();

		/**
		 * Called when a {@link SensorConnection} successfully connects
		 * 
		 * @param sensorConnection The {@link SensorConnection}
		 */
		void connectedSensor(SensorConnection sensorConnection);

		/**
		 * Called when a {@link SensorConnection} disconnects
		 * 
		 * @param sensorConnection The {@link SensorConnection}
		 */
		void disconnectedSensor(SensorConnection sensorConnection);

		/**
		 * The {@link HardwareConnector} state changed for the given {@link NetworkType}.
		 * 
		 * @param networkType
		 * @param hardwareConnectorState
		 */
		void connectorStateChanged(NetworkType networkType, HardwareConnectorState hardwareConnectorState);

		void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentFirmwareVersion, String recommendedFirmwareVersion);

	}

	private final Context context;

	private final Callback callback;

	/**
	 * Created while the connector is constructed, so it is bound to that thread's Looper. The
	 * constructor therefore needs a thread with a Looper, and the data timer and hasData() run on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	private final Stack btleStack;

	private final Stack antStack;

	/**
	 * @param context The Android context
	 * @param callback The {@link Callback}
	 *            <ul>
	 *            <li>{@link Callback#hasData()} called on configured interval to provide new sensor data</li>
	 *            <li>{@link Callback#connectedSensor(SensorConnection)} called after a successful connection</li>
	 *            <li>{@link Callback#disconnectedSensor(SensorConnection)} called when a sensor disconnects</li>
	 *            <li>{@link Callback#connectorStateChanged(NetworkType, HardwareConnectorState)} called when hardware availablity changes</li>
	 *            </ul>
	 * @see #setSampleRate(long)
	 */
	public HardwareConnector(Context context, Callback callback) {
		log.i("construct");

		if (context == null || callback == null) {
			throw new IllegalArgumentException();
		}

		// Only the application context is kept and handed to the stacks, so the caller's own
		// context is not held by the connector.
		this.context = context.getApplicationContext();
		this.callback = callback;

		// stackObserver and state are field initializers, and these run before the constructor
		// body, so both are already non-null when the stacks receive the observer.
		this.btleStack = new BTLEStack(this.context, stackObserver);
		this.antStack = new ANTStack(this.context, stackObserver);
	}

	/**
	 * Shutdown the HardwareConnector.
	 */
	public void shutdown() {
		// The flag is flipped under the lock, but the stacks are shut down outside it. Concurrent
		// or repeated calls therefore shut down only once, and the stack shutdown does not hold
		// the state lock.
		boolean doShutdown = false;

		synchronized (state) {
			if (state.initialized) {
				state.initialized = false;
				doShutdown = true;
			}
		}

		if (doShutdown) {
			log.i("shutdown");

			// Cancels the pending data check on this handler, which ends the self-rescheduling
			// hasData() timer.
			handler.removeCallbacksAndMessages(null);

			btleStack.shutdown();
			antStack.shutdown();
		} else {
			log.w("shutdown: already shutdown");
		}
	}

	/**
	 * @return true if the HardwareConnector is initialized, false if it has been shutdown.
	 * @see #shutdown()
	 */
	public boolean isInitialized() {
		synchronized (state) {
			return state.initialized;
		}
	}

	/**
	 * Get a collection of active {@link SensorConnection}s.
	 * 
	 * @param sensorType The {@link SensorType} (<code>NULL</code> not allowed).
	 * @return a collection of active {@link SensorConnection}s.
	 */
	public Collection<SensorConnection> getSensorConnections(SensorType sensorType) {
		if (sensorType == null)
			throw new IllegalArgumentException();

		// A fresh list is built on every call, with BTLE connections first and then ANT. Changing
		// it does not affect the stacks.
		Collection<SensorConnection> sensorConnections = new ArrayList<>();
		sensorConnections.addAll(btleStack.getSensorConnections(sensorType));
		sensorConnections.addAll(antStack.getSensorConnections(sensorType));
		return sensorConnections;
	}

	/**
	 * Start a discovery for the {@link SensorType} and {@link NetworkType}.
	 * 
	 * @param sensorType The {@link SensorType} (<code>NULL</code> not allowed).
	 * @param networkType The {@link NetworkType} (<code>NULL</code> not allowed).
	 * @param listener The {@link DiscoveryListener} that will handle the discovery callbacks
	 * @return The {@link DiscoveryResult}
	 * @see DiscoveryListener
	 */
	public DiscoveryResult startDiscovery(SensorType sensorType, NetworkType networkType,
			DiscoveryListener listener) {

		log.i("startDiscovery", sensorType, networkType);

		checkInitialized();

		if (sensorType == null || networkType == null)
			throw new IllegalArgumentException();

		// A stack that is not asked reports NOT_REQUESTED, so the result always carries one code
		// per network.
		DiscoveryResultCode btleResultCode = DiscoveryResultCode.NOT_REQUESTED;
		DiscoveryResultCode antResultCode = DiscoveryResultCode.NOT_REQUESTED;

		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
			btleResultCode = btleStack.startDiscovery(sensorType, listener);
		}

		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
			antResultCode = antStack.startDiscovery(sensorType, listener);
		}

		return new DiscoveryResult(btleResultCode, antResultCode);
	}

	/**
	 * @param networkType &nbsp;
	 * @return Are any scans running?
	 */
	public boolean isDiscovering(NetworkType networkType) {
		// There is no initialized check here. A null networkType matches no branch and yields
		// false.
		boolean discovering = false;
		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
			discovering |= btleStack.isDiscovering();
		}
		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
			discovering |= antStack.isDiscovering();
		}
		return discovering;
	}

	/**
	 * Request to open an active {@link SensorConnection} that enables initial subscription of listened for data.
	 * 
	 * @param connectionParams The {@link ConnectionParams} (<code>NULL</code> not allowed).
	 * @param listener A listener that listens for SensorConnection data change
	 * @return A {@link SensorConnection} that you will add to your collection
	 * @see #getSensorConnection(ConnectionParams)
	 * @see #getDiscoveredConnectionParams(NetworkType, SensorType)
	 */
	public SensorConnection requestSensorConnection(ConnectionParams connectionParams,
			SensorConnection.Listener listener) {

		log.i("requestSensorConnection", connectionParams);

		checkInitialized();

		if (connectionParams == null || listener == null)
			throw new IllegalArgumentException();

		final NetworkType networkType = connectionParams.getNetworkType();

		if (networkType == NetworkType.BTLE) {
			return btleStack.requestSensorConnection(connectionParams, listener);
		} else if (networkType == NetworkType.ANT) {
			return antStack.requestSensorConnection(connectionParams, listener);
		} else {
			// A connection must name a concrete network. UNSPECIFIED ends here.
			throw new AssertionError("Unexpected NetworkType " + networkType.toString());
		}
	}

	/**
	 * Request to close an open {@link SensorConnection}.
	 * 
	 * @param sensorConnection &nbsp;
	 */
	public void requestSensorDisconnection(SensorConnection sensorConnection) {
		log.i("requestSensorDisconnection", sensorConnection);

		checkInitialized();

		if (sensorConnection == null)
			throw new IllegalArgumentException();

		final NetworkType networkType = sensorConnection.getNetworkType();

		if (networkType == NetworkType.BTLE) {
			btleStack.requestSensorDisconnection(sensorConnection);
		} else if (networkType == NetworkType.ANT) {
			antStack.requestSensorDisconnection(sensorConnection);
		} else {
			throw new AssertionError("Unexpected NetworkType " + networkType.toString());
		}
	}

	/**
	 * @deprecated Use {@link #disconnectAllSensors()}
	 */
	@Deprecated
	public void resetConnections() {
		log.i("resetConnections");
		disconnectAllSensors();
	}

	/**
	 * Request that all SensorConnection connections are disconnected.
	 */
	public void disconnectAllSensors() {
		log.i("disconnectAll");

		checkInitialized();

		btleStack.disconnectAll();
		antStack.disconnectAll();
	}

	/**
	 * Stop the {@link NetworkType} discovery scan.
	 * 
	 * @param networkType &nbsp;
	 */
	public void stopDiscovery(NetworkType networkType) {
		log.i("stopDiscovery", networkType);

		checkInitialized();

		if (networkType == null)
			throw new IllegalArgumentException();

		if (networkType == NetworkType.BTLE || networkType == NetworkType.UNSPECIFIED) {
			btleStack.stopDiscovery();
		}

		if (networkType == NetworkType.ANT || networkType == NetworkType.UNSPECIFIED) {
			antStack.stopDiscovery();
		}
	}

	/**
	 * @param sampleTimerDataCheck If true, {@link Callback#hasData()} is only called at the sample interval when new
	 *            data is available. If false (the default), {@link Callback#hasData()} is called at every sample
	 *            interval set with {@link #setSampleRate(long)}.
	 */
	public void setSampleTimerDataCheck(boolean sampleTimerDataCheck) {
		log.i("setSampleTimerDataCheck", sampleTimerDataCheck);

		synchronized (state) {
			state.sampleTimerDataCheck = sampleTimerDataCheck;
		}
	}

	public boolean isSampleTimerDataCheckRequired() {
		synchronized (state) {
			return state.sampleTimerDataCheck;
		}
	}

	/**
	 * The interval the {@link Callback#hasData()} is called. Default is 500 ms.
	 * 
	 * @param sampleRateMs The sample interval in ms
	 */
	public void setSampleRate(long sampleRateMs) {
		log.i("setSampleRate", sampleRateMs);

		// Zero or negative intervals are rejected. A new rate is picked up the next time the timer
		// reschedules, because getSampleRate() is read at each post.
		if (sampleRateMs <= 0L) {
			throw new IllegalArgumentException();
		} else {
			synchronized (state) {
				state.sampleRate = sampleRateMs;
			}
		}
	}

	public HardwareConnectorState getHardwareConnectorState(NetworkType networkType) {
		if (networkType == null) {
			throw new IllegalArgumentException();
		}
		switch (networkType) {
		case ANT:
			return antStack.getHardwareState();
		case BTLE:
			return btleStack.getHardwareState();
		case UNSPECIFIED:
			// UNSPECIFIED covers two radios with possibly different states, so no single state can
			// be returned.
			throw new AssertionError("getCurrentState() cannot be called with argument NetworkType.UNSPECIFIED");
		default:
			throw new AssertionError("Unexpected enum constant " + networkType.toString());
		}
	}

	/**
	 * @return The last sample interval. Default is 500 ms
	 */
	public long getSampleRate() {
		synchronized (state) {
			return state.sampleRate;
		}
	}

	/**
	 * @return The version name of the application package or NULL if version not available
	 */
	public String getApiVersion() {
		String versionName = null;
		try {
			// Reports the host application's package version, because the context is the
			// application context. A missing package yields null.
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	private final Stack.Observer stackObserver = new Stack.Observer() {

		// A separate Handler, also created on the constructing thread. Stack events may arrive on
		// any thread, and every Callback method except hasData() is posted here so it runs on that
		// thread.
		private final Handler handler = new Handler();

		@Override
		public void onDeviceConnecting(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceConnecting", sensorConnection);
		}

		@Override
		public void onDeviceConnected(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceConnected", sensorConnection);

			// Every new connection restarts the sample timer. scheduleDataCheck() first clears
			// pending posts, so only one timer chain exists.
			scheduleDataCheck();

			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.connectedSensor(sensorConnection);
				}
			});
		}

		@Override
		public void onDeviceDisconnecting(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceDisconnecting", sensorConnection);
		}

		@Override
		public void onDeviceDisconnected(Stack stack, final SensorConnection sensorConnection) {
			log.d("<< onDeviceDisconnected", sensorConnection);

			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.disconnectedSensor(sensorConnection);
				}
			});
		}

		@Override
		public void onHardwareStateChanged(final Stack stack,
				final HardwareConnectorState hardwareState) {
			log.d("<< onHardwareStateChanged", stack.getNetworkType(), hardwareState);

			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.connectorStateChanged(stack.getNetworkType(), hardwareState);
				}
			});
		}

		@Override
		public void onFirmwareUpdateRequired(final Stack stack,
											 final SensorConnection sensorConnection,
											 final String currentFirmwareVersion,
											 final String recommendedFirmwareVersion) {
			log.d("<< onFirmwareUpdateRequired", currentFirmwareVersion, recommendedFirmwareVersion);

			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFirmwareUpdateRequired(sensorConnection, currentFirmwareVersion, recommendedFirmwareVersion);
				}
			});
		}

	};

	private void scheduleDataCheck() {
		// Clears all pending posts on this handler so that at most one data check is ever queued.
		handler.removeCallbacksAndMessages(null);
		// After shutdown no data check is queued again.
		if (!isInitialized()) {
			return;
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Without the data check, hasData() fires on every interval whether or not
				// anything changed.
				boolean updateCallback = true;

				// when the data check is required, only notify if a stack has new data
				if (isSampleTimerDataCheckRequired()) {
					updateCallback = false;
					// `|=` on booleans does not short-circuit, so both stacks' hasNewData() are
					// always called, even when BTLE already reported data.
					updateCallback |= btleStack.hasNewData();
					updateCallback |= antStack.hasNewData();
				}

				if (updateCallback) {
					callback.hasData();
				}

				// Reschedules itself with the current rate. The chain stops once shutdown() has
				// run.
				scheduleDataCheck();
			}
		}, getSampleRate());
	}

	/**
	 * Mutable settings shared across threads. Every read and write holds the lock on the state
	 * instance. Defaults: 500 ms interval, data check off, initialized from construction.
	 */
	private static class ConnectorState {
		long sampleRate = 500L;
		boolean sampleTimerDataCheck = false;
		boolean initialized = true;
	}

	private final ConnectorState state = new ConnectorState();

	private void checkInitialized() {
		if (!isInitialized()) {
			throw new IllegalStateException("HardwareConnector is shutdown");
		}
	}

	/**
	 * Collected into a set, so parameters reported by both stacks and equal by equals() appear
	 * once. A null or unmatched networkType yields an empty set.
	 */
	public Collection<ConnectionParams> getDiscoveredConnectionParams(NetworkType networkType,
			SensorType sensorType) {
		Set<ConnectionParams> discoveredConnectionParams = new HashSet<>();

		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.BTLE) {
			discoveredConnectionParams.addAll(btleStack.getDiscoveredConnectionParams(sensorType));
		}

		if (networkType == NetworkType.UNSPECIFIED || networkType == NetworkType.ANT) {
			discoveredConnectionParams.addAll(antStack.getDiscoveredConnectionParams(sensorType));
		}

		return discoveredConnectionParams;
	}

	/**
	 * Returns the SensorConnection for the {@link ConnectionParams} from the stack of its {@link NetworkType}.
	 * 
	 * @param connectionParams
	 * @return the {@link SensorConnection} for the {@link ConnectionParams}
	 */
	public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
		if (connectionParams == null)
			throw new IllegalArgumentException();

		final NetworkType networkType = connectionParams.getNetworkType();

		// UNSPECIFIED matches no case and falls through to the AssertionError below.
		switch (networkType) {
			case ANT:
				return antStack.getSensorConnection(connectionParams);
			case BTLE:
				return btleStack.getSensorConnection(connectionParams);
		}

		throw new AssertionError("Unexpected enum type " + networkType);
	}

}
