package com.midavel.android.accounts;

import com.midavel.android.Utils;

import java.net.URL;
import java.util.Objects;

/**
 * A login on a portal. Two accounts are the same account when server and login match.
 */
public class UserAccount {
	public URL serverUrl;
	public String login;
	public String password;
	public String pushNotificationId;
	public URL avatarUrl;

	/**
	 * Every field starts null.
	 */
	public UserAccount() {
	}

	public UserAccount(URL serverUrl, String login, String password) {
		this.serverUrl = serverUrl;
		this.login = login;
		this.password = password;
	}

	/**
	 * The portal's login entry point.
	 */
	public URL getAuthorizationUrl() {
		return Utils.appendUrlPath(serverUrl, Utils.getCheckoutUrlPath());
	}

	/**
	 * The server's host, with the port when it is not the protocol's default.
	 */
	public String getServerWithPort() {
		// The host alone on the default port, otherwise host, a colon and the port.
		return serverUrl.getHost() + Utils.formatPortIfNotDefault(serverUrl, ":%s");
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UserAccount)) {
			return false;
		}
		UserAccount account = (UserAccount) other;
		// The URLs are compared as text, because URL.equals may resolve host names. Two null
		// servers both read "null" and match.
		return Objects.equals(String.valueOf(serverUrl), String.valueOf(account.serverUrl)) && Objects.equals(login, account.login);
	}

	@Override
	public int hashCode() {
		// Hashes the same text that equals compares, so equal accounts hash alike.
		return Objects.hash(String.valueOf(serverUrl), login);
	}
}
