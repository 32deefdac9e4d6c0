/*
 * Holds one sample of numeric readings as BigDecimal fields, plus lat/lon, a ts timestamp and a
 * string xid, and converts it to and from org.json objects. New samples come from the double-based
 * constructor, which gives each a fresh random UUID as xid. Saved samples are rebuilt by the
 * JSONObject constructor. hra and spa are never read from input: they are set from outside
 * (Session.updateMovingAverages does so) and written by toJSONObject.
 */
package com.alrezo.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Record implements Serializable {
	private static final long serialVersionUID = 1L;

	private BigDecimal	al;
	private BigDecimal	be;
	private BigDecimal	hr;
	private BigDecimal	hra;
	private BigDecimal	ha;
	private BigDecimal	lat;
	private BigDecimal	lon;
	private BigDecimal	sp;
	private BigDecimal	spa;
	private BigDecimal	va;

	private String		xid;
	/**
	 * toJSONObject shifts the decimal point three places left and the JSONObject constructor three
	 * places right, so 1500 is written as 1.500 and a saved 1.5 is read back as 1500.
	 */
	private BigDecimal	ts;

	/**
	 * new BigDecimal(double) keeps the exact binary value of each double, so 0.1 becomes a long
	 * expansion rather than 0.1. hra and spa start at zero until the averages are computed.
	 */
	public Record(double al, double be, double hr, double ha, double lat, double lon, double sp, double va, long ts) {
		this.al = new BigDecimal(al);
		this.be = new BigDecimal(be);
		this.hr = new BigDecimal(hr);
		this.setHra(new BigDecimal(0.0d));
		this.ha = new BigDecimal(ha);
		this.lat = new BigDecimal(lat);
		this.lon = new BigDecimal(lon);
		this.sp = new BigDecimal(sp);
		this.setSpa(new BigDecimal(0.0d));
		this.va = new BigDecimal(va);
		this.ts = new BigDecimal(ts);
		this.xid = UUID.randomUUID().toString();
	}

	/**
	 * Every key except hr must be present, or getDouble/getString throws JSONException. A missing
	 * hr becomes 0. hra and spa are not read here and stay null until their setters are called.
	 */
	public Record(JSONObject obj) throws JSONException {
		this.al = new BigDecimal(obj.getDouble("al"));
		this.be = new BigDecimal(obj.getDouble("be"));
		if (obj.has("hr")) {
			this.hr = new BigDecimal(obj.getDouble("hr"));
		}
		else
			this.hr = new BigDecimal(0);
		this.ha = new BigDecimal(obj.getDouble("ha"));
		this.lat = new BigDecimal(obj.getDouble("lat"));
		this.lon = new BigDecimal(obj.getDouble("lon"));
		this.sp = new BigDecimal(obj.getDouble("sp"));
		this.va = new BigDecimal(obj.getDouble("va"));
		this.xid = obj.getString("xid");
		//timestamp is s in save, ms in live
		this.ts = new BigDecimal(obj.getDouble("ts")).movePointRight(3);
	}

	/**
	 * hra and spa are written as last set; on a record built from JSON whose averages were never
	 * computed, they are null.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("al", al);
		obj.put("be", be);
		obj.put("hr", hr);
		obj.put("ha", ha);
		obj.put("lat", lat);
		obj.put("lon", lon);
		obj.put("sp", sp);
		obj.put("va", va);
		obj.put("xid", xid);
		//convert BigDecimal ms to float second
		obj.put("ts", ts.movePointLeft(3));
		obj.put("hra", getHra());
		obj.put("spa", getSpa());
		return obj;

	}

	/**
	 * Converts to doubles for the Maps LatLng, so any precision beyond a double is lost here.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat.doubleValue(), lon.doubleValue());
	}

	public BigDecimal getAl() {
		return al;
	}

	public void setAl(BigDecimal al) {
		this.al = al;
	}

	public BigDecimal getBe() {
		return be;
	}

	public void setBe(BigDecimal be) {
		this.be = be;
	}

	public BigDecimal getHr() {
		return hr;
	}

	public void setHr(BigDecimal hr) {
		this.hr = hr;
	}

	public BigDecimal getHa() {
		return ha;
	}

	public void setHa(BigDecimal ha) {
		this.ha = ha;
	}

	public BigDecimal getLat() {
		return lat;
	}

	public void setLat(BigDecimal lat) {
		this.lat = lat;
	}

	public BigDecimal getLon() {
		return lon;
	}

	public void setLon(BigDecimal lon) {
		this.lon = lon;
	}

	public BigDecimal getSp() {
		return sp;
	}

	public void setSp(BigDecimal sp) {
		this.sp = sp;
	}

	public BigDecimal getVa() {
		return va;
	}

	public void setVa(BigDecimal va) {
		this.va = va;
	}

	public String getXid() {
		return xid;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	public BigDecimal getTs() {
		return ts;
	}

	public void setTs(BigDecimal ts) {
		this.ts = ts;
	}

	public BigDecimal getSpa() {
		return spa;
	}

	public void setSpa(BigDecimal spa) {
		this.spa = spa;
	}

	public BigDecimal getHra() {
		return hra;
	}

	public void setHra(BigDecimal hra) {
		this.hra = hra;
	}
}
