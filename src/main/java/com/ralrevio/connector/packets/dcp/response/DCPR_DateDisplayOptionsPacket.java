/*
 * Carries date and time display settings: replies to get- and set-date-display-options are decoded
 * into four enums, and the set request is built from the same enums. Each enum pairs a constant
 * with its wire byte, plus a SparseArray filled at class load that turns a received byte back into
 * a constant. The reply holds the four values at offsets 2 to 5, after the op code and response
 * code, while the set request places them at 1 to 4, right after the op code.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.connector.util.Convert;

public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

    // Bytes encoding code
    private static final byte DATE_DISPLAY_OPTIONS_DATE_FORMAT_OFFSET = 2;
    private static final byte DATE_DISPLAY_OPTIONS_TIME_FORMAT_OFFSET = 3;
    private static final byte DATE_DISPLAY_OPTIONS_DAY_OF_WEEK_OFFSET = 4;
    private static final byte DATE_DISPLAY_OPTIONS_WATCH_FACE_STYLE_OFFSET = 5;

    private final DisplayDateFormat dateFormat;
    private final DisplayTimeFormat timeFormat;
    private final DisplayDayOfWeek startDayOfWeek;
    private final DisplayWatchFaceStyle watchfaceStyle;

    public DCPR_DateDisplayOptionsPacket(byte[] pData, ResponseCode rspCode) {
        super(Type.DCPR_DateDisplayOptionsPacket, rspCode);
        // Each fromCode returns null for a byte it does not list, so a successful reply can still
        // leave a field null, while a failed one leaves all four null.
        if (successfull()) {
            this.dateFormat = DisplayDateFormat.fromCode(Convert.decode1Byte(pData[DATE_DISPLAY_OPTIONS_DATE_FORMAT_OFFSET]));
            this.timeFormat = DisplayTimeFormat.fromCode(Convert.decode1Byte(pData[DATE_DISPLAY_OPTIONS_TIME_FORMAT_OFFSET]));
            this.startDayOfWeek = DisplayDayOfWeek.fromCode(Convert.decode1Byte(pData[DATE_DISPLAY_OPTIONS_DAY_OF_WEEK_OFFSET]));
            this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(Convert.decode1Byte(pData[DATE_DISPLAY_OPTIONS_WATCH_FACE_STYLE_OFFSET]));
        } else {
            this.dateFormat = null;
            this.timeFormat = null;
            this.startDayOfWeek = null;
            this.watchfaceStyle = null;
        }
    }

    public DisplayDateFormat getDateFormat() {
        return dateFormat;
    }

    public DisplayDayOfWeek getStartDayOfWeek() {
        return startDayOfWeek;
    }

    public DisplayTimeFormat getTimeFormat() {
        return timeFormat;
    }

    public DisplayWatchFaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @Override
    public String toString() {
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", startDayOfWeek=" + startDayOfWeek + ", timeFormat="
                + timeFormat + ", watchfaceStyle=" + watchfaceStyle + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeGetRequest() {
        return new byte[] {
                DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode(),
        };
    }

    /**
     * Every argument must be non-null because getCode is called on each; MM_DD_YYYY,
     * TWENTY_FOUR_HOUR, MONDAY and DIGITAL give the five bytes 0x0e, 0x01, 0x01, 0x01, 0x00.
     */
    public static byte[] encodeSetRequest(
            DisplayDateFormat dateFormat,
            DisplayTimeFormat timeFormat,
            DisplayDayOfWeek startDayOfWeek,
            DisplayWatchFaceStyle watchfaceStyle) {
        return new byte[] {
                DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(),
                dateFormat.getCode(),
                timeFormat.getCode(),
                startDayOfWeek.getCode(),
                watchfaceStyle.getCode(),
        };
    }

    public static enum DisplayDateFormat {
        //@formatter:off
        YYYY_MM_DD(0x00),
        MM_DD_YYYY(0x01),
        DD_MM_YYYY(0x02),
        DD_MM_YYYY_2(0x03),
        ;
        //@formatter:on

        private final byte code;

        /**
         * Declared ahead of the static block that fills it, so the map exists when that loop runs.
         */
        private static final SparseArray<DisplayDateFormat> codeMap = new SparseArray<DisplayDateFormat>();

        static {
            for (DisplayDateFormat f : DisplayDateFormat.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private DisplayDateFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * SparseArray.get without a default returns null for an absent key, so a byte such as 0x04
         * gives null.
         */
        public static DisplayDateFormat fromCode(int code) {
            return codeMap.get(code);
        }
    }

    public static enum DisplayTimeFormat {
        //@formatter:off
        TWELVE_HOUR(0x00),
        TWENTY_FOUR_HOUR(0x01),
        ;
        //@formatter:on

        private final byte code;

        private static final SparseArray<DisplayTimeFormat> codeMap = new SparseArray<DisplayTimeFormat>();

        static {
            for (DisplayTimeFormat f : DisplayTimeFormat.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private DisplayTimeFormat(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayTimeFormat fromCode(int code) {
            // Only 0x00 and 0x01 map to a constant; any other byte, such as 0x02, gives null.
            return codeMap.get(code);
        }
    }

    public static enum DisplayDayOfWeek {
        //@formatter:off
        SUNDAY(0x00),
        MONDAY(0x01),
        TUESDAY(0x02),
        WEDNESDAY(0x03),
        THURSDAY(0x04),
        FRIDAY(0x05),
        SATURDAY(0x06),
        ;
        //@formatter:on

        private final byte code;

        private static final SparseArray<DisplayDayOfWeek> codeMap = new SparseArray<DisplayDayOfWeek>();

        static {
            for (DisplayDayOfWeek f : DisplayDayOfWeek.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private DisplayDayOfWeek(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Codes run from 0x00 for SUNDAY to 0x06 for SATURDAY; 0x07 or higher gives null.
         */
        public static DisplayDayOfWeek fromCode(int code) {
            return codeMap.get(code);
        }
    }

    /**
     * Declaration order differs from the codes, with ANAGLOG first but coded 0x01, so ordinal()
     * cannot stand in for getCode().
     */
    public static enum DisplayWatchFaceStyle {
        //@formatter:off
        ANAGLOG(0x01),
        DIGITAL(0x00),
        ;
        //@formatter:on

        private final byte code;

        private static final SparseArray<DisplayWatchFaceStyle> codeMap = new SparseArray<DisplayWatchFaceStyle>();

        static {
            for (DisplayWatchFaceStyle f : DisplayWatchFaceStyle.values()) {
                codeMap.put(f.getCode(), f);
            }
        }

        private DisplayWatchFaceStyle(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public static DisplayWatchFaceStyle fromCode(int code) {
            return codeMap.get(code);
        }
    }
}
