/*
 * Renders one subscription row from a SubscriptionViewModel. Child views are looked up once after
 * inflation. bind sets the texts and toggles the duration, remaining-credit and expiry rows, so a
 * reused view shows those rows only when the new subscription has them. The cancel card is hidden
 * on every bind.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import app.format.DateFormats;
import app.ui.adapter.base.DataBinder;

import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.util.Date;

public class SubscriptionItemView extends RelativeLayout implements DataBinder<SubscriptionViewModel> {

    private CustomFontTextView headlineView;

    private CustomFontTextView priceView;

    private CustomFontTextView durationView;

    private CustomFontTextView remainingLabelView;

    private CustomFontTextView remainingCreditsView;

    private CustomFontTextView expiryView;

    private CustomFontTextView descriptionView;

    private CustomFontTextView statusView;

    private CardView cancelCard;

    public SubscriptionItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        headlineView = (CustomFontTextView) findViewById(R.id.headline);
        priceView = (CustomFontTextView) findViewById(R.id.price);
        durationView = (CustomFontTextView) findViewById(R.id.duration);
        remainingCreditsView = (CustomFontTextView) findViewById(R.id.remainingCredits);
        remainingLabelView = (CustomFontTextView) findViewById(R.id.remainingCreditsLabel);
        expiryView = (CustomFontTextView) findViewById(R.id.expiryDate);
        descriptionView = (CustomFontTextView) findViewById(R.id.description);
        statusView = (CustomFontTextView) findViewById(R.id.status);
        CustomFontButton cancelButton = (CustomFontButton) findViewById(R.id.cancelSubscription);
        cancelCard = (CardView) findViewById(R.id.cancelSubscriptionCard);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bind(SubscriptionViewModel subscriptionDetails) {

        headlineView.setText(subscriptionDetails.getName());

        // The price view may be absent from the layout. Without a price the zero-currency text is
        // shown, and the view's visibility is left as it was.
        if (priceView != null) {
            if (subscriptionDetails.hasPrice()) {
                priceView.setText(subscriptionDetails.composePriceText());
                priceView.setVisibility(View.VISIBLE);
            }
            else {
                priceView.setText(getContext().getString(R.string.subscriptionActivity_zeroCurrency));
            }
        }
        // A null duration text hides the duration row.
        String durationText = subscriptionDetails.toDurationText(getContext());
        if (durationText != null) {
            durationView.setText(durationText);
            durationView.setVisibility(View.VISIBLE);
        }
        else {
            durationView.setVisibility(View.GONE);
        }
        // Zero or negative remaining credits hide the count and its label together.
        if (subscriptionDetails.getRemainingCredits() > 0) {
            remainingCreditsView.setText(String.valueOf(subscriptionDetails.getRemainingCredits()));
            remainingCreditsView.setVisibility(View.VISIBLE);
            remainingLabelView.setVisibility(View.VISIBLE);
        }
        else {
            remainingLabelView.setVisibility(View.GONE);
            remainingCreditsView.setVisibility(View.GONE);
        }
        // The expiry is a millisecond timestamp; 0 or less means none and hides the row.
        if (subscriptionDetails.getExpiryDate() > 0) {

            // The timestamp is formatted with the shared date format and inserted into the expiry
            // string resource.
            String expiryDate = DateFormats.dateFormat.format(new Date(subscriptionDetails.getExpiryDate()));

            expiryView.setText(getContext().getString(R.string.subscription_expirity, expiryDate));
            expiryView.setVisibility(View.VISIBLE);
        }
        else {
            expiryView.setVisibility(View.GONE);
        }
        descriptionView.setText(subscriptionDetails.getDescription());

        // The string resource id overload picks the active or inactive label.
        statusView.setText(subscriptionDetails.isActive() ? R.string.subscriptionListItem_status_active: R.string.subscriptionListItem_status_inactive);

        subscriptionDetails.isCancellable();
        // The cancel card is hidden on every bind.
        cancelCard.setVisibility(View.GONE);
    }

    public SubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
