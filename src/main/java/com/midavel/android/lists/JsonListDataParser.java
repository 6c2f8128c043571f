/*
 * Turns a JSON list payload into ListData: items come from "data" (an object keyed by category id,
 * or a bare array under one stub category), titles from "names", and sections from "sections"
 * grouped by category and section id. parseListData builds the items first. It then walks them
 * once to attach each item's section, its selection state and its follow-link flag. Finally it
 * reads the footer and storage settings from "TABLE_SETTINGS", or from the input itself when that
 * object is absent. The static URL helpers read fields from an item's json and also decide whether
 * the follow-link icon is shown.
 */
package com.midavel.android.lists;

import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Callables;
import com.googlecode.totallylazy.Maps;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.midavel.tools.json.JsonUtils.optJson;
import static com.midavel.tools.json.JsonUtils.optJsonArray;
import static com.midavel.tools.json.JsonUtils.optString;
import static com.googlecode.totallylazy.Sequences.sequence;

class JsonListDataParser {
    /**
     * Category id given to items and sections that come from plain arrays, so that items from an
     * array "data" still find sections from an array "sections" under the same key.
     */
    private static final String STUB_CATEGORY_ID = "stub category";

    public static Option<String> itemSubListUrl(JsonListItem item) {
        return optString(item.json,"TABLE_URL");
    }

    public static Option<String> itemLinkUrl(JsonListItem item) {
        // Each source is tried only when every earlier one gave none: a nested "URL" object's
        // "URL", then "URL" as a string, then lowercase "url", then the "PAGE" object's "url".
        return optJson(item.json,"URL")
                .flatMap(optString("URL"))
                .orElse(() -> optString(item.json,"URL"))
                .orElse(() -> optString(item.json,"url"))
                .orElse(() -> optJson(item.json, "PAGE").flatMap(optString("url")));
    }

    public static Option<JSONObject> itemLinkPageSettings(JsonListItem item) {
        return optJson(item.json,"PAGE");
    }

    public ListData parseListData(JSONObject input, JsonListSettings listSettings) {
        // Without "names", every category title falls back to "" in parseItems.
        Map<String, String> names = optJson(input,"names")
                .map(this::parseTitleByCategoryId)
                .getOrElse(Collections::emptyMap);

        // Topmost items are kept only when outsection is set; with outsection false, a topmost
        // item makes the filter false and is dropped.
        List<JsonListItem> items = Fn.let(listSettings.outsection, outsection -> parseItems(input, names)
                .filter(i -> !i.isTopmost() || outsection)
                .toList());

        Map<String, Map<String, JsonListSection>> sectionsByCategoryId = parseSections(input);
        {
            Map<String, Set<String>> selectedByCategoryId = listSettings.selected.map(this::parseSelectedItemsByCategoryId)
                    .getOrElse(Collections.emptyMap());
            Fn.forEach(items, item -> {
                // A section is found only when the item's category has sections and the item's
                // sectionId is a key in that category's map; otherwise the section is none.
                item.setSection(Maps.get(sectionsByCategoryId, item.category().id())
                        .flatMap(section -> item.sectionId.flatMap(Callables.apply(Maps::get, section)))
                        .map(ListSection.class::cast));
                // An item with no id is never selected, and neither is one whose category has no
                // entry in the selected map.
                item.setSelected(item.id.map(id -> Maps.get(selectedByCategoryId, item.category().id())
                        .getOrElse(Collections.emptySet()).contains(id)).getOrElse(false));
                // The icon shows whenever a sub-list URL exists; for file lists the link URL is
                // ignored, so such items need a TABLE_URL to show it.
                item.setShowFollowLinkIcon(itemSubListUrl(item).orElse(() -> listSettings.isFileList() ? Option.none() : itemLinkUrl(item)).isDefined());
            });
        }

        // Re-types the parsed items as ListItem for ListData, keeping their order.
        List<ListItem> listItems = sequence(items).<ListItem>map(i -> i).toList();

        // When "TABLE_SETTINGS" is absent, the whole input object is read as the settings.
        final JsonListSettings tableSettings = new JsonListSettings(
                optJson(input, "TABLE_SETTINGS").getOrElse(input)
        );

        return new ListData(
                listItems,
                tableSettings.footer,
                tableSettings.storageId,
                tableSettings.folderId,
                tableSettings.allowUpload
        );
    }

    private Map<String, String> parseTitleByCategoryId(JSONObject input) {
        return Maps.map(Sequences
                .sequence(JsonUtils.iterateJson(input))
                .map(categoryId -> Pair.pair(categoryId, input.getString(categoryId)))
        );
    }

    private Sequence<JsonListItem> parseItems(JSONObject input, Map<String, String> categoryTitle) {
        // Category keys are sorted so categories appear in key order: keys "b" and "a" give all
        // "a" items, then all "b" items; within a category, array order is kept.
        return optJson(input, "data").map(dataJson -> Sequences.sequence(JsonUtils.iterateJson(dataJson))
                        .sort(String::compareTo)
                        .flatMap(categoryId -> {
                            String title = Maps.get(categoryTitle, categoryId).getOrElse("");
                            return parseItems(new JsonCategory(categoryId, title), dataJson.getJSONArray(categoryId));
                        })).orElse(() -> optJsonArray(input, "data").map(json-> parseItems(new JsonCategory(STUB_CATEGORY_ID, ""), json)))
                .getOrThrow(new IllegalArgumentException("no data"));
    }

    private Sequence<JsonListItem> parseItems(JsonCategory category, JSONArray json) {
        return sequence(JsonUtils.iterateJson(json)).map(i -> new JsonListItem(category, json.getJSONObject(i)));
    }

    private Map<String, Map<String, JsonListSection>> parseSections(JSONObject input) {
        // With no "sections" key the result is empty, so no item gets a section from the data.
        Iterable<JsonListSection> sections = optJson(input, "sections")
                .map(json -> sequence(JsonUtils.iterateJson(json)).flatMap(categoryId -> parseSections(categoryId, json.getJSONArray(categoryId))))
                .orElse(() -> optJsonArray(input, "sections").map(json -> parseSections(STUB_CATEGORY_ID, json)))
                .getOrElse(Sequences.<JsonListSection>empty());

        // Groups by category id, then by section id; a repeated id within one category keeps the
        // later section, because put replaces it.
        Map<String, Map<String, JsonListSection>> result = new HashMap<>();
        for (JsonListSection s : sections) {
            Map<String, JsonListSection> byId = result.get(s.getCategoryId());
            if (byId == null) {
                byId = new HashMap<>();
                result.put(s.getCategoryId(), byId);
            }
            byId.put(s.getId(), s);
        }
        return result;
    }

    private Sequence<JsonListSection> parseSections(String categoryId, JSONArray json) {
        return sequence(JsonUtils.iterateJson(json)).map(idx -> new JsonListSection(categoryId, json.getJSONObject(idx)));
    }

    /**
     * Each category's array of item ids becomes a set, so duplicate ids collapse into one.
     */
    public Map<String, Set<String>> parseSelectedItemsByCategoryId(JSONObject input) {
        return Maps.map(Sequences
                .sequence(JsonUtils.iterateJson(input))
                .map(categoryId -> Pair.pair(categoryId, parseSelectedItems(input.getJSONArray(categoryId))))
        );
    }

    private Set<String> parseSelectedItems(JSONArray json) {
        return JsonUtils.iterateJson(json)
                .map(json::getString)
                .toSet();
    }
}
