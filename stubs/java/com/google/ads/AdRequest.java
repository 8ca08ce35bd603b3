/*
 * Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: an ad service is
 * not rebuilt here. Only the members the project calls; it keeps what the caller sets.
 */
package com.google.ads;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	public enum Gender { UNKNOWN, MALE, FEMALE }

	Calendar birthday;
	Gender gender = Gender.UNKNOWN;
	final List<String> testDevices = new ArrayList<String>();

	public void setBirthday(Calendar birthday) {
		this.birthday = birthday;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void addTestDevice(String deviceId) {
		testDevices.add(deviceId);
	}
}
