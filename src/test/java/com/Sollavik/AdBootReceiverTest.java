/*
 * Checks that a boot-completed broadcast starts the ad SDK, judged only by the log: some line
 * under tag AdSdk must begin with the expected start message.
 */
package com.Sollavik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdBootReceiverTest {
	@Test
	public void bootStartsTheAdSdk() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is queued on the main looper, so it must be idled before the receiver has
		// run and logged anything.
		shadowOf(Looper.getMainLooper()).idle();
		boolean started = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk")) {
			started |= item.msg.startsWith("ad SDK started for app YOUR_APP_ID");
		}
		assertTrue(started);
	}
}
