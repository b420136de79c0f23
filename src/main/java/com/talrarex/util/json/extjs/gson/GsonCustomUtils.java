package com.talrarex.util.json.extjs.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between ExtJS store JSON and the program's records (maps from field name to text).
 */
public class GsonCustomUtils {

	/** The store as the JSON that an ExtJS store reads (success, message, total, records). */
	public String getJsonForExtJsonStore(JsonStore jsonStore) {
		return GsonFactory.getGson().toJson(jsonStore);
	}

	/**
	 * The records of the JSON that an ExtJS store sends: either an array of objects, or an object
	 * holding them under "records" (or "data"); a single object counts as one record. Values are
	 * kept as text (null stays null; nested objects and arrays as their JSON). Empty input gives
	 * no records.
	 */
	public ArrayList<Map<String, String>> getMapDataForExtJsonStore(String json) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		if (json == null || json.trim().isEmpty()) {
			return result;
		}
		JsonElement root = JsonParser.parseString(json);
		JsonArray rows;
		if (root.isJsonArray()) {
			rows = root.getAsJsonArray();
		} else if (root.isJsonObject() && root.getAsJsonObject().has("records")
				&& root.getAsJsonObject().get("records").isJsonArray()) {
			rows = root.getAsJsonObject().getAsJsonArray("records");
		} else if (root.isJsonObject() && root.getAsJsonObject().has("data")
				&& root.getAsJsonObject().get("data").isJsonArray()) {
			rows = root.getAsJsonObject().getAsJsonArray("data");
		} else if (root.isJsonObject()) {
			rows = new JsonArray();
			rows.add(root);
		} else {
			throw new IllegalArgumentException("Not a store's JSON: " + json);
		}
		for (JsonElement row : rows) {
			if (!row.isJsonObject()) {
				throw new IllegalArgumentException("A record must be a JSON object: " + row);
			}
			result.add(toMap(row.getAsJsonObject()));
		}
		return result;
	}

	private Map<String, String> toMap(JsonObject object) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : object.entrySet()) {
			JsonElement v = e.getValue();
			String text;
			if (v == null || v.isJsonNull()) {
				text = null;
			} else if (v.isJsonPrimitive()) {
				text = v.getAsString();
			} else {
				text = v.toString();
			}
			map.put(e.getKey(), text);
		}
		return map;
	}
}
