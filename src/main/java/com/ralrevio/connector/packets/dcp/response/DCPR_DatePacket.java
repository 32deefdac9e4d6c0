/*
 * Converts between a Calendar and a wire format of seconds since the start of 2001 in UTC plus the
 * time zone's raw offset in seconds. The constructor rebuilds a Calendar from a reply,
 * encodeSetRequest produces the matching request, and both shift between the 1970 and 2001 epochs
 * using calculateOffsetBetween1970And2001.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.connector.util.Convert;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DCPR_DatePacket extends DCPR_Packet {

    private final Calendar date;

    public DCPR_DatePacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_DatePacket, rspCode);
        if (successfull()) {
            // Reply bytes 3 to 6 hold the seconds and bytes 7 to 10 the offset, so the payload
            // needs at least 11 bytes; multiplying by 1000L keeps the product in long.
            long timeMillis = 1000L * Convert.decode4Bytes(pData[3], pData[4], pData[5], pData[6]);
            long offsetMillis = 1000L * Convert.decode4Bytes(pData[7], pData[8], pData[9], pData[10]);

            TimeZone timeZone = TimeZone.getDefault();
            timeZone.setRawOffset((int) offsetMillis);

            this.date = Calendar.getInstance(timeZone);
            // Adding the epoch gap turns seconds since 2001 into Unix time, so a value of 60
            // becomes 60000 + 978307200000 = 978307260000 ms.
            this.date.setTimeInMillis(timeMillis + calculateOffsetBetween1970And2001());
        } else {
            this.date = null;
        }
    }

    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Computes 31 years, 8 of them leap years, in UTC: 11323 days, or 978307200000 ms, whatever
     * the default time zone.
     */
    public static long calculateOffsetBetween1970And2001() {
        GregorianCalendar date2001 = new GregorianCalendar(2001, Calendar.FEBRUARY, 1);
        GregorianCalendar date1970 = new GregorianCalendar(1970, Calendar.FEBRUARY, 1);
        // No time is computed from the fields set above before this, so they are read in UTC.
        date2001.setTimeZone(TimeZone.getTimeZone("UTC"));
        date1970.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date2001.getTimeInMillis() - date1970.getTimeInMillis();
    }

    public static byte[] encodeGetRequest() {
        return new byte[] {
                DCP_OpCode.GET_DATE.getCode(),
        };
    }

    public static byte[] encodeSetRequest(Calendar date) {
        long offset = calculateOffsetBetween1970And2001();
        // Integer division truncates toward zero; 978307260000 ms gives 60 seconds, written least
        // significant byte first as 0x3C 0x00 0x00 0x00.
        long dateSeconds = (date.getTimeInMillis() - offset) / 1000L;
        // getRawOffset leaves out daylight saving; an offset of +3600000 ms gives 3600, written as
        // 0x10 0x0E 0x00 0x00.
        long timeZoneOffsetSeconds = date.getTimeZone().getRawOffset() / 1000L;

        return new byte[] {
                DCP_OpCode.SET_DATE.getCode(),

                (byte) 0x00,

                (byte) dateSeconds,
                (byte) (dateSeconds >> 8),
                (byte) (dateSeconds >> 16),
                (byte) (dateSeconds >> 24),

                (byte) timeZoneOffsetSeconds,
                (byte) (timeZoneOffsetSeconds >> 8),
                (byte) (timeZoneOffsetSeconds >> 16),
                (byte) (timeZoneOffsetSeconds >> 24),
        };
    }
}
