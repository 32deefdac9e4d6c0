package com.ralrevio.connector;

import static com.ralrevio.connector.conn.devices.btle.util.BTLECharacteristic.Type.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.BikeTrainer.BikeTrainerMode;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.packets.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.testing.BtleSensorStandIn;
import com.ralrevio.connector.testing.UpdateServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/**
 * The trainer control point: requests as bytes, the trainer's responses as listener calls and
 * state, spindown results sent on to the update server's form.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerTest extends SensorBench {

    private static final UUID CONTROL = uuid(CYC_POWER_METER_WAHOO_CONTROL_POINT);

    /**
     * Being a field, the trainer is fresh for every test; its control point takes writes and
     * answers by indication.
     */
    private final BtleSensorStandIn trainer = new BtleSensorStandIn("00:11:22:33:44:05", "KICKR")
            .add(service(0x1818), uuid(CYC_POWER_METER_MEASUREMENT), NOTIFY)
            .add(service(0x1818), CONTROL, WRITE | INDICATE);

    /** What the trainer answers each request with: 1 success, 3 invalid parameter. */
    private int responseCode = 1;

    private BikeTrainer connectTrainer() {
        // Each answer is RESPONSE, the request's op code, the response code.
        trainer.onWrite((sensor, ch, value) -> sensor.send(CONTROL, 0x01, value[0], responseCode));
        connect(trainer, SensorType.BIKE_POWER, 0x1818);
        BikeTrainer bikeTrainer = capability(CapabilityType.BikeTrainer);
        bikeTrainer.addListener(recorder(BikeTrainer.Listener.class));
        // Drops the connection's events, so tests assert only on calls caused by their own
        // requests.
        events.clear();
        return bikeTrainer;
    }

    @Test
    public void modeRequestsAreEncodedAndConfirmedByTheTrainer() {
        BikeTrainer bikeTrainer = connectTrainer();
        bikeTrainer.sendSetErgMode(200);
        bikeTrainer.sendSetStandardMode(12);
        bikeTrainer.sendSetSimMode(75.5f, 0.004f, 0.5f);
        bikeTrainer.sendSetResistanceMode(0.25f);
        bikeTrainer.sendSetWheelCircumference(2096f);
        idle(0.5);

        // Each write is an op code followed by parameters with the low byte first, e.g. ERG 200 W
        // is 0x00C8, SIM weight 75.5 × 100 is 0x1D7E, 0.5 × 1000 is 0x01F4, and circumference 2096
        // × 10 is 0x51E0.
        assertEquals(Arrays.asList("e006 42 c8 00", "e006 41 09", "e006 43 7e 1d 04 00 f4 01", "e006 40 ff 2f", "e006 48 e0 51"),
                trainer.getWrites());
        assertEquals(Arrays.asList("onSetBikeTrainerModeResponse[true, ERG]", "onSetBikeTrainerModeResponse[true, STANDARD]",
                "onSetBikeTrainerModeResponse[true, SIM]", "onSetBikeTrainerModeResponse[true, RESISTANCE]",
                "onSetWheelCircumferenceResponse[true]"), events);
        // The last confirmed request sets the mode.
        assertEquals(BikeTrainerMode.RESISTANCE, bikeTrainer.getBikeTrainerMode());
    }

    @Test
    public void aRefusedRequestLeavesTheModeAsItWas() {
        BikeTrainer bikeTrainer = connectTrainer();
        bikeTrainer.sendSetStandardMode(4);
        idle(0.2);
        // From here the trainer answers every request with invalid parameter.
        responseCode = 3;
        bikeTrainer.sendSetErgMode(250);
        bikeTrainer.sendSetStandardMode(6);
        idle(0.2);

        assertEquals(Arrays.asList("onSetBikeTrainerModeResponse[true, STANDARD]", "onSetBikeTrainerModeResponse[false, null]",
                "onSetBikeTrainerModeResponse[false, null]"), events);
        // Neither refused request changes anything: mode and level stay those of the first,
        // confirmed request.
        assertEquals(BikeTrainerMode.STANDARD, bikeTrainer.getBikeTrainerMode());
        assertEquals(4, bikeTrainer.getStandardModeLevel());
    }

    @Test
    public void spindownResultReachesTheListenerAndTheForm() throws Exception {
        // Set on the field, so shutdown stops it after the test.
        server = new UpdateServerStandIn();
        BikeTrainer bikeTrainer = connectTrainer();
        bikeTrainer.sendStartSpindown();
        idle(0.2);
        // Spindown result: 1.5 s, 25.0 C (x100, +300), offset 1234.
        trainer.send(CONTROL, 0x5A, 0xDC, 0x05, 0xF4, 0x7E, 0xD2, 0x04);
        await(() -> !server.getForms().isEmpty());

        assertEquals(Arrays.asList("onSpindownStarted[]",
                "onSpindownComplete[CPMCPW_SpindownResultPacket [offset=1234, temp=25.0, time=1.5]]"), events);
        // The trainer has no device information characteristics, so serial number and firmware
        // revision go out as "?".
        assertEquals("[{device_name=KICKR, serial_number=?, time=1.5, temperature=25.0, offset=1234, firmware_revision=?}]",
                server.getForms().toString());
    }

    @Test
    public void spindownResultReachesTheListenerWithoutDeviceInformation() {
        // The second argument is null, and the listener is still expected to receive the result.
        CPMCPW_Helper helper = new CPMCPW_Helper(recorder(ControlPointHelper.Observer.class), null, RuntimeEnvironment.getApplication());
        helper.addListener(recorder(BikeTrainer.Listener.class));
        helper.processPacket(new CPMCPW_SpindownResultPacket(new byte[] { (byte) 0xDC, 0x05, (byte) 0xF4, 0x7E, (byte) 0xD2, 0x04 }));
        // Runs the main looper so calls posted there reach the listener.
        idle(0.1);

        assertTrue(events.toString(), events.contains("onSpindownComplete[CPMCPW_SpindownResultPacket [offset=1234, temp=25.0, time=1.5]]"));
    }
}
