package app.credential;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persist data in Shared Preference.
 *
 */
@SuppressLint("CommitPrefEdits")
class PreferenceStore 
{
//------------------------------------------------------------------------------------------------
// Protected Method
//------------------------------------------------------------------------------------------------
	
	/**
	 * Return the preference objects.
	 * 
	 * @param context Application context.
	 * @param key The key to return.
	 * @param defaultValue Default value to use if value couldn't be found in the Preference.
	 * @return Preference item associated to the key.
	 */
	protected static String getString(Context context, String key, String defaultValue)
	{
		return getPreferences(context).getString(key, defaultValue);
	}

	/**
	 * Store information to preference store.
	 * 
	 * @param context Application context.
	 * @param key Key of information.
	 * @param value Value to associate to key.
	 */
	protected static void putString(Context context, String key, String value)
	{
		// commit writes synchronously on the calling thread; its success result is ignored.
		getEditor(context).putString(key, value).commit();
	}

	protected static void putLong(Context context, String key, long value)
	{
		getEditor(context).putLong(key, value).commit();
	}

	protected static void putBoolean(Context context, String key, boolean value)
	{
		getEditor(context).putBoolean(key, value).commit();
	}

	protected static boolean getBoolean(Context context, String key, boolean defaultValue)
	{
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	/**
	 * Return the preference objects.
	 * 
	 * @param context Application context.
	 * @return Preference objects.
	 */
	private static SharedPreferences getPreferences(Context context)
	{
		// The application context avoids holding an Activity. Every value lives in one private
		// file, and renaming it drops all stored data.
		Context appContext = context.getApplicationContext();
		return appContext.getSharedPreferences("preference.MUSIC_SHOP",
				Context.MODE_PRIVATE);
	}

	/**
	 * Return default editor from context.
	 * 
	 * @param context Application context.
	 * @return Editor of shared preference.
	 */
	private static SharedPreferences.Editor getEditor(Context context)
	{
		// A new editor per call, so each put is committed on its own and never batched with
		// others.
		return getPreferences(context).edit();
	}
}
