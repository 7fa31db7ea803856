/*
 * Checks that each DebugLog level lands in ShadowLog under its matching Log priority, in call
 * order. It also checks that linkMsg appends the caller's file and line. The test can pass only
 * while ConfigSmartLog.DEBUG_MODE is set.
 */
package com.nordeno.ra45;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
	@Test
	public void writesEachLevelAndLinksTheCallingLine() {
		DebugLog.d("T", "d");
		DebugLog.v("T", "v");
		DebugLog.i("T", "i");
		DebugLog.e("T", "e");
		// This statement's own line plus one is the linkMsg call's line, so the two lines must
		// stay adjacent.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		DebugLog.linkMsg("T", "w");
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T"))
			logs.add(item.type + " " + item.msg);
		assertEquals(Arrays.asList(Log.DEBUG + " d", Log.VERBOSE + " v", Log.INFO + " i", Log.ERROR + " e",
				Log.WARN + " w (DebugLogTest.java:" + line + ")"), logs);
	}
}
