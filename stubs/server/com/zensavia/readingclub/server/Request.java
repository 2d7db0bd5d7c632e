// Stands in for the app's web server: one call of a server method, as the app sends it.
package com.zensavia.readingclub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A call: the method ("X.svc/method"), the path parts after it, and the body's envelope
 * {"C":0,"J":"<json text>"} opened. A GET may send no body at all.
 */
final class Request {
	final String method;
	/** The path parts after the method, decoded (Reading.svc/getUserHomeInfo/12/12 has "12", "12"). */
	final List<String> args;
	/** J as sent: the text of the body's J string (or J's JSON text); "" when there is none. */
	final String jText;
	/** J as a JSON object; empty when J is absent or not an object. */
	final JsonObject j;
	/** The envelope's U (the user some calls name there), as text; "" when absent. */
	final String u;
	/** The query string's parameters, decoded. */
	final Map<String, String> query = new LinkedHashMap<>();

	Request(String method, List<String> args, String body, String rawQuery) {
		this.method = method;
		this.args = args;
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JsonElement envelope = parse(body);
		JsonElement sent = envelope != null && envelope.isJsonObject() ? envelope.getAsJsonObject().get("J") : null;
		if (sent == null || sent.isJsonNull()) {
			jText = "";
		} else if (sent.isJsonPrimitive()) {
			jText = sent.getAsString();
		} else {
			jText = sent.toString();
		}
		JsonElement sentU = envelope != null && envelope.isJsonObject() ? envelope.getAsJsonObject().get("U") : null;
		u = sentU == null || sentU.isJsonNull() ? "" : sentU.getAsString();
		JsonElement data = parse(jText);
		j = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
	}

	/** A field of J as text: "" when absent or null, JSON text for an object or array. */
	String text(String name) {
		JsonElement value = j.get(name);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	/** A field of J (a number or its text) as an int; 0 when absent or not a number. */
	int integer(String name) {
		return toInt(j.get(name));
	}

	/** The path argument at index as an int; 0 when absent or not a number. */
	int argInt(int index) {
		return index < args.size() ? toInt(new JsonPrimitive(args.get(index))) : 0;
	}

	private static int toInt(JsonElement value) {
		if (value == null || !value.isJsonPrimitive()) {
			return 0;
		}
		try {
			return value.getAsBigDecimal().intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The JSON in text; null for blank or malformed text. */
	private static JsonElement parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
