/*
 * Funnels analytics reporting through static helpers. The single-argument logEvent passes its name
 * straight to FlurryAgent, while logNoGoogleServices and upgradeCancelled each build a one-entry
 * map and hand it to the keyed logEvent overload.
 */
package sk.dorvaro.newintervaltimerad1.helper;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class Analytics
{
	public static void sendScreenView(Context context, String value)
	{
	}
	
	public static void logEvent(String value)
	{
		FlurryAgent.logEvent(value);
	}

	public static void logEvent(String key, HashMap<String, String> value)
	{
	}

	public static void logNoGoogleServices()
	{
		HashMap<String, String> map = new HashMap<String, String>(1);
		map.put("google services", "false");
		logEvent("settings", map);
	}
	
	public static void upgradeCancelled()
	{
		HashMap<String, String> map = new HashMap<String, String>(1);
		map.put("upgrade", "cancelled");
		logEvent("utils", map);
	}
}
