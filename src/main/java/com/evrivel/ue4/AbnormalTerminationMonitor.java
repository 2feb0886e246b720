/*
 * Detects sessions that end without an orderly exit by keeping a marker file in a running
 * directory while the app is live, and packages the one left by the previous session for dispatch.
 * On init, a leftover marker's directory is moved to the dispatch directory together with an XML
 * summary of the platform's latest recorded process exit and a device info file; without a marker
 * the running directory is just cleared. setRunningState rewrites the marker and arms a JVM
 * shutdown hook that dumps Java call stacks beside it, while removeRunningState disarms the hook
 * and deletes the directory. init must run before the other public methods, which share static
 * state and are synchronized on the class; native code reaches the monitor through the
 * AndroidThunkJava_ methods.
 */
package com.evrivel.ue4;

import android.app.ActivityManager;
import android.os.Build;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class AbnormalTerminationMonitor
{
	/**
	 * bIsInitialized is set once by init and never cleared; bIsEnabled comes from the native flag
	 * and is cleared only by disableMonitor, after which every public method returns early.
	 */
	private static boolean bIsEnabled = false, bIsInitialized = false;
	/**
	 * Set only when init runs enabled; setRunningState writes it into the marker, so the marker
	 * cannot be written before init.
	 */
	private static Date StartInstant;
	/**
	 * Created only on an enabled init, so the methods that dereference it all check bIsEnabled
	 * first.
	 */
	private static UnexpectedShutdownHook ush;
	
	/**
	 * Used as a plain string prefix, so it needs a trailing separator for ATM and ATM_Dispatch to
	 * become subdirectories: "/x/" gives "/x/ATM/".
	 */
	private static String baseDir = "";
	
	private static boolean isLogging()
	{
		return true;
	}
	
	// called by JNI
	@SuppressWarnings("unused")
	private static void AndroidThunkJava_DisableAbnormalTerminationMonitor()
	{
		AbnormalTerminationMonitor.disableMonitor();
	}

	// called by JNI
	@SuppressWarnings("unused")
	private static String AndroidThunkJava_GetAbnormalTerminationDispatchDir()
	{
		LogATM("AndroidThunkJava_GetAbnormalTerminationDispatchDir returns : " + getDispatchDir());
		return getDispatchDir();
	}

	// called by JNI
	@SuppressWarnings("unused")
	private static String AndroidThunkJava_GetAbnormalTerminationFilename()
	{
		LogATM("AndroidThunkJava_GetAbnormalTerminationFilename returns : " + getFilename());
		return getFilename();
	}

	// called by JNI
	@SuppressWarnings("unused")
	private static String AndroidThunkJava_GetAbnormalTerminationJVMFilename()
	{
		// Only the bare name is returned; the hook writes this file into the running directory,
		// which the next launch moves into the dispatch directory.
		String  result = UnexpectedShutdownHook.getStacksFilename();
		LogATM("AndroidThunkJava_GetAbnormalTerminationJVMFilename returns : " + result);
		return result;
	}

	// called by JNI
	@SuppressWarnings("unused")
	private static String AndroidThunkJava_GetAbnormalTerminationRunningDir()
	{
		LogATM("AndroidThunkJava_GetAbnormalTerminationRunningDir returns : " + getRunningDir());
		return getRunningDir();
	}

	// called by JNI
	@SuppressWarnings("unused")
	private static synchronized void AndroidThunkJava_updateRunningState(String state)
	{
		// don't update if the state was reset in the initial session.
		if (new File(getRunningFile()).exists())
		{
			// After removeRunningState deletes the running directory, native state updates are
			// ignored until the marker is written again.
			setRunningState(state);
		}
	}

	private static void LogATM(String str)
	{
		LogATM(str, false);
	}

	/**
	 * With printStackTrace set, every frame of the current thread is logged on its own line,
	 * including the logging frames themselves.
	 */
	private static void LogATM(String str, boolean printStackTrace)
	{
		if (isLogging())
		{
			GameActivity.Log.debug("ATM:" + str);

			if(printStackTrace)
			{
				for( StackTraceElement s : Thread.currentThread().getStackTrace())
				{
					GameActivity.Log.debug("ATM:" + s.toString());
				}
			}


		}
	}

	private static long millisToSeconds(long millis) { return millis/1000; }
	
	/**
	 * Shipping builds only log with a stack dump; other builds throw, so double init or use before
	 * init stops development builds at the faulty call.
	 */
	private static void logError(String what) 
	{
		if (GameActivity.Get().nativeIsShippingBuild())
		{
			LogATM(what, true);
		} 
		else
		{
			throw new RuntimeException(what);
		}
	}

	private static void checkInit()
	{
		if(!bIsInitialized) {logError("Abnormal Termination Monitor is not initialized");}
	}
	
	private static String getFilename() 
	{
		return "ATM.txt";
	}
	
	private static String getExitReasonXMLFilename() 
	{
		return "PlatformProperties.txt";
	}

	private static String getRunningDir()
	{
		return baseDir + "ATM" + File.separator;
	}
	private static String getRunningFile()
	{
		return getRunningDir() + getFilename();
	}

	private static String getDispatchDir()
	{
		return baseDir + "ATM_Dispatch" + File.separator;
	}
	
	/**
	 * A second call is reported through logError and changes nothing; when disabled, it returns
	 * before any directory work or hook registration, leaving ush null.
	 */
	public static synchronized void init(boolean nativeEnabled, String _baseDir) 
	{
		if(bIsInitialized)
		{
			logError("initialized mulitple times!");
			return;
		}
		bIsInitialized = true;

		
		baseDir = _baseDir;
		bIsEnabled = nativeEnabled;
		if(!bIsEnabled) {return;}

		StartInstant = new Date();
		LogATM("init: start time : " + StartInstant + " (" + StartInstant.getTime() + " ms)");

		// Must precede the move below: it drops the report dispatched by an earlier launch, and
		// running it afterwards would delete the report just prepared.
		clearDir(getDispatchDir());
		prepareExistingForDispatch();

		LogATM("init: " + getRunningFile() + " exists : " + (new File(getRunningFile()).exists()));

		// The hook starts disarmed, so a shutdown before the first setRunningState writes no
		// stacks.
		ush = new UnexpectedShutdownHook(getRunningDir());
		Runtime.getRuntime().addShutdownHook(ush);
	}

	/**
	 * Deletes the files directly inside the directory, then the directory; each result is only
	 * logged, so callers continue whatever happens.
	 */
	private static void clearDir(String name)
	{
		 File dir = new File(name);
		boolean exists = dir.exists();
		 LogATM("clearDir Existing dir (" + dir + ") exists : " + exists);
		 if (exists)
		 {
			 for(File f : dir.listFiles())
			 {
				 boolean success = f.delete();
				 LogATM("deleting (" + f + ") delete success : " + success);
			 }
			 boolean success = dir.delete();
			 LogATM("deleted dir : " + success + " exists " + dir.exists());
		 }
	}

	/**
	 * FileWriter truncates, so each call replaces the marker with three lines: start time in
	 * seconds, the pid, and start time, current time and state joined by " : ".
	 */
	public static synchronized void setRunningState(String statestring)
	{
		checkInit();
		if(!bIsEnabled) {return;}

		LogATM("setRunningState: file exists : " + (new File(getRunningFile()).exists()));

		try {
			File runningDir = new File(getRunningDir());
			runningDir.mkdirs();
		} catch (SecurityException se) {
			LogATM("setRunningState: failed mkdir : " + se);
		}


		String str = "";
		File f = new File(getRunningFile());
		try(FileWriter writer = new FileWriter(f);) 
		{
			// millisToSeconds uses integer division, so 12345 ms is written as 12.
			writer.write(AbnormalTerminationMonitor.millisToSeconds(StartInstant.getTime()) + System.lineSeparator());
			writer.write( "pid : " + android.os.Process.myPid() + System.lineSeparator());
			str = StartInstant + " : " + (new Date()) + " : " + statestring + " : ";
			writer.write(str + System.lineSeparator());
		} catch (Exception e) {
			LogATM("Exception while creating new Running ATM : " + e + "\n" + e.getStackTrace());
		}

		// The native report is requested even when writing the marker failed.
		nativeWriteCrashReport(statestring, getRunningDir());

		// Armed only after the marker exists, so a JVM shutdown from here on leaves call stacks
		// next to it.
		ush.setEnabled(true);

		LogATM("setRunningState: '" + str + "' file exists : " + (new File(getRunningDir() + getFilename()).exists()));
	}
	private static native void nativeWriteCrashReport(String state, String runningDir);

	/**
	 * Builds the XML in memory and then writes it to the dispatch directory; if serialization
	 * throws, whatever text already reached the writer is still written out.
	 */
	private static void generateExitReasonXML()
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try 
		{
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startTag("", "ExitReasons");
				serializer.startTag("", "InfoAvailable");
				serializer.text(ExitReasonReader.isAvailable() ? "true" : "false");
				serializer.endTag("", "InfoAvailable");
				// One element per key, using the key itself as the tag name, such as a Status
				// element holding that query's result.
				if(ExitReasonReader.isAvailable())
				{
					for(String key : ExitReasonReader.keys)
					{
						serializer.startTag("",  key);
						serializer.text(ExitReasonReader.getExitInfo(key));
						serializer.endTag("",  key);
					}
				}
			serializer.endTag("", "ExitReasons");
			
			serializer.endDocument();
		} catch (IOException e) {
			LogATM("Exception while serializing xml : " + e + "\n" + e.getStackTrace());
		} 

		String path = getDispatchDir() + getExitReasonXMLFilename();
		File f = new File(path);
		try(FileWriter output = new FileWriter(f);)
		{
			output.write(writer.toString());
		} catch (Exception e) {
			LogATM("Exception while creating " + path + " : " + e + "\n" + e.getStackTrace());
		}
	}

	/**
	 * Reaches ApplicationExitInfo only through reflection and decides once per process whether it
	 * can be used.
	 */
	private static class ExitReasonReader
	{
		private enum ExitInfoAvailability
		{
			NotSet,
			Available,
			Unavailable
		}
		private static ExitInfoAvailability availability;
		private static Map<String, Method> methodsByKey;
		private static Map<String, String> reasonNames;
		private static Method historicalExitReasonsMethod;
		
		/**
		 * Each key must match a getter named "get" plus the key on ApplicationExitInfo; the same
		 * strings serve as XML tag names.
		 */
		public static String[] keys = {"Reason", "Description", "Status", "Pss", "Rss", "Importance", "Pid", "Timestamp"};
		
		static
		{
			// Below API level R the class is marked unavailable outright, so no reflection is ever
			// attempted there.
			availability =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ? ExitInfoAvailability.Unavailable : ExitInfoAvailability.NotSet;
		}
		
		public static boolean isAvailable()
		{
			if(availability == ExitInfoAvailability.NotSet)
			{
				// Marked unavailable before trying, so any break or exception leaves it
				// unavailable and the reflection is never retried.
				availability = ExitInfoAvailability.Unavailable;
				// The single-pass loop lets a break jump straight past the success assignment.
				do
				{
					try
					{
						Class<?> exitInfoClass = Class.forName("android.app.ApplicationExitInfo");
						Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
						Class<?> runningProcessClass = Class.forName("android.app.ActivityManager$RunningAppProcessInfo");
						
						historicalExitReasonsMethod = activityManagerClass.getMethod("getHistoricalProcessExitReasons", String.class, int.class, int.class);

						if(exitInfoClass == null || historicalExitReasonsMethod == null)
						{
							break;
						}
						methodsByKey = new HashMap<String, Method>();
						reasonNames = new HashMap<String, String>();
				
						// reflect methods
						for(String key : keys)
						{
							// Stored under lowercase keys, and getExitInfo lowercases its
							// argument, so "Pid" and "pid" both reach getPid.
							methodsByKey.put(key.toLowerCase(), exitInfoClass.getMethod("get" + key));
						}

						// gather human-readable info for REASON:type and IMPORTANCE:val
						Field exitInfoFields[] = exitInfoClass.getDeclaredFields();
						Field processInfoFields[] = runningProcessClass.getDeclaredFields();
						Field fields[][] = {exitInfoFields, processInfoFields};
						String names[] = {"reason", "importance"};
						for(int i = 0; i < fields.length; i++)
						{
							for(Field f : fields[i])
							{
								String name = names[i];
								// Collects ApplicationExitInfo's constants named REASON_* and
								// RunningAppProcessInfo's named IMPORTANCE_* as "reason:<value>" or
								// "importance:<value>" to the field name. A later field with the
								// same value overwrites an earlier one.
								if( f.getName().startsWith(name.toUpperCase() + "_"))
								{
									reasonNames.put(name + ":" + f.get(null), f.getName());
								}
							}
						}

					} catch (Exception e) {
						LogATM("Exception while reflecting exit info API, exit reasons unavailable : " + e.toString());
						break;
					}
					
					// Reached only when no break or exception occurred above.
					availability = ExitInfoAvailability.Available;
				}
				while(false); // once

			}
			return (availability == ExitInfoAvailability.Available);
		}

		/**
		 * Each call queries the most recent exit record anew (any pid, at most one entry), so
		 * building the XML makes one system query per key; it returns "" when unavailable or for
		 * an unknown key.
		 */
		static String getExitInfo(String key)
		{
			String result = "";
			if(isAvailable())
			{
				if(methodsByKey.containsKey(key.toLowerCase()))
				{
					ActivityManager am = (ActivityManager)GameActivity.Get().getSystemService(GameActivity.ACTIVITY_SERVICE);
					List<?> exitlist = null;
					try
					{
						exitlist = (List<?>)historicalExitReasonsMethod.invoke(am, GameActivity.getAppPackageName(), 0, 1);
					} catch (Exception e) {
						LogATM("Failed to gather exit info : " + e + "\n" + e.getStackTrace());
						result = "exitlist failed " + e.toString();
						if(e.getCause() != null) { result += " " + e.getCause().toString();}
					}
					if(exitlist != null)
					{
						try
						{
							if(exitlist.size() > 0)
							{
								Object obj = methodsByKey.get(key.toLowerCase()).invoke(exitlist.get(0));
								String rawResult = obj == null ? "[null]" : obj.toString();
								// Only reason and importance values can have names; a named value
								// becomes "NAME (raw)", anything else stays the raw string.
								String humanResult = reasonNames.get(key.toLowerCase() + ":" + rawResult);
								if(humanResult == null || humanResult.isEmpty())
								{
									result = rawResult;
								}
								else
								{
									result = humanResult + " (" + rawResult + ")";
								}						
							}
							else 
							{
								LogATM("No info for exit reason");
								// An empty history gives this fixed marker text instead of an
								// error.
								result = "NO HISTORY";
							}
						} catch (Exception e) {
							LogATM("Failed to gather exit info " + key + " query : " + e + "\n" + e.getStackTrace());
							result = e.toString();
							if(e.getCause() != null) { result += " " + e.getCause().toString();}
						}
					}
				} else {
					LogATM("Unknown exit info request, " + key + ", no such method for query.");
				}
			}
			return result;
		}
	}

	/**
	 * Runs once at init: a marker present now means the last session never reached
	 * removeRunningState.
	 */
	private static void prepareExistingForDispatch()
	{
		File existingATM = new File(getRunningFile());
		LogATM("existing ATM for dispatch : " + existingATM.exists());
		if(existingATM.exists())
		{
			File runningDir = new File(getRunningDir());
			File dispatchDir = new File(getDispatchDir());
			dispatchDir.mkdirs();
			LogATM("renaming : " + runningDir + " to " + dispatchDir);
			// The whole running directory, marker and any stacks file included, is meant to become
			// the dispatch directory; a failed rename is only logged and the XML and device info
			// are still written.
			if( !runningDir.renameTo(dispatchDir) )
			{
				LogATM("Failed to rename!");
			}
			
			generateExitReasonXML();

			File deviceInfoFile = new File(getDispatchDir() + "device.info");
				
			try(FileWriter output = new FileWriter(deviceInfoFile);)
			{
				GameActivity activity = GameActivity.Get();
				output.write(activity.GetMemoryAdvisor().getDeviceInfo(activity).toString());
			} catch (Exception e) {
				LogATM("Exception while creating " + deviceInfoFile + " : " + e + "\n" + e.getStackTrace());
			}	
		} else {
			// No marker means the previous session ended cleanly or was never armed, so leftovers
			// are simply deleted.
			clearDir(getRunningDir());
		}
	}

	public static synchronized void removeRunningState(String why)
	{
		checkInit();
		if(!bIsEnabled) {return;}
		
		// Disarmed before deleting, so a shutdown during deletion writes no stacks into the
		// directory being removed.
		ush.setEnabled(false);
		LogATM("removeRunning: " + why + " : file exists : " + (new File(getRunningFile()).exists()));
		try
		{
			clearDir(getRunningDir());
		} catch (Exception e) {
			LogATM("Exception while deleting ATM : " + e + "\n" + e.getStackTrace());
		}
		LogATM("removeRunning: file exists : " + (new File(getRunningFile()).exists()));

	}

	/**
	 * Because init refuses a second call and bIsEnabled is never set back, disabling lasts for the
	 * rest of the process.
	 */
	public static synchronized void disableMonitor()
	{
		checkInit();
		if(!bIsEnabled) {return;}
		LogATM("disableMonitor:");

		ush.setEnabled(false);
		Runtime.getRuntime().removeShutdownHook(ush);

		// Must run before bIsEnabled is cleared, since removeRunningState returns early once the
		// monitor is disabled.
		AbnormalTerminationMonitor.removeRunningState("Disabling ATM for this session");
		clearDir(getDispatchDir());
		bIsEnabled = false;
	}

	/**
	 * Runs as a JVM shutdown hook; its enabled flag tells whether a marker is live when the JVM
	 * shuts down.
	 */
	private static class UnexpectedShutdownHook extends Thread 
	{
		public static String getStacksFilename()
		{
			return "javastacks.txt";
		}

		private String runningDir;
		private boolean enabled;
		
		public UnexpectedShutdownHook(String runningDir)
		{
			this.runningDir = runningDir;
			this.enabled = false;
		}
		public synchronized void setEnabled(boolean enable)
		{
			this.enabled = enable;	
		}

	    @Override
	    public synchronized void run()
	    {
	    	// A disarmed hook means the running state was removed or never set, so there is
	    	// nothing to record.
	    	if(!enabled) {return;}
	    	File f = new File(runningDir, getStacksFilename());
			// Recreates the running directory in case it was deleted after the hook was armed.
			f.getParentFile().mkdirs();
			// The false flag truncates, so a later shutdown replaces any earlier stack dump.
			try (
					FileOutputStream fos = new FileOutputStream(f.getAbsoluteFile(), false);
					OutputStreamWriter osr = new OutputStreamWriter(fos, "UTF-8");
					PrintWriter pw = new PrintWriter(osr, true);
				)
			{
				GameActivity.writeJavaCallstacks("shutdown encountered", pw);
			}
			catch(Exception e)
			{
				// nothing we can do
				GameActivity.Log.debug("Exception thrown:");
				e.printStackTrace();
			}
	    }
	
	}



}
