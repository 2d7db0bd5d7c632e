/*
 * Builds replies as the server would and reads them back the way screens do. JsonUtil reads the
 * envelope, and Base64 and MessageGZIP unpack a compressed J. The item getters accept strings,
 * doubles, nulls and missing keys.
 */
package com.zensavia.readingclub.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How the screens read a reply's J: a number, a JSON text, or Base64 of gzip-compressed JSON. */
@RunWith(RobolectricTestRunner.class)
public class ReplyDecodingTest {

	private static String gzipBase64(String json) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources writes the gzip trailer before the bytes are
		// read.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Android's DEFAULT flag breaks the Base64 text into lines, which is why the caller
		// escapes the newlines.
		return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.DEFAULT);
	}

	@Test
	public void compressedJDecodesToTheListTheScreensBind() throws Exception {
		Map<String, Object> reply = JsonUtil.jsonToMap("{\"M\":\"1001\",\"J\":\""
				+ gzipBase64("[{\"pk\":7,\"name\":\"夏洛的网\",\"star\":4.5}]").replace("\n", "\\n") + "\"}");
		String data = "" + reply.get("J");

		// This Base64 is the app's own class in the utils package, not android.util.Base64.
		List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
				Base64.decode(data), "UTF-8"));

		assertEquals(1, list.size());
		assertEquals(7, JsonUtil.getItemInt(list.get(0), "pk"));
		assertEquals("夏洛的网", JsonUtil.getItemString(list.get(0), "name"));
		assertEquals(4.5, JsonUtil.getItemDouble(list.get(0), "star"), 0);
	}

	@Test
	public void uncompressedJGivesNoList() {
		// Bytes that are not gzip data end in null from jsonToList rather than in an exception.
		assertNull(JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("bnVsbA=="), "UTF-8")));
	}

	@Test
	public void wholeNumbersReadAsTheServerWroteThem() {
		// Whole numbers must come back without ".0", or the screens' string comparisons would
		// fail.
		Map<String, Object> reply = JsonUtil.jsonToMap("{\"M\":1001,\"J\":1}");
		// Screens compare "" + map.get(...) with "1001" and "1".
		assertEquals("1001", "" + reply.get("M"));
		assertEquals("1", "" + reply.get("J"));
	}

	@Test
	public void itemValuesAreReadWhateverTheirJsonType() {
		Map<String, Object> item = JsonUtil.jsonToMap(
				"{\"pk\":\"12\",\"count\":3.0,\"name\":null,\"childArrayJson\":[{\"pk\":2}]}");

		// The string "12" reads as 12 and 3.0 reads as 3; a missing key gives 0 and a JSON null
		// gives "".
		assertEquals(12, JsonUtil.getItemInt(item, "pk"));
		assertEquals(3, JsonUtil.getItemInt(item, "count"));
		assertEquals(0, JsonUtil.getItemInt(item, "missing"));
		assertEquals("", JsonUtil.getItemString(item, "name"));
		// A nested array is returned as JSON text, which jsonToList then parses again.
		assertEquals(2, JsonUtil.getItemInt(
				JsonUtil.jsonToList(JsonUtil.getItemString(item, "childArrayJson")).get(0), "pk"));
		// Malformed input yields null rather than an exception.
		assertNull(JsonUtil.jsonToMap("{not json"));
	}
}
