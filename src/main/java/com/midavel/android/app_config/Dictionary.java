package com.midavel.android.app_config;

import java.util.HashMap;

/**
 * A settings field whose keys come from the settings themselves: every parameter under the
 * field's id is one entry.
 */
public class Dictionary<V> extends HashMap<String, V> {
}
