/*
 * Renders one wallet row from a cursor. bind looks up the column indexes by name, fills the title,
 * artist and a duration or track-count line, and loads the thumbnail with Glide. It then wires the
 * state and buy buttons to a shared click listener and picks the state-button look from the row's
 * download status. onFinishInflate caches the child views once, so bind can only run after
 * inflation. Progress for an in-progress row comes from a WalletProgressListener set by the owning
 * adapter, and the click listener is held through a WeakReference, so this view does not keep it
 * reachable.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.wallet;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.common.DrawableUtils;
import app.config.constants.AppConstants;
import app.cache.database.tables.DownloadStatus;
import app.log.AppLogger;
import app.ui.adapter.base.DataBinder;
import app.util.text.TextUtil;
import app.util.url.UrlUtil;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class WallItemView extends RelativeLayout implements DataBinder<Cursor> {

    /**
     * Column positions are resolved again on every bind from the cursor's column names.
     * getColumnIndexOrThrow makes bind throw IllegalArgumentException if any named column is
     * missing.
     */
    private int idColumnIndex;
    private int typeColumnIndex;
    private int titleColumnIndex;
    private int artistColumnIndex;
    private int durationColumnIndex;
    private int tracksColumnIndex;
    private int thumbnailColumnIndex;
    private int licensesColumnIndex;
    private int stateColumnIndex;
    private int localUriColumnIndex;
    private int priceColumnIndex;



    private ImageView imageView;
    private CustomFontTextView titleView;
    private CustomFontTextView artistView;
    private CustomFontTextView durationView;
    private CustomFontTextView notAvailableView;
    private CustomFontButton stateIconButton;
    private CustomFontButton preBuyButton;
    private CardView functionsCard;
    private ProgressBar progressBar;
    /**
     * Set by the adapter before each bind; when it is null, an in-progress row shows the bar but
     * its progress and text are left as they were.
     */
    private WalletProgressListener progressListener;
    /**
     * When the referent has been collected, bind skips wiring the buttons, and they keep any
     * listener and tag they already had.
     */
    private WeakReference<OnClickListener> viewClickListener;

    /**
     * Only one id and one progress value exist behind this interface, so getDownloadProgress is
     * meaningful only after isDownloading has returned true for this row's id.
     */
    public interface WalletProgressListener {

        boolean isDownloading(long id);

        int getDownloadProgress();

    }


    public WallItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WallItemView(Context context) {
        super(context);
    }


    /**
     * Caches the child views from the inflated layout. Each id must exist there with the cast
     * type, or this cast fails or bind later hits a null view.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (CustomFontTextView) findViewById(R.id.title);
        artistView = (CustomFontTextView) findViewById(R.id.artist);
        durationView = (CustomFontTextView) findViewById(R.id.duration);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        imageView = (ImageView) findViewById(R.id.image);
        stateIconButton = (CustomFontButton) findViewById(R.id.stateIcon);
        preBuyButton = (CustomFontButton) findViewById(R.id.preBuy);
        notAvailableView = (CustomFontTextView) findViewById(R.id.notAvailable);
        functionsCard = (CardView)findViewById(R.id.walletItemFunctionsCard);
    }

    public void setOnRequestWalletProgress(WalletProgressListener listener) {
        progressListener = listener;
    }

    public void setOnViewClickListener(WeakReference<OnClickListener> weakViewClickListenerRef) {
        viewClickListener = weakViewClickListenerRef;
    }

    /**
     * Chooses the action area for a row that is new, or done but missing its file. With remaining
     * licenses, for example 3, the state button shows the download icon and "3x". With no licenses
     * and a non-null price, the buy button appears. With neither, the functions card is hidden and
     * the not-available message is shown. Each branch sets only the views it touches, so it relies
     * on bind having reset them first.
     */
    private void setActionAndBuyButtonsBasedOnRemainingLicenses(final Cursor cursor) {

        // Update action button
        int avaliableLicenses = cursor.getInt(licensesColumnIndex);
        // Purchasability depends only on the price column being non-null, not on its content.
        boolean isPurchaseable = cursor.getString(priceColumnIndex) != null;

        // Track not Available to buy
        boolean trackNotAvailable = avaliableLicenses == 0 && !isPurchaseable;

        // Made visible up front so that only the unavailable branch below hides it again.
        functionsCard.setVisibility(VISIBLE);
        // Show available licencces device has else show buy button or not available message
        if(avaliableLicenses > 0 ) {
            DrawableUtils.setDrawable(stateIconButton, R.drawable.download_button);
            stateIconButton.setText(avaliableLicenses + "x");
            // Clear pre-buy button text if showing actions
            preBuyButton.setText("");
            notAvailableView.setVisibility(View.GONE);
        } else {
            // Hide stateIconButton if no licences remain
            stateIconButton.setVisibility(GONE);
            if(trackNotAvailable) {
                notAvailableView.setVisibility(View.VISIBLE);
                functionsCard.setVisibility(View.GONE);
            } else {
                notAvailableView.setVisibility(View.GONE);
                preBuyButton.setVisibility(View.VISIBLE);
                preBuyButton.setText(R.string.buy);
            }
        }
    }

    /**
     * Reads the row at the cursor's current position; the caller must already have moved the
     * cursor there.
     */
    @Override
    public void bind(final Cursor cursor) {
        // The lookup runs on every bind, so cursors with different column orders still resolve
        // correctly.
        idColumnIndex = cursor.getColumnIndexOrThrow("_id");
        typeColumnIndex = cursor.getColumnIndexOrThrow("type");
        titleColumnIndex = cursor.getColumnIndexOrThrow("title");
        artistColumnIndex = cursor.getColumnIndexOrThrow("artist");
        durationColumnIndex = cursor.getColumnIndexOrThrow("duration");
        tracksColumnIndex = cursor.getColumnIndexOrThrow("numberOfTracks");
        thumbnailColumnIndex = cursor.getColumnIndexOrThrow("thumbnailUrl");
        licensesColumnIndex = cursor.getColumnIndexOrThrow("remainingLicenses");
        stateColumnIndex = cursor.getColumnIndexOrThrow("state");
        localUriColumnIndex = cursor.getColumnIndexOrThrow("localfileUri");
        priceColumnIndex = cursor.getColumnIndexOrThrow("priceString");


        titleView.setText(cursor.getString(titleColumnIndex));
        artistView.setText(cursor.getString(artistColumnIndex));

        // Duration for tracks, number of tracks for albums and audio books
        String durationText = null;
        String type = cursor.getString(typeColumnIndex);
        if(SingleType.TRACK.equalsName(type)) {
            durationText = TrackViewModel.toMinuteSecondDisplay(cursor.getLong(durationColumnIndex));
        } else if(SingleType.ALBUM.equalsName(type)) {
            int count = cursor.getInt(tracksColumnIndex);
            // Albums and audio books share the track-count text; the type string is resolved to a
            // SingleType and passed to the formatter along with the count.
            SingleType singleType = SingleType.resolveFromValue(cursor.getString(typeColumnIndex));
            durationText = AlbumViewModel.toNumberOfTracksDisplay(getContext(), count, singleType);
        } else if(SingleType.AUDIO_BOOK.equalsName(type)) {
            int count = cursor.getInt(tracksColumnIndex);
            SingleType singleType = SingleType.resolveFromValue(cursor.getString(typeColumnIndex));
            durationText = AlbumViewModel.toNumberOfTracksDisplay(getContext(), count, singleType);
        }

        // Any type other than track, album or audio book leaves durationText null. That clears and
        // hides the line, which also removes text left over from a recycled row.
        if (durationText != null) {
            durationView.setText(durationText);
            durationView.setVisibility(VISIBLE);
        } else {
            durationView.setText("");
            durationView.setVisibility(GONE);
        }

        // UrlUtil.ensureHttpPrefix is applied to the thumbnail URL, and the null and length checks
        // below test its result.
        String imageUrl = UrlUtil.ensureHttpPrefix(cursor.getString(thumbnailColumnIndex));
        // Glide loads the image only when the external storage write permission is granted and the
        // URL is non-empty. Otherwise the placeholder is set directly, which also replaces an
        // image left over from a recycled row.
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                imageUrl != null && imageUrl.length() > 0) {

            // getDimension returns a float, so the cast truncates it to whole pixels (72.6 becomes
            // 72). The same value is used for both width and height.
            int targetSize = (int)AppConstants.resources.getDimension(R.dimen.wallet_item_image_height);
            // Glide
            DrawableTypeRequest<String> imageRequest = Glide.with(getContext())
                    .load(imageUrl);
            // The same placeholder is shown while the image loads and if loading fails.
            imageRequest.placeholder(AppConstants.UiResources.placeholderDrawable);
            imageRequest.error(AppConstants.UiResources.placeholderDrawable);
            imageRequest.override(targetSize, targetSize);
            imageRequest.into(imageView);

        } else {
            imageView.setImageDrawable(
                    AppConstants.UiResources.placeholderDrawable);
        }


        // Both buttons carry the cursor position as their tag, so one shared listener can tell
        // which row was clicked.
        if (viewClickListener != null && viewClickListener.get() != null) {
            stateIconButton.setTag(cursor.getPosition());
            stateIconButton.setOnClickListener(viewClickListener.get());

            preBuyButton.setTag(cursor.getPosition());
            preBuyButton.setOnClickListener(viewClickListener.get());
        }

        // The state text is mapped to a DownloadStatus, and the switch below needs a non-null
        // result.
        DownloadStatus downloadStatus = DownloadStatus.fromValue(cursor.getString(stateColumnIndex));

        // Reset state views before applying the download status; a recycled row may have hidden
        // the card and shown the not-available message for an earlier unavailable item.
        stateIconButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        preBuyButton.setVisibility(View.GONE);
        functionsCard.setVisibility(View.VISIBLE);
        notAvailableView.setVisibility(View.GONE);

        switch (downloadStatus) {
            case NEW:
                setActionAndBuyButtonsBasedOnRemainingLicenses(cursor);
                break;
            case IN_PROGRESS:
                // Download running: show progress, capped at 99%
                progressBar.setVisibility(View.VISIBLE);
                long downloadId = cursor.getLong(idColumnIndex);
                if (progressListener != null) {
                    // Only the row whose id matches the single tracked download gets a real
                    // percentage. Every other in-progress row shows an indeterminate bar and "0%".
                    if(progressListener.isDownloading(downloadId)) {
                        progressBar.setIndeterminate(false);
                        int downloadProgress = progressListener.getDownloadProgress();
                        // For example, a reported 100 shows as 99, while 42 stays 42.
                        int progress = downloadProgress > 99 ? 99 : downloadProgress;
                        progressBar.setProgress(progress);
                        stateIconButton.setText(progress + "%");
                    } else {
                        progressBar.setProgress(0);
                        progressBar.setIndeterminate(true);
                        stateIconButton.setText("0%");
                    }
                }
                DrawableUtils.setDrawable(stateIconButton, R.drawable.download_in_progress);
                break;
            case DONE:
                // Show play button if file exist else show buy button / not available
                String uri = cursor.getString(localUriColumnIndex);
                // A file counts only if the stored path is non-empty and exists on disk. A deleted
                // file falls back to the license or buy choice.
                boolean localFileExist = !TextUtil.isEmpty(uri) && new File(uri).exists();
                if (localFileExist) {
                    DrawableUtils.setDrawable(stateIconButton, R.drawable.wallet_play_button);
                    stateIconButton.setText("");
                } else {
                    setActionAndBuyButtonsBasedOnRemainingLicenses(cursor);
                }
                break;
            // Paused and failed rows show the license column text with an "x", for example "1x",
            // and skip the buy and not-available logic.
            case PAUSED:
                DrawableUtils.setDrawable(stateIconButton, R.drawable.download_paused);
                stateIconButton.setText(cursor.getString(licensesColumnIndex)+"x");
                break;
            case FAILED:
                DrawableUtils.setDrawable(stateIconButton, R.drawable.download_abort);
                stateIconButton.setText(cursor.getString(licensesColumnIndex)+"x");
                break;
            // Any other status only logs an error, and the row keeps the reset state set above.
            default:
                AppLogger.errorFormatted(R.string.walletCursorAdapter_downloadedStateNotImplemented,
                        downloadStatus);
        }
    }
}
