/*
 * Handles an HTTP response by decoding the body into a Bitmap and passing it to an overridable
 * success hook, while statuses 1 and 2 go to an overridable fail hook. Both hooks are empty here,
 * so a subclass supplies the behaviour.
 */
package com.nordeno.ra45;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class AsyncHttpResponseProcessBitmap implements AsyncHttpResponseListener {
	private static final String TAG = "AsyncHttpResponseProcessBitmap";

	public void before() {

	}

	/**
	 * Status 0 decodes the stream, 1 and 2 call the fail hook, and any other status is ignored.
	 */
	public void after(int status, InputStream result_data) {
		switch (status) {
		// success
		case 0:
			processHttpResponse(result_data);
			break;
		case 1:
		case 2:
			try {
				processIfResponseFail();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// other cases
		}
	}

	private void processHttpResponse(InputStream result_data) {
		try {
			long start = System.currentTimeMillis();
			// decodeStream returns null for data it can't decode, so processIfResponseSuccess()
			// can receive null.
			final Bitmap bm = BitmapFactory.decodeStream(result_data);
			long end = System.currentTimeMillis();
			DebugLog.d(TAG, "API call and Bitmap Parser finished in "
					+ (end - start) + "ms");
			// downloaded bitmap is sent to callback
			processIfResponseSuccess(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processIfResponseSuccess(Bitmap bitmap) {
	}

	/*
	 * Will be executed if can not connect to server
	 */
	public void processIfResponseFail() {
		// overrite this
	}
}
