package com.alrezo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrezo.sensors.ClockitHRConnectorCallback;
import com.alrezo.sensors.ClockitHRDiscoveryListener;
import com.alrezo.sensors.ClockitHRListener;
import com.alrezo.sensors.ClockitHRSensorListener;
import com.alrezo.sensors.IHRSensorFacade;
import com.alrezo.utility.BlueToothUtils;
import com.alrezo.utility.ClockitPreferences;
import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.capabilities.DeviceInfo;

/**
 * Screen that connects to a BTLE heart rate sensor and shows its name, progress and battery level.
 * The four listener fields below are each given this activity, and the connector events they
 * handle arrive here through IHRSensorFacade.
 */
public class PairHRMonitorActivity extends Activity implements IHRSensorFacade{
	
	private static final String TAG = PairHRMonitorActivity.class.getSimpleName();
	private TextView textStatusInfo;
	private TextView textHRDisplayName;
	private TextView textSignalStrength;
	private TextView textHRBatteryLevel;
	private RelativeLayout layoutHeartrateInfo;
	private Button buttonUnpair;
	private Button buttonMainCommand;
	private ProgressBar progressBar;
	private HardwareConnector hardwareConnector;

			

	/**
	 * These are built as fields, so they exist before onCreate runs and before the connector is
	 * created.
	 */
	ClockitHRConnectorCallback hardwareConnectorcallback = new ClockitHRConnectorCallback(this); // handles changes in the Connector state (On, Off, etc)
	ClockitHRDiscoveryListener discoveryListener = new ClockitHRDiscoveryListener(this); // handles discovered devices
	ClockitHRListener clockitHRListener = new ClockitHRListener(this); // handles heart rate data
	ClockitHRSensorListener sensorListener = new ClockitHRSensorListener(this); // handles connections to discovered devices

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair_hrmonitor);
		
		textStatusInfo = (TextView)findViewById(R.id.textViewHRStatusInfo);
		textHRDisplayName = (TextView)findViewById(R.id.textHRDisplayName);
		textSignalStrength = (TextView)findViewById(R.id.textSignalStrengthVal);
		textHRBatteryLevel = (TextView)findViewById(R.id.textViewHRBatteryLevel);
		layoutHeartrateInfo = (RelativeLayout)findViewById(R.id.layoutHeartrateInfo);
		buttonUnpair = ((Button)findViewById(R.id.buttonUnpair));
		buttonMainCommand = ((Button)findViewById(R.id.buttonMainCommand));
		progressBar = (ProgressBar)findViewById(R.id.progressBarSearchDevices);
		initHardwareConnector();
	}
	
	/**
	 * hardwareConnector is only assigned on the BTLE branch. On devices without BTLE support it
	 * stays null for the life of the activity.
	 */
	private void initHardwareConnector(){
		
		/* Only support devices with BTLE */
		if(BlueToothUtils.isApiSupportingBTLE()){
		
			Log.d(TAG, "BTLE Supported");
		/* Create hardware connector object for connections */
		hardwareConnector = new HardwareConnector(this, hardwareConnectorcallback);
		
		/* check for saved hardware connection, check if not null and connect if exists */
		String savedConnection = ClockitPreferences.get(this, "com.clockit.eq.wahooConnection");
		// A null or empty value means nothing was saved. No connection is made and discovery is
		// not started here, so searching is left to btnSearch.
		if(savedConnection != null && !savedConnection.isEmpty()){
			
			Log.d(TAG, "Saved connection exists");
			ConnectionParams connectionParams = null;
			try{
				// The key must match the one written in onDeviceDiscovered. If parsing throws,
				// connectionParams stays null and the code falls back to discovery below.
				connectionParams = ConnectionParams.fromString(savedConnection);
				textHRDisplayName.setText(connectionParams.getName());
				// The spinner is shown only when the saved params parsed.
				progressBar.setVisibility(View.VISIBLE);
			}catch(Exception e){}
			
			if(connectionParams!=null)
				hardwareConnector.requestSensorConnection(connectionParams, sensorListener);
			else{
				Log.d(TAG, "Saved connection does not exist");
				hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, discoveryListener);
			}
		}else{
			Log.d(TAG, "Saved connection does not exist");
		}
		}else{
			Log.d(TAG, "BTLE Not supported");
		}
	}
	
	@Override
	protected void onDestroy() {
		// The connector keeps discovering and holds the strap and this screen until it is shut
		// down; SensorService connects to the saved strap on its own.
		hardwareConnector.shutdown();
		super.onDestroy();
	}
	
	public void btnUnpair(View view){
		ClockitPreferences.put(this, "com.clockit.eq.wahooConnection", "");
		hardwareConnector.disconnectAllSensors();
		textHRDisplayName.setText(R.string.hr_display_name);
		textHRBatteryLevel.setText("");
	}
	
	public void btnSearch(View view){
		hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, discoveryListener);

	}
	


	/* This method /override is called when the connector is enabled/disabled. It is used to shutdown our
	 * connector on the app when bluetooth is disabled at the OS level
	 */
	@Override
	public void connectorStateChanged(NetworkType networkType, HardwareConnectorState connectorState) {
		// Only BTLE state changes are acted on. Other network types are ignored.
		if(networkType.equals(NetworkType.BTLE)) {
			Log.d("WahooClockit", "connectorStateChanged" + connectorState);
			switch (connectorState)
			 {
			 case HARDWARE_NOT_SUPPORTED:
			 case HARDWARE_NOT_ENABLED:
                // The connector is shut down when Bluetooth is off or unsupported. Every other
                // state falls to default and changes nothing.
                hardwareConnector.shutdown();
                break;
			 default:
			}
		}
		
		
	}

	@Override
	public void onDeviceDiscovered(ConnectionParams connectionParams) {
		Log.d("WahooClockit", "onDeviceDiscovered");
		
		/* Connector is tracking discovery, this is going to get called for each device it discovered	
		 * Filter to only consider devices with Heartrate support
		 */
		
		if(connectionParams.hasCapability(CapabilityType.Heartrate)){
			/* Stop looking for devices once a heart rate device is found, save it and connect to it */
				hardwareConnector.stopDiscovery(NetworkType.BTLE);
				// The params are saved before the connection request, so the next onCreate
				// reconnects directly. The serialized text is what ConnectionParams.fromString
				// reads back.
				ClockitPreferences.put(this, "com.clockit.eq.wahooConnection", connectionParams.serialize());
				textHRDisplayName.setText(connectionParams.getName());
				hardwareConnector.requestSensorConnection(connectionParams, sensorListener);
				
		}
		
	}

	@Override
	public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
		Log.d("WahooClockit", "onDiscoveredDeviceLost");
		Toast.makeText(this, "Device connection lost", Toast.LENGTH_LONG).show();
		// When a discovered device drops out, discovery restarts so another heart rate device can
		// be picked up.
		hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, discoveryListener);

		
	}

	@Override
	public void onHeartrateData(Heartrate.Data data) {
		// Not used in this activity
		
	}
	
	
	@Override
	public void onNewCapabilityDetected(SensorConnection connection, CapabilityType capabilityType) {
		
		/* Called when a capability on the connected sensor is detected */
		
		if(capabilityType== CapabilityType.Heartrate){
			Log.d("WahooClockit", "New capability detected");

			// The cast relies on getCurrentCapability returning a Heartrate for this capability
			// type.
			Heartrate heartrate = (Heartrate)connection.getCurrentCapability(CapabilityType.Heartrate);
			
			
			/*
			 * Add the listener to the capability so that heart rate data gets delivered
			 */
			heartrate.addListener(clockitHRListener);
		}else if(capabilityType == CapabilityType.Battery) {
			
			// The battery level is read once, when the capability is detected. It is not refreshed
			// later in this class.
			Batt_Helper batt_Helper = (Batt_Helper) connection.getCurrentCapability(CapabilityType.Battery);
			Battery.Data batteryData = batt_Helper.getBatteryData();
			
			Battery.BatteryLevel batteryLevel = batteryData.getBatteryLevel();
			textHRBatteryLevel.setText(batteryLevel.toString());
			Log.d(TAG, "Battery level is " + batteryLevel);
		}else if(capabilityType == CapabilityType.DeviceInfo) {
			
			DeviceInfo deviceInfo = (DeviceInfo) connection.getCurrentCapability(CapabilityType.DeviceInfo);
		}
		
	}
	
	@Override
	public void onSensorConnectionError(SensorConnection sensorConnection, SensorConnectionError sensorConnectionError) {
		
		// On a connection error the saved preference is left as it is, so the next start tries the
		// same saved sensor before falling back.
		hardwareConnector.startDiscovery(SensorType.HEARTRATE, NetworkType.BTLE, discoveryListener);
		Log.e(TAG, "Sensor connection error");
	}
}
