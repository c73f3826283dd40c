/*
 * Shows one genre cell in the grid: a square tile with a title and a Glide-loaded image.
 * onFinishInflate finds the child views, so it must run before bind is called. bind sets the
 * title, then either shows the placeholder or starts an image load. When loading is enabled, a
 * loading overlay is shown while the image loads, and a Glide listener hides it again.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.grid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.ui.adapter.base.DataBinder;
import app.config.constants.AppConstants;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.GenreViewModel;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.ResizableImageView;

import de.o2.android.app.music.R;

public class GenreItemView extends RelativeLayout implements DataBinder<GenreViewModel> {

    private CustomFontTextView titleView;

    private LinearLayout loadingView;
    private ResizableImageView imageView;
    private int loadingHeight;
    private boolean loadingEnabled;
    private boolean hasStoragePermission;

    public GenreItemView(Context context) {
        this(context, null);
    }

    public GenreItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GenreItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDefaults();
    }

    private void initDefaults() {
        // Checked once, when the view is built, so a permission granted later is not seen by views
        // that already exist.
        hasStoragePermission = ContextCompat.checkSelfPermission(MmmsApplication.getInstance(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        loadingEnabled = false;
        // Used as both the width and height of the decoded image.
        loadingHeight = (int) getResources()
                .getDimension(R.dimen.single_grid_item_loading_height);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (CustomFontTextView) findViewById(R.id.title);
        imageView = (ResizableImageView) findViewById(R.id.image);
        loadingView = (LinearLayout) findViewById(R.id.item_loading);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec's size is used; for example, a 300px width spec gives a 300×300
        // cell, whatever the height spec says.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keep the grid item square.
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    public void bind(GenreViewModel data) {
        String GENRE_IMAGE_PARAM = "?page=genres";
        // Appends the query to the image URL; for example, base "X" becomes "X?page=genres".
        final String url = String.format("%s%s", data.getImageUrl(), GENRE_IMAGE_PARAM);
        titleView.setText(data.getTitle());

        // Without storage permission, no load starts and the tile shows the placeholder.
        if (!hasStoragePermission || url == null || url.length() <= 0) {
            showPlaceholder();
            return;
        }

        DrawableTypeRequest<String> request = Glide.with(getContext()).load(url);
        // Asks Glide for a square loadingHeight × loadingHeight image rather than the view's size.
        request.override(loadingHeight, loadingHeight);
        if (loadingEnabled) {
            setLoadingVisible(true);
            // On failure the placeholder replaces the overlay, and on success the overlay is
            // hidden. Both return false, so Glide still applies its default handling to the
            // target.
            request.listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                 boolean isFirstResource) {
                    showPlaceholder();
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                                   Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache,
                                                   boolean isFirstResource) {
                    setLoadingVisible(false);
                    return false;
                }
            });
        } else {
            // A recycled cell may still show the overlay from an earlier bind, so it is hidden
            // here.
            setLoadingVisible(false);
        }

        // Starts the load into imageView; Glide clears any earlier request on that view first, so
        // a recycled cell does not get an old image.
        request.into(imageView);
    }

    private void showPlaceholder() {
        setLoadingVisible(false);
        imageView.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
    }

    private void setLoadingVisible(boolean visible) {
        // GONE takes the overlay out of the layout as well as hiding it.
        loadingView.setVisibility(visible ? VISIBLE : GONE);
    }
}
