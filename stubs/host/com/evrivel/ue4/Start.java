// Stand-in for the Android device that hosts the game, which is not rebuilt: launches GameActivity
// under Robolectric and prints the app's files. The files dir is kept in target/device/files
// between runs, as a device keeps it. -Dsession.end=kill leaves the session
// running, as when the process is killed; -Dexit.reason and -Dexit.importance give the record of
// how the last process ended, -Dmemory.total and -Dmemory.available what MemoryInfo reports.
package com.evrivel.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void launch() throws IOException
	{
		Context context = RuntimeEnvironment.getApplication();
		Path kept = Paths.get("target/device/files");
		Path files = context.getFilesDir().toPath();
		copy(kept, files);

		ShadowActivityManager activityManager = shadowOf((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		if (System.getProperty("exit.reason") != null)
		{
			activityManager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
				.setReason(Integer.getInteger("exit.reason"))
				.setImportance(Integer.getInteger("exit.importance", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
				.setTimestamp(System.currentTimeMillis())
				.build());
		}
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// Without -Dmemory.total and -Dmemory.available, MemoryInfo reports zero total and
		// available memory, unlike a device, which reports its real nonzero figures.
		memoryInfo.totalMem = Long.getLong("memory.total", 0);
		memoryInfo.availMem = Long.getLong("memory.available", 0);
		activityManager.setMemoryInfo(memoryInfo);
		// Android's process id is made the host JVM's pid, where a device would give the app
		// process its own id.
		ShadowProcess.setPid((int)ProcessHandle.current().pid());

		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		print("after launch", files);
		if (!"kill".equals(System.getProperty("session.end")))
		{
			controller.pause().stop().destroy();
			print("after finish", files);
		}
		delete(kept);
		copy(files, kept);
	}

	private static List<Path> walk(Path dir) throws IOException
	{
		if (!Files.isDirectory(dir))
		{
			return List.of();
		}
		try (Stream<Path> paths = Files.walk(dir))
		{
			return paths.sorted().collect(Collectors.toList());
		}
	}

	private static void copy(Path from, Path to) throws IOException
	{
		for (Path path : walk(from))
		{
			Path target = to.resolve(from.relativize(path).toString());
			if (Files.isDirectory(path))
			{
				Files.createDirectories(target);
			}
			else
			{
				Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static void delete(Path dir) throws IOException
	{
		for (Path path : walk(dir).stream().sorted(Comparator.reverseOrder()).toArray(Path[]::new))
		{
			Files.delete(path);
		}
	}

	private static void print(String when, Path files) throws IOException
	{
		System.out.println("=== files " + when);
		for (Path path : walk(files))
		{
			System.out.println(files.getParent().relativize(path) + (Files.isDirectory(path) ? "/" : ":\n" + Files.readString(path)));
		}
	}
}
