/*
 * Shows a single reading each of ambient temperature, relative humidity and air pressure. onCreate
 * looks up the default sensor of each type. onResume registers this activity for each sensor that
 * exists and writes NOT AVAILABLE for the others. onSensorChanged writes the first value it
 * receives for a type and unregisters that sensor at once, so each resume yields at most one
 * reading per sensor. onPause unregisters all three again.
 */
package com.alrezo;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SensorActivity extends Activity implements SensorEventListener {

	private static final String TAG = "SensorActivity";

	private SensorManager sensorManager;
	private Sensor temperatureSensor;
	private Sensor humiditySensor;
	private Sensor pressureSensor;
	private TextView pressure;
	private TextView temperature;
	private TextView humidity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor);
		setupActionBar();

		Log.i(TAG, "On Create");
		
		temperature = (TextView)findViewById(R.id.textTemperature);
		humidity = (TextView)findViewById(R.id.textHumidity);
		pressure = (TextView)findViewById(R.id.textPressure);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		
		// getDefaultSensor returns null when the device has no such sensor; onResume and
		// unregister both test for that null.
		temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
		pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "On Resume");

		if (temperatureSensor != null) {
			sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e(TAG, "Temperature sensor not present");
			temperature.setText("NOT AVAILABLE");
		}
		
		if (humiditySensor != null) {
			sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e(TAG, "Humidity sensor not present");
			humidity.setText("NOT AVAILABLE");
		}
		
		if (pressureSensor != null) {
			sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			Log.e(TAG, "Pressure sensor not present");
			pressure.setText("NOT AVAILABLE");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "On Pause");
		// A sensor that already delivered its reading is unregistered a second time here;
		// unregister catches any exception this raises.
		unregister(temperatureSensor);
		unregister(humiditySensor);
		unregister(pressureSensor);

	}

	private void unregister(Sensor sensor) {
		if (sensor != null) {
			String message = "Unregistered: ";
			try {
				sensorManager.unregisterListener(this, sensor);
			} catch (Exception ex) {
				message = "Already unregistered: ";
			}
			Log.d(TAG, message);
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		
		// For these three sensor types values[0] holds the whole measurement, in hPa (the same as
		// mbar), percent and degrees Celsius.
		float sensorValue = event.values[0];
		Log.i(TAG, "SensorChanged: " + event.sensor.getType() +" : "+sensorValue);
		switch(event.sensor.getType()) {
		case Sensor.TYPE_PRESSURE:
			pressure.setText(sensorValue+" mbar");
			// Unregistering after the first event is what limits each sensor to one reading until
			// the next resume.
			unregister(pressureSensor);
			break;
		case Sensor.TYPE_RELATIVE_HUMIDITY:
			humidity.setText(sensorValue+" %");
			unregister(humiditySensor);
			break;
		case Sensor.TYPE_AMBIENT_TEMPERATURE:
			temperature.setText(sensorValue+" Celsius");
			unregister(temperatureSensor);
			break;
		// Events from any other sensor type are ignored.
		default:
			break;
		}
		
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

}
