/*
 * Reaches AbnormalTerminationMonitor's private static methods and its shutdown-hook field through
 * reflection, and reads and writes text files as UTF-8.
 */
package com.evrivel.ue4;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Calls AbnormalTerminationMonitor as the engine's native side does through JNI, and reads and
 * writes the files of a session.
 */
final class Engine
{
	/**
	 * Looks up a method whose parameters are all String, one per argument, so call("X", "a") finds
	 * X(String). The null target works only for static methods, and an exception thrown inside
	 * arrives wrapped in InvocationTargetException.
	 */
	static Object call(String thunk, String... args) throws Exception
	{
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = AbnormalTerminationMonitor.class.getDeclaredMethod(thunk, types);
		method.setAccessible(true);
		return method.invoke(null, (Object[])args);
	}

	static Thread shutdownHook() throws Exception
	{
		// Returns whatever the static field ush holds, or null if nothing has been stored; the
		// cast fails if it holds something other than a Thread.
		Field field = AbnormalTerminationMonitor.class.getDeclaredField("ush");
		field.setAccessible(true);
		return (Thread)field.get(null);
	}

	static String read(File file) throws IOException
	{
		return Files.readString(file.toPath());
	}

	static void write(File file, String text) throws IOException
	{
		// Creates missing parent folders, so a test can write ATM/ATM.txt into an empty files dir.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}
}
