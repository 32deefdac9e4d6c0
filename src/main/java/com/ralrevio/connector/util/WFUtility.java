package com.ralrevio.connector.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class WFUtility {
	
	private static final Logger logger = new Logger(WFUtility.class);

	public static final double FEET_PER_METER = 3.2808399;
	public static final double METERS_PER_MILE = 1609.344; 	
	public static final double MILES_PER_KILOMETER = .621371192;
	public static final float POUNDS_PER_KILOGRAM = 2.20462F;
	public static final float KILOGRAMS_PER_POUND = .453592F;
	public static final float METERS_PER_SECOND_TO_KM_PER_HOUR = 3.6F;

	public static double metersToMiles(double meters) {
		return meters * ( 1 /  METERS_PER_MILE);
	}
	
	public static double metersToFeet(double meters) {
		return meters * FEET_PER_METER;
	}
	
	public static double kilometersToMiles(double km) {
		return km * MILES_PER_KILOMETER;
	}
	
	public static float kilogramsToPounds(float kg) {
		return kg * POUNDS_PER_KILOGRAM;
	}
	
	public static float poundsToKilograms(float pounds) {
		return pounds * KILOGRAMS_PER_POUND;
	}

	/**
	 * byte value converting to unsigned short
	 * 
	 * @param val
	 * @return
	 */
	public static short UCHAR(final byte val) {
		// Masks off sign extension: (byte) 0xF0, which is -16, becomes 240.
		return (short)(val & 0xFF);
	}

	public static short UCHAR(final short val) {
		// Keeps only the low byte: 0x1234 gives 0x34.
		return (short)(val & 0xFF);
	}

	/**
	 * USHORT to int
	 * 
	 * @param s
	 * @return
	 */
	public static int USHORT(final short s) {
		return s & 0xFFFF;
	}

	public static int USHORT(final int i) {
		// Keeps the low 16 bits, so a negative difference wraps to a positive count: -32 gives
		// 65504.
		return i & 0xFFFF;
	}

	public static int USHORT(final byte b) {
		int i = b;
		i &= 0xFF;
		return i;
	}
	
	public static long ULONG(int integer) {
		long i = integer ;
		// The long mask undoes sign extension: -1 becomes 4294967295.
		i &= 0xFFFFFFFFL;
		return i;
	}
	
	public static long ULONG(byte b) {
		long i = b;
		i &= 0xFF;
		return i;
	}
	
	public static int UBYTE(byte val) {
		return (val & 0xFF);
	}

	public static int UINT(byte value) {
		return (0xFF & value);
	}

	public static byte USHORT_LSB(final short ushort) {
		return (byte)(ushort & 0xFF);
	}

	public static byte USHORT_MSB(final short ushort) {
		// >> is arithmetic, but the mask keeps only bits 8 to 15: (short) 0xABCD gives 0xAB.
		return (byte)((ushort >> 8) & 0xFF);
	}

	public static short MAKE_USHORT(final byte ucLSB, final byte ucMSB) {
		// The LSB is masked against sign extension and the MSB is shifted into bits 8 to 15: LSB
		// 0x34 and MSB 0x12 give 0x1234.
		return (short)((ucLSB&0xFF)|(ucMSB<<8&0xFF00));
	}

	/**
	 * Convert Hex Char value to integer
	 *  
	 * @param c character from 0 - F or 0x0 - 0xF
	 * @return Converted integer value
	 */
	public static int toInt(char c) {
		int ret = 0;

		if (c >= '0' && c <= '9') {
			ret = c - '0';
		}
		else if (c >= 'a' && c <= 'f') {
			ret = c - 'a' + 10;
		}
		else if (c >= 'A' && c <= 'F') {
			ret = c - 'A' + 10;
		}
		else {
			logger.d("char to int logic is WRONG");
		}

		return ret;
	}
	
	public static int getUuidPrefix(UUID uuid) {
		return getUuidPrefix(uuid.toString());
	}
	
	public static int getUuidPrefix(String uuid) {
		// Characters 4 to 7 of the canonical string are the 16-bit short ID: "0000abcd-..." gives
		// 0xabcd.
		return Integer.parseInt(uuid.substring(4, 8),16);
	}
	
	public static String getUuidPrefixString(UUID uuid) {
		return getUuidPrefixString(uuid.toString());
	}
	
	public static String getUuidPrefixString(String uuid) {
		return uuid.substring(4, 8);
	}
	

	/**
	 * Convert byte value line to conventional Hex string
	 * 
	 * @param bytes or byte array 
	 * @return Return Hex String
	 */
	public static String getHexString(byte[] data) {
		// null input gives an empty string.
		if(data == null) 
			return "";
		
		StringBuffer sb = new StringBuffer();
		for (int i=0;i<data.length;i++) {
			// an extra space every 8 bytes
			if(i > 0){
				sb.append(" "); //else formats on one long line
				if(i%8 == 0){
					sb.append(" "); //else formats on one long line
				}
			}

			sb.append(String.format("%02X", (data[i] & 0xff)));
		}
		return sb.toString();
	}

	
	public static UUID uuidFromPrefix(String nPrefix) {
		// The text is parsed as hex: "abcd" gives 0xabcd.
		return uuidFromPrefix(Integer.parseInt(nPrefix, 16));
	}
	
	public static UUID uuidFromPrefix(int nPrefix) {
		return UUID.fromString(toUuid128StringFormat(nPrefix));
	}
	
	public static String[] parcelUuidsToStringArray(ParcelUuid[] parcelUuidList) {
		// A null list gives an empty array.
		if(parcelUuidList == null) {
			return new String[0];
		}
		
		String[] stringUuidList = new String[parcelUuidList.length];
		
		for(int i = 0; i < parcelUuidList.length; i++) {
			stringUuidList[i] = parcelUuidList[i].toString();
		}
		
		return stringUuidList;
	}
	
	public static String toUuid128StringFormat(int prefix) {
		// Four lowercase hex digits with leading zeros, so any 16-bit prefix gives a 36-character
		// UUID.
		return "0000" + String.format("%04x", prefix) +"-0000-1000-8000-00805f9b34fb";
	}
	
	public static String toUuid16StringFormat(int prefix) {
		return String.format("%04x", prefix);
	}

	/**
	 * Returns the value of the specified bits section
	 * @param data the data
	 * @param iSize - # of bits
	 * @param iOffset - start bit offset
	 * @return The value of the bits ( as long integer)
	 */
	public static long getBitValue(final byte[] data,int iSize, int iOffset) { 

		long iBytesOut = 0;
		int n = iOffset/8;  //start byte offset
		// Counts from the start byte and rounds up: 12 bits at bit offset 4 need 2 bytes.
		int nBytesNeeded = (iOffset % 8 + iSize + 7) / 8; // # of bytes to read

		/* Grab everything up to the current offset */
		int bitPosition = n*8; 
		int wBitMask = 1;

		for(int i = n; i < (n+nBytesNeeded); i++) {
			int nData = data[i];	// 1 byte of data to mask
			// loop through each bit and mask
			for (wBitMask = 1; wBitMask < 256; wBitMask <<= 1) {
				if(bitPosition >= iOffset && bitPosition < iOffset + iSize) {
					iBytesOut += ((long)(nData & wBitMask) << (8*(i-n))) >> (iOffset % 8); // assume no rollover
				}
				bitPosition++;
			}
		}

		return iBytesOut;
	} 

	/**
	 * Get Characteristic of the service by UUID prefix
	 * @param service the service to search
	 * @param prefix the 16 bit UUID prefix
	 * @return BluetoothGattCharacteristic or null
	 */
	public static BluetoothGattCharacteristic getCharacteristicFromServiceByPrefix(BluetoothGattService service, int prefix) {
		List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
		for(BluetoothGattCharacteristic characteristic : characteristics) {
			// Matches on the 16-bit short ID only; the first match wins, and null is returned if
			// none matches.
			if (isUUIDPrefixMatch(WFUtility.getUuidPrefixString(characteristic.getUuid().toString()), prefix))
				return characteristic;
		}

		return null;
	}
	
	/**
	 * Converts byte array to hex java char format to short array to be manipulated in int format
	 * @param startArray Bytes be converted
	 * @return
	 */
	
	public static short[] byteToShortArray(byte[] startArray)
	{
		// The bytes are read as hex text, two characters per value: "1aff" gives {0x1a, 0xff}.
		// This needs an even number of hex digits.
		char[] inputArray = new String(startArray).toCharArray();
		short[] outputArray = new short[inputArray.length / 2];
		
		for(int i = 0, idx = 0; i < inputArray.length; idx++)
		{
			outputArray[idx] = (short)(hexCharToInt(inputArray[i++]) * 16 + hexCharToInt(inputArray[i++]));
		}
		
		return outputArray;
	}
	
	/**
	 * Helper function to get integer out of the Hex String  
	 * @param ch
	 * @return
	 */
	private static int hexCharToInt(char ch) {
		
		int ret = 0;
		
		if (ch >= '0' && ch <= '9') {
			ret = ch - '0';
		}
		else if (ch >= 'a' && ch <= 'f') {
			ret = ch - 'a' + 10;
		}
		else if (ch >= 'A' && ch <= 'F') {
			ret = ch - 'A' + 10;
		}
		else {
			logger.d("char to int logic is WRONG");
		}
		
		return ret;
	}


	/**
	 * Reads a 2-bytes Little Endian value from the characteristics data; 0 if the data is too short.
	 * 
	 * @param btChar
	 * @param startOffset
	 * @return
	 */
	public static int getCharacteristicShort(BluetoothGattCharacteristic btChar, final int startOffset) {
		return getCharacteristicShort(btChar, startOffset, 0x00);
	}
	
	/**
	 * Reads a 2-bytes Little Endian value from the characteristics data; 0 if the data is too short.
	 * 
	 * @param btChar
	 * @param startOffset
	 * @param extraOffset
	 * @return
	 */
	public static int getCharacteristicShort(BluetoothGattCharacteristic btChar, final int startOffset, final int extraOffset) {
		final int totalOffset = startOffset + extraOffset;
		byte data[] = btChar.getValue();
		int value = 0x00;
		// little endian
		if (data.length > totalOffset + 1) {
			value = btChar.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, totalOffset);
		}
		return value;
	}
	

	/** is provided UUID is matching with the class level UUID in partial form
	 * @param inPrefix
	 * @return true if prefix match is found or false otherwise 
	 */
	 
	public static boolean isUUIDPrefixMatch(String uuidSubString, final int inPrefix) {
		String prefix = String.format("%04x", inPrefix);
		// The generated hex keeps its leading zeros, so it compares with a four-character
		// substring; case is ignored.
		if (uuidSubString.equalsIgnoreCase(prefix)) 
			return true;

		return false;
	}

	/**
	 * Downloads file and saves in to specified path, returns true/false on the base of status of the operation
	 * 
	 * @param url The http url for file to be downloaded
	 * @param path where the file to be saved
	 * @return downloading status , True of false
	 */
	public static boolean downloadSync(String url, String path) {
		// Any status other than 200 still creates or truncates the file at path, leaves it empty
		// and returns false; an exception also returns false.
		logger.d("download",url,path);
		boolean status = false;
		try {
			HttpGet get = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode(); 
			FileOutputStream f = new FileOutputStream(path);
			try {
				if(statusCode==200) {
					response.getEntity().writeTo(f);
					status = true;
				}
			} finally {
				f.close();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}  
		return status; 
	}

	/**
	 * The body is returned for any status code, with each line ended by '\n'. An empty body gives
	 * "", and an exception gives null.
	 */
	public static String downloadSync(String url) {

		String message = "";
		HttpClient httpclient = new DefaultHttpClient();

		// Execute HTTP Get Request
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			final InputStream instream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				message += line + '\n';
			}

			instream.close();

			return message;
		} 
		catch (Exception e) {
			logger.e("Error getting HTTP response (" + url + "):" + e);
		}

		return null;
	}
	

	/**merge new byte array into old byte array with Bit or logic.*/
	public static byte[]  mergeByteArray(byte[] oldarray, byte[] newarray) {
		// The result takes the longer length; overlapping bytes are OR-ed and the longer array
		// supplies the tail: {0x01, 0x02} and {0x10} give {0x11, 0x02}.
		int maxlen = Math.max(oldarray.length, newarray.length);
		byte[] result = new byte[maxlen];
		for (int i= 0; i< oldarray.length; i++) {
			result[i] = oldarray[i];
			if (i+1 <= newarray.length) {
				result[i] |= newarray[i];
			} 
		}
		for (int i = oldarray.length; i < newarray.length; i++) {
			result[i] = newarray[i];
		}
		return result;
	}
	
	public static String byteArrayToHexString(byte[] array) {
	    // Lowercase with no separators, unlike getHexString: {0x0A, (byte) 0xFF} gives "0aff".
	    StringBuilder buf = new StringBuilder();
	    // Iterate
	    for(byte b : array) {
	        // mask to the unsigned byte value
	        buf.append(String.format("%02x", b&0xff));
	    }
	    return buf.toString();
	}


	/**
	 * Return true or false
	 * @param boolean flag
	 * @return
	 */
	public static String printBoolean(boolean flag) {
		return flag ? "true" : "false";
	}
	
	
	/**
	 * Return the total calories burned by running. 
	 * 
	 * @param activityTimeSeconds activity tiem in seconds 
	 * @param activityWeightLBS seconds weight in pound 
	 * @param activitySpeedMPH speed in miles in hour
	 * 
	 * @return Calories burned
	 */
	public static double getCaloriesRunning(int activityTimeSeconds, short activityWeightLBS, float activitySpeedMPH) {
	  
	  // mph × 1609.344 / 1000 is km/h, the figure the bands below test: 6 mph gives about 9.66.
	  final float speedKmPerHour = (float) ((activitySpeedMPH * WFUtility.METERS_PER_MILE) / 1000); // speed in km/h
	  // Kilograms, truncated to short: 150 lb gives 68.
	  short weight = (short) ((activityWeightLBS / 2.20462262));  // body weight
	  
	  
	  //temporary variable for intermediate coefficient calculation    
	  float runningSpeedConstant=0;    
	    
	  /* Calculating intermediate coefficient constant for running speed from considered 6 categories*/   
	  if(speedKmPerHour<2)  // for running speed less than 2 km/h  
	    { runningSpeedConstant=0.01F; }  
	  else if(speedKmPerHour>=2 && speedKmPerHour <4)  // for running speed 2-4 ? km/h  
	    { runningSpeedConstant=0.04F; }  
	  else if(speedKmPerHour >=4 && speedKmPerHour <6)  // for running speed 4-6 ? km/h  
	    { runningSpeedConstant=0.079F; }  
	  else if(speedKmPerHour >=6 && speedKmPerHour <10)  // for running speed 6-10 km/h  
	    { runningSpeedConstant=0.079F; }  
	  else if(speedKmPerHour >=10 && speedKmPerHour <12)  // for running speed 10-12 km/h  
	    { runningSpeedConstant=0.1F; }  
	  else if(speedKmPerHour >=12)  // for running speed greater than 12 km/h  
	    { runningSpeedConstant=0.13F; }  
	        
	  // Minutes × band constant × weight: 30 min at 0.079 with weight 68 gives about 161.2.
	  double calories = (activityTimeSeconds / 60.0) * runningSpeedConstant * weight;
	  
	  return calories;
	}
	
	
	/**
	 * Get Energy expanded in cycling using power and time 
	 * 
	 * @param activityTimeSeconds
	 * @return calories burned
	 */
	public static float  getCaloriesCyclingFromPower(int activityTimeSeconds, float averagePowerWatts) {
	    
	  // Seconds × watts is joules, and dividing by 1000 gives kJ: 3600 s at 200 W gives 720.
	  float calories = (activityTimeSeconds * averagePowerWatts) / 1000;
	  return calories;
	}

	public static float getCaloriesCyclingFromSpeed(int activityTimeSeconds, float avgSpeedMPH) {
	    
	  // 20 mph gives about 8.94 m/s.
	  final float speed =  0.44704f * avgSpeedMPH;// speed in m/s
	  // 0.2581·v³ + 3.509·v, divided by 69.78, is a per-minute rate; 8.94 m/s gives about 3.09, so
	  // 60 min gives about 185.6.
	  final float powerWatts = (speed * (0.2581f * speed * speed)) + (3.509f * speed);
	  final float caloriesPerMinute = powerWatts  / 69.78f;
	  float calories = caloriesPerMinute * (activityTimeSeconds / 60.0f);
	  
	  return calories;
	}
}
