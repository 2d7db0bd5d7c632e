// Stands in for the app's web server: the answer envelope {"M":"1001","J":<data>} in the forms the app reads.
package com.zensavia.readingclub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * An answer. A caller reads J in one of three ways, and each has its form here:
 * "" + map.get("J") of a number or string ({@link #value}), JsonUtil.jsonToMap/jsonToList of that
 * text ({@link #json}), or MessageGZIP.uncompressToString(Base64.decode(…), "UTF-8") ({@link #gzip}).
 */
final class Reply {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final int status;
	final String contentType;
	final byte[] body;

	private Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	/** J is the number or string itself: a whole number reads back as "1". */
	static Reply value(Object value) {
		JsonElement j;
		if (value instanceof Number) {
			j = new JsonPrimitive((Number) value);
		} else if (value instanceof Boolean) {
			j = new JsonPrimitive((Boolean) value);
		} else {
			j = new JsonPrimitive(String.valueOf(value));
		}
		return ok(j);
	}

	/** J is a string holding the JSON text of data (maps, lists, values). */
	static Reply json(Object data) {
		return ok(new JsonPrimitive(GSON.toJson(data)));
	}

	/** J is Base64 of the gzip-compressed UTF-8 JSON text of data. */
	static Reply gzip(Object data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(bytes)) {
			zip.write(GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return ok(new JsonPrimitive(Base64.getEncoder().encodeToString(bytes.toByteArray())));
	}

	/** A refusal: M is the app's status code for it (such as "10021" for a wrong password), J is absent. */
	static Reply status(String m) {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("M", m);
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}

	/** A page or file that is no service method: the body as it is, with its content type. */
	static Reply page(String contentType, byte[] body) {
		return new Reply(200, contentType, body);
	}

	/** A plain-text HTTP error, such as 404 for a method the server does not have. */
	static Reply error(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok(JsonElement j) {
		JsonObject envelope = new JsonObject();
		envelope.addProperty("M", "1001");
		envelope.add("J", j);
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
	}
}
