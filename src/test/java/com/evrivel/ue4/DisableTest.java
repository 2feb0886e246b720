/*
 * Starts a session over a leftover one, so both ATM and ATM_Dispatch exist. It then checks that
 * the engine's disable thunk deletes both folders and unregisters the shutdown hook, and that a
 * later state update does not bring ATM back.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisableTest
{
	@Test
	public void engineDisablingClearsBothDirsAndStopsTheMonitor() throws Exception
	{
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Without this leftover, launching would create no ATM_Dispatch, and the test could not
		// show that disabling deletes it.
		Engine.write(new File(files, "ATM/ATM.txt"), "left over");
		Robolectric.buildActivity(GameActivity.class).setup();
		assertTrue(new File(files, "ATM_Dispatch").exists());

		Engine.call("AndroidThunkJava_DisableAbnormalTerminationMonitor");
		assertFalse(new File(files, "ATM").exists());
		assertFalse(new File(files, "ATM_Dispatch").exists());
		// removeShutdownHook returns false when the hook is not registered, so false here means
		// the monitor already removed it.
		assertFalse(Runtime.getRuntime().removeShutdownHook(Engine.shutdownHook()));

		Engine.call("AndroidThunkJava_updateRunningState", "after disabling");
		assertFalse(new File(files, "ATM").exists());
	}
}
