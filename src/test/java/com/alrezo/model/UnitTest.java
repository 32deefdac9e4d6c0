/*
 * Checks that a Unit built from JSON multiplies by its factor when converting to the unit and
 * divides when converting back, and that it maps unitType to the enum. ClockitSettings applies its
 * distance and velocity units the same way, and passes values through unchanged when it has none.
 */
package com.alrezo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

	/**
	 * Builds a Unit straight from a JSON literal, so each test states only the fields it needs.
	 */
	private static Unit unit(String json) throws Exception {
		return new Unit(new JSONObject(json));
	}

	@Test
	public void convertsWithFactorBothWays() throws Exception {
		Unit mph = unit("{\"code\":\"MPH\",\"factor\":0.5,\"unitType\":\"VELOCITY\"}");
		// With factor 0.5, converting to the unit gives 10 × 0.5 = 5, and converting back gives 10
		// / 0.5 = 20.
		assertEquals(5.0, mph.convertToUnit(10.0), 1e-9);
		assertEquals(20.0, mph.convertFromUnit(10.0), 1e-9);
		assertEquals(Unit.UnitType.VELOCITY, mph.getUnitType());
	}

	@Test
	public void missingFactorGivesNaNAndUnknownTypeNull() throws Exception {
		// With no factor the conversion gives NaN instead of throwing, and a lowercase unitType
		// string gives a null type.
		Unit u = unit("{\"unitType\":\"weight\"}");
		assertTrue(u.convertToUnit(3.0).isNaN());
		assertNull(u.getUnitType());
	}

	@Test
	public void settingsPassThroughWithoutUnitsAndConvertWithThem() throws Exception {
		ClockitSettings none = new ClockitSettings();
		// With no units configured, a speed of 12 comes back unchanged and the display code falls
		// back to KPH.
		assertEquals(12.0, none.convertSpeedToUserSettings(12.0), 1e-9);
		assertEquals("KPH", none.getVelocityDisplayCode());
		ClockitSettings s = new ClockitSettings(new JSONObject(
				"{\"distanceUnit\":{\"code\":\"FT\",\"factor\":3.0},\"velocityUnit\":{\"code\":\"MPH\",\"factor\":0.5}}"));
		// The FT factor of 3 turns 10 into 30, and the MPH factor of 0.5 turns 12 into 6.
		assertEquals(30.0, s.convertDistanceToUserSettings(10.0), 1e-9);
		assertEquals(6.0, s.convertSpeedToUserSettings(12.0), 1e-9);
		assertEquals("MPH", s.getVelocityDisplayCode());
	}
}
