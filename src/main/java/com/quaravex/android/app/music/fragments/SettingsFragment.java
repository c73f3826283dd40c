/*
 * Settings screen built from the general preference XML. onCreate loads the preferences, gives the
 * version entry its summary, and removes the music-migration entry when it is not needed and the
 * push-notification entry outside debug mode. While the screen is resumed, a shared-preference
 * listener turns the statistics switch into a tracker setting and turns a push-notification change
 * into a notification sync. onPause removes that listener, so changes made while the screen is
 * paused are not handled.
 */
package com.quaravex.android.app.music.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.io.File;

public class SettingsFragment extends PreferenceFragment
{
	/**
	 * Static and shared by every preference bound through bindPreferenceSummary; it only rewrites
	 * summaries and always accepts the new value.
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener =
		new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object value)
			{
				// returning true will cause the preference to be updated with the new value
				String stringValue = value.toString();
				String key = preference.getKey();
				if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(stringValue);
					// A value missing from the entry list gives index -1 and clears the summary.
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				} else {
					// The version entry always shows a fixed version string, whatever value is
					// stored.
					if (preference.getContext().getResources().getString(R.string.key_version).equals(key)) {
						preference.setSummary("16.10.0");
					} else {
						// For all other preferences, set the summary to the value's
						// simple string representation.
						preference.setSummary(stringValue);
					}
				}

		return true;
			}
		};

	private SharedPreferences.OnSharedPreferenceChangeListener
		sharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			// Each watched key is checked on its own and other keys are ignored; the tracker takes
			// the stored boolean, which defaults to false.
			if (key.equals(getString(R.string.key_sendAnonymousStatistics))) {
				boolean sendEnabled = sharedPreferences.getBoolean(getString(R.string.key_sendAnonymousStatistics), false);
				AnalyticsTracker.getInstance(MmmsApplication.getInstance()).setStatisticsEnabled(sendEnabled);
			}

			if (key.equals(getString(R.string.key_push_notification))) {
				// Any change to this key starts a sync, whichever way the switch was set.
				MmmsApplication.getInstance().syncNotifications();
			}
		}
	};

	/**
	 * Sets the listener and then calls it once at once, so the summary shows before the user
	 * changes anything.
	 */
	private static void bindPreferenceSummary(Preference preference)
	{
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		preferenceChangeListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	private void registerPreferenceListener()
	{
		// getPreferenceScreen is only filled after addPreferencesFromResource in onCreate, which
		// runs before onResume.
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.registerOnSharedPreferenceChangeListener(this.sharedPreferenceListener);
	}

	private void initPreferences()
	{
		// Must come first, because each findPreference call below looks up entries from this XML.
		addPreferencesFromResource(R.xml.pref_general);
		bindPreferenceSummary(findPreference(getResources().getString(R.string.key_version)));

		removeMigratePreference();

        // Hide the push notification setting unless debug mode is enabled
        if ( ! MmmsApplication.getInstance().isDebugMode()){
            Preference pushNotificationPreference = findPreference(getString(R.string.key_push_notification));
            getPreferenceScreen().removePreference(pushNotificationPreference);
        }
	}

	private void unregisterPreferenceListener()
	{
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.unregisterOnSharedPreferenceChangeListener(this.sharedPreferenceListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initPreferences();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterPreferenceListener();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerPreferenceListener();
	}

    // Remove the preference if the migration is already done or the music directory does not exist
    private static void removeMigratePreferenceIfUnused(PreferenceScreen screen, Preference preference) {
        SharedPreferences preferences = preference.getSharedPreferences();
        // The migration flag is this preference's own stored boolean, default false; the directory
        // is the resource string placed under the public Music folder.
        boolean migrateChecked = preferences.getBoolean(preference.getKey(), false);

        String postfix = preference.getContext().getResources()
                .getString(R.string.preferences_migrateMusicFilesPreference_mmsDirectory);

        File baseDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File mmsDirectory = new File(baseDir, postfix);

        if (migrateChecked || !mmsDirectory.exists()) {
            screen.removePreference(preference);
       }
    }

    public void removeMigratePreference(){
        Preference migrateFilesPreference = findPreference(getString(R.string.key_migrate_music_files));
        removeMigratePreferenceIfUnused(getPreferenceScreen(), migrateFilesPreference);
    }
}
