/*
 * Builds a previous session's files, a stale dispatch file, one process-exit record and memory
 * figures, then launches. It expects the old ATM.txt and CrashReportState.txt to be copied
 * unchanged into a fresh ATM_Dispatch with the stale file gone. The exit record should appear as
 * XML in PlatformProperties.txt and the memory figures as JSON in device.info. A new ATM.txt
 * should be started for this launch.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest
{
	@Test
	public void leftoverSessionIsDispatchedWithExitReasonsAndDeviceInfo() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File files = context.getFilesDir();
		// Same three-line layout that StartTest checks: epoch seconds, pid, state line.
		Engine.write(new File(files, "ATM/ATM.txt"), "1700000000\npid : 77\nlast state : \n");
		Engine.write(new File(files, "ATM/CrashReportState.txt"), "last state");
		// Expected to be deleted, so the dispatch folder is replaced rather than merged into.
		Engine.write(new File(files, "ATM_Dispatch/old.txt"), "from an earlier report");
		ShadowActivityManager activityManager = shadowOf((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		// The XML should show each constant as its name with the number in brackets, e.g.
		// REASON_LOW_MEMORY (3) and IMPORTANCE_FOREGROUND (100).
		activityManager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
			.setReason(ApplicationExitInfo.REASON_LOW_MEMORY)
			.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			.build());
		// 4096 and 1024 pass through the MemoryAdvisor getDeviceInfo into device.info as totalMem
		// and availMem.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.totalMem = 4096;
		memoryInfo.availMem = 1024;
		activityManager.setMemoryInfo(memoryInfo);

		Robolectric.buildActivity(GameActivity.class).setup();

		File dispatch = new File(files, "ATM_Dispatch");
		assertEquals("1700000000\npid : 77\nlast state : \n", Engine.read(new File(dispatch, "ATM.txt")));
		assertEquals("last state", Engine.read(new File(dispatch, "CrashReportState.txt")));
		assertFalse(new File(dispatch, "old.txt").exists());
		String xml = Engine.read(new File(dispatch, "PlatformProperties.txt"));
		assertTrue(xml, xml.contains("<InfoAvailable>true</InfoAvailable>"));
		assertTrue(xml, xml.contains("<Reason>REASON_LOW_MEMORY (3)</Reason>"));
		assertTrue(xml, xml.contains("<Importance>IMPORTANCE_FOREGROUND (100)</Importance>"));
		JSONObject deviceInfo = new JSONObject(Engine.read(new File(dispatch, "device.info")));
		assertEquals(4096, deviceInfo.getLong("totalMem"));
		assertEquals(1024, deviceInfo.getLong("availMem"));
		// Checked with contains, because the new file's timestamp and pid differ on each run.
		assertTrue(Engine.read(new File(files, "ATM/ATM.txt")).contains("GameActivity onCreate"));
	}
}
