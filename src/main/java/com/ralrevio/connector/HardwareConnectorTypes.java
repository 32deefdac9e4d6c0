package com.ralrevio.connector;

import java.util.Locale;

public class HardwareConnectorTypes {

	// -------------- Miscellaneous Limits =
	public static final int MAX_USHORT = 65535; // Maximum value for a uint16_t
	/**
	 * A short is used because 255 does not fit in Java's signed byte.
	 */
	public static final short MAX_UCHAR = 255; // Maximum value for a uint8_t
	/**
	 * Java's long is signed, so this constant reads as -1 in ordinary comparisons and arithmetic.
	 */
	public static final long MAX_ULONG = -1L; // All bits set, the maximum value of an unsigned 64-bit value

	// -------------- SensorType =

	public enum NetworkType {
		/**
		 * For discovery, isDiscovering and stopDiscovery this means both networks. Connection and
		 * state calls reject it.
		 */
		UNSPECIFIED,

		/** A Bluetooth LE connection */
		BTLE,

		/** An ANT+ connection */
		ANT
	}

	/**
	 * A simple identifier of a specific sensor
	 */
	public enum SensorSubType {
		UNSPECIFIED,

		BIKE_POWER_KICKR,

		BIKE_POWER_STAGE_ONE,

		BIKE_POWER_IN_RIDE,

		HEARTRATE_BLUEHRV2,

		DISPLAY_RFLKT,

		DISPLAY_ECHO,

		HEARTRATE_TICKR,

		HEARTRATE_TICKR_X,

		DISPLAY_CASIO_TYPE1,

		;

		// -------------

		public static SensorSubType fromDeviceName(String deviceName) {
			// A null or unmatched name gives UNSPECIFIED. Matching is a case-insensitive substring
			// test, and the first match in this order wins, so "Echo TICKR" gives DISPLAY_ECHO.
			if (deviceName != null) {
				if (containsIgnoreCase(deviceName, "Wahoo KICKR")
						|| containsIgnoreCase(deviceName, "Effekt v0.1")) {
					return BIKE_POWER_KICKR;
				}

				if (containsIgnoreCase(deviceName, "stages_power_meter")) {
					return BIKE_POWER_STAGE_ONE;
				}

				if (containsIgnoreCase(deviceName, "InRide")) {
					return BIKE_POWER_IN_RIDE;
				}

				if (containsIgnoreCase(deviceName, "RFLKT")) {
					return DISPLAY_RFLKT;
				}

				if (containsIgnoreCase(deviceName, "Echo")) {
					return DISPLAY_ECHO;
				}

				// the more specific name must be checked first
				if (containsIgnoreCase(deviceName, "TICKR X")) {
					return HEARTRATE_TICKR_X;
				}

				if (containsIgnoreCase(deviceName, "TICKR")) {
					return HEARTRATE_TICKR;
				}

				if (containsIgnoreCase(deviceName, "CASIO STB-1000")) {
					return DISPLAY_CASIO_TYPE1;
				}

			}

			return UNSPECIFIED;
		}

		private static boolean containsIgnoreCase(String inputString, String searchFor) {
			// Locale.US keeps lowercasing independent of the device language, so letters like "I"
			// map to "i" everywhere.
			final String inputStringLC = inputString.toLowerCase(Locale.US);
			final String searchForLC = searchFor.toLowerCase(Locale.US);
			return inputStringLC.contains(searchForLC);
		}

	}

	/**
	 * A type of sensor
	 */
	public enum SensorType {
		NONE,

		BIKE_POWER,

		BIKE_SPEED,

		BIKE_CADENCE,

		BIKE_SPEED_CADENCE,

		FOOTPOD,

		HEARTRATE,

		WEIGHT_SCALE,

		/**
		 * ANT-FS device
		 */
		ANT_FS,

		LOCATION,

		CALORIMETER,

		GEO_CACHE,

		FITNESS_EQUIPMENT,

		AUDIO_CONTROL,

		MULTISPORT_SPEED_DISTANCE,

		SUUNTO_HEARTRATE,

		EBIKE,

		DISPLAY,

		BTLE_FIRMWARE_UPDATE;

	}

	public enum BikePowerType {
		BIKE_POWER_TYPE_UNIDENTIFIED, // unidentified power sensor
		BIKE_POWER_TYPE_POWER_ONLY, // a power sensor that measures only power
		BIKE_POWER_TYPE_CRANK_TORQUE, // a power sensor that measures crank torque
		BIKE_POWER_TYPE_WHEEL_TORQUE, // a power sensor that measures torque at the wheel
		BIKE_POWER_TYPE_CTF, // a CTF power sensor
		BIKE_POWER_TYPE_BTLE, // a BTLE power sensor
	}

	public static class BTLECharacteristicProperty {
		public static final byte CHARACTERISTIC_UPDATE_NOTIFY = (byte) 0x1;
		public static final byte CHARACTERISTIC_UPDATE_INDICATE = (byte) 0x2;
		/**
		 * 0xff cast to byte is -1.
		 */
		public static final byte CHARACTERISTIC_UPDATE_NONE = (byte) 0xff;
	}

	public static class PlaceholderUUID {

		public static final byte SERVICE_PLACEHOLDER_0 = 0;
		public static final byte SERVICE_PLACEHOLDER_1 = 1;
		public static final byte SERVICE_PLACEHOLDER_2 = 2;
		public static final byte SERVICE_PLACEHOLDER_3 = 3;

		public static final byte CHARACTERISTIC_PLACEHOLDER_0 = 0;
		public static final byte CHARACTERISTIC_PLACEHOLDER_1 = 1;
		public static final byte CHARACTERISTIC_PLACEHOLDER_2 = 2;
		public static final byte CHARACTERISTIC_PLACEHOLDER_3 = 3;

	}

	/** Check for complete and prefix uuid match : using either string or int prefix */
	public static boolean isFullOrPrefixUUIDMatch(String checkUUID, int prefixUUID) {
		// Four lowercase hex digits with leading zeros: 0x1234 gives "1234" and 0x0123 gives
		// "0123". Case does not matter for the comparison below.
		String checkPrefix = String.format("%04x", prefixUUID);
		return isFullOrPrefixUUIDMatch(checkUUID, checkPrefix);
	}

	public static boolean isFullOrPrefixUUIDMatch(String checkUUID, String prefix) {
		// Matches either the bare prefix string or its expansion into the full template UUID,
		// ignoring case.
		return checkUUID.equalsIgnoreCase(prefix) || checkUUID.equalsIgnoreCase(expandUuidPrefix(prefix));
	}

	private static String expandUuidPrefix(String prefixUUID) {
		// The prefix is spliced into the template, so "1234" becomes
		// "A0261234-0A7D-4AB3-97FA-F1500F9FEB8B". replaceAll treats '$' and '\' in the prefix as
		// special, and hex digits contain neither.
		return "A026xxxx-0A7D-4AB3-97FA-F1500F9FEB8B".replaceAll("xxxx", prefixUUID);
	}

}
