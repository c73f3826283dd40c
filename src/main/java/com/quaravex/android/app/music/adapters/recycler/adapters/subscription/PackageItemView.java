/*
 * Renders one purchasable package row: an image, a credit-count title, an optional weekly price
 * and a buy button. Child views are found once in onFinishInflate. bind fills them from a
 * PaymentOptionViewModel and stores the model on the button. A single shared click listener reads
 * the model back and hands the purchase to the hosting AbstractActivity.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.subscription;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import app.config.constants.AppConstants;
import app.ui.adapter.base.DataBinder;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

public class PackageItemView extends RelativeLayout implements DataBinder<PaymentOptionViewModel> {

    private ImageView packageImage;
    private CustomFontTextView titleView;
    private CustomFontTextView priceView;
    private CustomFontButton buyButton;

    public PackageItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views are looked up only after inflation, so bind must not run before the layout
        // has finished inflating or these fields are still null.
        packageImage = (ImageView) findViewById(R.id.image);
        titleView = (CustomFontTextView) findViewById(R.id.titleCount);
        priceView = (CustomFontTextView) findViewById(R.id.price);
        buyButton = (CustomFontButton) findViewById(R.id.buy);
    }

    @Override
    public void bind(PaymentOptionViewModel item) {

        String packageUrl = item.getPacketImg();
        // The remote image is loaded only when storage permission is granted and the URL is
        // non-empty. Otherwise the placeholder is set directly, which also replaces an image left
        // by the row's previous item.
        if (ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && packageUrl != null && !packageUrl.isEmpty()) {
            // The dimension resource gives pixels, truncated to int and used for both width and
            // height, so Glide sizes the image as a square.
            int size = (int) AppConstants.resources.getDimension(R.dimen.package_item_image_height);
            DrawableTypeRequest<String> loader = Glide.with(getContext()).load(packageUrl);
            // The same placeholder is shown while loading and when loading fails.
            loader.placeholder(AppConstants.UiResources.placeholderDrawable);
            loader.error(AppConstants.UiResources.placeholderDrawable);
            loader.override(size, size);
            loader.into(packageImage);
        }
        else {
            packageImage.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
        }
        setBackgroundColor(Color.WHITE);

        String titleText = getContext().getString(R.string.packageListItem_titlePerPackage, item.getInitialCredits());
        // Staying null when the option has no price clears any price text the reused view still
        // showed.
        String priceText = null;
        if (item.hasPrice()) {
            priceText = getContext().getString(R.string.packageListItem_pricePerWeek, item.composePriceText());
        }
        titleView.setText(titleText);
        priceView.setText(priceText);

        // The tag carries the model to the shared listener, so a click always buys the option this
        // view was last bound to.
        buyButton.setTag(item);
        buyButton.setOnClickListener(buyClickListener);
    }

    private OnClickListener buyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks outside an AbstractActivity are dropped.
            if (!(getContext() instanceof AbstractActivity)) {
                return;
            }
            // Clicks whose tag is missing or not a payment option are ignored.
            if (!(v.getTag() instanceof PaymentOptionViewModel)) {
                return;
            }
            PaymentOptionViewModel payment = (PaymentOptionViewModel) v.getTag();
            ((AbstractActivity) getContext()).purchaseOption(payment);
        }
    };

    public PackageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PackageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
