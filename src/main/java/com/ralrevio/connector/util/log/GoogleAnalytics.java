/*
 * Reports connector events to Google Analytics through EasyTracker. Each static method logs its
 * arguments verbosely and fetches the tracker for the given Context. It builds one event, with
 * category "api" and the method's own name as action, and sends it at once. The methods share no
 * state, so any of them can be called alone and in any order.
 */
package com.ralrevio.connector.util.log;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.Map;

/**
 * Send Google Analytics messages to report certain events.
 */
public abstract class GoogleAnalytics {

	private static Logger logger = new Logger(GoogleAnalytics.class);

	public static void btConnectionStateTimes(Context context, String state, Long stateTimeMs) {
		logger.v("btConnectionStateTimes", state, stateTimeMs);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The state becomes the event label and stateTimeMs its numeric value.
		Map<String, String> event = MapBuilder.createEvent("api", "btConnectionStateTimes", state, stateTimeMs).build();

		easyTracker.send(event);
	}

	public static void deviceError(Context context, SensorConnection sensorConnection,
			HardwareConnectorEnums.SensorConnectionError error) {
		logger.v("deviceError", sensorConnection, error);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The label takes the form "<error> (<device name>)"; the event carries no value.
		Map<String, String> event = MapBuilder.createEvent("api", "deviceError", error + " (" + sensorConnection.getDeviceName() + ")",
				null).build();

		easyTracker.send(event);
	}

	public static void firmwareUpgradeResult(Context context, String deviceName, FirmwareUpgrade.FirmwareUpgradeResult result) {
		logger.v("firmwareUpgradeComplete", deviceName);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// Same label pattern as deviceError, with the upgrade result before the parenthesised
		// device name.
		Map<String, String> event = MapBuilder.createEvent("api", "firmwareUpgradeResult", result + " (" + deviceName + ")",
				null).build();

		easyTracker.send(event);
	}

	public static void spindownComplete(Context context, String deviceName, long trainerSpindownTime) {
		logger.v("firmwareUpgradeComplete", deviceName);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The device name is the label and the spindown time the event's value.
		Map<String, String> event = MapBuilder.createEvent("api", "spindownComplete", deviceName, trainerSpindownTime).build();

		easyTracker.send(event);
	}

	public static void firmwareUpgradeTime(Context context, String deviceName, long upgradeTime) {
		logger.v("firmwareUpgradeTime", deviceName);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The upgrade time goes out as the event value, labelled by device name.
		Map<String, String> event = MapBuilder.createEvent("api", "firmwareUpgradeTime", deviceName, upgradeTime).build();

		easyTracker.send(event);
	}

	public static void discoveredDevice(Context context, ConnectionParams connectionParams) {
		logger.v("discoveredDevice", connectionParams);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// Only the name from the connection parameters is sent, as the label with no value.
		Map<String, String> event = MapBuilder.createEvent("api", "discoveredDevice", connectionParams.getName(), null).build();

		easyTracker.send(event);
	}

	public static void btConnected(Context context, String deviceName) {
		logger.v("btConnected", deviceName);

		EasyTracker easyTracker = EasyTracker.getInstance(context);
		// The device name is the label; no value is attached.
		Map<String, String> event = MapBuilder.createEvent("api", "btConnected", deviceName, null).build();

		easyTracker.send(event);
	}
}
