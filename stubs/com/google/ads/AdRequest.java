/*
 * Stand-in for the old ad SDK, which no registry serves: a request that only keeps what it is
 * given. No ad is ever fetched.
 */
package com.google.ads;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	final Set<String> testDevices = new HashSet<String>();
	Map<String, Object> extras;

	public void addTestDevice(String device) {
		testDevices.add(device);
	}

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}
}
