/*
 * Checks the heart-rate pairing screen against a simulated Bluetooth LE strap. searchFor opens the
 * screen, starts a search and lets the strap advertise; the strap's connection parameters are then
 * saved under PREF, and its name and battery level are shown. The tests go on to reopen the
 * screen, unpair, leave it and switch the radio off. Each step is judged by the saved preference,
 * the screen's text and the GATT connections the shadow device records. radioOn runs before every
 * test.
 */
package com.alrezo;

import static com.ralrevio.connector.SensorBench.NOTIFY;
import static com.ralrevio.connector.SensorBench.READ;
import static com.ralrevio.connector.SensorBench.idle;
import static com.ralrevio.connector.SensorBench.service;
import static com.ralrevio.connector.SensorBench.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.alrezo.utility.Constants;
import com.alrezo.utility.ClockitPreferences;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type;
import com.ralrevio.connector.testing.BtleSensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PairHRMonitorActivityTest {

	/**
	 * The key under which the paired strap's connection parameters are stored; unpairing leaves an
	 * empty string there.
	 */
	public static final String PREF = Constants.PROPERTY_WAHOO_CONNECTION;

	/** A heart-rate strap: heart rate measurement (notify), battery level and device name. */
	public static BtleSensorStandIn strap(String address, int batteryPercent) {
		// The battery percent is the value of the battery characteristic and is shown with a %
		// sign. The name characteristic's characters are the same name the screen displays.
		return new BtleSensorStandIn(address, "HRM Strap")
				.add(service(0x180D), uuid(Type.HEARTRATE_MEASUREMENT), NOTIFY)
				.add(service(0x180F), uuid(Type.BATTERY_LEVEL), READ | NOTIFY, batteryPercent)
				.add(service(0x1800), uuid(Type.GENERAL_DEVICE_NAME), READ, 'H', 'R', 'M', ' ', 'S', 't', 'r', 'a', 'p');
	}

	/** Its advertisement: flags, then the Heart Rate service. */
	public static final byte[] ADVERTISEMENT = { 2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18 };

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void radioOn() {
		BtleSensorStandIn.radioOn();
	}

	private static String text(PairHRMonitorActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ActivityController<PairHRMonitorActivity> searchFor(BtleSensorStandIn strap) {
		// The main command starts the search. The strap then advertises, and idle(3) lets the
		// scan, the pairing and the reads complete.
		ActivityController<PairHRMonitorActivity> screen = Robolectric.buildActivity(PairHRMonitorActivity.class).setup();
		screen.get().findViewById(R.id.buttonMainCommand).performClick();
		strap.advertise(-60, ADVERTISEMENT);
		idle(3);
		return screen;
	}

	@Test
	public void searchPairsTheStrapAndShowsItsNameAndBattery() {
		PairHRMonitorActivity activity = searchFor(strap("C0:FF:EE:00:00:01", 87)).get();

		// The saved string is parsed back to check that it holds the strap's address.
		BTLEConnectionParams saved = (BTLEConnectionParams) BTLEConnectionParams.fromString(ClockitPreferences.get(context, PREF));
		assertEquals("C0:FF:EE:00:00:01", saved.getBluetoothDevice().getAddress());
		assertEquals("HRM Strap", text(activity, R.id.textHRDisplayName));
		assertEquals("87%", text(activity, R.id.textViewHRBatteryLevel));

		// Opened again, the screen shows the saved strap and connects to it.
		PairHRMonitorActivity again = Robolectric.buildActivity(PairHRMonitorActivity.class).setup().get();
		assertEquals("HRM Strap", text(again, R.id.textHRDisplayName));
		idle(3);
		assertEquals("87%", text(again, R.id.textViewHRBatteryLevel));

		// Unpaired: nothing saved, the strap let go, and the screen opened again connects to nothing.
		BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
		// Counting the connections first makes gatts - 1 the one the reopened screen is holding.
		int gatts = shadowOf(strap).getBluetoothGatts().size();
		again.findViewById(R.id.buttonUnpair).performClick();
		idle(3);
		assertEquals("", ClockitPreferences.get(context, PREF));
		// Unpairing disconnects that latest connection.
		assertFalse(shadowOf(shadowOf(strap).getBluetoothGatts().get(gatts - 1)).isConnected());
		assertEquals("", text(again, R.id.textViewHRBatteryLevel));
		Robolectric.buildActivity(PairHRMonitorActivity.class).setup();
		idle(3);
		// An unchanged count means the reopened screen made no new connection.
		assertEquals(gatts, shadowOf(strap).getBluetoothGatts().size());
	}

	@Test
	public void leavingTheScreenLetsTheStrapGo() {
		ActivityController<PairHRMonitorActivity> screen = searchFor(strap("C0:FF:EE:00:00:03", 60));
		assertEquals("60%", text(screen.get(), R.id.textViewHRBatteryLevel));
		screen.pause().stop().destroy();
		idle(3);
		BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03");
		// Index 0 is the one connection the search made.
		assertFalse(shadowOf(shadowOf(strap).getBluetoothGatts().get(0)).isConnected());
	}

	@Test
	public void bluetoothOffShutsTheConnectorDownAndNoBtleFindsNothing() {
		BtleSensorStandIn strap = strap("C0:FF:EE:00:00:02", 50);
		searchFor(strap);

		// The radio goes off: the link drops and the system says so. The screen shuts its connector
		// down, so it does not connect again when the radio is back.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		strap.drop();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		idle(30);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		idle(30);
		// One connection only: the search's, never reopened after the radio came back.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:02")).getBluetoothGatts().size());

		// A phone without Bluetooth LE: the search pairs nothing.
		ClockitPreferences.put(context, PREF, null);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		searchFor(strap);
		assertNull(ClockitPreferences.get(context, PREF));
	}
}
