/*
 * Runs the monitor's shutdown hook by hand during a live session and expects javastacks.txt in
 * ATM. The file should start with the reason "shutdown encountered" and contain this test's own
 * frame. After a clean end, running the hook again must leave no such file.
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShutdownHookTest
{
	@Test
	public void unexpectedShutdownWritesJavaStacksButCleanEndDoesNot() throws Exception
	{
		File stacks = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ATM/javastacks.txt");
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();

		// run() executes on the test thread instead of starting a new one, which is why this
		// test's own frame shows up in the dump.
		Engine.shutdownHook().run();
		String text = Engine.read(stacks);
		assertTrue(text.startsWith("shutdown encountered"));
		assertTrue(text.contains("\tat com.evrivel.ue4.ShutdownHookTest.unexpectedShutdownWritesJavaStacksButCleanEndDoesNot("));

		controller.pause().stop().destroy();
		Engine.shutdownHook().run();
		assertFalse(stacks.exists());
	}
}
