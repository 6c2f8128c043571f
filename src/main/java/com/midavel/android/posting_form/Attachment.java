package com.midavel.android.posting_form;

import android.net.Uri;

import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file attached to a post: a file of the portal's disk, {"ID", "NAME", "URL"}, with
 * "objectId" once the post holds it, or a file of the device to upload.
 */
public class Attachment {
	public final Option<String> id;
	public final Option<String> objectId;
	public final String filename;
	public final JSONObject json;

	public Attachment(JSONObject json) {
		this.json = json;
		// The upper-case key wins; "id" is read only when "ID" is absent.
		this.id = JsonUtils.optString(json, "ID").orElse(JsonUtils.optString(json, "id"));
		this.objectId = JsonUtils.optString(json, "objectId");
		// The same order applies to the name; with neither key the filename is "".
		this.filename = json.optString("NAME", json.optString("name", ""));
	}

	/**
	 * A file of the device, which the page uploads: {"localUri", "name"}.
	 */
	public static Attachment local(Uri uri) {
		try {
			// When the URI has no last path segment, put with null leaves "name" out, so the
			// filename becomes "".
			return new Attachment(new JSONObject().put("localUri", uri.toString()).put("name", uri.getLastPathSegment()));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
