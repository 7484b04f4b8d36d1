package de.pelravan.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads single values of a JSON object, with a default when the value is missing or no plain
 * value.
 */
public class JsonUtils {

	public static String getString(JsonObject o, String name, String def) {
		JsonElement e = o.get(name);
		return (e != null && e.isJsonPrimitive()) ? e.getAsString() : def;
	}

	public static int getInt(JsonObject o, String name, int def) {
		JsonElement e = o.get(name);
		try {
			return (e != null && e.isJsonPrimitive()) ? e.getAsInt() : def;
		} catch (NumberFormatException ex) {
			return def;
		}
	}
}
