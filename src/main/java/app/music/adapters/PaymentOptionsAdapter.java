package app.music.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.text.TextUtil;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PurchaseType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

/**
 * A list adapter for presenting available payment options in a dialog.
 *
 * It contains options enabling the choice of different payment methods.
 */
public class PaymentOptionsAdapter extends CompatArrayAdapter<PaymentOptionViewModel> {

    // The track being purchased.
    private TrackViewModel track;

    /**
     * Construct a payment options adapter.
     */
    public PaymentOptionsAdapter(Context context) {
        // Passing 0 as the resource id works only because getView always inflates its own layouts
        // and never calls the superclass.
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the model, so getItem must not return null for a valid position.
        return getItem(position).getId();
    }

    /**
     * A click listener which responds when an option is selected by asking the activity that
     * contains this adapter to purchase the track with the chosen payment option.
     */
    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A purchase attempt is only possible in the context of an Abstract Activity.
            if (!(getContext() instanceof AbstractActivity)) {
                return;
            }

            // Extract the tag, if set the option was chosen.
            if (!(v.getTag() instanceof PaymentOptionViewModel)) {
                return;
            }
            PaymentOptionViewModel option = (PaymentOptionViewModel) v.getTag();

            ((AbstractActivity) getContext()).purchaseWithOption(track, option);
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    
        // The first item is a bit different.
        PaymentOptionViewModel mediaViewModel = getItem(position);
        boolean isFirstItem = position == 0;

        // Create the view and the holder to hold the items if this is the first time this view is
        // being created. This repeats for the all options after the first one if not previously
        // created.
        boolean viewHolderExists = convertView != null
            && ((PaymentOptionViewHolder) convertView.getTag()).first == isFirstItem;
        if (convertView == null || !viewHolderExists) {

            // Use a layout for the first item that is a bit different.
            int layout = isFirstItem
                ? R.layout.payment_option_list_item_first
                : R.layout.payment_option_list_item_other;
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

            // Create the view holder.
            PaymentOptionViewHolder viewHolder = new PaymentOptionViewHolder();
            viewHolder.nameView = (CustomFontTextView) convertView.findViewById(R.id.name);
            viewHolder.descriptionView = (CustomFontTextView) convertView.findViewById(R.id.description);
            viewHolder.priceView = (CustomFontTextView) convertView.findViewById(R.id.price);
            viewHolder.creditsView = (CustomFontTextView) convertView.findViewById(R.id.remainingCredits);
            viewHolder.buyButton = (CustomFontButton) convertView.findViewById(R.id.buy);
            viewHolder.first = isFirstItem;

            // Store the item view in the tag so that it can be recycled after scrolling.
            convertView.setTag(viewHolder);
        }

        // Extract the view handler from the tag and overwrite it's values.
        PaymentOptionViewHolder viewHolder = (PaymentOptionViewHolder) convertView.getTag();

        // Set the correct background color.
        convertView.setBackgroundColor(Color.WHITE);

        // Show the name only.
        viewHolder.nameView.setText(mediaViewModel.getName());

        // If there are remaining credits (only available on USAGE purchase type) then show the
        // number of credits remaining next to the product name, otherwise, hide it.
        int remainingCredits = mediaViewModel.getRemainingCredits();
        PurchaseType purchaseType = mediaViewModel.getPurchaseType();
        // Credits show only for USAGE options with a positive count; a null purchase type throws
        // here.
        if (remainingCredits > 0 && purchaseType.equals(PurchaseType.USAGE)) {
            // The count is both the plural selector and the format argument, so 1 and 5 pick
            // different plural forms.
            String creditsAvailableText = getContext().getResources().getQuantityString(
                R.plurals.numberOfCreditAvailable,
                remainingCredits,
                remainingCredits);
            viewHolder.creditsView.setText(creditsAvailableText);
            viewHolder.creditsView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.creditsView.setVisibility(View.GONE);
        }

        // An option without a price and with a zero amount is shown with a zero currency price.
        boolean hasZeroAmount = !mediaViewModel.hasPrice() && mediaViewModel.getAmount() == 0;

        // Show the price and the buy button, otherwise, clear the price and hide the button.
        boolean hasPrice = mediaViewModel.hasPrice() || hasZeroAmount;
        String price = null;
        if (hasPrice) {
            price = hasZeroAmount ? mediaViewModel.composeZeroCurrencyPriceText() : mediaViewModel.composePriceText();
            viewHolder.priceView.setText(price);
            viewHolder.buyButton.setVisibility(View.VISIBLE);
            viewHolder.buyButton.setTag(mediaViewModel);
            viewHolder.buyButton.setOnClickListener(purchaseClickListener);
        } else {
            viewHolder.priceView.setText("");
            // INVISIBLE keeps the button's space so rows without a price stay aligned with priced
            // rows.
            viewHolder.buyButton.setVisibility(View.INVISIBLE);
            viewHolder.buyButton.setTag(null);
            viewHolder.buyButton.setOnClickListener(null);
        }

        // Show a description, if applicable.
        if (viewHolder.descriptionView != null) {
            String description = mediaViewModel.getDescription();
            // Price is null when no price is shown, so the text is extended only for single
            // purchases that show a price, e.g. description, the "for" string, then the price.
            boolean purchasePriceAvailable = mediaViewModel.isSinglePurchase() && !TextUtil.isEmpty(price);
            String descriptionText = purchasePriceAvailable
                ? description + " " + getContext().getResources().getString(R.string.paymentOptionsDialog_for) + " " + price
                : description;
            viewHolder.descriptionView.setText(descriptionText);
        }

        return convertView;
    }

    /**
     * Set the track which the user is attempting to purchase.
     */
    public void setTrack(TrackViewModel track) {
        this.track = track;
    }

    /**
     * Custom list view item class.
     */
    private static class PaymentOptionViewHolder {

        /**
         * The first item view is handled differently.
         */
        private boolean first;

        /**
         * View for payment option name.
         */
        private CustomFontTextView nameView;

        /**
         * View for payment option description.
         */
        private CustomFontTextView descriptionView;

        /**
         * View for payment option pricing.
         */
        private CustomFontTextView priceView;

        /**
         * View for remaining credits.
         */
        private CustomFontTextView creditsView;

        /**
         * The button used to select the payment option.
         */
        private CustomFontButton buyButton;

    }

}
