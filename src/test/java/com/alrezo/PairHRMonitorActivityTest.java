package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.alrezo.devices.HeartRateStrap;
import com.alrezo.utility.ClockitPreferences;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class PairHRMonitorActivityTest {

	static final String PREF = "com.clockit.eq.wahooConnection";

	private final Context context = RuntimeEnvironment.getApplication();

	/** The phone has Bluetooth LE, switched on. */
	@Before
	public void radioOn() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	static void runFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(PairHRMonitorActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void searchPairsTheStrapAndShowsItsNameAndBattery() {
		HeartRateStrap strap = new HeartRateStrap("C0:FF:EE:00:00:01", "HRM Strap", 87);
		PairHRMonitorActivity activity = Robolectric.buildActivity(PairHRMonitorActivity.class).setup().get();

		activity.findViewById(R.id.buttonMainCommand).performClick();
		strap.advertise(-60);
		runFor(3);

		BTLEConnectionParams saved = (BTLEConnectionParams) BTLEConnectionParams.fromString(ClockitPreferences.get(context, PREF));
		assertEquals("C0:FF:EE:00:00:01", saved.getBluetoothDevice().getAddress());
		assertEquals("HRM Strap", text(activity, R.id.textHRDisplayName));
		assertEquals("87%", text(activity, R.id.textViewHRBatteryLevel));
		assertTrue("heart rate notifications enabled", strap.sendMeasurement((byte) 0, (byte) 70));
	}

	@Test
	public void bluetoothOffShutsTheConnectorDownAndNoBtleFindsNothing() {
		HeartRateStrap strap = new HeartRateStrap("C0:FF:EE:00:00:02", "HRM Strap", 50);
		PairHRMonitorActivity activity = Robolectric.buildActivity(PairHRMonitorActivity.class).setup().get();
		activity.findViewById(R.id.buttonMainCommand).performClick();
		strap.advertise(-60);
		runFor(3);

		// The radio goes off: the link drops and the system says so. The screen shuts its connector
		// down, so nothing reconnects when the radio is back.
		ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
		radio.setEnabled(false);
		strap.leave();
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		runFor(30);
		radio.setEnabled(true);
		strap.comeBack();
		runFor(30);
		assertFalse(strap.sendMeasurement((byte) 0, (byte) 70));

		// A phone without Bluetooth LE: the search pairs nothing.
		ClockitPreferences.put(context, PREF, null);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		PairHRMonitorActivity bare = Robolectric.buildActivity(PairHRMonitorActivity.class).setup().get();
		bare.findViewById(R.id.buttonMainCommand).performClick();
		strap.advertise(-60);
		runFor(3);
		assertNull(ClockitPreferences.get(context, PREF));
	}
}
