package com.cyvivik.feedget;

/**
 * Common information every component of the library gives: its version and a debug switch.
 */
public interface KTIComponentInfos {

	/**
	 * Returns the component name, version and date.
	 */
	public String componentVersion();

	/**
	 * Turns the component's debug output on or off.
	 */
	public void setDebugMode(boolean debugMode);
}
