/*
 * Runs as a Robolectric test with native graphics so that real bitmaps can be decoded. It starts
 * PreferenceSettings against the test application, records one start and prints the bound values.
 * It then feeds a config file and an image file, each through deliver, to the matching response
 * processor. The config handler caches the text and prints what the cache exposes, and the bitmap
 * handler prints the decoded size. System properties can replace either path and can name one
 * config key to print.
 */
package com.nordeno.ra45.example;

import android.graphics.Bitmap;

import com.nordeno.ra45.AsyncHttpResponseListener;
import com.nordeno.ra45.AsyncHttpResponseProcessBitmap;
import com.nordeno.ra45.AsyncHttpResponseProcessJSON;
import com.nordeno.ra45.PreferenceSettings;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main app's part: binds the library, then hands it a config response and an image as an
 * HTTP client would. mvn -q test -Dtest=Example [-Dconfig=FILE] [-Dimage=FILE] [-Dkey=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
	@Test
	public void run() {
		// init comes first, because every later call and field read here works on the state it
		// binds.
		PreferenceSettings.init(RuntimeEnvironment.getApplication());
		PreferenceSettings.applicationStarted();
		System.out.println("ra_key=" + PreferenceSettings.ra_key
				+ " ra_host=" + PreferenceSettings.ra_host
				+ " ra_app_type=" + PreferenceSettings.ra_app_type
				+ " app_name=" + PreferenceSettings.app_name);
		System.out.println("ra_instance_uid=" + PreferenceSettings.ra_instance_uid
				+ " is_first_start=" + PreferenceSettings.is_first_start
				+ " start_no=" + PreferenceSettings.start_no);

		// The empty default means no single key is looked up below.
		final String key = System.getProperty("key", "");
		deliver(System.getProperty("config", "example/config.json"), new AsyncHttpResponseProcessJSON() {
			@Override
			public void processIfResponseSuccess(String response_string, JSONObject response_json) {
				// Caches the raw text stamped with the current time in seconds, which is the
				// timestamp that isConfigExpired later measures against.
				PreferenceSettings.setConfigCache(response_string, System.currentTimeMillis() / 1000L);
				System.out.println("is_config_valid=" + PreferenceSettings.is_config_valid
						+ " is_google_mode=" + PreferenceSettings.is_google_mode
						+ " stats_valid_min=" + PreferenceSettings.stats_valid_min);
				// The arrays can hold more slots than are filled, so only the first count entries
				// are copied out and printed.
				System.out.println("RAI_update_targets(" + PreferenceSettings.RAI_update_targets_count + ")="
						+ Arrays.toString(Arrays.copyOf(PreferenceSettings.RAI_update_targets, PreferenceSettings.RAI_update_targets_count)));
				System.out.println("ra_update_targets(" + PreferenceSettings.ra_update_targets_count + ")="
						+ Arrays.toString(Arrays.copyOf(PreferenceSettings.ra_update_targets, PreferenceSettings.ra_update_targets_count)));
				if (!key.isEmpty())
					System.out.println("getConfigValue(" + key + ")=" + PreferenceSettings.getConfigValue(key));
				System.out.println("isConfigExpired=" + PreferenceSettings.isConfigExpired());
			}

			@Override
			public void processIfResponseFail() {
				System.out.println("no configuration could be read");
			}
		});

		// A relative default path resolves against the directory that Maven runs the test from.
		deliver(System.getProperty("image", "example/image.png"), new AsyncHttpResponseProcessBitmap() {
			@Override
			public void processIfResponseSuccess(Bitmap bitmap) {
				// Bytes that are readable but are no image still arrive here as null, not through
				// processIfResponseFail.
				if (bitmap == null)
					System.out.println("the data is no image (null)");
				else
					System.out.println("image " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}

			@Override
			public void processIfResponseFail() {
				System.out.println("no image could be read");
			}
		});
	}

	/**
	 * Drives a listener as an HTTP client would: before, then after(0, stream) when the file
	 * opens. If opening fails with an IOException, such as a missing file, it calls after(1, null)
	 * instead. The stream closes once after returns, so the listener must read it inside that
	 * call.
	 */
	private static void deliver(String file, AsyncHttpResponseListener listener) {
		listener.before();
		try (FileInputStream in = new FileInputStream(file)) {
			listener.after(0, in);
		} catch (IOException e) {
			listener.after(1, null);
		}
	}
}
