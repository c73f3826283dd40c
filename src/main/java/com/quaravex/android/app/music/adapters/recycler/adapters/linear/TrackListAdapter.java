/*
 * Feeds a RecyclerView of track rows built from LinearItemView and keeps adapter-wide per-track
 * state as ids: the highlighted track, the track marked purchased and the track with a credit
 * purchase in progress, where 0 means none. Each bind of a non-null holder hands the recycled
 * TrackViewHolder the adapter's listeners and trackFilter. The holder relays the row's button and
 * flip callbacks back here. Buy, download, removal, details and preview actions start services or
 * activities, change the ids and redraw the whole list. The constructor registers the adapter with
 * the shared downloaded-tracks cache and the preview player's callback, so unregisterObservers
 * must be called when the list goes away.
 */
package com.quaravex.android.app.music.adapters.recycler.adapters.linear;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import app.common.PreListeningPlayer;
import app.ui.adapter.base.BindableViewHolder;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.DownloadedTracksCache;
import com.quaravex.android.app.music.application.observable.FlagObservable;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

public class TrackListAdapter extends LinearAdapterBase<TrackListAdapter.TrackViewHolder>
        implements Observer, LinearItemView.PurchaseButtonsListener, LinearItemView.RefreshListener, EmptyRecyclerView.ClickViewHolder.ViewHolderClickListener {

    /**
     * The adapter keeps the caller's list reference and uses it for the item count and positions,
     * so later changes to that list appear after the next onRefresh.
     */
    private ArrayList<TrackViewModel> tracks;

    private DownloadedTracksCache downloadedTracksCache;

    private FlagObservable previewObservable;

    private int selectedColor;
    private int highlightedColor;
    private Drawable placeholderDrawable;

    /**
     * Both progress flags are set to true in the constructor and passed unchanged to each new
     * holder's view.
     */
    private boolean showProgressIndicator;
    private boolean showProgressText;

    /**
     * This is read once in the constructor, so a storage permission granted later only reaches
     * rows created by a new adapter.
     */
    private boolean storagePermitted;

    private boolean downloadEnabled = true;
    private boolean previewEnabled;
    private Context context;

    private long purchasedTrackId;
    private long highlightedTrackId;
    private long inProgressTrackId;
    private String campaignId;

    private EventBus eventBus = EventBus.getDefault();

    /**
     * One-shot animation flag. The preview listener sets it, and so does a false flag from the
     * player callback. It is cleared once the row of the current preview track has been bound.
     */
    private boolean animateFlipper;

    /**
     * Any Context that can inflate layouts works for binding, but observer updates and credit
     * purchases need it to be an AbstractActivity.
     */
    public TrackListAdapter(Context context, ArrayList<TrackViewModel> tracks) {
        super();
        this.context = context;
        this.tracks = tracks;
        this.downloadedTracksCache = MmmsApplication.getInstance().getDownloadedTracksCache();
        this.previewObservable = PreListeningPlayer.getInstance().getCallback();

        selectedColor = ContextCompat.getColor(context,R.color.single_list_selected);
        highlightedColor = ContextCompat.getColor(context,R.color.single_list_highlighted);
        placeholderDrawable = ContextCompat.getDrawable(context,R.drawable.placeholder_image);

        showProgressIndicator = true;
        showProgressText = true;

        storagePermitted = ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        registerObservers();
    }

    private TrackViewModel trackAt(int position) {
        return tracks.get(position);
    }

    private void registerObservers() {
        if (downloadedTracksCache != null) {
            downloadedTracksCache.addObserver(this);
        }
        if (previewObservable != null) {
            previewObservable.addObserver(this);
        }
    }

    public void unregisterObservers() {
        if (downloadedTracksCache != null) {
            downloadedTracksCache.deleteObserver(this);
        }
        if (previewObservable != null) {
            previewObservable.deleteObserver(this);
        }
    }

    public long getInProgressTrackId() {
        return inProgressTrackId;
    }

    public long getPurchasedTrackId() {
        return purchasedTrackId;
    }

    public void setPurchasedTrackId(long purchasedTrackId) {
        this.purchasedTrackId = purchasedTrackId;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a FlagObservable notification carrying Boolean false arms the flipper animation;
        // cache notifications and a true flag just trigger a redraw.
        if (observable instanceof FlagObservable && data != null && data instanceof Boolean) {
            if (!((Boolean) data).booleanValue()) {
                animateFlipper = true;
            }
        }
        ((AbstractActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onBindViewHolder(TrackViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);

        if (viewHolder != null) {
            // Listeners and filter are set on every bind because holders are recycled across
            // positions and are created without them.
            viewHolder.setRefreshListener(this);
            viewHolder.setItemListener(this);
            viewHolder.setStateFilter(trackFilter);
            viewHolder.setPreviewListener(previewListener);
            TrackViewModel trackViewModel = trackAt(position);
            viewHolder.bindTrack(trackViewModel, animateFlipper);
            // The row of the track currently previewed is bound with the animation flag first,
            // then the flag is cleared so later redraws do not replay the flip. This applies only
            // to track and audio-book chapter rows.
            if (SingleType.TRACK.equals(trackViewModel.getSingleType()) || SingleType.AUDIO_BOOK_CHAPTER.equals(trackViewModel.getSingleType())) {
                if (isCurrentPreviewTrack(trackViewModel)) {
                    this.animateFlipper = false;
                }
            }
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearItemView singleView =
                (LinearItemView) LayoutInflater.from(context).inflate(R.layout.single_list_item, viewGroup, false);
        // The colours, placeholder and flags computed once in the constructor are shared by every
        // holder created here.
        return new TrackViewHolder(singleView, storagePermitted, selectedColor, highlightedColor, placeholderDrawable, showProgressIndicator, showProgressText);
    }

    @Override
    public void onRefresh() {
        // Every row is redrawn rather than one item, because changing a state id can change both
        // the affected row and all others, as with the other-in-progress state.
        notifyDataSetChanged();
    }

    @Override
    public void onBuyWithMoney(TrackViewModel trackViewModel) {
        // For money purchases this only records the id so isPurchased marks the row, then redraws.
        setPurchasedTrackId(trackViewModel.getId());
        onRefresh();
    }

    @Override
    public void onBuyWithCredit(TrackViewModel trackViewModel) {
        // Credit purchases are handed to the activity. The purchased mark is cleared and the track
        // becomes the in-progress one. That locks buying on all rows through isPurchaseLocked
        // until setInProgressTrackId resets the id to 0.
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).purchaseTrack(trackViewModel, previewEnabled, campaignId);
            setPurchasedTrackId(0);
            setInProgressTrackId(trackViewModel.getId());
            onRefresh();
        }
    }

    public void setInProgressTrackId(long id) {
        this.inProgressTrackId = id;
    }

    @Override
    public boolean isBuyEnabled() {
        // Buying is gated by the same flag that setDownloadEnabled toggles.
        return downloadEnabled;
    }

    @Override
    public void onDownloadRequested(TrackViewModel trackViewModel) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("model", trackViewModel);
        // The download service tells downloads and removals apart only by this numeric state
        // extra, 402 here and 403 for removal.
        intent.putExtra("donwloadTrackState", 402);
        context.startService(intent);
    }

    @Override
    public void onRemoveRequested(TrackViewModel trackViewModel) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("model", trackViewModel);
        intent.putExtra("donwloadTrackState", 403);
        context.startService(intent);
    }

    @Override
    public boolean canPayWithMoney() {
        return previewEnabled;
    }

    @Override
    public boolean isPurchaseLocked() {
        // Any non-zero in-progress id locks purchases on every row.
        return getInProgressTrackId() != 0;
    }

    public boolean isCurrentPreviewTrack(TrackViewModel track) {
        // Compares by id against the track the shared preview player currently holds.
        return PreListeningPlayer.getInstance().isCurrentTrack(track.getId());
    }

    @Override
    public void onDetailsRequested(TrackViewModel trackViewModel) {

        // Passes the track's id and whether its single type is AUDIO_BOOK to the album screen
        // intent.
        Intent intent = AlbumDetailsActivity.createAlbumIntent(context, trackViewModel.getId(),
                SingleType.AUDIO_BOOK.equals(trackViewModel.getSingleType()));
        // The campaign id is null if setCampaignId was never called.
        intent.putExtra("defaultCampaignId", campaignId);
        intent.putExtra("parameterIsOffline", MmmsApplication.getInstance().isStreamingEnabled());
        context.startActivity(intent);
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setHighlightedTrackId(long id) {
        highlightedTrackId = id;
    }

    public void setDownloadEnabled(boolean downloadEnabled) {
        this.downloadEnabled = downloadEnabled;
    }

    /**
     * Answers per-row state questions from the adapter's ids, where 0 means unset. With
     * inProgressTrackId 7, track 7 is in progress and not downloadable, while track 8 is
     * other-in-progress and downloadable. With 0, every track is downloadable and none is in
     * progress or other-in-progress.
     */
    private TrackViewHolder.TrackStateFilter trackFilter = new TrackViewHolder.TrackStateFilter() {

        @Override
        public boolean isHighlighted(TrackViewModel track) {
            // Requiring a non-zero id means a track whose own id is 0 never matches an unset id.
            return highlightedTrackId != 0 && track.getId() == highlightedTrackId;
        }

        @Override
        public boolean isOtherInProgress(TrackViewModel track) {
            return inProgressTrackId != 0 && track.getId() != inProgressTrackId;
        }

        @Override
        public boolean isDownloadable(TrackViewModel track) {
            return (inProgressTrackId == 0 || (track.getId() != inProgressTrackId));
        }

        @Override
        public boolean isPurchased(TrackViewModel track) {
            return purchasedTrackId != 0 && track.getId() == purchasedTrackId;
        }

        @Override
        public boolean isInProgress(TrackViewModel track) {
            return inProgressTrackId != 0 && track.getId() == inProgressTrackId;
        }
    };

    private TrackViewHolder.PreviewListener previewListener = new TrackViewHolder.PreviewListener() {

        @Override
        public void onPreviewStarted(long id, ViewFlipper flipper, TrackViewModel model) {

            // Stopping first ends any preview already playing before the player switches to the
            // new id. The model is then marked STARTED and posted on the default EventBus.
            PreListeningPlayer player = PreListeningPlayer.getInstance();
            player.stop(true);
            animateFlipper = true;
            player.setTrackId(id);
            model.setPreviewStatus(TrackViewModel.PreviewStatus.STARTED);
            eventBus.post(model);
        }

        @Override
        public void onPreviewFinished(long id, ViewFlipper flipper, TrackViewModel model) {
            // Arms the flip animation for the next bind, marks the model FINISHED and stops the
            // shared player.
            animateFlipper = true;
            model.setPreviewStatus(TrackViewModel.PreviewStatus.FINISHED);
            PreListeningPlayer.getInstance().stop(true);
        }
    };

    /**
     * Row holder that binds a track into its LinearItemView and forwards the view's callbacks to
     * listeners set by the adapter. While a listener is unset, actions are ignored and boolean
     * queries answer false.
     */
    public static class TrackViewHolder extends BindableViewHolder
            implements LinearItemView.FlipperClickListener, LinearItemView.PurchaseButtonsListener, LinearItemView.RefreshListener {

        /**
         * Per-track state checks supplied by the adapter and applied after each bindTrack.
         */
        public interface TrackStateFilter {

            public boolean isHighlighted(TrackViewModel t);

            public boolean isOtherInProgress(TrackViewModel t);

            public boolean isDownloadable(TrackViewModel t);

            public boolean isPurchased(TrackViewModel t);

            public boolean isInProgress(TrackViewModel t);
        }

        /**
         * Forward flips of a row are reported as preview starts and backward flips as preview
         * ends.
         */
        public interface PreviewListener {

            void onPreviewStarted(long id, ViewFlipper flipper, TrackViewModel model);

            void onPreviewFinished(long id, ViewFlipper flipper, TrackViewModel model);
        }

        private TrackStateFilter stateFilter;

        private LinearItemView.RefreshListener refreshListener;

        private LinearItemView.PurchaseButtonsListener itemListener;

        private PreviewListener previewListener;

        public TrackViewHolder(LinearItemView singleView, boolean storagePermitted, int selected, int highlighted, Drawable placeholder,
                boolean showProgressIndicator, boolean showProgressText) {
            super(singleView);

            // Pushes the shared colours, placeholder and flags into the view once, at creation.
            singleView.setResources(storagePermitted, selected, highlighted, placeholder, showProgressIndicator, showProgressText);
        }

        public void setRefreshListener(LinearItemView.RefreshListener listener) {
            refreshListener = listener;
        }

        public void setItemListener(LinearItemView.PurchaseButtonsListener listener) {
            itemListener = listener;
        }

        public void setPreviewListener(PreviewListener previewListener) {
            this.previewListener = previewListener;
        }

        public void setStateFilter(TrackStateFilter filter) {
            stateFilter = filter;
        }

        public void bindTrack(TrackViewModel track, boolean animateFlipper) {

            LinearItemView singleView = (LinearItemView) getBinder();

            // The holder registers itself on the view, so view events pass through its
            // null-checked relays to the adapter.
            singleView.setOnFlipperClickListener(this);
            singleView.setOnPurchaseButtonsListener(this);
            singleView.setOnRefreshListener(this);
            singleView.setAnimateFlipper(animateFlipper);

            // Base content is bound first. Each state call below runs afterwards, and only when
            // its check returns true.
            singleView.bind(track);

            // external state
            if (stateFilter != null) {
                if (stateFilter.isHighlighted(track)) {
                    singleView.setHighlighted();
                }
                if (stateFilter.isPurchased(track)) {
                    singleView.setPurchased(track);
                }
                // In-progress and other-in-progress exclude each other here, because the second
                // check runs only when this row is not the in-progress one.
                if (stateFilter.isInProgress(track)) {
                    singleView.setInProgress();
                }
                else {
                    if (stateFilter.isOtherInProgress(track)) {
                        singleView.setOtherInProgress();
                    }
                }
                if (stateFilter.isDownloadable(track)) {
                    singleView.setDownloadableItem(track);
                }
            }
        }

        /**
         * Unlike onBindViewHolder, which passes the adapter's flag, this entry point always binds
         * with animation on.
         */
        @Override
        public void bind(Object item) {
            // refresh listeners and states
            bindTrackAnimated((TrackViewModel) item);
        }

        public void bindTrackAnimated(TrackViewModel item) {
            bindTrack(item, true);
        }

        @Override
        public boolean isPurchaseLocked() {
            // The lock state comes from the adapter; an unbound holder reports unlocked.
            return itemListener != null && itemListener.isPurchaseLocked();
        }

        @Override
        public void onFlipForward(long id, ViewFlipper flipper, TrackViewModel model) {
            if (previewListener != null) {
                previewListener.onPreviewStarted(id, flipper, model);
            }
        }

        @Override
        public void onFlipBackward(long id, ViewFlipper flipper, TrackViewModel model) {
            if (previewListener != null) {
                previewListener.onPreviewFinished(id, flipper, model);
            }
        }

        @Override
        public boolean isBuyEnabled() {
            return itemListener != null && itemListener.isBuyEnabled();
        }

        @Override
        public void onDownloadRequested(TrackViewModel trackViewModel) {
            if (itemListener != null) {
                itemListener.onDownloadRequested(trackViewModel);
            }
        }

        @Override
        public void onRemoveRequested(TrackViewModel trackViewModel) {
            if (itemListener != null) {
                itemListener.onRemoveRequested(trackViewModel);
            }
        }

        @Override
        public void onBuyWithMoney(TrackViewModel trackViewModel) {
            if (itemListener != null) {
                itemListener.onBuyWithMoney(trackViewModel);
            }
        }

        @Override
        public void onBuyWithCredit(TrackViewModel trackViewModel) {
            if (itemListener != null) {
                itemListener.onBuyWithCredit(trackViewModel);
            }
        }

        @Override
        public boolean canPayWithMoney() {
            return itemListener != null && itemListener.canPayWithMoney();
        }

        @Override
        public void onRefresh() {
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }

        @Override
        public void onDetailsRequested(TrackViewModel trackViewModel) {
            if (itemListener != null) {
                itemListener.onDetailsRequested(trackViewModel);
            }
        };
    }
}
