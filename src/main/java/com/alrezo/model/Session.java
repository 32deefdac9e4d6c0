/*
 * Collects one recording session: samples (Record objects), runs, accelerometer data, the rider,
 * horse and track, plus an id, a purchased flag and a time-zone offset, and converts it to and
 * from org.json. Samples arrive one at a time through addRecord. toJSONObject first recomputes
 * each sample's smoothed spa and hra with updateMovingAverages, then writes times in seconds and
 * nests each child's own JSON. drawPath sorts the shared records list in place by ts, and the
 * averaging walks the list in whatever order it holds at that moment.
 */
package com.alrezo.model;

import android.util.Log;

import com.alrezo.model.track.Track;
import com.alrezo.service.AccelerometerData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final float pathLineWidth = 3.0F;
	private static final int pathLineColor = 0xFF0000FF;

	private BigDecimal startTime;
	private BigDecimal endTime;
	private List<Run> runs = new ArrayList<Run>();
	private List<Record> records = new ArrayList<Record>();
	private List<AccelerometerData> accelerometerData = new ArrayList<>();
	/**
	 * Offset of the default time zone from UTC, in milliseconds, at the moment of creation,
	 * including any daylight saving then in force; the JSON constructor replaces it with the saved
	 * value.
	 */
	private int tzOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

	private User rider;
	private Horse horse;
	private Track track;

	private String externalId;
	private boolean purchased;

	/**
	 * Times are kept as given and divided by 1000 when written. endTime stays null until
	 * setEndTime is called, and toJSONObject needs it set.
	 */
	public Session(long startTime, User rider, Horse horse, Track track) {
		super();
		this.startTime = new BigDecimal(startTime);
		this.rider = rider;
		this.horse = horse;
		this.track = track;
		purchased = false;
		externalId = UUID.randomUUID().toString();
	}

	/**
	 * startTime, endTime, rider, horse, track, tzOffset and purchased are required, and the first
	 * missing one throws JSONException; runs and records may be absent. A missing or null
	 * externalId leaves the field null rather than generating a new id.
	 */
	public Session(JSONObject obj) throws JSONException {
		super();
		this.startTime = new BigDecimal(obj.getDouble("startTime"));
		this.endTime = new BigDecimal(obj.getDouble("endTime"));
		populateRuns(obj);
		populateRecords(obj);
		rider = new User(obj.getJSONObject("rider"));
		horse = new Horse(obj.getJSONObject("horse"));
		track = new Track(obj.getJSONObject("track"));
		tzOffset = obj.getInt("tzOffset");
		if (!obj.isNull("externalId"))
			externalId = obj.getString("externalId");
		purchased = obj.getBoolean("purchased");
	}

	private void populateRecords(JSONObject obj) throws JSONException {
		if (obj.has("records")) {
			JSONArray arr = obj.getJSONArray("records");
			for (int i = 0; i < arr.length(); i++) {
				records.add(new Record(arr.getJSONObject(i)));
			}
		}
	}

	private void populateRuns(JSONObject obj) throws JSONException {
		if (obj.has("runs")) {
			JSONArray arr = obj.getJSONArray("runs");
			for (int i = 0; i < arr.length(); i++) {
				runs.add(new Run(arr.getJSONObject(i)));
			}
		}
	}

	/**
	 * Averages are refreshed first so each written record carries current spa and hra; any
	 * exception there is logged and the records are written as they stand. endTime, rider, horse
	 * and track must be non-null. A JSONException is logged and the partly filled object is
	 * returned.
	 */
	public JSONObject toJSONObject() {

		try {
			updateMovingAverages();
		} catch (Exception err) {
			Log.e("SessionMovingAverages", "Threw a hissy fit updating moving agerages");
		}

		JSONObject obj = new JSONObject();
		try {
			//adjust times from received ms to s
			obj.put("startTime", this.startTime.movePointLeft(3));
			obj.put("endTime", this.endTime.movePointLeft(3));
			JSONArray arrRuns = new JSONArray();
			for (Run r : runs) {
				arrRuns.put(r.toJSONObject());
			}
			JSONArray arrRecords = new JSONArray();
			for (Record r : records) {
				arrRecords.put(r.toJSONObject());
			}
			obj.put("runs", arrRuns);
			obj.put("records", arrRecords);
			obj.put("rider", rider.toJSONObject());
			obj.put("horse", horse.toJSONObject());
			obj.put("track", track.toJSONObject(rider.getId()));
			obj.put("externalId", externalId);
			obj.put("purchased", purchased);
			obj.put("tzOffset", tzOffset);
			JSONArray arrayAccData = new JSONArray();
			for (AccelerometerData data : accelerometerData) {
				arrayAccData.put(data.toJson());
			}
			// The accelerometer array is stored as its JSON text, a string value, not as a nested
			// array.
			obj.put("accelerometer", arrayAccData.toString());
		} catch (JSONException e) {
			Log.d("Session", "JSONException");
		}
		return obj;
	}

	/**
	 * Centred moving average over up to 2 * SMOOTHING + 1 records. It keeps running totals that
	 * are adjusted as the window slides rather than re-summed for each i. Near either end the
	 * window shrinks on both sides so it stays centred on i. A null sp or hr adds 0 but still
	 * counts in the divisor.
	 */
	public void updateMovingAverages() {

		int SMOOTHING = 5;
		int oldMovingAverageStart = 0;
		int oldMovingAverageEnd = 0;
		int movingAverageStart;
		int movingAverageEnd;
		double speedTotal = 0;
		double heartRateTotal = 0;

		int numRecords = records.size();

		Record currentRecord;
		for (int i = 0;i < numRecords; i++)
		{
			currentRecord = records.get(i);

			movingAverageStart = i - SMOOTHING;
			movingAverageEnd = i + SMOOTHING;

			// keep the window symmetric around i near the edges
			if (movingAverageStart < 0)
			{
				movingAverageStart = 0;
				// With i = 2 this gives the window 0..4, five records centred on i.
				movingAverageEnd = i * 2;
			}

			// At the end, both sides shrink: with 10 records and i = 8, end 13 becomes 9 and start
			// becomes 16 - 9 = 7, giving the window 7..9.
			if (movingAverageEnd >= numRecords)
			{
				movingAverageEnd = numRecords - 1;
				movingAverageStart = i * 2 - movingAverageEnd;
			}

			// Neither bound ever decreases from one i to the next, so only the records that just
			// left or just entered the window need adjusting.
			if(i != 0)
			{
				// slide the window: drop records that left it, add those that entered it; a null
				// value counts as 0, as for the first record
				for(int j = oldMovingAverageStart; j < movingAverageStart; j++)
				{
					if(records.get(j).getSp() != null)
						speedTotal -= records.get(j).getSp().doubleValue();
					if(records.get(j).getHr() != null)
						heartRateTotal -= records.get(j).getHr().doubleValue();
				}

				for (int j = oldMovingAverageEnd + 1; j <= movingAverageEnd; j++)
				{
					if(records.get(j).getSp() != null)
						speedTotal += records.get(j).getSp().doubleValue();
					if(records.get(j).getHr() != null)
						heartRateTotal += records.get(j).getHr().doubleValue();
				}
			}
			else
			{
				// For i = 0 the window is 0..0, so the totals are seeded with record 0 alone.
				if(currentRecord.getSp() == null)
					speedTotal = 0;
				else
					speedTotal = currentRecord.getSp().doubleValue();

				if(currentRecord.getHr() == null)
					heartRateTotal = 0;
				else
					heartRateTotal = currentRecord.getHr().doubleValue();
			}

			oldMovingAverageStart = movingAverageStart;
			oldMovingAverageEnd = movingAverageEnd;

			// The window always holds at least one record, so the divisor is never zero; for
			// example, a speed total of 30 over the window 0..2 gives 10.
			double speedAverage = speedTotal / (movingAverageEnd - movingAverageStart + 1);
			double heartRateAverage = heartRateTotal / (movingAverageEnd - movingAverageStart + 1);

			currentRecord.setSpa(new BigDecimal(speedAverage));
			currentRecord.setHra(new BigDecimal(heartRateAverage));
		}
	}

	/**
	 * Orders by ts ascending; a record with a null ts throws NullPointerException.
	 */
	public class RecordComparator implements Comparator<Record> {
		@Override
		public int compare(Record lhs, Record rhs) {
			return lhs.getTs().compareTo(rhs.getTs());
		}
	}

	public void addRun(Run run) {
		runs.add(run);
	}

	public void addRecord(Record record) {

		records.add(record);
	}

	public void addAccelerometerData(AccelerometerData data) {
		accelerometerData.add(data);
	}

	/**
	 * Starts from 0 and skips null hr, so with no records, or with only negative values, the
	 * result is 0.
	 */
	public BigDecimal getHeartRateMax() {
		BigDecimal max = new BigDecimal(0);
		if (records != null) {
			for (Record record : records) {
				if (record.getHr() != null) {
					max = max.max(record.getHr());
				}
			}
		}
		return max;
	}

	/**
	 * Divides by all records, including those with null hr: 100, null, 140 gives 240/3 = 80.
	 * Records with -1 (no reading) are left out of both. DECIMAL64 keeps non-terminating quotients
	 * such as 1/3 from throwing ArithmeticException.
	 */
	public BigDecimal getHeartRateAvg() {
		BigDecimal sum = new BigDecimal(0);
		int count = 0;
		if (records != null && records.size() > 0) {
			for (Record record : records) {
				if (record.getHr() != null && record.getHr().signum() < 0) {
					continue;
				}
				count++;
				if (record.getHr() != null) {
					sum = sum.add(record.getHr());
				}
			}
			if (count > 0) {
				sum = sum.divide(new BigDecimal(count), MathContext.DECIMAL64);
			}
		}
		return sum;
	}

	public void drawPath(GoogleMap map) {
		PolylineOptions path = getPolyLineForPath();
		map.addPolyline(path);
	}

	/**
	 * Sorts the shared records list in place, so afterwards getRecords and updateMovingAverages
	 * see it in ts order. synchronized keeps two callers on the same Session from sorting at once.
	 */
	private synchronized PolylineOptions getPolyLineForPath() {
		PolylineOptions ret = new PolylineOptions();
		ret.width(pathLineWidth);
		ret.color(pathLineColor);
		if (records != null && records.size() > 0) {
			//order by timestamp
			Collections.sort(records, new RecordComparator());
			for (Record record : records) {
				ret.add(record.getLatLng());
			}
		}
		return ret;
	}

	/**
	 * Treats startTime as seconds: 1.5 becomes 1500 ms before formatting, and the long cast drops
	 * any fraction of a millisecond.
	 */
	public String getFormattedStartDate(SimpleDateFormat sdf) {
		double start = startTime.doubleValue() * 1000;
		long startLong = (long)start;
		Date startDate = new Date(startLong);
		return sdf.format(startDate);
	}

	/**
	 * Same seconds-to-milliseconds step as for the start date; endTime must be set or this throws
	 * NullPointerException.
	 */
	public String getFormattedEndDate(SimpleDateFormat sdf) {
		double end = endTime.doubleValue() * 1000;
		long endLong = (long)end;
		Date endDate = new Date(endLong);
		return sdf.format(endDate);
	}

	public void setEndTime(long time) {
		this.endTime = new BigDecimal(time);
	}

	public BigDecimal getStartTime() {
		return startTime;
	}

	public void setStartTime(BigDecimal startTime) {
		this.startTime = startTime;
	}

	public BigDecimal getEndTime() {
		return endTime;
	}

	public void setEndTime(BigDecimal endTime) {
		this.endTime = endTime;
	}

	public List<Run> getRuns() {
		return runs;
	}

	public void setRuns(List<Run> runs) {
		this.runs = runs;
	}

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public User getRider() {
		return rider;
	}

	public void setRider(User rider) {
		this.rider = rider;
	}

	public Horse getHorse() {
		return horse;
	}

	public void setHorse(Horse horse) {
		this.horse = horse;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}

	public int getTzOffset() {
		return tzOffset;
	}

	public void setTzOffset(int tzOffset) {
		this.tzOffset = tzOffset;
	}

	/**
	 * Leaves startTime, endTime, rider, horse, track and externalId null; only the lists, tzOffset
	 * and purchased (false) have values.
	 */
	public Session() {
		super();
	}

	public List<AccelerometerData> getAccelerometerData() {
		return accelerometerData;
	}

	public void setAccelerometerData(List<AccelerometerData> accelerometerData) {
		this.accelerometerData = accelerometerData;
	}
}
