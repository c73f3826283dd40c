/*
 * Hosts the settings fragment under a toolbar with a home button. The fragment is created and
 * added only on first creation, hidden menu items are removed, and Up behaves like Back.
 */
package com.quaravex.android.app.music.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quaravex.android.app.music.fragments.SettingsFragment;

import de.o2.android.app.music.R;

public class SettingsActivity extends AbstractActivity {

    private SettingsFragment settingsFragment;

    /**
     * Delegates to the hosted fragment, so it requires onCreate to have assigned settingsFragment.
     */
    public void removeMigratePreference() {
        settingsFragment.removeMigratePreference();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        showToolbar();
        enableHomeButton();
        // The fragment is added only on first creation. After recreation the framework restores
        // the fragment that was already added, and that one is kept.
        if (bundle != null) {
            settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.settings_contentFragment);
        }
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
        }
        if (bundle == null) {
            getFragmentManager().beginTransaction().add(R.id.settings_contentFragment,
                    settingsFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The home button is handled as a back press instead of being passed to the base
                // class.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getAnalyticsName() {
        return "Service";
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The credits and search actions are hidden on this screen.
        MenuItem creditsMenuItem = menu.findItem(R.id.action_credits);
        creditsMenuItem.setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String getAnalyticsCategory() {
        return "Settings";
    }
}
