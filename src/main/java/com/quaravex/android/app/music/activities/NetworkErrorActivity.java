/*
 * Offers two ways forward from a network error screen: retrying login, or opening the wallet with
 * streaming enabled. Each button handler starts its target with "onBackExit" set and then finishes
 * this screen.
 */
package com.quaravex.android.app.music.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

public class NetworkErrorActivity extends AbstractActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_error);
        showToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.network_error, menu);
        return true;
    }

    /**
     * Finishing here removes the error screen from the back stack, so going back from login does
     * not return to it.
     */
    public void onLoginClick(final View view) {
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        // flag 'onBackExit'
        loginIntent.putExtra("onBackExit", true);
        startActivity(loginIntent);
        // close activity
        finish();

    }

    /**
     * Streaming is switched on before the wallet opens; LoginActivity.onCreate switches it off.
     */
    public void onWalletClick(final View view) {
        // activate streaming
        MmmsApplication.getInstance().setStreamingEnabled(true);
        // open wallet
        final Intent walletIntent = new Intent(this, WalletActivity.class);
        // flag 'onBackExit'
        walletIntent.putExtra("onBackExit", true);
        startActivity(walletIntent);
        // close activity
        finish();
    }

    @Override
    public String getAnalyticsName() {
        return "Error";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Error Network error";
    }


}
