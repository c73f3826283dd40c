/*
 * Builds one list item for a track, audio book chapter, album, audio book or artist, choosing
 * which labels, metadata, action buttons and artwork it shows. After inflation the view looks up
 * its child views. The host then calls setResources and the listener setters, and calls bind for
 * each item; setDownloadableItem, setInProgress, setOtherInProgress, setHighlighted and
 * setPurchased can add state on top. bind starts with resetItemState, so a recycled view drops
 * what its previous item left. Buttons carry tags that their click listeners read to call
 * PurchaseButtonsListener, FlipperClickListener or RefreshListener, and download state comes from
 * the application's downloaded-tracks cache.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.linear;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import app.config.constants.AppConstants;
import app.cache.database.tables.DownloadStatus;
import app.ui.adapter.base.DataBinder;
import app.common.DrawableUtils;
import app.common.PreListeningPlayer;
import app.util.media.MediaHelper;
import app.util.connectivity.ConnectivityUtil;
import app.util.text.TextUtil;
import app.effects.base.lib.common.FlipperAnimator;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.DownloadedTracksCache;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.ArticleViewModel;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The layout must define every child view looked up in onFinishInflate. All of them except the
 * back picture image are used without a null check.
 */
public class LinearItemView
    extends RelativeLayout
    implements DataBinder<TrackViewModel> {

    /**
     * Background colour applied by setHighlighted. It is supplied by setResources.
     */
    private int highlightColor;

    /**
     * Background colour used by both setInProgress and setPurchased. It is supplied by
     * setResources.
     */
    private int inProgressColor;

    /**
     * Shown while artwork loads, when loading fails, and when images are off or the item has no
     * image URL.
     */
    private Drawable placeholderDrawable;

    private ViewFlipper viewFlipper;

    private ProgressBar progressBar;

    private CustomFontTextView titleView;

    private CustomFontTextView artistView;

    private CustomFontTextView lengthView;

    private CustomFontTextView notAvailableView;

    private CustomFontButton playButton;

    private CustomFontButton preBuyOrBuyButton;

    private CustomFontButton downloadButton;

    /**
     * Created once in onFinishInflate and set as the tag of both flipper images. bind replaces its
     * track each time, so taps report the item currently shown.
     */
    private ItemTag itemTag;

    private PurchaseButtonsListener purchaseListener;

    private FlipperClickListener flipperClickListener;

    /**
     * When false, bind never requests artwork and shows the placeholder drawable instead.
     */
    private boolean showImages;

    private ImageView backImage;

    private ImageView frontImage;

    private ImageView backPicImage;

    private String albumOnlyText;

    private String notAvailableText;

    private String buyNowText;

    /**
     * Cache of downloaded-track records shared by the application. It supplies licence counts,
     * local file paths, wallet ids and download states.
     */
    private DownloadedTracksCache downloadRepository;

    /**
     * When true, the download progress bar also appears for paused and failed downloads and gets a
     * progress drawable that matches the state.
     */
    private boolean showProgressIndicator;

    /**
     * Lets paused and failed downloads show their percentage on the download button instead of the
     * licence count.
     */
    private boolean progressTextEnabled;

    private FrameLayout itemFunctionsCard;

    private View walletFunctionsView;

    private ProgressBar downloadProgressBar;

    /**
     * Set by setInProgress and cleared by resetItemState and setOtherInProgress. bind reads it
     * before offering wallet actions for albums and audio books.
     */
    private boolean inProgress;

    private RefreshListener refreshListener;

    /**
     * One-shot request. For track and chapter items, bind uses the flipper's animated switch when
     * this is true and then resets it to false.
     */
    private boolean animateFlipper;

    public LinearItemView(Context context) {
        this(context, null);
    }

    public LinearItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the strings and the cache are loaded before inflation
     * finishes and before any bind.
     */
    public LinearItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStrings();
    }

    private void loadStrings() {
        Resources resources = getResources();
        // The cache comes from the application singleton, so every item view reads the same
        // download data.
        downloadRepository = MmmsApplication.getInstance().getDownloadedTracksCache();
        albumOnlyText = resources.getString(R.string.album_only);
        notAvailableText = resources.getString(R.string.track_notAvailable);
        buyNowText = resources.getString(R.string.buy_now);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views are resolved once here and reused by every bind.
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        itemFunctionsCard = (FrameLayout) findViewById(R.id.itemFunctionsCard);
        walletFunctionsView = (View) findViewById(R.id.walletItemFunctions);

        titleView = (CustomFontTextView) findViewById(R.id.title);
        artistView = (CustomFontTextView) findViewById(R.id.artist);
        lengthView = (CustomFontTextView) findViewById(R.id.length);
        notAvailableView = (CustomFontTextView) findViewById(R.id.notAvailable_or_albumOnlyTextView);
        playButton = findViewById(R.id.play);
        preBuyOrBuyButton = (CustomFontButton) findViewById(R.id.preBuyOrBuy);
        downloadButton = findViewById(R.id.downloadOrPauseOrAlbumDetails);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        downloadProgressBar = (ProgressBar) findViewById(R.id.downloadProgressBar);

        backImage = (ImageView) findViewById(R.id.imageBack);
        frontImage = (ImageView) findViewById(R.id.imageFront);
        backPicImage = (ImageView) findViewById(R.id.imageBackPic);

        // The tag starts with only the flipper; bind fills in its track.
        ItemTag tag = new ItemTag();
        tag.flipper = viewFlipper;
        itemTag = tag;

        // Installs left-right animations on the flipper with a duration argument of 300.
        // switchFlipperChild detaches these for a moment when it needs an instant switch.
        FlipperAnimator
            .animate(viewFlipper, FlipperAnimator.AnimationType.LEFT_RIGHT, 300L, null);
    }

    /**
     * Call before bind to make the next flipper change animate; bind clears the flag after using
     * it.
     */
    public void setAnimateFlipper(boolean animateFlipper) {
        this.animateFlipper = animateFlipper;
    }

    /**
     * Configures the download area from the cache record stored under this track's id, and does
     * nothing when there is no record. If the file exists locally, it shows a play button.
     * Otherwise, if licences remain, the download button shows progress or a licence count and
     * toggles the download. With no licences left and no local file, the views keep what they
     * already show.
     */
    public void setDownloadableItem(TrackViewModel track) {

        final DownloadedTracksModel metaModel = downloadRepository.getPrimaryTrack(track.getId());

        if (metaModel != null) {
            String fileUri = metaModel.getLocalfileUri();
            // Local means a non-empty path whose file exists on disk right now. A record whose
            // file was deleted goes to the download branch if it has licences left.
            final boolean tracksAreLocal = !TextUtil.isEmpty(fileUri) && new File(fileUri).exists();
            if (tracksAreLocal || metaModel.getRemainingLicenses() == 0) {

                if (!TextUtil.isEmpty(fileUri) && tracksAreLocal) {
                    notAvailableView.setVisibility(View.GONE);

                    preBuyOrBuyButton.setVisibility(View.GONE);

                    playButton.setVisibility(View.VISIBLE);
                    // openClickListener hands this path to the media player.
                    playButton.setTag(metaModel.getLocalfileUri());

                    // Clearing the record tag means downloadToggleListener cannot act on a stale
                    // record left on a recycled view.
                    downloadButton.setTag(R.id.TAG_DOWNLOADED_TRACK_MODEL,  null);

                    playButton.setOnClickListener(openClickListener);

                    downloadButton.setVisibility(View.GONE);
                    itemFunctionsCard.setVisibility(View.VISIBLE);
                }
            } else {
                notAvailableView.setVisibility(View.GONE);

                preBuyOrBuyButton.setVisibility(View.GONE);

                playButton.setVisibility(View.GONE);

                downloadButton.setVisibility(View.VISIBLE);
                itemFunctionsCard.setVisibility(View.VISIBLE);
                // The wallet id is copied onto the track, so listeners that get the track from the
                // tag can identify the download.
                track.setWalletId(metaModel.getWalletId());
                // downloadToggleListener needs both tags and returns early if either one is
                // missing.
                downloadButton.setTag(track);
                downloadButton.setTag(R.id.TAG_DOWNLOADED_TRACK_MODEL, metaModel);
                downloadButton.setOnClickListener(downloadToggleListener);

                int resource;

                // Because && binds tighter than ||, this means: in progress, or paused or failed
                // with progress text enabled. For example, IN_PROGRESS at 40 shows "40%", while
                // PAUSED with progress text off falls through to the licence count.
                if (metaModel.getState().equals(DownloadStatus.IN_PROGRESS)
                    || (metaModel.getState().equals(DownloadStatus.PAUSED) || metaModel.getState().equals(DownloadStatus.FAILED)) && progressTextEnabled) {

                    downloadButton.setText(metaModel.getDownloadProgress() + "%");
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressBar.setProgress(metaModel.getDownloadProgress());

                } else {
                    // Both kinds of licence are counted, so 2 remaining plus 1 alternative shows
                    // "3x".
                    int count = metaModel.getRemainingLicenses() + metaModel.getAlternativeLicense();
                    downloadButton.setText(count + "x");
                    downloadProgressBar.setVisibility(View.INVISIBLE);
                }

                boolean progressIndicator = this.showProgressIndicator;
                int progressDrawable;

                // Picks the button icon for the download state, plus the progress drawable used
                // when the indicator is on. Paused and failed states also force the bar visible
                // when the indicator is enabled.
                switch (metaModel.getState()) {
                    case IN_PROGRESS:
                        resource = R.drawable.download_in_progress;
                        progressDrawable = R.drawable.downloading_progress;
                        break;
                    case PAUSED:
                        resource = R.drawable.download_paused;
                        progressDrawable = R.drawable.paused_progress;
                        if (progressIndicator) {
                            downloadProgressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                    case FAILED:
                        resource = R.drawable.download_abort;
                        progressDrawable = R.drawable.interrupted_progress;
                        if (progressIndicator) {
                            downloadProgressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (metaModel.getHasUnlimitedLicense()) {
                            // An unlimited licence shows only its icon; the licence count text set
                            // above is cleared.
                            downloadButton.setText("");
                            resource = R.drawable.unlimited_download_button;
                        } else {
                            resource = R.drawable.download_button;
                        }
                        progressDrawable = R.drawable.paused_progress;
                        if (progressIndicator) {
                            downloadProgressBar.setVisibility(View.INVISIBLE);
                        }
                }

                DrawableUtils.setDrawable(downloadButton, resource);
                // The state-specific drawable is set before the progress value, so the value is
                // drawn with the new drawable.
                if (progressIndicator) {
                    downloadProgressBar
                        .setProgressDrawable(ResourcesCompat.getDrawable(getContext().getResources(),
                                                                                              progressDrawable, null));
                    downloadProgressBar.setProgress(metaModel.getDownloadProgress());
                }
            }
        }
    }

    /**
     * Only the background changes, and the next bind resets it to white.
     */
    public void setHighlighted() {
        setBackgroundColor(highlightColor);
    }

    /**
     * Marks this item as having a purchase in progress: the background changes, the buy button and
     * the action card are hidden, and the spinner is shown. The next bind undoes all of this
     * through resetItemState.
     */
    public void setInProgress() {
        setBackgroundColor(inProgressColor);
        preBuyOrBuyButton.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        inProgress = true;
        itemFunctionsCard.setVisibility(View.GONE);
    }

    public void setOnFlipperClickListener(FlipperClickListener flipperClickListener) {
        this.flipperClickListener = flipperClickListener;
    }

    public void setOnPurchaseButtonsListener(PurchaseButtonsListener listener) {
        purchaseListener = listener;
    }

    public void setOnRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * For items other than the active one: the buy button is disabled while the action card stays
     * visible.
     */
    public void setOtherInProgress() {
        preBuyOrBuyButton.setEnabled(false);
        inProgress = false;
        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Turns the buy button into the buy-now form, whose tap calls onBuyWithCredit.
     */
    public void setPurchased(TrackViewModel track) {
        setBackgroundColor(inProgressColor);
        configureBuyButton(track);
    }

    /**
     * Call before bind. Until then images are off, both colours are 0 and the placeholder is null.
     */
    public void setResources(boolean showImages,
                             int inProgressColor,
                             int highlightColor,
                             Drawable placeholderDrawable,
                             boolean progressIndicator,
                             boolean enableProgressText) {

        this.showImages = showImages;
        this.inProgressColor = inProgressColor;
        this.highlightColor = highlightColor;
        this.placeholderDrawable = placeholderDrawable;

        this.showProgressIndicator = progressIndicator;

        this.progressTextEnabled = enableProgressText;
    }

    /**
     * Hides the not-available label and shows the priced purchase button inside the action card.
     */
    private void showPurchaseOption(TrackViewModel track) {
        notAvailableView.setVisibility(GONE);
        showPurchaseButton(track);
        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a details icon in the download button slot that is not clickable, and hides the buy
     * button. The tag and text are cleared so no leftover listener or label remains.
     */
    private void showDetailsButton() {

        downloadButton.setOnClickListener(null);
        downloadButton.setClickable(false);
        downloadButton.setVisibility(View.VISIBLE);
        DrawableUtils.setDrawable(downloadButton, R.drawable.album_button_details);
        downloadButton.setTag(null);
        downloadButton.setText("");

        preBuyOrBuyButton.setVisibility(View.GONE);

        itemFunctionsCard.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the download-all button. Its tag is the collection item that downloadListener uses to
     * look up every track in the collection.
     */
    private void showDownloadButton(TrackViewModel track) {
        downloadButton.setOnClickListener(downloadListener);
        downloadButton.setClickable(true);
        downloadButton.setVisibility(View.VISIBLE);
        DrawableUtils.setDrawable(downloadButton, R.drawable.album_button_download);
        downloadButton.setTag(track);

        downloadButton.setText("");

        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the pause icon, wired to removeDownloadListener, which stops the collection's
     * in-progress downloads.
     */
    private void showRemoveButton(TrackViewModel track) {
        downloadButton.setOnClickListener(removeDownloadListener);
        downloadButton.setClickable(true);
        downloadButton.setVisibility(View.VISIBLE);
        DrawableUtils.setDrawable(downloadButton, R.drawable.album_button_pause);
        downloadButton.setTag(track);

        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Albums and audio books get the wider buy width. resetItemState later restores the standard
     * width and background.
     */
    private void configureBuyButton(TrackViewModel track) {
        preBuyOrBuyButton.setText(buyNowText);
        ViewGroup.LayoutParams layoutParams = preBuyOrBuyButton.getLayoutParams();
        if (SingleType.ALBUM == track.getSingleType() || SingleType.AUDIO_BOOK == track.getSingleType()) {
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.action_button_buy_width);
        } else {
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.action_button_width);
        }
        preBuyOrBuyButton.setLayoutParams(layoutParams);
        preBuyOrBuyButton.setBackgroundResource(R.drawable.rounded_border_filled_accept);

        preBuyOrBuyButton.setOnClickListener(buyClickListener);
        preBuyOrBuyButton.setVisibility(VISIBLE);

        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Puts every view this class changes back to a neutral base, so a recycled item keeps nothing
     * from its previous item.
     */
    private void resetItemState() {
        setBackgroundColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(),
                                                  R.color.white));
        // Buying stays disabled if no listener is set or the listener reports buying as disabled.
        preBuyOrBuyButton.setEnabled(purchaseListener != null ? purchaseListener.isBuyEnabled() : false);
        ViewGroup.LayoutParams layoutParams = preBuyOrBuyButton.getLayoutParams();
        // Undoes any wider width set by configureBuyButton.
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.action_button_width);
        preBuyOrBuyButton.setLayoutParams(layoutParams);
        preBuyOrBuyButton.setBackgroundResource(R.drawable.button_primary_background_selector);
        progressBar.setVisibility(GONE);
        inProgress = false;
        preBuyOrBuyButton.setVisibility(VISIBLE);

        walletFunctionsView.setVisibility(VISIBLE);

        playButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        downloadProgressBar.setVisibility(View.GONE);
        downloadProgressBar.setIndeterminate(false);
    }

    @Override
    public void bind(TrackViewModel track) {
        // This must run first; each branch below only adds state on top of this base.
        resetItemState();

        // The first matching case wins. Chapters get no purchase buttons, and bundle-only items
        // show the album-only label. Priced items and every album show the purchase option, and
        // anything else is marked not available.
        if (SingleType.AUDIO_BOOK_CHAPTER.equals(track.getSingleType())) {
            hideButtons();
        } else if (track.isBundleOnly()) {
            showAlbumOnlyState();
        } else if (track.hasPrice()) {
            showPurchaseOption(track);
        } else if (SingleType.ALBUM.equals(track.getSingleType())) {
            showPurchaseOption(track);
        } else {
            showNotAvailableState();
        }

        final String artistName = track.getArtistName();
        // An empty or null name clears the text but leaves the view's visibility as it was.
        if (artistName != null && artistName.length() > 0) {
            artistView.setText(artistName);
            artistView.setVisibility(View.VISIBLE);
        } else {
            artistView.setText("");
        }

        // Artist items hide the title, the length and all action views.
        if (SingleType.ARTIST.equals(track.getSingleType())) {
            hideMetadata();
        } else {
            final String title = track.getTitle();
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);

            final String lengthText;
            if (SingleType.ALBUM.equals(track.getSingleType()) || SingleType.AUDIO_BOOK.equals(track.getSingleType())) {
                final int trackCount = track.getNumberOfTracks();
                if (trackCount > 0) {
                    lengthText = AlbumViewModel.toNumberOfTracksDisplay(getContext(),
                                                                        trackCount,
                                                                        track.getSingleType());
                } else {
                    lengthText = null;
                }

                // A cache record under this item's own id is one of the inputs that decide whether
                // wallet actions appear.
                DownloadedTracksModel metaModel = downloadRepository.getPrimaryTrack(track.getId());

                // Wallet actions appear only when hierarchical wallets are enabled and no purchase
                // is in progress on this item.
                if (AppConstants.WALLET_HIERARCHICAL && !inProgress) {

                    // Needs either a known purchasable flag or a cache record, and also either
                    // bundle-only or a price.
                    if ((track.isAlbumPurchasable() != null || metaModel != null)
                        && (track.isBundleOnly() || track.hasPrice())) {

                        // A non-purchasable item, or one with a cache record, starts with the
                        // details button. The buttons chosen below can replace it, because they
                        // reuse the same download button.
                        if ((track.isAlbumPurchasable() != null && !track.isAlbumPurchasable()) || metaModel != null) {
                            showDetailsButton();
                        }

                        // Each cached track in the collection is checked to choose the one action
                        // to offer.
                        ArrayList<DownloadedTracksModel> models = downloadRepository
                            .getTracksByCollection(track.getId());

                        boolean shouldPurchase = false;
                        boolean shouldDownload = false;

                        // A track without any licence left needs a purchase; an unfinished or missing file needs a download
                        for (DownloadedTracksModel model : models) {

                            if (model.getRemainingLicenses() == 0 && model.getAlternativeLicense() == 0)
                                shouldPurchase = true;

                            // A DONE record whose non-empty path no longer exists on disk also
                            // needs a download. A DONE record with an empty path does not.
                            if (model.getState() == DownloadStatus.NEW || model.getState() == DownloadStatus.FAILED || model.getState() == DownloadStatus.PAUSED) {
                                shouldDownload = true;
                            } else if (model.getState() == DownloadStatus.DONE && !TextUtil.isEmpty(model.getLocalfileUri()) && !new File(model.getLocalfileUri()).exists()) {
                                shouldDownload = true;
                            }

                            // Once both flags are set, no later track can change the outcome.
                            if (shouldDownload && shouldPurchase)
                                break;
                        }

                        // Running downloads take priority and show the pause button. Otherwise a
                        // needed purchase wins over a needed download, and with neither, whatever
                        // was set earlier stays.
                        if (downloadRepository.getInProgressTracks(track.getId()).size() != 0) {
                            showRemoveButton(track);
                        } else {
                            if (shouldPurchase) {
                                showPurchaseButton(track);
                            } else if (shouldDownload) {
                                showDownloadButton(track);
                            }
                        }
                    }
                }

            } else if (SingleType.TRACK.equals(track.getSingleType()) || SingleType.AUDIO_BOOK_CHAPTER.equals(track.getSingleType())) {
                // A length above zero is formatted by toMinuteSecondDisplay; zero or less leaves
                // the length text empty.
                final long length = track.getLength();
                if (length > 0) {
                    lengthText = TrackViewModel.toMinuteSecondDisplay(length);
                } else {
                    lengthText = null;
                }
            } else {
                lengthText = null;
            }

            // A null text clears the length view but keeps whatever visibility it already had.
            if (lengthText != null) {
                lengthView.setText(lengthText);
                lengthView.setVisibility(View.VISIBLE);
            } else {
                lengthView.setText("");
            }
        }

        // The shared tag now points at this item, so flip callbacks report it.
        itemTag.track = track;

        if (SingleType.TRACK.equals(track.getSingleType()) || SingleType.AUDIO_BOOK_CHAPTER.equals(track.getSingleType())) {
            // Only the item that the pre-listening player holds as its current track shows flipper
            // child 1. Every other track goes back to child 0 with its preview status reset to
            // NOT_STARTED.
            final boolean playing = PreListeningPlayer.getInstance().isCurrentTrack(track.getId());

            if (playing) {
                // The switch is animated only when setAnimateFlipper asked for it; otherwise
                // switchFlipperChild changes the child without animation.
                if (animateFlipper) {
                    viewFlipper.setDisplayedChild(1);
                }
                else {
                    switchFlipperChild(1);
                }
                animateFlipper = false;
                track.setPreviewStatus(TrackViewModel.PreviewStatus.STARTED);
            }
            else if (track.getPreviewStatus() == TrackViewModel.PreviewStatus.STARTED || track.getPreviewStatus() == TrackViewModel.PreviewStatus.FINISHED) {
                if (animateFlipper) {
                    viewFlipper.setDisplayedChild(0);
                    animateFlipper = false;
                    track.setPreviewStatus(TrackViewModel.PreviewStatus.NOT_STARTED);
                } else {
                    switchFlipperChild(0);
                    animateFlipper = false;
                    track.setPreviewStatus(TrackViewModel.PreviewStatus.NOT_STARTED);
                }
            } else {
                switchFlipperChild(0);
                animateFlipper = false;
                track.setPreviewStatus(TrackViewModel.PreviewStatus.NOT_STARTED);
            }

            // Track and chapter images toggle the flipper through flipperToggleListener. Other
            // item types have their tags and click handling cleared, so recycled views stop
            // reacting.
            frontImage.setTag(itemTag);
            frontImage.setOnClickListener(flipperToggleListener);
            frontImage.setClickable(true);
            frontImage.setFocusable(false);

            backImage.setTag(itemTag);
            backImage.setOnClickListener(flipperToggleListener);
            backImage.setClickable(true);
            backImage.setFocusable(false);
        } else {
            frontImage.setTag(null);
            frontImage.setOnClickListener(null);
            frontImage.setClickable(false);
            frontImage.setFocusable(false);

            backImage.setTag(null);
            backImage.setOnClickListener(null);
            backImage.setClickable(false);
            backImage.setFocusable(false);
        }

        final String imageUrl = track.getImageUrl();

        // Both requests load the same URL, scaled to a square whose side is the configured image
        // height, and use the placeholder for loading and errors.
        if (showImages && imageUrl != null && imageUrl.length() > 0) {
            final int dimen = (int) AppConstants.resources.getDimension(R.dimen.linear_image_height);
            final DrawableTypeRequest<String> requestFront = Glide.with(getContext()).load(imageUrl);
            requestFront.placeholder(placeholderDrawable);
            requestFront.error(placeholderDrawable);
            requestFront.override(dimen, dimen);
            requestFront.into(frontImage);
            // The back picture view may be absent from the layout, so it is only loaded when it
            // was found.
            if (backPicImage != null) {
                final DrawableTypeRequest<String> requestBackImage = Glide.with(getContext()).load(imageUrl);
                requestBackImage.placeholder(placeholderDrawable);
                requestBackImage.error(placeholderDrawable);
                requestBackImage.override(dimen, dimen);
                requestBackImage.into(backPicImage);
            }
        } else {
            frontImage.setImageDrawable(placeholderDrawable);
            if (backPicImage != null) {
                backPicImage.setImageDrawable(placeholderDrawable);
            }
        }
    }

    /**
     * Used for chapters: the not-available label, the buy button and the whole action card are
     * hidden.
     */
    private void hideButtons() {
        notAvailableView.setVisibility(View.GONE);
        preBuyOrBuyButton.setVisibility(View.GONE);
        itemFunctionsCard.setVisibility(View.GONE);
    }

    /**
     * Also removes the buy listener, so a hidden button cannot start a purchase.
     */
    private void hideMetadata() {
        titleView.setVisibility(View.GONE);
        lengthView.setVisibility(View.GONE);
        preBuyOrBuyButton.setVisibility(View.GONE);

        itemFunctionsCard.setVisibility(View.GONE);
        walletFunctionsView.setVisibility(View.GONE);

        preBuyOrBuyButton.setOnClickListener(null);
    }

    /**
     * Hides purchase actions and shows the not-available label in its own colour.
     */
    private void showNotAvailableState() {
        preBuyOrBuyButton.setVisibility(View.GONE);
        itemFunctionsCard.setVisibility(View.GONE);
        showNotAvailableLabel();
    }

    /**
     * Hides purchase actions and shows the album-only label in its own colour.
     */
    private void showAlbumOnlyState() {
        preBuyOrBuyButton.setVisibility(View.GONE);
        itemFunctionsCard.setVisibility(View.GONE);
        showAlbumOnlyLabel();
    }

    private void showNotAvailableLabel() {
        notAvailableView.setVisibility(VISIBLE);
        notAvailableView.setText(notAvailableText);
        notAvailableView.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(),
                                                             R.color.single_list_item_not_available));
        itemFunctionsCard.setVisibility(View.GONE);
    }

    private void showAlbumOnlyLabel() {
        notAvailableView.setVisibility(VISIBLE);
        notAvailableView.setText(albumOnlyText);
        notAvailableView.setTextColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(),
                                                             R.color.single_list_item_album_only));
        itemFunctionsCard.setVisibility(View.GONE);
    }

    /**
     * Hides the download slot and shows the purchase button tagged with the item for
     * purchaseClickListener. Albums with no price, or whose price value is listed in
     * DETAILS_SCENARIO, are labelled with the details sign; everything else shows
     * composePriceText.
     */
    private void showPurchaseButton(TrackViewModel track) {
        downloadButton.setVisibility(View.GONE);
        preBuyOrBuyButton.setVisibility(View.VISIBLE);
        PriceType priceType = PriceType.MONEY;
        if (SingleType.TRACK == track.getSingleType() && track.getPrice() != null) {
            priceType = track.getPrice().getPriceType();
        }
        if (SingleType.ALBUM == track.getSingleType() && (track.getPrice() == null || Arrays.asList(ArticleViewModel.DETAILS_SCENARIO).contains(track.getPrice().getPrice()))) {
            preBuyOrBuyButton.setText(getResources().getString(R.string.details_sign));
        } else {
            preBuyOrBuyButton.setText(track.composePriceText());
        }
        preBuyOrBuyButton.setTag(track);
        preBuyOrBuyButton.setOnClickListener(purchaseClickListener);

        itemFunctionsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the displayed child without animation. The in and out animations are detached and
     * any running child animations are cleared; then both animations are restored so later flips
     * still animate. The flipper must have at least two children.
     */
    private void switchFlipperChild(int child) {
        Animation inAnim = viewFlipper.getInAnimation();
        Animation outAnim = viewFlipper.getOutAnimation();
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
        viewFlipper.getChildAt(0).clearAnimation();
        viewFlipper.getChildAt(1).clearAnimation();
        viewFlipper.setDisplayedChild(child);
        viewFlipper.setInAnimation(inAnim);
        viewFlipper.setOutAnimation(outAnim);
    }

    /**
     * Host callbacks for buy, download and details actions. isPurchaseLocked gates only
     * purchaseClickListener, and isBuyEnabled is read in resetItemState. canPayWithMoney chooses
     * between money and credit for tracks priced in money.
     */
    public interface PurchaseButtonsListener {

        boolean isPurchaseLocked();

        boolean isBuyEnabled();

        boolean canPayWithMoney();

        void onDetailsRequested(TrackViewModel track);

        void onBuyWithMoney(TrackViewModel track);

        void onBuyWithCredit(TrackViewModel track);

        void onDownloadRequested(TrackViewModel track);

        void onRemoveRequested(TrackViewModel track);
    }

    /**
     * Receives flip requests together with the flipper; this view never flips itself, so the
     * implementer decides whether and how to switch.
     */
    public interface FlipperClickListener {

        void onFlipForward(long id, ViewFlipper viewFlipper, TrackViewModel track);

        void onFlipBackward(long id, ViewFlipper viewFlipper, TrackViewModel track);
    }

    /**
     * Tag that pairs the flipper with the track currently bound, shared by the front and back
     * images.
     */
    private static class ItemTag {

        private ViewFlipper flipper;

        private TrackViewModel track;
    }

    /**
     * Handles the button set up by showPurchaseButton. It does nothing without a listener, while
     * purchases are locked, or when the tag is not a track.
     */
    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (purchaseListener == null || purchaseListener.isPurchaseLocked()) {
                return;
            }

            if (!(v.getTag() instanceof TrackViewModel))
                return;

            TrackViewModel track = (TrackViewModel) v.getTag();
            SingleType single = track.getSingleType();

            // Tracks go to pay. Audio books with no price or a details-scenario price ask for
            // details; any other audio book falls through into the album case and is bought with
            // money. Albums ask for details or buy with money by the same test, and other single
            // types do nothing.
            switch (single) {
                case TRACK:
                    pay(track);
                    break;
                case AUDIO_BOOK:
                    if (track.getPrice() == null || Arrays.asList(ArticleViewModel.DETAILS_SCENARIO).contains(track.getPrice().getPrice())) {
                        purchaseListener.onDetailsRequested(track);
                        break;
                    }
                case ALBUM:
                    if (track.getPrice() == null || Arrays.asList(ArticleViewModel.DETAILS_SCENARIO).contains(track.getPrice().getPrice())) {
                        purchaseListener.onDetailsRequested(track);
                    } else {
                        purchaseListener.onBuyWithMoney(track);
                    }
                    break;
            }
        }

        // Credit and unlimited-credit prices buy with credit. Money prices buy with money only
        // when the listener allows it, and otherwise fall back to credit; any other price type
        // does nothing.
        private void pay(TrackViewModel track) {
            PriceType priceType = track.getPrice().getPriceType();
            switch (priceType) {
                case CREDIT:
                case UNLIMITED_CREDIT:
                    if (purchaseListener != null) {
                        purchaseListener.onBuyWithCredit(track);
                    }
                    break;
                case MONEY:
                    if (purchaseListener != null) {
                        if (purchaseListener.canPayWithMoney()) {
                            purchaseListener.onBuyWithMoney(track);
                        } else {
                            purchaseListener.onBuyWithCredit(track);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Attached by configureBuyButton. Given a track tag and a listener, it always buys with
     * credit.
     */
    private OnClickListener buyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof TrackViewModel))
                return;

            TrackViewModel track = (TrackViewModel) v.getTag();

            if (purchaseListener != null) {
                purchaseListener.onBuyWithCredit(track);
            }
        }
    };

    /**
     * Plays the local file whose path setDownloadableItem stored as the tag.
     */
    private OnClickListener openClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof String))
                return;

            String fileUri = (String) v.getTag();
            MediaHelper.playAudioFile(getContext(), fileUri);
        }
    };

    /**
     * Toggles one download between running and paused. It needs a connection and both tags set by
     * setDownloadableItem. The icon and the record's state change right away, before any rebind,
     * and then the refresh listener is asked to redraw.
     */
    private OnClickListener downloadToggleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The context is cast to Activity, so this view must live inside an Activity context.
            if (!ConnectivityUtil.isConnected((Activity) getContext()))
                return;

            CustomFontButton downloadButton = (CustomFontButton) v;

            if (!(v.getTag() instanceof TrackViewModel))
                return;

            TrackViewModel track = (TrackViewModel) v.getTag();

            if (!(v.getTag(R.id.TAG_DOWNLOADED_TRACK_MODEL) instanceof DownloadedTracksModel))
                return;

            DownloadedTracksModel metaModel = (DownloadedTracksModel) v.getTag(R.id.TAG_DOWNLOADED_TRACK_MODEL);

            // A running download is paused through onRemoveRequested. Any other state starts the
            // download through onDownloadRequested.
            if (metaModel.getState().equals(DownloadStatus.IN_PROGRESS)) {
                DrawableUtils.setDrawable(downloadButton, R.drawable.download_paused);
                if (purchaseListener != null) {
                    purchaseListener.onRemoveRequested(track);
                }
                metaModel.updateState(DownloadStatus.PAUSED);
            } else {
                DrawableUtils.setDrawable(downloadButton, R.drawable.download_in_progress);
                if (purchaseListener != null) {
                    purchaseListener.onDownloadRequested(track);
                }
                metaModel.updateState(DownloadStatus.IN_PROGRESS);
            }

            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    };

    /**
     * Action codes that select the loop in notifyDownloadAction.
     */
    private static final int DOWNLOAD = 0;

    private static final int REMOVE = 1;

    /**
     * Requests a download for every cached track of the collection whose item showDownloadButton
     * stored as the tag.
     */
    private OnClickListener downloadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewModel model = (TrackViewModel) v.getTag();
            ArrayList<DownloadedTracksModel> models = downloadRepository.getTracksByCollection(model.getId());
            notifyDownloadAction(DOWNLOAD, models);
        }
    };

    /**
     * Stops only the collection's downloads that are in progress.
     */
    private OnClickListener removeDownloadListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            TrackViewModel model = (TrackViewModel) v.getTag();
            ArrayList<DownloadedTracksModel> models = downloadRepository.getInProgressTracks(model.getId());
            notifyDownloadAction(REMOVE, models);
        }
    };

    /**
     * Makes one listener call per record, each with a new TrackViewModel that carries only the
     * record's wallet id. An empty list makes no calls.
     */
    private void notifyDownloadAction(int action, ArrayList<DownloadedTracksModel> models) {
        switch (action) {
            case DOWNLOAD:
                for (DownloadedTracksModel item : models) {
                    TrackViewModel model = new TrackViewModel();
                    model.setWalletId(item.getWalletId());
                    if (purchaseListener != null) {
                        purchaseListener.onDownloadRequested(model);
                    }
                }
                break;
            case REMOVE:
                for (DownloadedTracksModel item : models) {
                    TrackViewModel model = new TrackViewModel();
                    model.setWalletId(item.getWalletId());
                    if (purchaseListener != null) {
                        purchaseListener.onRemoveRequested(model);
                    }
                }
                break;
        }
    }

    /**
     * Reports which way the tapped flipper should go. From child 0 it reports a forward flip with
     * the track id; from any other child it reports a backward flip with id 0.
     */
    private OnClickListener flipperToggleListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (flipperClickListener == null) {
                return;
            }

            if (!(v.getTag() instanceof ItemTag))
                return;

            ItemTag tag = (ItemTag) v.getTag();

            int nextViewIndex = tag.flipper.getDisplayedChild() == 0 ? 1 : 0;

            if (flipperClickListener != null) {
                if (nextViewIndex != 0) {
                    flipperClickListener.onFlipForward(tag.track.getId(), tag.flipper, tag.track);
                } else {
                    flipperClickListener.onFlipBackward(0, tag.flipper, tag.track);
                }
            }
        }
    };

    /**
     * Asked to redraw after a download toggle has changed a record's state.
     */
    public interface RefreshListener {

        void onRefresh();
    }
}
