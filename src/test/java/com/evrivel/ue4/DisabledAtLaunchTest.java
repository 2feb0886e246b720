/*
 * Launches with the monitor switched off and checks that a previous session's ATM folder keeps its
 * single file and text, and that no dispatch folder appears.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisabledAtLaunchTest
{
	@Test
	public void engineWithMonitorOffLeavesTheLeftoverAlone() throws Exception
	{
		// ShadowGameActivity parses this with Boolean.parseBoolean, so any value other than "true"
		// (ignoring case) turns the monitor off.
		System.setProperty("ue4.atm.enabled", "false");
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		Engine.write(new File(files, "ATM/ATM.txt"), "left over");

		Robolectric.buildActivity(GameActivity.class).setup();

		// Exactly one entry shows that launching added nothing to the folder.
		assertEquals(1, new File(files, "ATM").list().length);
		assertEquals("left over", Engine.read(new File(files, "ATM/ATM.txt")));
		assertFalse(new File(files, "ATM_Dispatch").exists());
	}
}
