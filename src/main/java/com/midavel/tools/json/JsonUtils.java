/*
 * Wraps org.json lookups so that missing or mistyped values come back as totallylazy Option or
 * Either values instead of defaults or thrown exceptions. Most getters also have a curried
 * Callable1 form for use in sequence pipelines. Bulk helpers walk every key of an object or every
 * index of an array and run the same either-getters over each one. A second group treats dotted
 * strings such as "a.b" as paths into nested JSONObjects: to filter lists, to read a leaf as text,
 * to compare against filter values and to write changes in place. Also builds a flexjson
 * deserializer that reads "yes" as Boolean true.
 */
package com.midavel.tools.json;

import android.support.annotation.Nullable;

import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Callable2;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Exceptions;
import com.googlecode.totallylazy.Functions;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;
import com.googlecode.totallylazy.numbers.Integers;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state; every member is static and works only on its arguments.
 */
public class JsonUtils {
    public static Option<Boolean> optBoolean(JSONObject json, String key) {
        // has() is checked first, so a missing key gives none; a present key whose value is not
        // boolean-like still gives Some of optBoolean's fallback, false.
        if (json.has(key)) {
            return Option.some(json.optBoolean(key));
        } else {
            return Option.none();
        }
    }

    /**
     * Curried form for mapping over a sequence of objects: the key is captured now and the object
     * is supplied later.
     */
    public static Callable1<JSONObject, Option<Boolean>> optBoolean(String key) {
        return json -> optBoolean(json, key);
    }

    public static Option<Integer> optInt(JSONObject json, String key) {
        // Same pattern as optBoolean: a present but non-numeric value yields Some(0) from optInt's
        // default, so Some does not prove the value was a valid number.
        if (json.has(key)) {
            return Option.some(json.optInt(key));
        } else {
            return Option.none();
        }
    }

    public static Callable1<JSONObject, Option<Integer>> optInt(String key) {
        return json -> optInt(json, key);
    }

    public static Option<Long> optLong(JSONObject json, String key) {
        if (json.has(key)) {
            return Option.some(json.optLong(key));
        } else {
            return Option.none();
        }
    }

    public static Callable1<JSONObject, Option<Long>> optLong(String key) {
        return json -> optLong(json, key);
    }

    public static Option<Double> optDouble(JSONObject json, String key) {
        // Same pattern again; here a present but non-numeric value yields Some(NaN), optDouble's
        // default.
        if (json.has(key)) {
            return Option.some(json.optDouble(key));
        } else {
            return Option.none();
        }
    }

    public static Callable1<JSONObject, Option<Double>> optDouble(String key) {
        return json -> optDouble(json, key);
    }

    /**
     * Look for a string data value mapped by the supplied name.
     *
     * @param json json where key lookup is performed
     * @param key the name of the desired data property
     * @return Some value of the data mapped by the supplied name if there is such,
     *          or none if there's no mapping
     */
    public static Option<String> optString(JSONObject json, String key) {
        // The null fallback is what turns a missing key into none; non-string values come back in
        // text form, e.g. 42 as "42".
        return Option.option(json.optString(key, null));
    }

    public static Callable1<JSONObject, Option<String>> optString(String key) {
        return json -> Option.option(json.optString(key, null));
    }

    /**
     * Look for a string data value at the supplied index.
     *
     * @param jsonArray jsonArray where by index lookup is performed
     * @param idx the index of the desired data property
     * @return Some value of the data at the supplied index if there is such,
     *          or none if there's no value
     */
    public static Option<String> optString(JSONArray jsonArray, int idx) {
        // Same for arrays: an index past the end gives none rather than throwing.
        return Option.option(jsonArray.optString(idx, null));
    }

    public static Callable1<JSONArray, Option<String>> optString(int idx) {
        return array -> Option.option(array.optString(idx, null));
    }

    public static Option<JSONObject> optJson(JSONObject json, String key) {
        // optJSONObject returns null both when the key is missing and when the value is not an
        // object, so both cases become none.
        return Option.option(json.optJSONObject(key));
    }

    public static Callable1<JSONObject, Option<JSONObject>> optJson(String key) {
        return json -> optJson(json, key);
    }

    public static Option<JSONArray> optJsonArray(JSONObject json, String key) {
        return Option.option(json.optJSONArray(key));
    }

    public static Callable1<JSONObject, Option<JSONArray>> optJsonArray(String key) {
        return json -> optJsonArray(json, key);
    }

    public static String[] stringify(JSONArray ar) throws JSONException {
        // Fills a same-size array slot by slot; a JSONException from getString propagates, so one
        // bad element fails the whole call.
        final String[] array = new String[ar.length()];
        for (int i = 0; i < ar.length(); i++) {
            array[i] = ar.getString(i);
        }
        return array;
    }

    public static Sequence<String> iterateJson(JSONObject json) {
        // json::keys serves as the Iterable, so each traversal asks the object for a fresh key
        // iterator and the sequence can be walked more than once.
        return Sequences.sequence(json::keys);
    }

    public static Pair<Sequence<Pair<String, Boolean>>, Sequence<Exception>> jsonBooleans(JSONObject json) {
        // Each per-type entry point over all keys passes its matching either-getter to
        // jsonEntities.
        return jsonEntities(json, JsonUtils::eitherBoolean);
    }

    public static Pair<Sequence<Pair<String, Integer>>, Sequence<Exception>> jsonInts(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherInt);
    }

    public static Pair<Sequence<Pair<String, Long>>, Sequence<Exception>> jsonLongs(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherLong);
    }

    public static Pair<Sequence<Pair<String, Double>>, Sequence<Exception>> jsonDoubles(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherDouble);
    }

    public static Pair<Sequence<Pair<String, String>>, Sequence<Exception>> jsonStrings(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherString);
    }

    public static Pair<Sequence<Pair<String, JSONArray>>, Sequence<Exception>> jsonArrays(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherArray);
    }

    public static Pair<Sequence<Pair<String, JSONObject>>, Sequence<Exception>> jsonObjects(JSONObject json) {
        return jsonEntities(json, JsonUtils::eitherJson);
    }

    private static <JsonEntity> Pair<Sequence<Pair<String, JsonEntity>>, Sequence<Exception>> jsonEntities(
            JSONObject json,
            Callable2<JSONObject, String, Either<Exception, JsonEntity>> getEntity) {
        // Each key is paired with its Either from getEntity. A right value is rewrapped as
        // Pair(key, value) while a left keeps only the exception, and the resulting Either
        // sequence goes to Fn.partitionEithers, whose result is returned.
        return Fn.partitionEithers(iterateJson(json)
                .map(key -> Pair.<String, Either<Exception, JsonEntity>>pair(key, Functions.call(getEntity, json, key)))
                .map(p -> p.second().map(b -> Pair.pair(p.first(), b))));
    }

    public static Sequence<Either<Exception, Boolean>> jsonBooleans(JSONArray array) {
        // Exceptions.either turns a getter failure at an index, such as a string where a boolean
        // is wanted, into a left instead of ending the sequence.
        return iterateJson(array).map(Exceptions.either(array::getBoolean));
    }

    public static Sequence<Either<Exception, Integer>> jsonInts(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getInt));
    }

    public static Sequence<Either<Exception, Long>> jsonLongs(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getLong));
    }

    public static Sequence<Either<Exception, Double>> jsonDoubles(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getDouble));
    }

    public static Sequence<Either<Exception, String>> jsonStrings(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getString));
    }

    public static Sequence<Either<Exception, JSONArray>> jsonArrays(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getJSONArray));
    }

    public static Sequence<Either<Exception, JSONObject>> jsonObjects(JSONArray array) {
        return iterateJson(array).map(Exceptions.either(array::getJSONObject));
    }

    public static Sequence<Integer> iterateJson(JSONArray array) {
        // An unbounded range from 0 is cut to the length read at call time, so indexes run from 0
        // to length-1 and an empty array gives an empty sequence.
        return Integers.range(0).take(array.length());
    }


    public static Either<Exception, Boolean> eitherBoolean(JSONObject json, String key) {
        // Either.either runs the getter and keeps a thrown exception, e.g. from a missing key or a
        // wrong type, as the left side.
        return Either.either(() -> json.getBoolean(key));
    }

    public static Either<Exception, Integer> eitherInt(JSONObject json, String key) {
        return Either.either(() -> json.getInt(key));
    }

    public static Either<Exception, Long> eitherLong(JSONObject json, String key) {
        return Either.either(() -> json.getLong(key));
    }

    public static Either<Exception, Double> eitherDouble(JSONObject json, String key) {
        return Either.either(() -> json.getDouble(key));
    }

    public static Either<Exception, String> eitherString(JSONObject json, String key) {
        return Either.either(() -> json.getString(key));
    }

    public static Either<Exception, JSONArray> eitherArray(JSONObject json, String key) {
        return Either.either(() -> json.getJSONArray(key));
    }

    public static Either<Exception, JSONObject> eitherJson(JSONObject json, String key) {
        return Either.either(() -> json.getJSONObject(key));
    }


    public static Callable1<String, Either<Exception, Boolean>> eitherBoolean(JSONObject json) {
        // Curried by object instead of key: the returned function takes a key and gives the same
        // kind of Either as eitherBoolean(json, key).
        return Exceptions.either(json::getBoolean);
    }

    public static Callable1<String, Either<Exception, Integer>> eitherInt(JSONObject json) {
        return Exceptions.either(json::getInt);
    }

    public static Callable1<String, Either<Exception, Long>> eitherLong(JSONObject json) {
        return Exceptions.either(json::getLong);
    }

    public static Callable1<String, Either<Exception, Double>> eitherDouble(JSONObject json) {
        return Exceptions.either(json::getDouble);
    }

    public static Callable1<String, Either<Exception, String>> eitherString(JSONObject json) {
        return Exceptions.either(json::getString);
    }

    public static Callable1<String, Either<Exception, JSONArray>> eitherArray(JSONObject json) {
        return Exceptions.either(json::getJSONArray);
    }

    public static Callable1<JSONObject, Either<Exception, JSONObject>> eitherJson(String key) {
        // Curried by key: for each object it builds a getter over that object and applies the
        // captured key to it.
        return json -> (Either) Exceptions.either(json::getJSONObject).apply(key);
    }

    public static Callable1<String, Either<Exception, JSONObject>> eitherJson(JSONObject json) {
        return Exceptions.either(json::getJSONObject);
    }

    public static JSONDeserializer createYesNoAwareJsonDeserializer() {
        JSONDeserializer jsonDeserializer = new JSONDeserializer();
        // Registers booleanFromString as the factory for Boolean targets, so only Boolean values
        // get the yes/true reading.
        jsonDeserializer.use(Boolean.class, JsonUtils::booleanFromString);
        return jsonDeserializer;
    }

    private static Object booleanFromString(ObjectBinder objectBinder, Object value, Type type, Class aClass) {
        String string = value.toString();
        // Case-insensitive: "YES" and "True" give true; everything else, including "no", "1" and
        // "y", gives false.
        return string.equalsIgnoreCase("yes") || string.equalsIgnoreCase("true");
    }

    public static List<JSONObject> findObjectsByFilter(List<JSONObject> sourceArray, JSONObject filter) throws JSONException {
        // first seeds resultObjects from sourceArray only once a key exists, so an empty filter
        // returns a new empty list rather than the whole source.
        boolean first = true;
        List<JSONObject> resultObjects = new ArrayList<JSONObject>();

        Iterator<String> iterator = filter.keys();
        while(iterator.hasNext()) {
            if (first) {
                resultObjects = sourceArray;
                first = false;
            }
            String fieldName = iterator.next();
            // Each key narrows the previous result, so the keys act as AND conditions and filter
            // values are read as text. For example, {"type":"a","owner.id":7} keeps the objects
            // whose type is "a" and whose owner.id reads as "7".
            resultObjects = findObjectsByOneFilter(resultObjects, new android.util.Pair(fieldName, filter.optString(fieldName, "")));
            // Stops once nothing is left; on the last key the loop ends anyway, so this check only
            // saves work.
            if (resultObjects.isEmpty() && iterator.hasNext()) {
                break;//nothing found - quit search
            }
        }

        return resultObjects;
    }

    public static List<JSONObject> findObjectsByOneFilter(List<JSONObject> sourceArray, android.util.Pair<String, String> filter) throws JSONException {
        List<JSONObject> resultObjects = new ArrayList<JSONObject>();
        // The dot is escaped because split takes a regex; an unescaped dot would match every
        // character.
        String[] path = filter.first.split("\\.");

        //filter by one field
        for (JSONObject jsonObject : sourceArray) {
            // curObject moves down one level per path segment while jsonObject stays fixed, so on
            // a match the top-level object, not the nested one, is added.
            JSONObject curObject = jsonObject;
            String currentItem;
            for (int i = 0; i < path.length; i++) {
                //field with chosen name is not found - skip
                if(!curObject.has(path[i])) break;

                //last path entry - check match
                if (i == path.length - 1) {
                    // Compares the leaf's text form, so a number 7 matches the filter value "7";
                    // this branch runs only on the last segment, so a match adds the object once.
                    currentItem = curObject.optString(path[i], null);
                    if (currentItem == null) break;

                    if (filter.second.equals(currentItem)) {
                        resultObjects.add(jsonObject);
                    }
                } else {
                    // has() was checked above, so get cannot meet a missing key here; a non-object
                    // intermediate such as a string or an array ends the walk for this object.
                    Object nested = curObject.get(path[i]);
                    if (nested instanceof JSONObject) {
                        curObject = (JSONObject) nested;
                    } else {
                        break;//field with chosen name is not object - skip
                    }
                }
            }
        }

        return resultObjects;
    }

    @Nullable
    public static Object findKeyPathValue(JSONObject jsonObj, String paramPath) throws JSONException {
        // A path like "a.b" becomes ["a","b"]; split drops trailing empty parts, so "." gives an
        // empty array, the loop is skipped and the final null is returned.
        String[] path = paramPath.split("\\.");

        String currentItem;
        for (int i = 0; i < path.length; i++) {
            if (!jsonObj.has(path[i])) return null;

            //last path entry - return value
            if (i == path.length - 1) {
                // Returns the leaf as text whatever its JSON type, so callers get a String or
                // null, never the raw value.
                currentItem = jsonObj.optString(path[i], null);
                if (currentItem == null) return null;
                return currentItem;
            } else {
                Object nested = jsonObj.get(path[i]);
                if (nested instanceof JSONObject) {
                    jsonObj = (JSONObject) nested;
                } else {
                    return null;//field with chosen name is not object - skip
                }
            }
        }

        return null;
    }

    public static boolean checkObjectByFilters(JSONObject object, JSONObject filters) {
        Iterator<String> iterator = filters.keys();
        while (iterator.hasNext()){
            String key = iterator.next();
            String[] path = key.split("\\.");
            // Unlike findObjectsByOneFilter, this compares raw values with equals, so an Integer 7
            // in the object does not match the String "7" in filters.
            Object value = object.opt(path[0]);
            // Each further segment needs the current value to be a JSONObject; a missing level
            // leaves null and a non-object returns false, so either way the whole check fails.
            for (int i = 1; i < path.length; i++) {
                if (value != null && value instanceof JSONObject) {
                    value = ((JSONObject)value).opt(path[i]);
                } else {
                    return false;
                }
            }
            // Every key must match for true, so an empty filters object passes any object.
            if (value == null || !value.equals(filters.opt(key))) return false;
        }
        return true;
    }

    /**
     * Applies every entry of changes to object in place, and each key may be a dotted path such as
     * "a.b". Keys are applied in the order changes.keys() returns them.
     */
    public static void updateItem(JSONObject object, JSONObject changes) throws JSONException {
        Iterator<String> keys = changes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String[] path = key.split("\\.");
            // opt passes the raw change value, so it keeps its JSON type rather than being turned
            // into text.
            updateItem(object, path, changes.opt(key));
        }
    }

    public static void updateItem(JSONObject object, String[] path, Object value) throws JSONException {
        // Each call looks only at the first segment; the rest of the path is handled by recursion
        // on a copy of the remaining segments.
        String key = path[0];
        if (object.has(key)) {
            if (path.length > 1) {
                Object nested = object.opt(key);
                // nested path: descend only into existing objects
                if (nested instanceof JSONObject) {
                    // If the existing value is not an object, the change is dropped without
                    // notice: updating "a.b" when a is 5 leaves a as 5.
                    updateItem((JSONObject) nested, Arrays.copyOfRange(path, 1, path.length), value);
                }
            } else {
                object.put(key, value);
            }
        } else {
            // When the first segment is missing, the whole value lands under it, so "a.b" = 1
            // applied to {} gives {"a":1}, not {"a":{"b":1}}.
            object.put(key, value);
        }
    }
}
