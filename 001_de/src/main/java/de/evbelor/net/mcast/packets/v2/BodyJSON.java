package de.evbelor.net.mcast.packets.v2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.Charset;

/**
 * Body of a JSON datagram (command 8): UTF-8 JSON text with command, type, invoke_id, sernr and
 * data (requests) or msg_no and msg (messages).
 */
public class BodyJSON extends EpDatagramBody {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private JsonObject json;

	private BodyJSON(JsonObject json) {
		this.json = json;
	}

	/**
	 * Parses the text from the offset up to the first NUL or the end of the data; text that is no
	 * JSON object gives an empty object.
	 */
	public BodyJSON(byte[] data, int offset) {
		int end = offset;
		while (end < data.length && data[end] != 0)
			end++;
		try {
			json = JsonParser.parseString(new String(data, offset, end - offset, UTF8)).getAsJsonObject();
		} catch (RuntimeException e) {
			json = new JsonObject();
		}
	}

	public static BodyJSON getConfigurationRequest(short invokeId, int sernr, JsonArray names) {
		return request("getConfiguration", invokeId, sernr, names);
	}

	public static BodyJSON setConfigurationRequest(short invokeId, int sernr, String encryptedData) {
		return request("setConfiguration", invokeId, sernr, new JsonPrimitive(encryptedData));
	}

	private static BodyJSON request(String command, short invokeId, int sernr, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("command", command);
		o.addProperty("type", "request");
		o.addProperty("invoke_id", invokeId);
		o.addProperty("sernr", sernr);
		o.add("data", data);
		return new BodyJSON(o);
	}

	public boolean checkCommand(String command) {
		return command.equals(getString("command"));
	}

	public boolean checkType(String type) {
		return type.equals(getString("type"));
	}

	public boolean checkInvokeId(int invokeId) {
		return Integer.toString(invokeId).equals(getString("invoke_id"));
	}

	private String getString(String name) {
		JsonElement e = json.get(name);
		return (e != null && e.isJsonPrimitive()) ? e.getAsString() : null;
	}

	public JsonObject getJSON() {
		return json;
	}

	@Override
	public byte[] getBytes() {
		return json.toString().getBytes(UTF8);
	}

	@Override
	public String getDescription() {
		return json.toString();
	}
}
