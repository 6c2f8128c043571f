package com.midavel.android.jscore;

/**
 * The native side of a script's XMLHttpRequest.
 */
public interface IJsAjaxProxy {
	void setListener(IJsProxyListener listener);

	/**
	 * Called before setRequestHeader and send, as with XMLHttpRequest.
	 */
	void open(String method, String url);

	void setRequestHeader(String key, String value);

	void send(Object data);

	void abort();
}
