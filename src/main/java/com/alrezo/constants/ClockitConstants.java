/*
 * Declares an empty class with no fields or methods.
 */
package com.alrezo.constants;

public class ClockitConstants {
}
