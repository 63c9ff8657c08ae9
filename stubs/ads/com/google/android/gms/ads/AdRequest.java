package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request, which can't be had here: only the members that
 * MainActivity calls. The test devices it is given go nowhere.
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {
		/**
		 * Drops the device, while the ads SDK has that device receive test ads.
		 */
		public Builder addTestDevice(String device) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
