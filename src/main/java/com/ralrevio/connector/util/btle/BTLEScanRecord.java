/*
 * Walks a raw BLE advertising payload as a chain of length-prefixed fields and maps the service
 * UUIDs it lists to BTLEService types. It then reduces that set to one sensor type.
 * getSensorTypeFromScanRecord calls getServicesFromScanRecord, which parses using the
 * AdvertisingDataType lookup. Both methods are static and keep no state between calls.
 */
package com.ralrevio.connector.util.btle;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.devices.btle.util.BTLEService;
import com.ralrevio.connector.util.Convert;

import java.util.Collection;
import java.util.HashSet;

/**
 * Class which parses the {@link android.bluetooth.BluetoothAdapter.LeScanCallback} scan record byte array.
 */
public class BTLEScanRecord {

	private static final Logger logger = new Logger(BTLEScanRecord.class);
	
	/**
	 * Field type codes that may follow a field's length byte; fromCode returns null for any other
	 * code, and such fields are skipped.
	 */
	public static enum AdvertisingDataType {
		FLAGS(0x01),
		INCOMPLETE_UUIDS_16(0x02),
		COMPLETE_UUIDS_16(0x03),
		INCOMPLETE_UUIDS_32(0x04),
		COMPLETE_UUIDS_32(0x05),
		INCOMPLETE_UUIDS_128(0x06),
		COMPLETE_UUIDS_128(0x07),
		SHORT_LOCAL_NAME(0x08),
		COMPLETE_LOCAL_NAME(0x09);

		private final byte	code;

		/* package */ AdvertisingDataType(int code) {
			this.code = (byte) code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Keyed by the int code, so a byte read from the record widens to a matching positive key
		 * for every listed code.
		 */
		private final static SparseArray<AdvertisingDataType> typesByCode = new SparseArray<AdvertisingDataType>();

		static {
			for (AdvertisingDataType type : AdvertisingDataType.values()) {
				typesByCode.put(type.getCode(), type);
			}
		}

		public static AdvertisingDataType fromCode(int code) {
			return typesByCode.get(code);
		}
	};

	/**
	 * Returns an empty set for an empty record or one starting with a zero length byte. A 16-bit
	 * UUID field adds each recognised UUID it lists and drops unknown ones silently. A 128-bit
	 * field adds at most one type and logs an error if its decoded bytes match none.
	 */
	public static Collection<BTLEService.Type> getServicesFromScanRecord(byte[] scanRecord) {
		Collection<BTLEService.Type> rVal = new HashSet<BTLEService.Type>();

		for (int p = 0; p < scanRecord.length; p++) {
			// signed byte: lengths above 127 end the parsing
			int fieldLength = scanRecord[p];

			if (fieldLength <= 0 || p + 1 >= scanRecord.length)
				break;

			AdvertisingDataType advertisingDataType = AdvertisingDataType.fromCode(scanRecord[p + 1]);

			int uuid = -1;

			if (advertisingDataType != null) {
				switch (advertisingDataType) {
				case INCOMPLETE_UUIDS_16:
				case COMPLETE_UUIDS_16:

					// Length, type 0x02 (0x03 for the complete list), then two bytes for each
					// listed UUID. Every UUID of the field is read.
					for (int q = p + 2; q + 1 <= p + fieldLength && q + 1 < scanRecord.length; q += 2) {
						// With fieldLength 5, the field spans p to p+5, so q takes p+2 and p+4 and
						// two UUIDs are read; an odd trailing byte is skipped.
						BTLEService.Type listedType = BTLEService.Type.fromCode(Convert.decode2Bytes(scanRecord[q], scanRecord[q + 1]));
						if (listedType != null) {
							rVal.add(listedType);
						}
					}
					break;

				case INCOMPLETE_UUIDS_128:
				case COMPLETE_UUIDS_128:

					// only the two bytes at offsets 14 and 15 are decoded
					if (p + 15 < scanRecord.length) {
						// These are the thirteenth and fourteenth bytes of the UUID data, which
						// begins at p+2.
						uuid = Convert.decode2Bytes(scanRecord[p + 14], scanRecord[p + 15]);
					}
					break;

				default:
					break;
				}
			}

			if (uuid != -1) {
				BTLEService.Type serviceType = BTLEService.Type.fromCode(uuid);

				if (serviceType != null) {
					rVal.add(serviceType);
				} else {
					logger.e("getServicesFromScanRecord unrecognized service uuid", uuid);
				}
			}

			// With the loop's p++, this skips the length byte and its fieldLength bytes: a field
			// of length 3 at p=0 puts the next length byte at p=4.
			p += fieldLength;
		}

		return rVal;
	}

	/**
	 * Heart rate wins over speed/cadence, then power, then display; otherwise the result is NONE.
	 */
	public static HardwareConnectorTypes.SensorType getSensorTypeFromScanRecord(byte[] scanRecord) {
		HardwareConnectorTypes.SensorType ret;

		Collection<BTLEService.Type> sensorTypes = getServicesFromScanRecord(scanRecord);

		if (sensorTypes.contains(BTLEService.Type.HEARTRATE)) {
			ret = HardwareConnectorTypes.SensorType.HEARTRATE;
		} else if (sensorTypes.contains(BTLEService.Type.CYC_SPEED_CADENCE)) {
			ret = HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
		} else if (sensorTypes.contains(BTLEService.Type.CYC_POWER_METER)) {
			ret = HardwareConnectorTypes.SensorType.BIKE_POWER;
		} else if (sensorTypes.contains(BTLEService.Type.DISPLAY)) {
			ret = HardwareConnectorTypes.SensorType.DISPLAY;
		} else {
			StringBuilder sb = new StringBuilder();

			for (BTLEService.Type sensorType : sensorTypes) {
				sb.append(sensorType).append(" ");
			}

			logger.e("getSensorTypeFromScanRecord unusable service types", sb.toString());
			ret = HardwareConnectorTypes.SensorType.NONE;
		}

		return ret;
	}
}
