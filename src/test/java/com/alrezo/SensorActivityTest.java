/*
 * Opens the sensor screen from the home screen's menu and checks that it shows the one reading the
 * phone provides and marks a missing one as not available.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class SensorActivityTest {

	@Test
	public void homeMenuOpensTheScreenShowingTheReadingsThePhoneHas() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Only an ambient temperature sensor is added, which is why pressure reads NOT AVAILABLE.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));

		// Opened from the home screen's menu.
		TestBackend.logIn("Sami");
		HomeScreenActivity_ home = Robolectric.buildActivity(HomeScreenActivity_.class).setup().get();
		// Clears the intents started while the home screen was set up, so the next one is the
		// menu's.
		shadowOf(app).clearNextStartedActivities();
		shadowOf(home).clickMenuItem(R.id.action_sensors);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SensorActivity.class.getName(), opened.getComponent().getClassName());
		SensorActivity activity = Robolectric.buildActivity(SensorActivity.class, opened).setup().get();
		Sensor temperature = sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
		// A single event with 21.5 reaches the listeners the screen registered during setup.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(temperature, new float[] { 21.5f }).build());

		assertEquals("21.5 Celsius", ((TextView) activity.findViewById(R.id.textTemperature)).getText().toString());
		assertEquals("NOT AVAILABLE", ((TextView) activity.findViewById(R.id.textPressure)).getText().toString());
	}
}
