/*
 * Records the created activity in a static field, makes a MemoryAdvisor, and starts the
 * AbnormalTerminationMonitor with the native side's on/off flag and the app's files directory. It
 * then marks the session as running, and onDestroy clears that state before the base class tears
 * down. Get and getAppPackageName read the static field that onCreate sets, so they need onCreate
 * to have run first; getAppPackageName fails with a NullPointerException before that.
 * writeJavaCallstacks dumps every live thread's stack into a writer.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import com.google.android.games.memoryadvice.MemoryAdvisor;

/**
 * The game's activity: starts the Abnormal Termination Monitor for the session and ends it cleanly.
 */
public class GameActivity extends Activity
{
	/**
	 * Only onCreate assigns this, so it is null until the first activity is created.
	 */
	private static GameActivity _activity;
	private MemoryAdvisor memoryAdvisor;

	public static class Log
	{
		private static final String TAG = "UE4";

		public static void debug(String message)
		{
			android.util.Log.d(TAG, message);
		}
	}

	public static GameActivity Get()
	{
		return _activity;
	}

	public static String getAppPackageName()
	{
		return _activity.getPackageName();
	}

	public MemoryAdvisor GetMemoryAdvisor()
	{
		return memoryAdvisor;
	}

	public native boolean nativeIsShippingBuild();
	public native boolean nativeIsAbnormalTerminationMonitorEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_activity = this;
		memoryAdvisor = new MemoryAdvisor();

		// The trailing separator lets the monitor append folder names directly; StateUpdateTest
		// expects the running dir to come out as <files>/ATM/.
		AbnormalTerminationMonitor.init(nativeIsAbnormalTerminationMonitorEnabled(), getFilesDir().getAbsolutePath() + File.separator);
		// The tests find this text on the state line of ATM.txt.
		AbnormalTerminationMonitor.setRunningState("GameActivity onCreate");
	}

	@Override
	protected void onDestroy()
	{
		// StartTest and ShutdownHookTest expect this to delete the ATM folder, which marks a clean
		// end, so a later shutdown hook writes no stacks.
		AbnormalTerminationMonitor.removeRunningState("GameActivity onDestroy");
		super.onDestroy();
	}

	/**
	 * Writes the reason line, then each thread's toString followed by one "\tat <frame>" line per
	 * frame; ShutdownHookTest relies on this layout to find its own frame.
	 */
	public static void writeJavaCallstacks(String reason, PrintWriter writer)
	{
		writer.println(reason);
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
		{
			writer.println(entry.getKey());
			for (StackTraceElement element : entry.getValue())
			{
				writer.println("\tat " + element);
			}
		}
	}
}
