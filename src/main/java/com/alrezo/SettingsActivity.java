/*
 * Builds one radio button per unit in two groups and checks the one matching the stored unit code.
 * Any change rewrites the settings inside the stored active-user JSON. Each chosen unit is written
 * as a small object with name, code, factor, unit type and order number, all taken from the unit
 * tables.
 */
package com.alrezo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alrezo.model.ClockitSettings;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the units the user's distances and speeds are displayed in and lets the user change them.
 * A change is written into the stored user, which the other screens read again when they resume.
 */
public class SettingsActivity extends Activity {

	private static final String TAG = "SettingsActivity";

	// name, code and factor of each unit offered; distances are kept in metres, speeds in km/h
	private static final String[][] DISTANCE_UNITS = { { "Meters", "M", "1.0" }, { "Yards", "YD", "1.0936133" } };
	/**
	 * Factors per base unit: 1 m is 1.0936133 yd because a yard is 0.9144 m, and 1 km/h is
	 * 0.621371 mph.
	 */
	private static final String[][] VELOCITY_UNITS = { { "Kilometers per hour", "KPH", "1.0" }, { "Miles per hour", "MPH", "0.621371" } };

	private RadioGroup distanceUnits;
	private RadioGroup velocityUnits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		distanceUnits = (RadioGroup) findViewById(R.id.distanceUnits);
		velocityUnits = (RadioGroup) findViewById(R.id.velocityUnits);

		ClockitSettings settings = ClockitPreferences.getActiveUser(this).getSettings();
		// A stored code that matches no row leaves its group with nothing checked.
		addUnits(distanceUnits, DISTANCE_UNITS, settings.getDistanceDisplayCode());
		addUnits(velocityUnits, VELOCITY_UNITS, settings.getVelocityDisplayCode());

		// The listener is attached only after addUnits has checked the stored units, so opening
		// the screen saves nothing.
		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				saveSettings();
			}
		};
		distanceUnits.setOnCheckedChangeListener(listener);
		velocityUnits.setOnCheckedChangeListener(listener);
	}

	private void addUnits(RadioGroup group, String[][] units, String currentCode) {
		for (String[] unit : units) {
			RadioButton button = new RadioButton(this);
			// Generated ids are unique, so check() and getCheckedRadioButtonId() find the right
			// button.
			button.setId(android.view.View.generateViewId());
			button.setText(unit[0] + " (" + unit[1] + ")");
			// Buttons are appended in table order, and putUnit reads the checked button's child
			// index as its table row.
			group.addView(button);
			if (unit[1].equals(currentCode)) {
				group.check(button.getId());
			}
		}
	}

	/**
	 * Both units are written, since the user's settings are read only when both are present. A
	 * group with no unit checked keeps the stored one.
	 */
	private void saveSettings() {
		try {
			// The settings are edited inside the stored user, so the rest of the user is written
			// back unchanged; a missing settings object is created.
			JSONObject user = new JSONObject(ClockitPreferences.get(this, Constants.PROPERTY_ACTIVE_USER));
			JSONObject settings = user.optJSONObject("settings");
			if (settings == null) {
				settings = new JSONObject();
			}
			putUnit(settings, "distanceUnit", distanceUnits, DISTANCE_UNITS, "DISTANCE");
			putUnit(settings, "velocityUnit", velocityUnits, VELOCITY_UNITS, "VELOCITY");
			user.put("settings", settings);
			ClockitPreferences.put(this, Constants.PROPERTY_ACTIVE_USER, user.toString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void putUnit(JSONObject settings, String key, RadioGroup group, String[][] units, String unitType) throws JSONException {
		// With nothing checked the id is -1, findViewById finds no view, and indexOfChild gives
		// -1.
		int i = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		if (i < 0) {
			return;
		}
		JSONObject unit = new JSONObject();
		unit.put("name", units[i][0]);
		unit.put("code", units[i][1]);
		// The factor is stored as a number; e.g. "0.621371" becomes 0.621371.
		unit.put("factor", Double.parseDouble(units[i][2]));
		unit.put("unitType", unitType);
		// orderNumber counts from 1: Meters and KPH are 1, Yards and MPH are 2.
		unit.put("orderNumber", i + 1);
		settings.put(key, unit);
	}
}
