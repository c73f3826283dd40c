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
	 * @param deffalt Default value to use if value couldn't be found in the Preference.
	 * @return Preference item associated to the key.
	 */
	protected static String getString2(Context context, String key, String deffalt)
	{
		return getPreferences(context).getString(key, deffalt);
	}

	/**
	 * Store information to preference store.
	 * 
	 * @param context Application context.
	 * @param key Key of information.
	 * @param value Value to associate to key.
	 */
	protected static void putString2(Context context, String key, String value)
	{
		getEditor(context).putString(key, value).commit();
	}

	protected static void putLong2(Context context, String key, long value)
	{
		getEditor(context).putLong(key, value).commit();
	}

	protected static void putBoolean2(Context context, String key, boolean value)
	{
		getEditor(context).putBoolean(key, value).commit();
	}

	protected static boolean getBoolean2(Context context, String key, boolean galse)
	{
		return getPreferences(context).getBoolean(key, galse);
	}

	/**
	 * Return the preference objects.
	 * 
	 * @param context Application context.
	 * @return Preference objects.
	 */
	private static SharedPreferences getPreferences(Context context)
	{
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
		return getPreferences(context).edit();
	}
}
