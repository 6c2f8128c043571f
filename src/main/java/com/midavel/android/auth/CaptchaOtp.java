package com.midavel.android.auth;

/**
 * What a login needs beyond login and password: a one-time password, or the answer to a captcha.
 */
public class CaptchaOtp {
	public boolean otp;
	public boolean captcha;
	/** The captcha's id on the portal. */
	public String captchaCode = "";
	/**
	 * The user's answer to the captcha; empty until there is one.
	 */
	private String captchaUserValue = "";

	public String getCaptchaUserValue() {
		return captchaUserValue;
	}
}
