/*
 * Reads the monitor's folder paths and file names through the engine thunks. It then checks that a
 * state update reaches both the running file and CrashReportState.txt, and that an update made
 * after a clean end does not recreate the running folder.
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

@RunWith(RobolectricTestRunner.class)
public class StateUpdateTest
{
	@Test
	public void engineUpdatesStateInTheFilesItIsToldOfUntilCleanEnd() throws Exception
	{
		String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

		// Expected with a trailing slash, so file names can be appended directly, as the next
		// lines do.
		String runningDir = (String)Engine.call("AndroidThunkJava_GetAbnormalTerminationRunningDir");
		assertEquals(files + "/ATM/", runningDir);
		assertEquals(files + "/ATM_Dispatch/", Engine.call("AndroidThunkJava_GetAbnormalTerminationDispatchDir"));
		assertEquals("javastacks.txt", Engine.call("AndroidThunkJava_GetAbnormalTerminationJVMFilename"));
		File running = new File(runningDir + Engine.call("AndroidThunkJava_GetAbnormalTerminationFilename"));

		Engine.call("AndroidThunkJava_updateRunningState", "loading map");
		// The newest state must be the last line, in the form " : <state> : " followed by the line
		// separator.
		assertTrue(Engine.read(running).endsWith(" : loading map : " + System.lineSeparator()));
		// This file comes from ShadowAbnormalTerminationMonitor, whose FileWriter truncates on
		// each write, so it holds only the latest state.
		assertEquals("loading map", Engine.read(new File(runningDir, "CrashReportState.txt")));

		controller.pause().stop().destroy();
		// Once the session has ended, an update must not create the folder again.
		Engine.call("AndroidThunkJava_updateRunningState", "after the end");
		assertFalse(new File(runningDir).exists());
	}
}
