/*
 * Holds a compile-time flag that turns logging on for the app.
 */
package com.seltavia.android;

public class Settings {
	public static final boolean LOG_ENABLED = true;
}
