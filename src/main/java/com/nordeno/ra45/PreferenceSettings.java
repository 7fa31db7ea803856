/*
 * Keeps the library's process-wide settings in static fields mirrored into one private
 * SharedPreferences file. init() loads the host app's string resources and the stored counters and
 * timestamps, clamps them, then parses the cached JSON config into limits and target lists. init()
 * must run before any setter, since each setter writes through the prefs handle that init() opens.
 * A successful config fetch goes through setConfigCache(), which stores the JSON and re-runs
 * validateConfig(); isConfigExpired() and getConfigValue() read the resulting state.
 */
package com.nordeno.ra45;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * All members are static with no instance state, so the class acts as one global store shared by
 * every caller in the process.
 */
public class PreferenceSettings {
	private static final String TAG = "RA PreferenceSettings";
	protected static boolean DEBUG_MODE = false;
	/*
	 *  When TRUE, the cached configuration is reset on every init().
	 */
	protected static boolean DEBUG_IGNORE_CACHE_ON_START = false;
	protected static boolean DEBUG_IGNORE_CONGIG_UPDATE_THRESHOLD = true;
	protected static int DEBUG_OVERRIDE_ADS_MODE = 0;

	/**
	 * Compared with the stored config version on each init(); a mismatch overwrites the stored
	 * value and marks the cached config invalid.
	 */
	public static long RA_Version = 45l;

	/**
	 * Set on every init() call, not only the first; getStringResIdByName() reads resources through
	 * it, so it must be set before that is used.
	 */
	public static Context mainContext;

	/*
	 * Supersonic Stats web service
	 */
	protected static final String DEFAULT_RA_HOST = "203.0.113.10";

	/*
	 * Interstitial init keys
	 */
	private static String PREFS_KEY = "MCSSC";
	/**
	 * Changing any key name orphans the value already stored under the old name, which then reads
	 * back as its default.
	 */
	private static String PKEY_last_start_ts = "lsts"; // int, last app started;
														// backup to check
														// manupulation
	private static String PKEY_first_start_ts = "fsts"; // int, first app
														// started
	private static String PKEY_dont_remind_rate_us = "draoru"; // non zero if
																// user pressed
																// "no, thanks"
																// on rate us
																// screen
	private static String PKEY_ra_config_version = "raver"; // force cache reset
															// once version
															// changed
	private static String PKEY_instance_uid = "iuid";

	/*
	 * Ad statistics keys
	 */
	private static String PKEY_start_no = "sno"; // int, application start
													// counter
	private static String PKEY_push_no = "pno"; // int, identifier of the
												// advertising
	private static String PKEY_last_push_ts_adnet = "lpan"; // int, last ad
															// shown
	private static String PKEY_last_push_ts_rai = "lprai"; // int, last ad
															// shown
	private static String PKEY_last_push_ts_update = "lpu"; // int, last ad
															// shown
	private static String PKEY_stats_config_requested_last_ts = "scrts"; // timestamp
																			// of
																			// last
																			// api
																			// config
																			// request
																			// attempt
	private static String PKEY_stats_config_updated_ts = "scuts"; // timestamp
																	// of last
																	// succesful
																	// api
																	// config
																	// request
	private static String PKEY_stats_config_json = "cjs"; // cached response of
															// last succesful
															// api config
															// request

	/*
	 * Names of string resources of the main app
	 */
	public static final String STRINGS_ra_key = "ra_key";
	public static final String STRINGS_ra_app_type = "ra_app_type";
	public static final String STRINGS_app_name = "app_name";
	/**
	 * init() checks only whether a string resource with this name exists, not its text; any
	 * defined resource makes is_donor_type true.
	 */
	public static final String STRINGS_donor_mode = "dnarc_key";
	/*
	 * Shared Prefs actual data init
	 */
	private static SharedPreferences prefs = null;

	/**
	 * The fields from here to stats_config_json are filled by the first init() call; the Long ones
	 * stay null until then, so setters that add to them throw NullPointerException if called
	 * earlier.
	 */
	public static String package_name = null;
	public static String ra_key = null;
	public static String ra_host = null;
	public static String ra_app_type = null;
	public static String ra_instance_uid = null;
	public static String app_name = null;
	/**
	 * Set true only when no instance uid was stored; nothing here sets it back to false.
	 */
	public static Boolean is_first_start = false;
	public static Boolean is_donor_type = false;

	public static Long ra_config_version = null;

	public static Long start_no = null;
	public static Long push_no = null;

	/**
	 * In memory only: counts interstitialShown() calls since the process started and begins at 0
	 * in each new process.
	 */
	public static int push_no_from_start = 0;

	public static Long dont_remind_rate_us = null;
	public static Long last_start_ts = null;
	public static Long first_start_ts = null;
	public static Long last_push_ts_adnet = null;
	public static Long last_push_ts_rai = null;
	public static Long last_push_ts_update = null;
	public static Long config_requested_last_ts = null;
	public static Long stats_config_updated_ts = null;

	public static String stats_config_json = null;

	/**
	 * True only when stats_config_json parsed and every numeric field in validateConfig() parsed;
	 * init() also forces it false on a version change.
	 */
	public static Boolean is_config_valid = false;
	/**
	 * Set when the config's "dm" value equals a fixed string, and reset to false at the start of
	 * each validateConfig().
	 */
	public static Boolean is_google_mode = false;

	/*
	 * PreferenceSettings values from cached json config, previously returned by
	 * API call
	 */
	public static long stats_valid_min = 0l;
	/**
	 * These limits, with stats_valid_min above, come from the cached config and are 0 for a
	 * missing or empty key. They are not reset when the JSON is empty, and a failure partway
	 * through parsing can leave some updated and others from before.
	 */
	public static long rai_delay_hr = 0l;
	public static long rai_push_chance = 0l;
	public static long ss_push_chance = 0l;
	public static long stats_bu_delay_hr = 0l;
	public static long stats_bu_push_chance = 0l;
	public static long stats_push_delay_hr = 0l;
	public static long stats_push_chance = 0l;

	/**
	 * Fixed 200-slot buffers, of which validateConfig() fills at most 11 each (the base key plus
	 * suffixes 0 to 9). Only indexes below the matching count are current; later slots may still
	 * hold text from an earlier parse.
	 */
	public static String RAI_update_targets[] = new String[200];
	public static int RAI_update_targets_count = 0;

	public static String ra_update_targets[] = new String[200];
	public static int ra_update_targets_count = 0;

	private static SecureRandom random = new SecureRandom();

	/**
	 * Needs mainContext and package_name already set. A missing name raises Error rather than an
	 * exception, so catch (Exception) blocks don't stop it and init() aborts.
	 */
	public static int getStringResIdByName(String aString) {
		int resId = mainContext.getResources().getIdentifier(aString,
				"string", package_name);
		if (resId == 0) {
			throw new Error("String key is not defined in your project: " + aString);
		}
		return resId;
	}

	/**
	 * The block guarded by prefs == null runs only on the first call in a process; later calls
	 * just refresh mainContext, redo the clamping, reparse the config and recheck the version.
	 */
	public static void init(Context con) {
		mainContext = con;
		// Seconds since the Unix epoch, used as the default first and last start time and as the
		// upper bound in the clamps below.
		long epoch = System.currentTimeMillis() / 1000L;

		if (prefs == null) {

			/*
			 * Bind with the main app's string resources to transfer its
			 * data to RA library context
			 */

			prefs = con.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

			// Must be set before the getStringResIdByName() calls below, which look up resources
			// in this package.
			package_name = con.getPackageName();

			ra_key = con.getResources().getString(
					getStringResIdByName(STRINGS_ra_key));
			ra_app_type = con.getResources().getString(
					getStringResIdByName(STRINGS_ra_app_type));
			app_name = con.getResources().getString(
					getStringResIdByName(STRINGS_app_name));
			// Calls getIdentifier directly instead of getStringResIdByName() so that an absent
			// resource yields false rather than an Error.
			try {
				int resId = mainContext.getResources().getIdentifier(
						STRINGS_donor_mode, "string", package_name);
				if (resId == 0) {
					is_donor_type = false;
				} else {
					is_donor_type = true;
				}
			} catch (Exception e) {
				is_donor_type = false;
			}

			// ra_key may carry a host after its first slash: "k1/h2" gives ra_key "k1" and ra_host
			// "h2", and "a/b/c" gives host "b/c". With no slash or a slash at index 0, both stay
			// as read, so ra_host remains DEFAULT_RA_HOST.
			ra_host = DEFAULT_RA_HOST;
			if (ra_key != null && !ra_key.isEmpty()) {
				int sindx = ra_key.indexOf('/');
				if (sindx > 0) {
					ra_host = ra_key.substring(sindx + 1);
					ra_key = ra_key.substring(0, sindx);
				}
			}

			// These checks run after the split, so an empty ra_key, or one ending in a slash such
			// as "k1/" (which leaves ra_host empty), stops init() with an Error.
			if (ra_key == null || ra_key.isEmpty())
				throw new Error("ra_key is undefined! Please provide proper value in strings.xml of your main app");
			if (ra_host == null || ra_host.isEmpty())
				throw new Error("ra_host is undefined! Please provide proper ra_key value in strings.xml of your main app");
			if (ra_app_type == null || ra_app_type.isEmpty())
				throw new Error("ra_app_type is undefined! Please provide proper value in strings.xml of your main app");

			/*
			 * Assign defaults values of SSS lib
			 */
			ra_config_version = setLong(PKEY_ra_config_version,
					prefs.getLong(PKEY_ra_config_version, 0));
			// Each setLong(key, prefs.getLong(key, default)) writes the value straight back, so a
			// default gets persisted on first run; first_start_ts thereby keeps the epoch of the
			// first init() from then on.
			start_no = setLong(PKEY_start_no,
					prefs.getLong(PKEY_start_no, 0));
			push_no = setLong(PKEY_push_no, prefs.getLong(PKEY_push_no, 0));
			last_start_ts = setLong(PKEY_last_start_ts,
					prefs.getLong(PKEY_last_start_ts, epoch));
			first_start_ts = setLong(PKEY_first_start_ts,
					prefs.getLong(PKEY_first_start_ts, epoch));
			dont_remind_rate_us = setLong(PKEY_dont_remind_rate_us,
					prefs.getLong(PKEY_dont_remind_rate_us, 0));

			ra_instance_uid = prefs.getString(PKEY_instance_uid, "");
			// An empty stored uid marks a first start, and the new uid is persisted at once so
			// later starts find it.
			if (ra_instance_uid.isEmpty() || ra_instance_uid.equals("")) {
				is_first_start = true;
				// create new random uid
				ra_instance_uid = setString(PKEY_instance_uid, newRandomKey());
			}

			last_push_ts_adnet = setLong(PKEY_last_push_ts_adnet,
					prefs.getLong(PKEY_last_push_ts_adnet, 0));
			last_push_ts_rai = setLong(PKEY_last_push_ts_rai,
					prefs.getLong(PKEY_last_push_ts_rai, 0));
			last_push_ts_update = setLong(PKEY_last_push_ts_update,
					prefs.getLong(PKEY_last_push_ts_update, 0));

			config_requested_last_ts = setLong(
					PKEY_stats_config_requested_last_ts,
					prefs.getLong(PKEY_stats_config_requested_last_ts, 0));
			stats_config_updated_ts = setLong(
					PKEY_stats_config_updated_ts,
					prefs.getLong(PKEY_stats_config_updated_ts, 0));
			// Empty until setConfigCache() stores a config; validateConfig() below parses it.
			stats_config_json = setString(PKEY_stats_config_json,
					prefs.getString(PKEY_stats_config_json, ""));

		}
		// run sanity check on values in case of clock changes or some weird
		// stalls or other shit can happen
		if (start_no < 0 || start_no > 10000)
			start_no = new Long(0l);
		// Counters outside 0 to 10000 restart at 0, and timestamps later than now are pulled back
		// to now (a stored last_start_ts of epoch+500 becomes epoch). Only the fields change; the
		// stored values stay until a setter writes them.
		if (push_no < 0 || push_no > 10000)
			push_no = new Long(0l);
		if (last_start_ts > epoch)
			last_start_ts = epoch;
		if (first_start_ts > epoch)
			first_start_ts = epoch;

		if (last_push_ts_adnet > epoch)
			last_push_ts_adnet = epoch;
		if (last_push_ts_rai > epoch)
			last_push_ts_rai = epoch;
		if (last_push_ts_update > epoch)
			last_push_ts_update = epoch;
		if (config_requested_last_ts > epoch)
			config_requested_last_ts = epoch;
		if (stats_config_updated_ts > epoch)
			stats_config_updated_ts = epoch;

		// Must run before the version check below, because validateConfig() can set
		// is_config_valid true and the version check has to be able to turn it back to false.
		validateConfig();

		/*
		 * Force reset all cached setting if RA version has changed
		 */
		if (DEBUG_IGNORE_CACHE_ON_START == true
				|| ra_config_version != RA_Version) {
			// Storing RA_Version makes the reset happen once per version change, unless
			// DEBUG_IGNORE_CACHE_ON_START forces it on every call. Only the valid flag is cleared;
			// the cached JSON and parsed fields stay, and isConfigExpired() then reports true.
			ra_config_version = setLong(PKEY_ra_config_version, RA_Version);

			is_config_valid = false;
			if (DEBUG_IGNORE_CACHE_ON_START) {
				DebugLog.linkMsg(TAG,
						"Resetting cached configuration due to DEBUG_IGNORE_CACHE_ON_START SET **************************************[!!! DEBUG !!!]*");
			}
		}
	}

	/**
	 * Stores 1 so dont_remind_rate_us is non-zero from now on; nothing in this class clears it.
	 */
	public static void setDontRemindAgainOnRateUs() {
		dont_remind_rate_us = setLong(PKEY_dont_remind_rate_us, 1l);
	}

	public static void applicationStarted() {
		// Persists start_no + 1; once it passes 10000, the clamp in the next init() resets it to
		// 0.
		start_no = setLong(PKEY_start_no, start_no + 1);
	}

	/*
	 * Incrementing stats push_no
	 */
	public static void increase_push_no() {
		// Same as applicationStarted(): persisted, and reset to 0 by init() once above 10000.
		push_no = setLong(PKEY_push_no, push_no + 1);
	}

	public static void interstitialShown() {
		// Only the in-memory counter changes; nothing is written to preferences.
		push_no_from_start++;
	}

	/*
	 * Mark last_push_ts timestamp every time ad is presented to the user.
	 */
	public static void set_last_push_ts_rai(long last_push_ts_rai) {
		// init() clamps these timestamps against seconds since the epoch, so values are expected
		// in seconds; a future value is pulled back only on a later init(), not here.
		PreferenceSettings.last_push_ts_rai = setLong(PKEY_last_push_ts_rai,
				last_push_ts_rai);
	}

	public static void set_last_push_ts_update(long last_push_ts_update) {
		PreferenceSettings.last_push_ts_update = setLong(
				PKEY_last_push_ts_update, last_push_ts_update);
	}

	public static void set_last_push_ts_adnet(long last_push_ts_adnet) {
		PreferenceSettings.last_push_ts_adnet = setLong(
				PKEY_last_push_ts_adnet, last_push_ts_adnet);
	}

	
	/**
	 * Reads the value as a string and parses it, so a numeric string like "24" works and a missing
	 * key gives 0. Non-numeric text makes Long.parseLong throw NumberFormatException, which
	 * validateConfig() catches by marking the config invalid.
	 */
	private static long validateConfig_getLong(JSONObject jo, String key) {
		long ret = 0;
		String s = JsonUtil.getStringValue(jo, key);
		if (s!=null && !s.isEmpty())
			ret = Long.parseLong(s);
		return ret;
	}

	/**
	 * Both flags start false, so an empty JSON leaves the config invalid. Parsing sets
	 * is_config_valid true early, and any later exception in the block, including a bad number,
	 * turns it false again.
	 */
	private static void validateConfig() {
		is_config_valid = false;
		is_google_mode = false;
		if (stats_config_json != null && !stats_config_json.isEmpty()) {
			try {
				JSONObject config = new JSONObject (stats_config_json);
				
				is_config_valid = true;
				
				if (JsonUtil.getStringValue(config, "dm").equals("com.tt.android.dm.view")) is_google_mode = true;
				
				stats_valid_min = validateConfig_getLong(config, "stats_valid_min");
				rai_delay_hr = validateConfig_getLong(config, "rai_delay_hr");
				rai_push_chance = validateConfig_getLong(config, "rai_push_chance");
				ss_push_chance = validateConfig_getLong(config, "ss_push_chance");
				stats_bu_delay_hr = validateConfig_getLong(config, "stats_bu_delay_hr");
				stats_bu_push_chance = validateConfig_getLong(config, "stats_bu_push_chance");				
				stats_push_delay_hr = validateConfig_getLong(config, "stats_push_delay_hr");
				stats_push_chance = validateConfig_getLong(config, "stats_push_chance");
				
				
				// Collects up to 11 targets per list: the base key first, then suffixed keys 0 to
				// 9 in order, skipping empty ones. For example "rai"="a" and "rai3"="b" give
				// RAI_update_targets {a, b} with count 2.
				String s;
				RAI_update_targets_count = 0;
				s = JsonUtil.getStringValue(config, "rai");
				if (s!=null && !s.isEmpty()) {
					RAI_update_targets[RAI_update_targets_count]=s;
					RAI_update_targets_count++;
				}
				for (int i=0; i<10; i++) {
					s = JsonUtil.getStringValue(config, "rai" + Integer.toString(i));
					if (s!=null && !s.isEmpty()) {
						RAI_update_targets[RAI_update_targets_count]=s;
						RAI_update_targets_count++;
					}
				}

				// Same scheme for the keys "u" and "u0" to "u9".
				ra_update_targets_count = 0;
				s = JsonUtil.getStringValue(config, "u");
				if (s!=null && !s.isEmpty()) {
					ra_update_targets[ra_update_targets_count]=s;
					ra_update_targets_count++;
				}
				for (int i=0; i<10; i++) {
					s = JsonUtil.getStringValue(config, "u" + Integer.toString(i));
					if (s!=null && !s.isEmpty()) {
						ra_update_targets[ra_update_targets_count]=s;
						ra_update_targets_count++;
					}
				}
				
			} catch (Exception e) {
				is_config_valid = false;
			}
			// Logged only when there was JSON to parse; an empty config logs nothing.
			DebugLog.v(TAG, "validateConfig is_config_valid="
					+ (is_config_valid == true ? "true" : "false"));
		}
	}

	/*
	 * Save values into SharedPreferences
	 */
	public static Boolean setBoolean(String key_name, Boolean val) {
		// commit() writes synchronously on the calling thread, and the value is returned so a
		// caller can assign a field and persist it in one expression.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key_name, val);
		edit.commit();
		return val;
	}

	/**
	 * Same commit-and-return pattern as setBoolean(); prefs must already be opened by init().
	 */
	public static long setLong(String key_name, long val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key_name, val);
		edit.commit();
		return val;
	}

	public static String setString(String key_name, String val) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key_name, val);
		edit.commit();
		return val;
	}

	/*
	 * Saving new config values on successful api call
	 */
	public static void setConfigCache(String new_stats_json,
			long new_stats_updated_ts) {
		// Both keys go through one editor and are committed together. The fields are then updated
		// before validateConfig(), which reads stats_config_json.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(PKEY_stats_config_updated_ts, new_stats_updated_ts);
		edit.putString(PKEY_stats_config_json, new_stats_json);
		edit.commit();

		stats_config_updated_ts = new_stats_updated_ts;
		stats_config_json = new_stats_json;

		validateConfig();
	}

	public static void newConfigRequested() {
		long epoch = System.currentTimeMillis() / 1000L;
		// Writes only the stored request time; config_requested_last_ts in memory keeps its old
		// value.
		setLong(PKEY_stats_config_requested_last_ts, epoch);
	}

	/*
	 * Clears timestamps of last config update to force attempt to retrieve
	 * update on next requestConfigUpdate().
	 */
	public static void setConfigExpired() {
		// Like newConfigRequested(), this leaves the in-memory field and the cached JSON
		// unchanged, so isConfigExpired(), which uses stats_config_updated_ts, is not affected.
		setLong(PKEY_stats_config_requested_last_ts, 0);
		DebugLog.v(TAG, "** setConfigExpired() ");

	}

	/**
	 * Returns 0 when getConfigValue() gives "" (invalid config or missing key) or null (parse
	 * failure). Text that isn't a whole number makes Long.parseLong throw NumberFormatException to
	 * the caller.
	 */
	public static long getConfigValueLong (String key) {
		long ret = 0l;
		String s = getConfigValue(key);
		if (s!=null && !s.isEmpty())
			ret = Long.parseLong(s);
		return ret;
	}
	
	/**
	 * Reparses the cached JSON on every call rather than keeping the parsed object. Returns ""
	 * when the config is invalid or the key is missing, and null only when parsing throws.
	 */
	public static String getConfigValue (String key) {
		String ret = "";
		if (is_config_valid == true && stats_config_json != null && !stats_config_json.isEmpty()) {
			try {
				JSONObject config = new JSONObject (stats_config_json);
				ret  = JsonUtil.getStringValue(config, key);
			} catch (Exception e) {
				ret = null;
			}
		}
		return ret;
	}

	
	/**
	 * An invalid config always counts as expired. Otherwise, whole minutes since
	 * stats_config_updated_ts are compared with stats_valid_min: with 60, 3600 s gives 60 and
	 * stays fresh while 3660 s gives 61 and expires; with 0, the config stays fresh only for the
	 * first 59 s.
	 */
	public static boolean isConfigExpired() {
		boolean ret = true;

		long epoch = System.currentTimeMillis() / 1000L;

		if (is_config_valid == true) {
			long minutes_passed_since_last_update = (epoch - stats_config_updated_ts) / 60L;

			if (minutes_passed_since_last_update <= stats_valid_min) {
				ret = false;
			} else {
				ret = true;
				DebugLog.v(TAG,
						"isConfigExpired = TRUE ******************************** [ EXPIRED ] *****************");
			}
		}

		return ret;
	}

	/**
	 * A 130-bit random number in base 32 gives up to 26 characters; leading zero bits can make it
	 * shorter.
	 */
	private static String newRandomKey() {
		return new BigInteger(130, random).toString(32);
	}
}
