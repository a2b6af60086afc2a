/*
 * Checks JsonUtils' readers and writers on one object with mixed-case keys, a float, a boolean, a
 * JSON null and an array. Plain lookups are case-sensitive and fall back to a default for missing,
 * null or mistyped values. Overloads with a trailing true find a key whatever its case. Array
 * readers return defaults for out-of-range indices, and unparsable text gives an empty object.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
	@Test
	public void readsAndWritesMadeUpJson() {
		JSONObject o = JsonUtils.create("{\"Name\":\"Mirror\",\"count\":3.9,\"Flag\":true,\"none\":null,\"list\":[1,\"two\"]}");
		// "name" does not match "Name" without the case flag, so the empty default comes back.
		assertEquals("", JsonUtils.getString(o, "name"));
		assertEquals("Mirror", JsonUtils.getString(o, "NAME", true));
		// 3.9 is truncated to 3, not rounded.
		assertEquals(3, JsonUtils.getInt(o, "count"));
		assertEquals(7, JsonUtils.getInt(o, "missing", 7));
		assertEquals("d", JsonUtils.getString(o, "none", "d"));
		assertTrue(JsonUtils.getBoolean(o, "flag", false, true));
		// "Name" holds a string, so the float reader returns the default 2.5.
		assertEquals(2.5f, JsonUtils.getFloat(o, "Name", 2.5f), 0);

		JSONArray list = JsonUtils.getJSONArray(o, "LIST", true);
		assertEquals("two", JsonUtils.getArrayString(list, 1));
		// Index 2 is past the end and -1 is negative; both give the default instead of throwing.
		assertEquals(-1, JsonUtils.getArrayInt(list, 2, -1));
		assertEquals(-1, JsonUtils.getArrayInt(list, -1, -1));
		// Element 0 is the number 1, not an object, so null comes back.
		assertNull(JsonUtils.getArrayJSONObject(list, 0));

		JsonUtils.put(o, "Name", (String)null);
		// Putting a null string stores JSON null, which the reader then treats as absent.
		assertTrue(o.isNull("Name"));
		assertEquals("d", JsonUtils.getString(o, "Name", "d"));
		assertEquals(0, JsonUtils.create("not json").length());
	}
}
