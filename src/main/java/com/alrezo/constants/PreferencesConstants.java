/*
 * Holds two string constants: a preferences name and a logged-in key.
 */
package com.alrezo.constants;

public class PreferencesConstants {
	
	public static final String PREF_NAME = "ClockitPreferences";
	public static final String LOGGED_IN = "com.clockit.eq.loggedIn";
}
