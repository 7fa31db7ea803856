/*
 * Tests the static state of PreferenceSettings against the Robolectric application's storage.
 * newProcess clears the private prefs field and is_first_start through reflection, so that the
 * next init acts like a fresh process reading only what is stored. Tests call it mid-test to prove
 * that values persist. mainApp wraps the context to swap the ra_key string and, optionally, to
 * make a dnarc_key string resolvable.
 */
package com.nordeno.ra45;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSettingsTest {
	/**
	 * stats_valid_min is given as a string and rai_delay_hr as a number, and both are expected
	 * back as longs. The empty rai0 and the null u2 are left out of the target lists, giving two
	 * RAI targets ("r", "r3") and one ra target ("u1").
	 */
	private static final String CONFIG = "{\"dm\":\"com.tt.android.dm.view\",\"stats_valid_min\":\"60\","
			+ "\"rai_delay_hr\":24,\"rai\":\"r\",\"rai0\":\"\",\"rai3\":\"r3\",\"u1\":\"u1\",\"u2\":null}";

	private Context app;
	private SharedPreferences stored;

	@Before
	public void newProcess() throws Exception {
		// Without this, a second init reruns its checks but loads nothing from storage, as the
		// clamp test shows.
		Field prefs = PreferenceSettings.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		PreferenceSettings.is_first_start = false;
		app = RuntimeEnvironment.getApplication();
		// The same storage PreferenceSettings writes to, as the asserts on stored values confirm.
		stored = app.getSharedPreferences("MCSSC", Context.MODE_PRIVATE);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/** The main app's context, with its ra_key string replaced and, if donor, a dnarc_key string. */
	private Context mainApp(final String raKey, final boolean donor) {
		final Resources res = app.getResources();
		// Reused below as the id of dnarc_key, so that a donor lookup finds a string that exists.
		final int keyId = res.getIdentifier("ra_key", "string", app.getPackageName());
		final Resources changed = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == keyId ? raKey : res.getString(id);
			}

			@Override
			public int getIdentifier(String name, String defType, String defPackage) {
				// Without donor, the real lookup runs, and the test app then yields is_donor_type
				// false.
				return donor && name.equals("dnarc_key") ? keyId : res.getIdentifier(name, defType, defPackage);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return changed;
			}
		};
	}

	@Test
	public void initBindsToTheMainAppsStrings() {
		PreferenceSettings.init(app);
		assertEquals("EXAMPLEKEY", PreferenceSettings.ra_key);
		assertEquals("127.0.0.1", PreferenceSettings.ra_host);
		assertEquals("example", PreferenceSettings.ra_app_type);
		assertEquals("RA45 Example", PreferenceSettings.app_name);
		assertFalse(PreferenceSettings.is_donor_type);
		assertTrue(PreferenceSettings.is_first_start);
		assertFalse(PreferenceSettings.ra_instance_uid.isEmpty());
		assertEquals(PreferenceSettings.ra_instance_uid, stored.getString("iuid", ""));
		assertEquals(PreferenceSettings.RA_Version, stored.getLong("raver", 0));
		try {
			// fail() throws an AssertionError, itself an Error, with a null message, so startsWith
			// throws and a missing throw still fails the test.
			PreferenceSettings.getStringResIdByName("no_such_string");
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage().startsWith("String key is not defined"));
		}
	}

	@Test
	public void keyAndHostAreSplitAtTheFirstInnerSlash() throws Exception {
		// A key with no slash leaves the host at DEFAULT_RA_HOST.
		PreferenceSettings.init(mainApp("KEY", true));
		assertEquals("KEY", PreferenceSettings.ra_key);
		assertEquals(PreferenceSettings.DEFAULT_RA_HOST, PreferenceSettings.ra_host);
		assertTrue(PreferenceSettings.is_donor_type);

		newProcess();
		// A leading slash is not an inner slash, so the whole string stays the key.
		PreferenceSettings.init(mainApp("/HOST", false));
		assertEquals("/HOST", PreferenceSettings.ra_key);
		assertFalse(PreferenceSettings.is_donor_type);

		// A key ending in a slash and an empty key must both make init throw. Here fail(bad)
		// carries a message without "is undefined", so it cannot pass.
		for (String bad : new String[] { "KEY/", "" }) {
			newProcess();
			try {
				PreferenceSettings.init(mainApp(bad, false));
				fail(bad);
			} catch (Error e) {
				assertTrue(e.getMessage().contains("is undefined"));
			}
		}
	}

	@Test
	public void usageStatisticsAreStoredAndReadBackInANewProcess() throws Exception {
		PreferenceSettings.init(app);
		String uid = PreferenceSettings.ra_instance_uid;
		// Two starts, read back as start_no 2 after the reset.
		PreferenceSettings.applicationStarted();
		PreferenceSettings.applicationStarted();
		PreferenceSettings.increase_push_no();
		int shown = PreferenceSettings.push_no_from_start;
		PreferenceSettings.interstitialShown();
		assertEquals(shown + 1, PreferenceSettings.push_no_from_start);
		PreferenceSettings.set_last_push_ts_rai(100);
		PreferenceSettings.set_last_push_ts_update(200);
		PreferenceSettings.set_last_push_ts_adnet(300);
		PreferenceSettings.setDontRemindAgainOnRateUs();
		// The in-memory timestamp stays 0, but the value reloaded after the reset is within five
		// seconds of now.
		PreferenceSettings.newConfigRequested();
		assertEquals(0l, (long) PreferenceSettings.config_requested_last_ts);

		newProcess();
		PreferenceSettings.init(app);
		assertFalse(PreferenceSettings.is_first_start);
		assertEquals(uid, PreferenceSettings.ra_instance_uid);
		assertEquals(2l, (long) PreferenceSettings.start_no);
		assertEquals(1l, (long) PreferenceSettings.push_no);
		assertEquals(100l, (long) PreferenceSettings.last_push_ts_rai);
		assertEquals(200l, (long) PreferenceSettings.last_push_ts_update);
		assertEquals(300l, (long) PreferenceSettings.last_push_ts_adnet);
		assertEquals(1l, (long) PreferenceSettings.dont_remind_rate_us);
		assertTrue(now() - PreferenceSettings.config_requested_last_ts < 5);

		PreferenceSettings.setConfigExpired();
		assertEquals(0l, stored.getLong("scrts", -1));
	}

	@Test
	public void initClampsBadValuesAndDropsAConfigOfAnotherVersion() {
		long future = now() + 100000;
		// sno 20000 and pno -1 come back as 0, and future timestamps are clamped to now. raver 44
		// differs from RA_Version, so the cached config is loaded as invalid and the version is
		// rewritten.
		stored.edit().putLong("sno", 20000).putLong("pno", -1).putLong("lsts", future).putLong("lprai", future)
				.putLong("raver", 44).putString("cjs", CONFIG).putLong("scuts", now()).commit();
		PreferenceSettings.init(app);
		assertEquals(0l, (long) PreferenceSettings.start_no);
		assertEquals(0l, (long) PreferenceSettings.push_no);
		assertTrue(PreferenceSettings.last_start_ts <= now());
		assertTrue(PreferenceSettings.last_push_ts_rai <= now());
		assertFalse(PreferenceSettings.is_config_valid);
		assertEquals(PreferenceSettings.RA_Version, stored.getLong("raver", 0));

		// a later call reruns the checks but loads nothing
		stored.edit().putLong("sno", 7).commit();
		// start_no keeps its in-memory 0 although 7 is stored. The config check, rerun with the
		// matching version now stored, marks the cache valid.
		PreferenceSettings.init(app);
		assertEquals(0l, (long) PreferenceSettings.start_no);
		assertTrue(PreferenceSettings.is_config_valid);
	}

	@Test
	public void configCacheIsStoredAndValidated() throws Exception {
		PreferenceSettings.init(app);
		PreferenceSettings.setConfigCache(CONFIG, now());
		assertTrue(PreferenceSettings.is_config_valid);
		assertTrue(PreferenceSettings.is_google_mode);
		assertEquals(60l, PreferenceSettings.stats_valid_min);
		assertEquals(24l, PreferenceSettings.rai_delay_hr);
		assertEquals(24l, PreferenceSettings.getConfigValueLong("rai_delay_hr"));
		assertEquals("r3", PreferenceSettings.getConfigValue("rai3"));
		assertEquals("", PreferenceSettings.getConfigValue("missing"));
		assertEquals(2, PreferenceSettings.RAI_update_targets_count);
		assertArrayEquals(new String[] { "r", "r3" }, Arrays.copyOf(PreferenceSettings.RAI_update_targets, 2));
		assertEquals(1, PreferenceSettings.ra_update_targets_count);
		assertEquals("u1", PreferenceSettings.ra_update_targets[0]);
		assertFalse(PreferenceSettings.isConfigExpired());

		newProcess();
		PreferenceSettings.init(app);
		assertTrue(PreferenceSettings.is_config_valid);
		// The raw cached string is reloaded unchanged.
		assertEquals(CONFIG, PreferenceSettings.stats_config_json);

		// A config without the rai and u keys leaves both target counts at 0 and turns google mode
		// off.
		PreferenceSettings.setConfigCache("{\"dm\":\"other\"}", now());
		assertTrue(PreferenceSettings.is_config_valid);
		assertFalse(PreferenceSettings.is_google_mode);
		assertEquals(0, PreferenceSettings.RAI_update_targets_count);
	}

	@Test
	public void configExpiresAfterStatsValidMinMinutes() {
		PreferenceSettings.init(app);
		// With stats_valid_min 60, a stamp 60 minutes old is not expired and one 62 minutes old
		// is.
		PreferenceSettings.setConfigCache(CONFIG, now() - 60 * 60);
		assertFalse(PreferenceSettings.isConfigExpired());
		PreferenceSettings.setConfigCache(CONFIG, now() - 62 * 60);
		assertTrue(PreferenceSettings.isConfigExpired());
	}

	@Test
	public void badConfigIsInvalidReadsEmptyAndIsExpired() {
		PreferenceSettings.init(app);
		// "ten" is valid JSON, yet a non-numeric stats_valid_min still makes the whole config
		// invalid, every read empty and the config expired.
		for (String bad : new String[] { "not json", "{\"stats_valid_min\":\"ten\"}", "" }) {
			PreferenceSettings.setConfigCache(bad, now());
			assertFalse(bad, PreferenceSettings.is_config_valid);
			assertEquals(bad, "", PreferenceSettings.getConfigValue("stats_valid_min"));
			assertTrue(bad, PreferenceSettings.isConfigExpired());
		}
	}
}
