/*
 * Drives one BLE device's GATT link through a state machine: it connects, discovers services,
 * stays connected, recovers from errors and disconnects on request. GATT callbacks arrive on
 * Bluetooth threads, are checked against the current BluetoothGatt, and are reposted to
 * callbackHandler, where connection changes become Events and data results go straight to the
 * Observer. A one-second poll feeds POLL events that drive connect attempts, timeouts and
 * recovery. Each state change resets the poll count, so every timeout counts polls since entering
 * the current state. State, GATT handle, poll count and recovery time live in StateHolder under
 * its lock, and a lock shared by all instances serializes the connect-and-discover phase across
 * devices.
 */
package com.ralrevio.connector.conn.devices.btle.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

@SuppressWarnings({"unused","deprecation"})
public class BTLEDeviceGattLinkStateMachine {

	// Every Observer method is called from a runnable posted to callbackHandler, so it runs on the
	// Looper thread that built the state machine, never directly on a GATT callback thread.
	public static interface Observer {
		public void onDeviceConnected();
		
		public void onDeviceConnecting();
		
		public void onDeviceDisconnected();
		
		public void onDeviceDisconnecting();
		
		public void onCharacteristicRead(BTLECharacteristic characteristic, boolean success);

		public void onCharacteristicChanged(BTLECharacteristic characteristic);

		public void onCharacteristicWrite(BTLECharacteristic characteristic, boolean success);
		
		public void onDeviceError(SensorConnectionError error);
		
		public void onConnectedPoll(long pollCount);

		public void onDescriptorRead(BTLEDescriptor descriptor, boolean success);

		public void onDescriptorWrite(BTLEDescriptor descriptor, boolean success);

		public void onReadRemoteRssi(int rssi);

		public void onServicesDiscovered(List<BTLEService> services, boolean success);

	}

	// The normal path is NULL, WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED. Any
	// error leads to RECOVERING, which returns to WAIT_CONNECT once its poll budget is spent. A
	// user disconnect leads through USER_DISCONNECTING to the terminal USER_DISCONNECTED.
	public static enum State {
		NULL,
		WAIT_CONNECT,
		CONNECTING,
		DISCOVERING,
		CONNECTED_DISCOVERED, 
		USER_DISCONNECTING, 
		USER_DISCONNECTED,
		RECOVERING, 
	}
	
	// USER_CONNECT comes only from the constructor and USER_DISCONNECT from disconnect(). The
	// GATT_ events come from onConnectionStateChange and onServicesDiscovered, and POLL comes from
	// pollRunnable once per second.
	private static enum Event {
		USER_CONNECT,
		GATT_CONN_OK,
		GATT_CONN_NOK,
		GATT_DISCONN_OK, 
		GATT_DISCONN_NOK, 
		GATT_SERVICES_DISCOVERED, 
		POLL, 
		USER_DISCONNECT, 
	}

	// All fields are accessed under synchronized (stateHolder), because GATT callbacks read the
	// handle on their own threads while the Looper thread changes state.
	private static class StateHolder {

		State state						= State.NULL;
		BluetoothGatt gatt		= null;
		
		/**
		 * Number of POLL events since the last state change. gotoState sets it to 0, so the first
		 * poll in a state gets 1 from nextPollTick.
		 */
		long pollCount 				= 0;
		/**
		 * Time of the last real state change; gotoState reports the time spent in the old state as
		 * the difference from now.
		 */
		long stateChangeTime 	= System.currentTimeMillis();
		/**
		 * Number of RECOVERING polls, about one per second, before the handle is closed and the
		 * machine returns to WAIT_CONNECT. interupt can lower it for one recovery.
		 */
		int recoveryTime 			= 10;
		
	}
	
	private final StateHolder stateHolder			= new StateHolder();
	
	private final Context context;
	private final BluetoothDevice device;
	private final Logger logger;
	private final Observer observer;

	// The no-argument Handler binds to the constructing thread's Looper. The constructor must
	// therefore run on a thread with a Looper, and all polls and posted callbacks run on that
	// thread.
	private final Handler pollHandler				= new Handler();
	private final Handler callbackHandler			= new Handler();
	
	// Each run handles one POLL and then reschedules itself. If the handling changed state,
	// gotoState has already rescheduled, and schedulePoll removes pending messages first, so only
	// one poll stays queued. In USER_DISCONNECTED nothing is rescheduled.
	private final Runnable pollRunnable				= new Runnable() {

		@Override
		public void run() {
			handleEvent(Event.POLL);
			schedulePoll();
		}
		
	};

	// Passed only to stopLeScan in stopWorkaroundScan; scan results are ignored.
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		}
		
	};

	// Every callback first compares its gatt argument with the current handle and drops events
	// from any other handle, such as one already closed, or all events while no handle is held.
	// The rest is reposted to callbackHandler so that state and observer work runs on one thread.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicChanged unexpected GATT");
				return;
			}
			
			// The value is copied here, before a later notification can overwrite it.
			final BTLECharacteristic btleChar = BTLECharacteristic.createSnapshot(characteristic);

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// A null snapshot is treated as an unsupported characteristic: it is logged
					// and not passed to the observer.
					if (btleChar != null) {
						logger.v("<< GATT onCharacteristicChanged", btleChar);
						observer.onCharacteristicChanged(btleChar);
					} else {
						logger.e("<< GATT onCharacteristicChanged characteristic not supported", characteristic.getUuid());
					}
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicRead unexpected GATT");
				return;
			}

			// As in onCharacteristicChanged, the snapshot is taken on the callback thread before
			// posting.
			final BTLECharacteristic btleChar = BTLECharacteristic.createSnapshot(characteristic);

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					if (btleChar != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						logger.ve(success, "<< GATT onCharacteristicRead", ToString.gattStatus(status), btleChar);
						observer.onCharacteristicRead(btleChar, success);
					} else {
						logger.e("<< GATT onCharacteristicRead characteristic not supported", characteristic.getUuid());
					}
				}
			});
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onCharacteristicWrite unexpected GATT");
				return;
			}

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// Here the wrapper is built inside the posted runnable, on the Looper thread,
					// from the characteristic object as it is when the runnable runs.
					BTLECharacteristic btleChar = BTLECharacteristic.create(characteristic);
					if (btleChar != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						logger.ve(success, "<< GATT onCharacteristicWrite", ToString.gattStatus(status), btleChar);
						observer.onCharacteristicWrite(btleChar, success);
					} else {
						logger.e("<< GATT onCharacteristicWrite characteristic not supported", characteristic.getUuid());
					}
				}
			});
		}
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (gatt.equals(getBluetoothGatt())) {
				logger.i("<< GATT onConnectionStateChange", ToString.gattStatus(status), ToString.gattConnectionState(newState));
			} else {
				logger.e("<< GATT onConnectionStateChange unexpected GATT", ToString.gattStatus(status), ToString.gattConnectionState(newState));
				return;
			}
			
			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// Only CONNECTED and DISCONNECTED are mapped, and other newState values are
					// ignored. A failed connect carries its raw status so the CONNECTING handler
					// can map it to a specific error, while disconnects are split only on success.
					if (newState == BluetoothGatt.STATE_CONNECTED) {
						if (status == BluetoothGatt.GATT_SUCCESS) {
							handleEvent(Event.GATT_CONN_OK);
						} else {
							dispatchEvent(Event.GATT_CONN_NOK, status);
						}
					} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
						if (status == BluetoothGatt.GATT_SUCCESS) {
							handleEvent(Event.GATT_DISCONN_OK);
						} else {
							handleEvent(Event.GATT_DISCONN_NOK);
						}
					}
				}
			});
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onDescriptorRead unexpected GATT");
				return;
			}

			// Same drop-or-deliver pattern as the characteristic callbacks; a null descriptor
			// wrapper is logged and not delivered.
			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					BTLEDescriptor btleDesc = BTLEDescriptor.create(descriptor);
					if (btleDesc != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						logger.ve(success, "<< GATT onDescriptorRead", btleDesc);
						observer.onDescriptorRead(btleDesc, success);
					} else {
						logger.e("<< GATT onDescriptorRead descriptor not supported", descriptor.getUuid());
					}
				}
			});
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onDescriptorWrite unexpected GATT");
				return;
			}

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					BTLEDescriptor btleDesc = BTLEDescriptor.create(descriptor);
					if (btleDesc != null) {
						boolean success = status == BluetoothGatt.GATT_SUCCESS;
						logger.ve(success, "<< GATT onDescriptorWrite", btleDesc);
						observer.onDescriptorWrite(btleDesc, success);
					} else {
						logger.e("<< GATT onDescriptorWrite descriptor not supported", descriptor.getUuid());
					}
				}
			});
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onReadRemoteRssi unexpected GATT");
				return;
			}

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// The observer hears only successful readings; a failed read is only logged.
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					logger.ve(success, "<< GATT onReadRemoteRssi", ToString.gattStatus(status), rssi);
					if (success) {
						observer.onReadRemoteRssi(rssi);
					}
				}
			});
		}
		
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (!gatt.equals(getBluetoothGatt())) {
				logger.e("<< GATT onServicesDiscovered unexpected GATT");
				return;
			}

			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// Handled before the observer gets the list, so the state is already
					// CONNECTED_DISCOVERED, or RECOVERING when the discovery failed. onDeviceConnected
					// is only posted, so it arrives after onServicesDiscovered.
					dispatchEvent(Event.GATT_SERVICES_DISCOVERED, status);

					// The list holds only services that BTLEService.create accepts. It is built
					// and delivered, with success false, even when discovery failed.
					final List<BTLEService> acceptedServices = new ArrayList<BTLEService>();
					for (BluetoothGattService gattService : gatt.getServices()) {
						BTLEService service = BTLEService.create(gattService);
						logger.i("Service found ", service);
						if (service != null) {
							acceptedServices.add(service);
						} else {
							logger.w("onServicesDiscovered unknown service", gattService.getUuid());
						}
					}
					boolean success = status == BluetoothGatt.GATT_SUCCESS;
					logger.ve(success, "<< GATT onServicesDiscovered", ToString.gattStatus(status), acceptedServices.size(), "services");
					observer.onServicesDiscovered(acceptedServices, success);
				}
			});
		}

	};

	// Starts in NULL and handles USER_CONNECT at once, moving to WAIT_CONNECT and scheduling the
	// first poll one second later. The first connect attempt happens on that poll, not in the
	// constructor.
	public BTLEDeviceGattLinkStateMachine(Context context, BluetoothDevice device, Observer observer) {
		this.context 			= context;
		this.device 			= device;
		this.observer 		= observer;
		
		this.logger 			= new Logger(BTLEDeviceGattLinkStateMachine.class.getSimpleName() + " " + device.getName());
		
		logger.i("alloc-construct");

		handleEvent(Event.USER_CONNECT);
	}
	
	public State getState() {
		synchronized (stateHolder) {
			return stateHolder.state;
		}
	}
	
	// Starts a disconnect from WAIT_CONNECT, CONNECTING, DISCOVERING, CONNECTED_DISCOVERED or
	// RECOVERING. In USER_DISCONNECTING or USER_DISCONNECTED it is only logged as unexpected.
	public void disconnect() {
		logger.i(">> disconnect");
		handleEvent(Event.USER_DISCONNECT);
	}
	
	// Called on POLL by every state handler except USER_DISCONNECTED's. It also stamps the logger
	// prefix with state and count, for example "CONNECTING 7".
	private long nextPollTick() {
		synchronized (stateHolder) {
			stateHolder.pollCount += 1;
			logger.setPrefix(getState().toString() + " " + Long.toString(stateHolder.pollCount));
			return stateHolder.pollCount;
		}
	}
	
	private void handleEvent(Event event) {
		dispatchEvent(event, null);
	}
	
	// The handler is chosen by the state read at entry. data is non-null only for GATT_CONN_NOK
	// and GATT_SERVICES_DISCOVERED, where it holds the boxed GATT status.
	private void dispatchEvent(Event event, Object data) {
		// The state is read once, so a handler that calls gotoState does not cause the same event
		// to be dispatched again in the new state.
		final State state = getState();
		
		// POLL is left out of this log because it fires every second.
		if (event != Event.POLL) {
			logger.d("handleEvent", event, "in", state);
		}
		
		switch (state) {
		case NULL:
			handleNullStateEvent(event, data);
			break;
		case WAIT_CONNECT:
			handleWaitConnectEvent(event, data);
			break;
		case CONNECTING:
			handleConnectingEvent(event, data);
			break;
		case DISCOVERING:
			handleDiscoveringEvent(event, data);
			break;
		case CONNECTED_DISCOVERED:
			handleConnectedEvent(event, data);
			break;
		case USER_DISCONNECTING:
			handleUserDisconnectingEvent(event, data);
			break;
		case USER_DISCONNECTED:
			handleUserDisconnectedEvent(event, data);
			break;
		case RECOVERING:
			handleRecoveringEvent(event, data);
			break;
		}
	}
	
	private void handleNullStateEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			gotoState(State.WAIT_CONNECT);
			break;
		// throwUnexpectedEvent always throws, so control never passes from one of these cases into
		// the next.
		case GATT_CONN_OK:
			throwUnexpectedEvent(event);
		case GATT_CONN_NOK:
			throwUnexpectedEvent(event);
		case GATT_DISCONN_OK:
			throwUnexpectedEvent(event);
		case GATT_DISCONN_NOK:
			throwUnexpectedEvent(event);
		case GATT_SERVICES_DISCOVERED:
			throwUnexpectedEvent(event);
		case POLL:
			nextPollTick();
			break;
		case USER_DISCONNECT:
			throwUnexpectedEvent(event);
			break;
		}
	}
	
	private void handleWaitConnectEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			// connectLock prevents us from disrupting connecting/discovering sensors
			nextPollTick();
			
			// If Bluetooth is off or another device holds the lock, the state stays WAIT_CONNECT
			// and the attempt repeats on each poll, with no timeout in this state. A null handle
			// or an exception from connectGatt goes to RECOVERING through reportError, which also
			// releases the lock.
			if (isBluetoothEnabled()) {
				if (connectLock.tryAcquire(this)) {
					logger.d("sConnectLock: Allowed to connect");
					try {
						// With autoConnect false this is a direct connection attempt, and its
						// outcome arrives later in onConnectionStateChange.
						BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
						if (gatt != null) {
							logger.i(">> GATT connectGatt() OK");
							// setBluetoothGatt asserts that no handle is held, so any earlier
							// handle must already be closed through disconnectGatt with doClose.
							// The recovery timeout and finishDisconnect both do that.
							setBluetoothGatt(gatt);
							
							gotoState(State.CONNECTING);
						} else {
							logger.e(">> GATT connectGatt() FAILED");
							setBluetoothGatt(null);
							
							reportError(SensorConnectionError.BTLE_CONNECT_GATT_FAILURE);
						}
					} catch (Exception e) {
						logger.e(">> GATT connectGatt() THREW EXCEPTION");
						e.printStackTrace();
						setBluetoothGatt(null);
						
						reportError(SensorConnectionError.BTLE_CONNECT_GATT_EXCEPTION);
					}
				} else {
					logger.v("sConnectLock: Cannot connect at this time");
				}
			} else {
				logger.e("Bluetooth not enabled");
			}
			
			break;
		case USER_DISCONNECT:
			// No handle exists in WAIT_CONNECT, so disconnectGatt only logs a warning.
			// USER_DISCONNECTING then ends through its 10-poll timeout, because no disconnect
			// callback will arrive.
			startUserDisconnect();
			break;
		}
	}
	
	private void handleConnectingEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			// A false return means the request was not started. The failure goes to RECOVERING at
			// once instead of waiting for the discovery timeout.
			if (getBluetoothGatt().discoverServices()) {
				logger.i(">> GATT discoverServices() OK");
				gotoState(State.DISCOVERING);
			} else {
				logger.e(">> GATT discoverServices() FAIL");
				reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}
			break;
		case GATT_CONN_NOK:
			// data is the boxed status from onConnectionStateChange. The cast unboxes it, and
			// GattErrorMapper turns it into the reported error.
			reportError(GattErrorMapper.fromGattStatus((int) data));
			break;
		case GATT_DISCONN_OK:
			reportError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_DISCONN_NOK:
			reportError(SensorConnectionError.BTLE_UNEXPECTED_DISCONNECT);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			long pollCount = nextPollTick();
			// At one poll per second, 20 polls is about 20 seconds after entering CONNECTING.
			// Below that, every fifth poll logs progress, at polls 5, 10 and 15.
			if (pollCount >= 20) {
				logger.e(getState(), "TIMEOUT");
				reportError(SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT);
			} else {
				if ((pollCount % 5) == 0) {
					logger.d("Still connecting...");
				}
			}
			break;
		case USER_DISCONNECT:
			startUserDisconnect();
			break;
		}
	}
	
	private void handleDiscoveringEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			// Once the link is up, any connection-state callback other than a successful connect
			// counts as a lost connection.
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			// The status checked here is the same one the observer later receives with the service
			// list.
			if ((int) data == BluetoothGatt.GATT_SUCCESS) {
				gotoState(State.CONNECTED_DISCOVERED);
			} else {
				reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE);
			}
			break;
		case POLL:
			long pollCount = nextPollTick();
			// Same 20-poll limit as CONNECTING, counted afresh because gotoState reset pollCount
			// on entering DISCOVERING.
			if (pollCount >= 20) {
				logger.e(getState(), "TIMEOUT");
				reportError(SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT);
			} else {
				if ((pollCount % 5) == 0) {
					logger.d("Still discovering...");
				}
			}
			break;
		case USER_DISCONNECT:
			startUserDisconnect();
			break;
		}
	}
	
	private void handleConnectedEvent(final Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_OK:
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_DISCONN_NOK:
			reportError(SensorConnectionError.BTLE_CONNECTION_LOST);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			// The count rises by one per second from entering CONNECTED_DISCOVERED, starting at 1,
			// and each value is handed to onConnectedPoll.
			final long pollCount = nextPollTick();
			
			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					observer.onConnectedPoll(pollCount);
				}
			});
			break;
		case USER_DISCONNECT:
			startUserDisconnect();
			break;
		}
	}
	
	private void handleUserDisconnectingEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			// Either outcome of the disconnect closes the handle and ends in USER_DISCONNECTED.
			finishDisconnect();
			break;
		case GATT_DISCONN_NOK:
			finishDisconnect();
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			long pollCount = nextPollTick();
			// If no callback comes, the handle is closed anyway after 10 polls, about 10 seconds.
			if (pollCount >= 10) {
				logger.e(getState(), "TIMEOUT");
				finishDisconnect();
			} else {
				if ((pollCount % 5) == 0) {
					logger.d("Still disconnecting...");
				}
			}
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		}
	}
	
	// Terminal state: no poll is scheduled, and every event is only logged.
	private void handleUserDisconnectedEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			logUnexpectedEvent(event);
			break;
		case USER_DISCONNECT:
			logUnexpectedEvent(event);
			break;
		}
	}

	private void handleRecoveringEvent(Event event, Object data) {
		switch (event) {
		case USER_CONNECT:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_OK:
			logUnexpectedEvent(event);
			break;
		case GATT_CONN_NOK:
			logUnexpectedEvent(event);
			break;
		// Recovery calls disconnect on every poll, so successful disconnect callbacks are expected
		// here and are ignored without logging.
		case GATT_DISCONN_OK:
			break;
		case GATT_DISCONN_NOK:
			logUnexpectedEvent(event);
			break;
		case GATT_SERVICES_DISCOVERED:
			logUnexpectedEvent(event);
			break;
		case POLL:
			final long pollCount = nextPollTick();
			// With recoveryTime 10, polls 1 to 9 each call disconnect on the handle. Poll 10
			// disconnects and closes it, returns to WAIT_CONNECT and restores the budget to 10, so
			// the next connect attempt comes one poll later.
			if (pollCount >= getRecoveryTime()) {
				logger.e(getState(), "TIMEOUT");
				
				disconnectGatt(true, true);
				
				gotoState(State.WAIT_CONNECT);
				setRecoveryTime(10);
			} else {
				disconnectGatt(true, false);
			}
			break;
		case USER_DISCONNECT:
			// Stops a scan owned by this instance before the normal disconnect path runs.
			stopWorkaroundScan();
			startUserDisconnect();
			break;
		}
	}
	
	// A call with the current state resets no counters and sends no observer callback. It still
	// restarts the one-second poll delay and may release the connect lock.
	private void gotoState(final State toState) {
		long now = System.currentTimeMillis();
		long dt = 0;
		
		State fromState = null;
		
		synchronized (stateHolder) {
			fromState = stateHolder.state;
			
			if (fromState != toState) {
				logger.i("gotoState", fromState, ">>", toState);
				stateHolder.state = toState;
				stateHolder.pollCount = 0;
				
				dt = now - stateHolder.stateChangeTime;
				stateHolder.stateChangeTime = now;
				
				logger.setPrefix(getState().toString() + " 0");
			}
		}
		
		schedulePoll();
		
		// These states end the connect-and-discover phase, so the lock is freed for other devices.
		// release does nothing if this instance does not hold it.
		if (toState.equals(State.CONNECTED_DISCOVERED) || toState.equals(State.RECOVERING) || toState.equals(State.USER_DISCONNECTING)) {
			logger.d("sConnectLock: release");
			connectLock.release(this);
		}
		
		if (toState.equals(State.USER_DISCONNECTED)) {
			// Drops any pending poll so that the terminal state gets no more events.
			pollHandler.removeCallbacksAndMessages(null);
			System.gc();
		}
		
		if (fromState != toState) {
			callbackHandler.post(new Runnable() {

				@Override
				public void run() {
					// WAIT_CONNECT and RECOVERING both report onDeviceConnecting, since both lead
					// to a new connect attempt. NULL, CONNECTING and DISCOVERING send nothing, so
					// the observer sees connecting and then connected.
					switch (toState) {
					case NULL:
					case CONNECTING:
		  		case DISCOVERING:
						break;
					case WAIT_CONNECT:
						observer.onDeviceConnecting();
						break;
					case CONNECTED_DISCOVERED:
						observer.onDeviceConnected();
						break;
					case USER_DISCONNECTING:
						observer.onDeviceDisconnecting();
						break;
					case USER_DISCONNECTED:
						observer.onDeviceDisconnected();
						break;
					case RECOVERING:
						observer.onDeviceConnecting();
						break;
	        default:
						throw new AssertionError("Unexpected enum constant " + toState);
					}
				}
			});
			// Records how long, in milliseconds, the machine stayed in the state it is leaving.
			GoogleAnalytics.btConnectionStateTimes(context, fromState.toString(), dt);
		}
	}
	
	private void schedulePoll() {
		// Removing queued polls first keeps at most one poll pending, and the next poll fires a
		// full second after this call.
		pollHandler.removeCallbacksAndMessages(null);
		if (!getState().equals(State.USER_DISCONNECTED)) {
			pollHandler.postDelayed(pollRunnable, 1000);
		}
	}
	
	// Disconnect alone keeps the handle, so its later callback still passes the identity check.
	// Closing also clears the handle; after that its callbacks are dropped and a new connectGatt
	// may store a fresh one.
	private void disconnectGatt(boolean doDisconnect, boolean doClose) {
		BluetoothGatt gatt = getBluetoothGatt();
		if (gatt != null) {
			if (doDisconnect) {
				logger.i(">> GATT disconnect()");
				gatt.disconnect();
			}

			if (doClose) {
				logger.i(">> GATT close()");
				gatt.close();
				setBluetoothGatt(null);
			}
		} else {
			logger.w("doGattDisconnectClose: BluetoothGatt is null");
		}
	}
	
	private void finishDisconnect() {
		disconnectGatt(true, true);
		
		gotoState(State.USER_DISCONNECTED);
	}
	
	private void startUserDisconnect() {
		disconnectGatt(true, false);
		
		gotoState(State.USER_DISCONNECTING);
	}
	
	// The state change is posted before the error, so the observer gets onDeviceConnecting before
	// onDeviceError. Called while already in RECOVERING, it leaves the poll count unchanged but
	// still posts the error.
	private void reportError(final SensorConnectionError error) {
		gotoState(State.RECOVERING);
		callbackHandler.post(new Runnable() {

			@Override
			public void run() {
				observer.onDeviceError(error);
			}
		});
	}
	
	// Shared by all instances. scanOwner records which instance a workaround scan belongs to, and
	// it is read and cleared under scanLock.
	private static final Object scanLock = new Object();
	private static BTLEDeviceGattLinkStateMachine scanOwner = null;
	
	// Only the instance recorded as scanOwner stops the scan. Ownership is cleared under the lock,
	// and the stop call runs outside it. If Bluetooth is off, ownership is still cleared but
	// stopLeScan is not called.
	private void stopWorkaroundScan() {
		synchronized (scanLock) {
			if (!this.equals(scanOwner)) return;
			scanOwner = null;
		}
		
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		if ((bluetoothAdapter != null) && (bluetoothAdapter.isEnabled())) {
			logger.d("doStopWorkaroundScan stopping scan");
			bluetoothAdapter.stopLeScan(scanCallback);
		} else {
			logger.e("doStopWorkaroundScan BT is not enabled");
		}
	}
	
	private boolean isBluetoothEnabled() {
		final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	private void logUnexpectedEvent(Event event) {
		logger.e("Unexpected event", event, "in state", getState());
	}
	
	// Always throws and never returns.
	private void throwUnexpectedEvent(Event event) {
		throw new AssertionError("Unexpected event " + event + " in state " + getState());
	}
	
	public BluetoothGatt getBluetoothGatt() {
		synchronized (stateHolder) {
			return stateHolder.gatt;
		}
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return device;
	}
	
	// Storing a non-null handle while another is held fails the assertion; clearing to null is
	// always allowed.
	private void setBluetoothGatt(BluetoothGatt gatt) {
		synchronized (stateHolder) {
			if (gatt != null) {
				Assert.assertNull(stateHolder.gatt);
			}
			stateHolder.gatt = gatt;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		logger.i("alloc-finalize");
		super.finalize();
	}
	
	public void interupt() {
		interupt(3);
	}
	
	// Closes the handle at once, then enters RECOVERING with a shorter budget. With the default of
	// 3, polls 1 and 2 find no handle and only log a warning, and poll 3 moves to WAIT_CONNECT and
	// resets the budget to 10. If the machine was already RECOVERING, the poll count is not reset,
	// so the next poll may end recovery at once.
	public void interupt(int sleepTimeSec) {
		logger.i("interupt");
		setRecoveryTime(sleepTimeSec);
		disconnectGatt(true, true);
		reportError(SensorConnectionError.BTLE_DISABLED);
	}
	
	// True only after service discovery succeeded, not merely when the link is up.
	public boolean isConnected() {
		return getState() == State.CONNECTED_DISCOVERED;
	}

	/**
	 * Lets only one state machine connect at a time; a holder older than
	 * 30 seconds is replaced.
	 */
	private static class ConnectLock {

		private BTLEDeviceGattLinkStateMachine owner = null;
		private long acquiredTime;

		/**
		 * A repeat call by the holder returns true without renewing acquiredTime, so the takeover
		 * limit counts from the first acquisition.
		 */
		synchronized boolean tryAcquire(BTLEDeviceGattLinkStateMachine stateMachine) {
			if (owner == null) {
				owner = stateMachine;
				acquiredTime = System.currentTimeMillis();
				return true;
			} else {
				if (owner.equals(stateMachine)) {
					return true;
				} else {
					if (System.currentTimeMillis() - acquiredTime >= 30000) {
						owner = stateMachine;
						acquiredTime = System.currentTimeMillis();
						return true;
					} else {
						return false;
					}
				}
			}
		}

		/**
		 * Calls from a non-holder, including one whose lock was taken over, change nothing.
		 */
		synchronized void release(BTLEDeviceGattLinkStateMachine stateMachine) {
			if (stateMachine.equals(owner)) {
				owner = null;
				acquiredTime = 0;
			}
		}
	}

	private static final ConnectLock connectLock = new ConnectLock();

	private long getRecoveryTime() {
		synchronized (stateHolder) {
			return stateHolder.recoveryTime;
		}
	}

	private void setRecoveryTime(int sleepTimeSec) {
		this.logger.d("setRecoveryTime", sleepTimeSec);
		synchronized (stateHolder) {
			stateHolder.recoveryTime = sleepTimeSec;
		}
	}

	// Requires a held handle. The boolean only tells whether the request was started; the reading
	// arrives later through onReadRemoteRssi.
	void requestRssiMeasurement() {
		boolean success = getBluetoothGatt().readRemoteRssi();
		logger.de(success, "requestRssiMeasurement readRemoteRssi", success ? "OK" : "FAILED");
	}
	
	public Context getContext() {
		return context;
	}
}
