/*
 * Runs a background service that collects GPS fixes, accelerometer samples and heart rate from a
 * BTLE sensor reached through HardwareConnector. onCreate registers the accelerometer, asks for
 * GPS updates and, when BTLE is available, either reconnects to a connection saved in preferences
 * or starts discovery. Connector, discovery, capability and heart-rate events arrive through the
 * facade methods below; each listener object is built with this service. Those methods keep
 * mHeartrate current and set it to -1 when no sensor is delivering. Accelerometer samples are
 * stored only while a subclass has set started and mAccelerometerData, and onLocationChanged does
 * nothing until a subclass overrides it.
 */
package com.alrezo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.alrezo.sensors.ClockitHRConnectorCallback;
import com.alrezo.sensors.ClockitHRDiscoveryListener;
import com.alrezo.sensors.ClockitHRListener;
import com.alrezo.sensors.ClockitHRSensorListener;
import com.alrezo.sensors.ClockitLocationListener;
import com.alrezo.sensors.IHRSensorFacade;
import com.alrezo.sensors.ILocationFacade;
import com.alrezo.utility.BlueToothUtils;
import com.alrezo.utility.ClockitPreferences;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import java.util.ArrayList;

/**
 * Service for handling the GPS and heartrate sensors.
 */
public class SensorService extends Service implements IHRSensorFacade, ILocationFacade, SensorEventListener {
    private ClockitLocationListener mLocationListener;

    private LocationManager mLocationManager;
    /**
     * Assigned only by subclasses; null until one of them accepts a fix.
     */
    protected Location bestLocation;

    private HardwareConnector hardwareConnector;
    private ClockitHRSensorListener mHrSensorListener;
    private ClockitHRDiscoveryListener mHrDiscoveryListener;
    private ClockitHRConnectorCallback hrHardwareConnectorCallback;
    private ClockitHRListener mHrListener;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * While false, onSensorChanged drops every accelerometer event, so samples are kept only
     * during a session.
     */
    protected boolean started;

    /**
     * Must be non-null whenever started is true, because onSensorChanged appends to it without a
     * check.
     */
    protected ArrayList<AccelerometerData> mAccelerometerData;

    /**
     * Beats per minute from the sensor, or -1 when there is no sensor, no reading or the
     * connection was lost.
     */
    protected int mHeartrate;

    public static final String WAHOO_TAG = "WahooClockit";
    private static final String TAG = SensorService.class.getSimpleName();

    @Override
    public void onCreate() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new ClockitLocationListener(this);

        // Setup sensor manager and accelerometer
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The listener is registered for the whole service lifetime; onSensorChanged filters out
        // events that arrive while no session runs.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        startGPSPositioning();

        // -1 marks "no heart rate" until the first sensor reading arrives.
        mHeartrate = -1;

        if (BlueToothUtils.isApiSupportingBTLE()) {
            Log.d(WAHOO_TAG, "BTLE Supported");

            // Setup wahoo callback and listeners
            hrHardwareConnectorCallback = new ClockitHRConnectorCallback(this);
            hardwareConnector = new HardwareConnector(this, hrHardwareConnectorCallback);
            mHrSensorListener = new ClockitHRSensorListener(this);
            mHrDiscoveryListener = new ClockitHRDiscoveryListener(this);
            mHrListener = new ClockitHRListener(this);

            // This is the serialized ConnectionParams that onDeviceDiscovered stores, so a later
            // start can reconnect without scanning.
            String savedConnection = ClockitPreferences.get(this, "com.clockit.eq.wahooConnection");

            if (savedConnection == null || savedConnection.isEmpty()) {
                Log.d(WAHOO_TAG, "Saved connection does not exist");
                hardwareConnector.startDiscovery(HardwareConnectorTypes.SensorType.HEARTRATE, HardwareConnectorTypes.NetworkType.BTLE, mHrDiscoveryListener);
            } else {
                Log.d(WAHOO_TAG, "Saved connection exists");
                ConnectionParams cp = null;
                // A value that fails to parse leaves cp null, so control falls through to
                // discovery below instead of failing onCreate.
                try {
                    cp = ConnectionParams.fromString(savedConnection);
                } catch (Exception ignore) {
                }

                if (cp != null) {
                    hardwareConnector.requestSensorConnection(cp, mHrSensorListener);
                } else {
                    Log.d(WAHOO_TAG, "Saved connection does not exist");
                    hardwareConnector.startDiscovery(HardwareConnectorTypes.SensorType.HEARTRATE, HardwareConnectorTypes.NetworkType.BTLE, mHrDiscoveryListener);
                }
            }
        } else {
            Log.d(WAHOO_TAG, "BTLE Not supported");
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The GPS listener is removed even if updates were never requested because GPS was
        // disabled.
        stopGPSPositioning();
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // The connector exists only when BTLE was supported in onCreate.
        if (hardwareConnector != null) {
            hardwareConnector.shutdown();
        }

        super.onDestroy();
    }

    private void startGPSPositioning() {
        // Only start listener if GPS is enabled.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("GPSService", "GPS Enabled");
            // A minimum time and distance of 0 delivers every fix the provider reports.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        } else {
            // No updates are requested now; onProviderEnabled registers them if GPS is switched on
            // later.
            Log.e("GPSService", "GPS disabled");
        }
    }

    private void stopGPSPositioning() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound at this level; SessionService returns its own binder.
        return null;
    }

    public Location getBestLocation() {
        return bestLocation;
    }

    protected int getHeartRate() {
        return mHeartrate;
    }

    @Override
    public void connectorStateChanged(HardwareConnectorTypes.NetworkType nt, HardwareConnectorEnums.HardwareConnectorState cs) {
        // Only BTLE state changes matter; when the hardware is missing or switched off, the
        // connector is shut down and the heart rate reset.
        if (nt.equals(HardwareConnectorTypes.NetworkType.BTLE)) {
            Log.d(WAHOO_TAG, "connectorStateChanged" + cs);
            switch (cs) {
                case HARDWARE_NOT_SUPPORTED:
                case HARDWARE_NOT_ENABLED:
                    hardwareConnector.shutdown();
                    mHeartrate = -1;
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }

    @Override
    public void onDeviceDiscovered(ConnectionParams cp) {
        Log.d(WAHOO_TAG, "onDeviceDiscovered");
        // Only devices that report a heart-rate capability are used. Discovery stops before the
        // connection request, and the params are saved so the next onCreate takes the reconnect
        // branch.
        if (cp.hasCapability(Capability.CapabilityType.Heartrate)) {
            hardwareConnector.stopDiscovery(HardwareConnectorTypes.NetworkType.BTLE);
            ClockitPreferences.put(this, "com.clockit.eq.wahooConnection", cp.serialize());
            hardwareConnector.requestSensorConnection(cp, mHrSensorListener);
        }
    }

    @Override
    public void onDiscoveredDeviceLost(ConnectionParams cp) {
        Log.d(WAHOO_TAG, "onDiscoveredDeviceLost");
        // When the device is lost, scanning restarts and the heart rate goes back to -1 until a
        // new reading arrives.
        hardwareConnector.startDiscovery(HardwareConnectorTypes.SensorType.HEARTRATE, HardwareConnectorTypes.NetworkType.BTLE, mHrDiscoveryListener);
        mHeartrate = -1;
    }

    @Override
    public void onHeartrateData(Heartrate.Data data) {
        mHeartrate = data.getHeartrate();
    }

    @Override
    public void onNewCapabilityDetected(SensorConnection sc, Capability.CapabilityType ct) {
        if (ct == Capability.CapabilityType.Heartrate) {
            Log.d(WAHOO_TAG, "New capability detected");
            // The heart-rate listener is attached only once the connection reports that
            // capability, so readings reach onHeartrateData from then on.
            Heartrate heartrate = (Heartrate) sc.getCurrentCapability(Capability.CapabilityType.Heartrate);
            heartrate.addListener(mHrListener);
        } else if (ct == Capability.CapabilityType.Battery) {
            Batt_Helper battery = (Batt_Helper) sc.getCurrentCapability(Capability.CapabilityType.Battery);
            // The battery level is requested, reported later through the listener, and the value
            // the helper currently holds is also logged right away.
            battery.sendReadBatteryData();
            battery.addListener(new Battery.Listener() {

                @Override
                public void onBatteryData(Battery.Data data) {
                    Log.d(WAHOO_TAG, "Battery data in listener is " + data.getBatteryLevel());
                }
            });
            Battery.Data batteryData = battery.getBatteryData();
            Battery.BatteryLevel batteryLevel = batteryData.getBatteryLevel();
            Log.d(WAHOO_TAG, "Battery level is " + batteryLevel);
        }
    }

    @Override
    public void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError reason) {
        // On a connection error a fresh discovery starts; the saved connection in preferences is
        // left as it is.
        hardwareConnector.startDiscovery(HardwareConnectorTypes.SensorType.HEARTRATE, HardwareConnectorTypes.NetworkType.BTLE, mHrDiscoveryListener);
        Log.e(WAHOO_TAG, "Sensor connection error");
        mHeartrate = -1;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderEnabled(String s) {
        // This restarts GPS updates when the user enables the provider after the service started,
        // using the same zero interval and distance as startGPSPositioning.
        if (s.equals(LocationManager.GPS_PROVIDER)) {
            Log.d("GPSService", "GPS Enabled");
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are ignored until a session sets started.
        if (!started || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The SensorEvent timestamp is in nanoseconds, unlike the millisecond location times used
        // elsewhere.
        long timestamp = event.timestamp;
        mAccelerometerData.add(new AccelerometerData(x, y, z, timestamp));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
