package com.alrezo.service;

import static com.alrezo.PairHRMonitorActivityTest.PREF;
import static com.alrezo.PairHRMonitorActivityTest.strap;
import static com.ralrevio.connector.SensorBench.idle;
import static com.ralrevio.connector.SensorBench.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alrezo.utility.ClockitPreferences;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type;
import com.ralrevio.connector.testing.BtleSensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {

	private BtleSensorStandIn strap;

	private SessionService service;

	/** A strap paired earlier; the session service (a SensorService) reconnects it. */
	@Before
	public void serviceWithPairedStrap() {
		// The radio, the strap and the saved pairing all exist before the service is created, so
		// the reconnect started when the service comes up can find the strap.
		BtleSensorStandIn.radioOn();
		strap = strap("C0:FF:EE:00:00:03", 60);
		ClockitPreferences.put(RuntimeEnvironment.getApplication(), PREF, new BTLEConnectionParams(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03"), SensorType.HEARTRATE).serialize());
		service = Robolectric.buildService(SessionService.class).create().get();
		// Gives three simulated seconds for the reconnect and service discovery to finish.
		idle(3);
	}

	/** One Heart Rate Measurement (flags byte first); the service's heart rate after it. */
	private int measure(int... value) {
		// Sends one notification on the measurement characteristic, then gives it a simulated
		// second to reach the service.
		strap.send(uuid(Type.HEARTRATE_MEASUREMENT), value);
		idle(1);
		return service.getHeartrate();
	}

	@Test
	public void theStrapsHeartRateReachesTheService() {
		assertEquals(-1, service.getHeartrate());
		// The first measurement announces the capability, and the service listens from then on.
		measure(0x00, 70);
		// With flags 0x00 the value is 8-bit: 0xB4 is 180.
		assertEquals(180, measure(0x00, 0xB4));
		// With flags 0x01 the value is 16-bit little-endian: 0x009B is 155.
		assertEquals(155, measure(0x01, 0x9B, 0x00));
		// 16-bit 300 bpm is out of range and dropped.
		assertEquals(155, measure(0x01, 0x2C, 0x01));
	}

	@Test
	public void aLostStrapClearsTheHeartRateUntilItIsBack() {
		measure(0x00, 70);
		assertEquals(72, measure(0x00, 72));

		// Simulates the strap dropping out. The reading must fall back to −1, and a fresh LE scan
		// must be registered.
		strap.drop();
		idle(1);
		assertEquals(-1, service.getHeartrate());
		assertFalse("discovery runs again", shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// Gives discovery fifteen simulated seconds to find the strap again before measuring.
		idle(15);
		assertEquals(90, measure(0x00, 90));
	}
}
