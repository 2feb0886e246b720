/*
 * Launches with only a stray javastacks.txt in ATM. It expects a three-line ATM.txt holding epoch
 * seconds, the pid and the onCreate state, with the stray file removed and nothing dispatched; a
 * clean end must then delete ATM.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void sessionKeepsRunningFileUntilCleanEnd() throws Exception
	{
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		File stray = new File(files, "ATM/javastacks.txt");
		// With no ATM.txt beside it there is no earlier session to dispatch, so ATM_Dispatch must
		// stay absent.
		Engine.write(stray, "no ATM.txt beside it");
		// The pid is fixed so the second line can be matched exactly.
		ShadowProcess.setPid(4321);

		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

		// Split on the platform separator, since the file's lines end with it.
		String[] lines = Engine.read(new File(files, "ATM/ATM.txt")).split(System.lineSeparator());
		assertEquals(3, lines.length);
		// The first line is in seconds, so it is compared with milliseconds divided by 1000,
		// allowing 60 seconds of drift.
		assertTrue(Math.abs(Long.parseLong(lines[0]) - System.currentTimeMillis() / 1000) < 60);
		assertEquals("pid : 4321", lines[1]);
		// Only the end is checked because the text before " : " varies.
		assertTrue(lines[2].endsWith(" : GameActivity onCreate : "));
		assertFalse(stray.exists());
		assertFalse(new File(files, "ATM_Dispatch").exists());

		controller.pause().stop().destroy();
		assertFalse(new File(files, "ATM").exists());
	}
}
