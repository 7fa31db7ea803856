/*
 * Checks how the JSON and bitmap processors route after(status, stream) to their hooks. Every hook
 * appends to the shared calls list, and each test compares the whole list, so both the order and
 * the number of hook calls matter. Status 0 always reaches the success hook, even when parsing
 * fails. Statuses 1 and 2 reach the fail hook, and higher statuses reach neither hook.
 */
package com.nordeno.ra45;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncHttpResponseProcessTest {
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty list.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private static InputStream stream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	private AsyncHttpResponseProcessJSON json() {
		return new AsyncHttpResponseProcessJSON() {
			@Override
			public void processIfResponseSuccess(String response_string, JSONObject response_json) {
				calls.add(response_string);
				// The value of "a" is recorded so that a parsed object and an unparsed (null)
				// object give different entries.
				calls.add(response_json == null ? null : response_json.optString("a"));
			}

			@Override
			public void processIfResponseFail() {
				calls.add("fail");
			}
		};
	}

	private AsyncHttpResponseProcessBitmap bitmap() {
		return new AsyncHttpResponseProcessBitmap() {
			@Override
			public void processIfResponseSuccess(Bitmap bitmap) {
				calls.add(bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight());
			}

			@Override
			public void processIfResponseFail() {
				calls.add("fail");
			}
		};
	}

	@Test
	public void jsonResponseReachesTheHooksByStatus() {
		// The UTF-8 é checks byte decoding, and the CRLF is expected back as a single "\n".
		json().after(0, stream("{\"a\":\"\u00e9\"}\r\n".getBytes(StandardCharsets.UTF_8)));
		json().after(0, stream("not json".getBytes(StandardCharsets.UTF_8)));
		json().after(1, null);
		json().after(2, null);
		// Status 3 adds nothing, which is why the expected list ends with only two "fail" entries.
		json().after(3, null);
		assertEquals(Arrays.asList("{\"a\":\"\u00e9\"}\n", "\u00e9", "not json\n", null, "fail", "fail"), calls);
	}

	@Test
	public void imageResponseIsDecodedOrNull() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a real 3x2 PNG in memory. Native graphics mode is what lets it round-trip
		// through decoding.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		bitmap().after(0, stream(png.toByteArray()));
		// Success with a null bitmap, not a failure.
		bitmap().after(0, stream("no image".getBytes(StandardCharsets.UTF_8)));
		bitmap().after(1, null);
		bitmap().after(2, null);
		// Status 5 reaches no hook.
		bitmap().after(5, null);
		assertEquals(Arrays.asList("3x2", null, "fail", "fail"), calls);
	}
}
