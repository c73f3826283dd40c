/*
 * Shows a promotion dialog with a title, an image and two buttons, filled from values that
 * setPromotion must copy in before the dialog is created. Showing, declining and accepting each
 * send an "Event Popup" analytics event tagged with the referrer. Accepting checks the promotion's
 * subscription id against the application's pending ids, then its downloaded ids. Depending on the
 * match, it shows a notice, offers to buy again or starts a purchase through the host activity.
 * Every accept path stores the promotion id in default shared preferences under
 * "processedPromotionId".
 */
package com.quaravex.android.app.music.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.config.constants.AppConstants;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PromotionPopupViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

import de.o2.android.app.music.R;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

public class PromotionPopupFragment extends DialogFragment
{
    /**
     * Default shared preferences, set in onCreate and written by saveProcessedPromotion.
     */
    protected SharedPreferences preferences;

    /**
     * Host activity, set only when the positive action runs. purchasePackage relies on it,
     * including when it is reached from the buy-now button of the follow-up dialog.
     */
    private AbstractActivity musicActivity;

    private String promotionId;
    private String promotionName;

    /**
     * Matched against the application's pending and downloaded id lists to pick the accept path.
     */
    private long subscriptionId;

    private String imageUrl;

    private String negativeButtonText;
    private String positiveButtonText;

    private String referrer;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        View promotionPopupLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_fragment_promotion_popup,
                null,
                false);

        TextView title = (CustomFontTextView) promotionPopupLayout.findViewById(R.id.title);
        ImageView image = (ResizableImageView) promotionPopupLayout.findViewById(R.id.image);
        Button cancelButton = (CustomFontButton) promotionPopupLayout.findViewById(R.id.cancelButton);
        Button clickButton = (CustomFontButton) promotionPopupLayout.findViewById(R.id.clickButton);

        // With no promotion name, the title and its divider are hidden rather than shown blank.
        if (!TextUtil.isEmpty(promotionName))
        {
            title.setText(promotionName);
        }
        else
        {
            promotionPopupLayout.findViewById(R.id.divider).setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }

        cancelButton.setText(negativeButtonText);

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                // The detail is the string resource, then ": ", then the referrer. A null referrer
                // appears as the text "null".
                tracker.trackEventWithDetail("Event Popup", getString(R.string.promotion_popup_atinternet_no) + ": " + referrer);
                getDialog().dismiss();
            }
        });

        clickButton.setText(positiveButtonText);

        clickButton.setOnClickListener(createPositiveClickListener());

        // The remote image is loaded only when external storage write permission is granted.
        // Otherwise, and also when Glide fails, the placeholder drawable is shown.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            DrawableTypeRequest<String> request = Glide.with(MmmsApplication.getInstance().getApplicationContext()).load(imageUrl);
            request.placeholder(AppConstants.UiResources.placeholderDrawable);
            request.error(AppConstants.UiResources.placeholderDrawable);
            request.into(image);
        }
        else
        {
            image.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
        }

        // Tapping the image does the same as the positive button, through its own listener
        // instance.
        image.setOnClickListener(createPositiveClickListener());

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
        // This display event is sent each time the dialog is built.
        tracker.trackEventWithDetail("Event Popup", getString(R.string.promotion_popup_atinternet_popup) + ": " + referrer);

        // Cancelling the dialog, rather than pressing a button, sends no event and saves no
        // promotion id.
        return new AlertDialog.Builder(getActivity())
                .setView(promotionPopupLayout)
                .setCancelable(true)
                .create();
    }

    private View.OnClickListener createPositiveClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                tracker.trackEventWithDetail("Event Popup", getString(R.string.promotion_popup_atinternet_yes) + ": " + referrer);

                // The popup is dismissed before the follow-up dialogs are built; those dialogs use
                // the fragment's context, not this dialog.
                getDialog().dismiss();

                // The context must be an AbstractActivity, or this cast throws ClassCastException.
                musicActivity = (AbstractActivity) getContext();

                // Order matters: an id found in the pending list wins even if it is also in the
                // downloaded list.
                if (isSubscriptionActive())
                {
                    showActiveSubscriptionDialog();
                }
                else
                {
                    if (wasSubscriptionActive())
                    {
                        showInactiveSubscriptionDialog();
                    }
                    else
                    {
                        purchasePackage();
                    }
                }

                // Runs on every branch, so the promotion counts as processed even if the follow-up
                // dialog is later closed without a choice.
                saveProcessedPromotion();
            }
        };
    }

    private boolean isSubscriptionActive()
    {
        for (Long pendingId : MmmsApplication.getInstance().getPendingIds())
        {
            // The boxed Long is unboxed, so this compares numeric values, not references.
            if (pendingId == subscriptionId)
            {
                return true;
            }
        }

        return false;
    }

    private boolean wasSubscriptionActive()
    {
        for (Long pendingId : MmmsApplication.getInstance().getDownloadedIds())
        {
            if (pendingId == subscriptionId)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells the user the subscription is already active. Its OK button saves the promotion id
     * again, which only rewrites the same value.
     */
    private void showActiveSubscriptionDialog()
    {
        AppLogger.debug("Trial: The promotion subscription is active!");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getResources().getString(R.string.promotion_popup_active_subscription));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                saveProcessedPromotion();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Offers a new purchase for a subscription found in the downloaded ids. Buy now goes through
     * purchasePackage, and cancel only saves the promotion id.
     */
    private void showInactiveSubscriptionDialog()
    {
        AppLogger.debug("Trial: The promotion subscription was active earlier!");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage(getResources().getString(R.string.promotion_popup_not_active_subscription));

        builder.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                purchasePackage();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                saveProcessedPromotion();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void purchasePackage()
    {
        // Only the package id is set on the payment option, as the decimal string of
        // subscriptionId; for example, 42 becomes "42".
        PaymentOptionViewModel paymentOption = new PaymentOptionViewModel();

        paymentOption.setPackageId(String.valueOf(subscriptionId));

        musicActivity.purchaseOption(paymentOption);

        saveProcessedPromotion();
    }

    public static PromotionPopupFragment newInstance()
    {
        return new PromotionPopupFragment();
    }

    public void setPromotion(PromotionPopupViewModel promotion)
    {
        this.promotionId = promotion.getPromotionId();
        this.promotionName = promotion.getPromotionName();
        this.subscriptionId = promotion.getSubscriptionId().intValue();
        this.imageUrl = promotion.getImageUrl();

        long validFrom = promotion.getValidFrom();
        long validTo = promotion.getValidTo();

        boolean enabled = promotion.getEnabled();

        this.negativeButtonText = promotion.getNegativeButton();
        this.positiveButtonText = promotion.getPositiveButton();

        int screenChangeCount = promotion.getScreenChangeCount();

        this.referrer = promotion.getReferrer();
    }

    private void saveProcessedPromotion()
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("processedPromotionId", promotionId);
        // commit writes synchronously, so the id is stored before the debug line is logged.
        editor.commit();

        AppLogger.debug("SharedPreferences add processedPromotionId : " + promotionId);
    }
}
