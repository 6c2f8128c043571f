/*
 * Checks JsonUtils: Option-returning lookups, typed entry extraction split into values and
 * failures, dotted-path filters and updates, and a deserializer that reads YES as true.
 */
package com.midavel.tools.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
	@Test
	public void lookUpsTellAMissingKeyFromAPresentOne() throws Exception {
		JSONObject json = new JSONObject("{\"n\":5,\"flag\":\"x\",\"inner\":{\"a\":1},\"list\":[\"a\",2]}");

		// A number read as a string gives some("5"), while a missing key gives none.
		assertEquals(Option.some("5"), JsonUtils.optString(json, "n"));
		assertEquals(Option.none(), JsonUtils.optString(json, "missing"));
		// A present non-boolean string reads as false, not none.
		assertEquals(Option.some(false), JsonUtils.optBoolean(json, "flag"));
		assertEquals(Option.none(), JsonUtils.optInt(json, "missing"));
		// A key holding a number is not an object, so optJson gives none.
		assertEquals(Option.none(), JsonUtils.optJson(json, "n"));
		// optInt("a") with one argument is a function that flatMap applies to the inner object.
		assertEquals(Option.some(1), JsonUtils.optJson(json, "inner").flatMap(JsonUtils.optInt("a")));
		// Array elements become strings, so 2 becomes "2".
		assertEquals(Arrays.asList("a", "2"), Arrays.asList(JsonUtils.stringify(json.getJSONArray("list"))));
	}

	@Test
	public void typedEntriesSplitIntoValuesAndFailures() throws Exception {
		JSONObject json = new JSONObject("{\"a\":{\"x\":1},\"b\":2}");

		Pair<Sequence<Pair<String, JSONObject>>, Sequence<Exception>> objects = JsonUtils.jsonObjects(json);

		assertEquals("a", objects.first().toList().get(0).first());
		assertEquals(1, objects.first().size());
		// a holds an object and lands among the values; b holds 2 and lands among the failures.
		assertEquals(1, objects.second().size());

		List<Integer> ints = JsonUtils.jsonInts(new JSONArray("[1,\"x\",3]"))
				.filter(e -> e.isRight()).map(e -> e.right()).toList();
		// The string x is not an int, so only 1 and 3 come out as Rights.
		assertEquals(Arrays.asList(1, 3), ints);
	}

	@Test
	public void filtersFollowDottedPathsAndAllKeys() throws Exception {
		JSONObject one = new JSONObject("{\"user\":{\"id\":\"1\"},\"type\":\"a\"}");
		JSONObject two = new JSONObject("{\"user\":{\"id\":\"2\"},\"type\":\"a\"}");
		JSONObject flat = new JSONObject("{\"user\":\"1\",\"type\":\"a\"}");
		List<JSONObject> all = Arrays.asList(one, two, flat);

		// user.id walks into the nested user object and every key must match, so two fails on its
		// id and flat fails because its user is a string.
		assertEquals(Arrays.asList(one), JsonUtils.findObjectsByFilter(all, new JSONObject("{\"user.id\":\"1\",\"type\":\"a\"}")));
		assertTrue(JsonUtils.findObjectsByFilter(all, new JSONObject("{\"type\":\"b\",\"user.id\":\"1\"}")).isEmpty());
		assertEquals("2", JsonUtils.findKeyPathValue(two, "user.id"));

		assertTrue(JsonUtils.checkObjectByFilters(one, new JSONObject("{\"user.id\":\"1\"}")));
		// The number 1 does not match the string "1".
		assertFalse(JsonUtils.checkObjectByFilters(one, new JSONObject("{\"user.id\":1}")));
		assertFalse(JsonUtils.checkObjectByFilters(flat, new JSONObject("{\"user.id\":\"1\"}")));
	}

	@Test
	public void updateItemWritesAlongAPath() throws Exception {
		JSONObject item = new JSONObject("{\"user\":{\"name\":\"a\"},\"n\":1}");

		// The dotted key writes into the nested object, n is overwritten and extra is added.
		JsonUtils.updateItem(item, new JSONObject("{\"user.name\":\"b\",\"n\":2,\"extra\":true}"));

		assertEquals("b", item.getJSONObject("user").getString("name"));
		assertEquals(2, item.getInt("n"));
		assertTrue(item.getBoolean("extra"));
	}

	@Test
	public void yesNoDeserializerReadsYesAsTrue() {
		assertEquals(true, JsonUtils.createYesNoAwareJsonDeserializer().deserialize("\"YES\"", Boolean.class));
		// The string "1" reads as false, not as true.
		assertEquals(false, JsonUtils.createYesNoAwareJsonDeserializer().deserialize("\"1\"", Boolean.class));
	}
}
