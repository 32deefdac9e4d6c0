/*
 * Creates a heart rate device through GenericDeviceFactory, with an observer proxy that returns
 * null for every call. It stores two packets of different types, then walks getPackets while
 * adding a third. The walk sees only the two packets present when it began and throws no
 * ConcurrentModificationException. A later call shows all three.
 */
package com.ralrevio.connector.conn.devices;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.packets.CPMMS_Packet;
import com.ralrevio.connector.packets.CSCM_Packet;
import com.ralrevio.connector.packets.HRM_Packet;
import com.ralrevio.connector.packets.Packet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The latest packet of each type that a device keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericDeviceTest {

    @Test
    public void thePacketsCanBeWalkedWhileANewOneArrives() {
        GenericDevice device = GenericDeviceFactory.create(RuntimeEnvironment.getApplication(),
                new BTLEConnectionParams(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:19"), SensorType.HEARTRATE),
                (GenericDevice.Observer) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { GenericDevice.Observer.class }, (proxy, method, args) -> null));
        device.processPacket(new HRM_Packet(60, 1000L));
        device.processPacket(new CSCM_Packet(1000L));

        int walked = 0;
        for (Packet packet : device.getPackets()) {
            // Added on every pass; being of the same type, the second one replaces the first, so
            // three types remain.
            device.processPacket(new CPMMS_Packet(2000L, 150));
            walked++;
        }

        // The walk covered only the packets present when it started.
        assertEquals(2, walked);
        assertEquals(3, device.getPackets().size());
    }
}
