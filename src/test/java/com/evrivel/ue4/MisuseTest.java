/*
 * After a normal launch has started the monitor, checks two cases for a second init call. In a
 * development build it must throw with the message shown. In a shipping build it must only log
 * under the UE4 tag, both that message and a line naming a frame in this test, and keep the first
 * running dir.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MisuseTest
{
	@Test
	public void secondInitThrowsInDevelopmentAndOnlyLogsInShipping() throws Exception
	{
		// The dir set by the first init; the second init's "/elsewhere/" must not replace it.
		String runningDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/ATM/";
		Robolectric.buildActivity(GameActivity.class).setup();

		RuntimeException error = assertThrows(RuntimeException.class, () -> AbnormalTerminationMonitor.init(true, "/elsewhere/"));
		assertEquals("initialized mulitple times!", error.getMessage());

		// Read by ShadowGameActivity through Boolean.getBoolean, so only "true" (ignoring case)
		// makes this a shipping build.
		System.setProperty("ue4.shipping", "true");
		AbnormalTerminationMonitor.init(false, "/elsewhere/");
		assertEquals(runningDir, Engine.call("AndroidThunkJava_GetAbnormalTerminationRunningDir"));
		assertTrue(ShadowLog.getLogsForTag("UE4").stream().anyMatch(log -> log.msg.equals("ATM:initialized mulitple times!")));
		// The second log line starts with this class's name, so it names the caller's stack frame.
		assertTrue(ShadowLog.getLogsForTag("UE4").stream().anyMatch(log -> log.msg.startsWith("ATM:com.evrivel.ue4.MisuseTest.")));
	}
}
