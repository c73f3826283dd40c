/*
 * Hosts one HelpFragment under a toolbar with a home button and reports to analytics with the name
 * Service and the category Help.
 */
package com.quaravex.android.app.music.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaravex.android.app.music.fragments.HelpFragment;

import de.o2.android.app.music.R;

public class HelpActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        showToolbar();
        enableHomeButton();

        // The fragment is added only on a first start; after recreation the fragment manager
        // restores the one already added, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, new HelpFragment());
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public String getAnalyticsName() {
        return "Service";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Help";
    }
}
