/*
 * Checks that the JsonUtil getters return typed values for present keys. A missing key or a JSON
 * null gives "", 0, 0.0 or false instead. A non-numeric string gives the same numeric and boolean
 * defaults.
 */
package com.nordeno.ra45;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilTest {
	@Test
	public void valuesOrDefaults() throws Exception {
		// The value of "l" exceeds int range, so it tests the long path.
		JSONObject json = new JSONObject("{\"s\":\"x\",\"l\":12345678901,\"i\":7,\"d\":1.5,\"b\":true,\"n\":null}");
		assertEquals("x", JsonUtil.getStringValue(json, "s"));
		assertEquals(12345678901l, JsonUtil.getLongValue(json, "l"));
		assertEquals(7, JsonUtil.getIntValue(json, "i"));
		assertEquals(1.5, JsonUtil.getDoubleValue(json, "d"), 0);
		assertTrue(JsonUtil.getBooleanValue(json, "b"));
		for (String key : new String[] { "missing", "n", "s" }) {
			// "s" holds a real string, so only its non-string defaults are checked.
			if (!key.equals("s"))
				assertEquals(key, "", JsonUtil.getStringValue(json, key));
			assertEquals(key, 0l, JsonUtil.getLongValue(json, key));
			assertEquals(key, 0, JsonUtil.getIntValue(json, key));
			assertEquals(key, 0.0, JsonUtil.getDoubleValue(json, key), 0);
			assertFalse(key, JsonUtil.getBooleanValue(json, key));
		}
	}
}
