// Stand-in for the engine's native crash reporter, which is not rebuilt: writes the session's
// state into runningDir, so that it travels with ATM.txt.
package com.evrivel.ue4;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AbnormalTerminationMonitor.class)
public class ShadowAbnormalTerminationMonitor
{
	@Implementation
	protected static void nativeWriteCrashReport(String state, String runningDir)
	{
		try (FileWriter writer = new FileWriter(runningDir + "CrashReportState.txt"))
		{
			writer.write(state);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
