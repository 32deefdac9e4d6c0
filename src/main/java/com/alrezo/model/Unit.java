/*
 * Describes a measurement unit by a multiplying factor and converts values to it and back. It is
 * filled from JSON with lenient opt reads, so absent keys give empty strings, a NaN factor, order
 * 0 and a null unitType rather than errors.
 */
package com.alrezo.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Unit implements Serializable {
	private String name;
	private String code;
	private Double factor;
	private UnitType unitType;
	private Integer orderNumber;

	public Unit() {
		super();
	}

	public Unit(JSONObject object) {
		super();

		this.name = object.optString("name");
		this.code = object.optString("code");
		this.factor = object.optDouble("factor");
		this.unitType = UnitType.fromString(object.optString("unitType"));
		this.orderNumber = object.optInt("orderNumber");
	}

	/**
	 * Multiplies by factor: with factor 2, 5.0 becomes 10.0. A null value or null factor throws
	 * NullPointerException on unboxing.
	 */
	public Double convertToUnit(Double value) {
		return value * factor;
	}

	public Double convertToUnit(Float value) {
		return value * factor;
	}

	public Double convertToUnit(Integer value) {
		return value * factor;
	}

	/**
	 * Inverse of convertToUnit: with factor 2, 10.0 becomes 5.0. A zero factor gives infinity or
	 * NaN rather than an exception.
	 */
	public Double convertFromUnit(Double value) {
		return value / factor;
	}

	public Double convertFromUnit(Float value) {
		return value / factor;
	}

	public Double convertFromUnit(Integer value) {
		return value / factor;
	}

	private static final long serialVersionUID = 1L;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Double getFactor() {
		return factor;
	}

	public void setFactor(Double factor) {
		this.factor = factor;
	}

	public static enum UnitType {
		VELOCITY, DISTANCE;

		/**
		 * Matches the exact, case-sensitive enum names; any other string yields null, and a null
		 * argument throws NullPointerException.
		 */
		public static UnitType fromString(String type) {
			return type.equals(VELOCITY.toString()) ? VELOCITY : (type.equals(DISTANCE.toString()) ? DISTANCE : null);
		}
	}

	public UnitType getUnitType() {
		return unitType;
	}

	public void setUnitType(UnitType unitType) {
		this.unitType = unitType;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}
}
