/* Stand-in for the AdMob SDK's ad request; the ad service that answers it is not rebuilt. */
package com.google.ads;

public class AdRequest {

	public enum Gender { FEMALE }

	public enum ErrorCode { NO_FILL }

	public void setGender(Gender gender) {
	}

	public void addTestDevice(String deviceId) {
	}
}
