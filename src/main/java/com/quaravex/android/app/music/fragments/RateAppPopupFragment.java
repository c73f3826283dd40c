/*
 * Shows the rate-the-app dialog with never, later and now buttons, each of which sends an "Event
 * Popup" analytics event and then dismisses the dialog. When the rating V2 flag is set, the chosen
 * answer is stored through CheckHeavyUserIntentServiceV2. Otherwise, never and now stop the checks
 * of CheckHeavyUserIntentService, and later records nothing. The now button also opens the app's
 * store page.
 */
package com.quaravex.android.app.music.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import app.config.constants.AppConstants;
import app.tracking.AnalyticsTracker;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentService;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentServiceV2;
import com.quaravex.android.app.music.views.CustomFontButton;

import de.o2.android.app.music.R;

public class RateAppPopupFragment extends DialogFragment
{
    public static RateAppPopupFragment newInstance()
    {
        return new RateAppPopupFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        View rateAppPopupLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_fragment_rate_popup,
                null,
                false);

        Button cancelButton = (CustomFontButton) rateAppPopupLayout.findViewById(R.id.cancelButton);
        Button laterButton = (CustomFontButton) rateAppPopupLayout.findViewById(R.id.laterButton);
        Button clickButton = (CustomFontButton) rateAppPopupLayout.findViewById(R.id.clickButton);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                tracker.trackEventWithDetail("Event Popup", getString(R.string.rate_popup_atinternet_never));

                // The V2 flag decides which service receives the decision; the two are never both
                // updated.
                if (AppConstants.RatingV2Config.RATING_ENABLED_V2)
                {
                    CheckHeavyUserIntentServiceV2.saveRatingResponse(CheckHeavyUserIntentServiceV2.RESPONSE_NEVER);
                }
                else
                {
                    CheckHeavyUserIntentService.stopChecking();
                }

                getDialog().dismiss();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                tracker.trackEventWithDetail("Event Popup", getString(R.string.rate_popup_atinternet_later));

                // Both later and now call setWifiOnly(true) on the application; never does not.
                MmmsApplication.getInstance().setWifiOnly(true);

                // Without V2, later does not call stopChecking, so the older service's checks keep
                // running.
                if (AppConstants.RatingV2Config.RATING_ENABLED_V2)
                {
                    CheckHeavyUserIntentServiceV2.saveRatingResponse(CheckHeavyUserIntentServiceV2.RESPONSE_LATER);
                }

                getDialog().dismiss();
            }
        });
        clickButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                tracker.trackEventWithDetail("Event Popup", getString(R.string.rate_popup_atinternet_now));
                MmmsApplication.getInstance().setWifiOnly(true);

                int gpResultCode = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(getActivity());
                // The default is the web store URL built from the application's package name.
                String link = "https://play.google.com/store/apps/details?id=" + MmmsApplication.getInstance().getPackageName();

                // prefer the Play Store app link when the check succeeds
                if (gpResultCode == ConnectionResult.SUCCESS)
                {
                    // Only a SUCCESS result from the Play Services check switches to the market
                    // scheme. Any other result code keeps the web URL.
                    link = "market://details?id=" + MmmsApplication.getInstance().getPackageName();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                // The store is opened before the response is saved and before the dialog is
                // dismissed.
                startActivity(intent);

                if (AppConstants.RatingV2Config.RATING_ENABLED_V2)
                {
                    CheckHeavyUserIntentServiceV2.saveRatingResponse(CheckHeavyUserIntentServiceV2.RESPONSE_NOW);
                }
                else
                {
                    CheckHeavyUserIntentService.stopChecking();
                }

                getDialog().dismiss();
            }
        });

        // A plain Dialog with the app's Dialog style. Cancelling it, for example with back,
        // records no response and sends no event.
        Dialog rateDialog = new Dialog(getActivity(), R.style.Dialog);
        rateDialog.setContentView(rateAppPopupLayout);
        rateDialog.setCancelable(true);

        return rateDialog;
    }
}
