// Stand-in for Android's Memory Advice library, which no registry reached here serves:
// only the member that the project calls, reading the device's memory figures and build.
package com.google.android.games.memoryadvice;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryAdvisor
{
	public JSONObject getDeviceInfo(Context context)
	{
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		JSONObject info = new JSONObject();
		try
		{
			info.put("totalMem", memoryInfo.totalMem);
			info.put("availMem", memoryInfo.availMem);
			info.put("threshold", memoryInfo.threshold);
			info.put("lowMemory", memoryInfo.lowMemory);
			info.put("memoryClass", activityManager.getMemoryClass());
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("sdkInt", Build.VERSION.SDK_INT);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		return info;
	}
}
