/*
 * Holds shared string constants: server addresses, preference keys under the com.clockit.eq.
 * prefix, the two HTTP header names for user id and session token, and filter names.
 */
package com.alrezo.utility;

public class Constants {

	/**
	 * The backend's address comes from the system property alrezo.server (e.g.
	 * http://127.0.0.1:8080), read once when this class loads.
	 */
	public static final String HOST_ADDRESS = System.getProperty("alrezo.server", "https://app.timing-service.example") + "/api/v1";
    /**
     * Same property and default as HOST_ADDRESS but without the /api/v1 suffix.
     */
    public static final String SERVLET_ADDRESS = System.getProperty("alrezo.server", "https://app.timing-service.example");

    /**
     * Login-state keys use this prefix; CacheUtils stores responses under its own, so clearing one
     * set leaves the other.
     */
    public static final String PROPERTY_PREFIX = "com.clockit.eq.";
	public static final String PROPERTY_SESSION_STARTED = PROPERTY_PREFIX+"sessionStarted";
	public static final String PROPERTY_SESSION_TOKEN = PROPERTY_PREFIX+"sessionToken";
	public static final String PROPERTY_USER_ID = PROPERTY_PREFIX+"userId";
	public static final String PROPERTY_ACTIVE_USER = PROPERTY_PREFIX+"user";
	
	public static final String HEADER_USER_ID = "X-ClockitUserId";
	public static final String HEADER_SESSION_TOKEN = "X-ClockitSessionToken";
	
	public static final String PROPERTY_WAHOO_CONNECTION = PROPERTY_PREFIX+"wahooConnection";
	
	public static final String FILTER_SESSION_ACTIVITY_SPLIT_TIMES = "SessionActivitySplitTimes";
	public static final String FILTER_SESSION_ACTIVITY_DATA = "SessionActivityData";
	public static final String FILTER_SESSION_ACTIVITY_SESSION_VALID = "SessionActivitySessionValid";
	
	public static final String FILTER_NEW_SESSION_STEP_1_ACTIVITY = "NewSessionStep1Activity";
	
	public static final String APP_VERSION = "1";

}
