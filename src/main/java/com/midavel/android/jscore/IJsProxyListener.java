package com.midavel.android.jscore;

/**
 * Told of what a native proxy of a script object does. The proxies here report through the
 * script object itself, so it has nothing of its own yet.
 */
public interface IJsProxyListener {
}
