package com.midavel.android.plugin;

/**
 * How a request to the portal ended.
 */
public enum RequestState {
	/**
	 * Declaration order fixes ordinal(), so a constant added in the middle shifts every constant
	 * after it.
	 */
	None,
	Success,
	StatusFail,
	NotPortal,
	NotAuthData,
	NoConnection,
	NotExecutedRequest,
	UntrustedCertificate,
	UriFormatNotSupported
}
