/*
 * Shows groups of tiles as RecyclerView rows, choosing a row layout from each group's tile count
 * and binding each tile in bindTile. Track tiles follow state kept in the id fields: tapping makes
 * a tile current and flips it to its back, and the price buttons mark it as buying or downloading.
 * Each change calls notifyDataSetChanged, so every row is rebound from that state. The adapter
 * observes the prelistening player's flag observable from construction until stopObserving and
 * rebinds on every notification. Other tiles start detail screens or teaser targets through
 * intents on the held context.
 */
package app.ui.adapter.base.tile;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import app.common.PreListeningPlayer;
import app.effects.base.lib.common.FlipperAnimator;
import app.log.AppLogger;

import com.quaravex.android.app.music.activities.AbstractActivity;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.ArtistDetailsActivity;
import com.quaravex.android.app.music.activities.CategoryDetailsActivity;
import com.quaravex.android.app.music.activities.SearchResultsActivity;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.FlagObservable;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TeaserContentType;
import com.quaravex.android.app.music.models.view.TileGroupViewModel;
import com.quaravex.android.app.music.models.view.TileViewModel;
import com.quaravex.android.app.music.views.ResizableImageView;
import com.quaravex.android.app.music.views.TileView;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;

/**
 * TileGroup adapter to show the rows inside recyclerView
 */
public class TileGroupAdapter extends RecyclerView.Adapter<TileGroupAdapter.TileGroupViewHolder> implements Observer {
    /**
     * Groups in display order; positions and item ids come straight from this list as given.
     */
    private ArrayList<TileGroupViewModel> tileGroups;
    /**
     * Id recorded by setPlayingId, which the adapter itself only feeds with currentId; 0 means
     * idle, which isIdle and the flip methods rely on.
     */
    private long playingId;
    /**
     * Track whose buy confirmation layout is shown, 0 when none; set together with currentId by
     * selectTile and openTileInPlayer and cleared by togglePlayback.
     */
    private long buyingId;
    /**
     * Track that shows the progress bar instead of buy buttons; while it is non-zero,
     * togglePlayback ignores taps.
     */
    private long downloadingId;
    /**
     * Track tile currently flipped to its back; 0 means every track tile shows its front.
     */
    private long currentId;
    /**
     * Passed to purchases and used as the default campaign for album screens; set only through
     * setCampaignId.
     */
    private String campaignId;
    private Context context;
    /**
     * Flag observable from the prelistening player singleton; when null, no observer is registered
     * or removed.
     */
    private FlagObservable player;
    private EventBus eventBus = EventBus.getDefault();
    private PreviewClickListener previewListener = new PreviewClickListener();
    private boolean showPlayer;
    /**
     * Layout of the row being created or bound; bindTile reads it to size teaser tiles, so it must
     * be set before any tile of the row is bound.
     */
    private int layoutRes;
    /**
     * Set when a tile flips to its back, cleared when its track becomes the player's current track
     * or the user toggles a tile; read by isPlaybackBlocked.
     */
    private boolean playbackPending;

    /**
     * Handles the price button, which bindTile attaches only to track tiles. Credit prices buy at
     * once; money prices first select the tile to show the buy confirmation when showPlayer is
     * set, and buy at once otherwise. Albums are selected rather than bought.
     */
    private View.OnClickListener preBuyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the tile model set in bindTile; clicks on views with any other tag are
            // ignored.
            if (!(view.getTag() instanceof TileViewModel)) return;
            TileViewModel vm = (TileViewModel) view.getTag();
            SingleType singleType = vm.getSingleType();
            switch (singleType) {
                case TRACK:
                    PriceType priceType = vm.getPrice().getPriceType();

                    switch (priceType) {
                        case CREDIT:
                        case UNLIMITED_CREDIT:
                            openTileInPlayer(vm, showPlayer);
                            break;
                        case MONEY:
                            if (showPlayer) {
                                selectTile(vm.getId());
                            } else {
                                openTileInPlayer(vm, showPlayer);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case ALBUM:
                    selectTile(vm.getId());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Confirms a purchase from the buy layout that selectTile reveals, using the model stored as
     * the button tag.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!(view.getTag() instanceof TileViewModel)) return;
            TileViewModel vm = (TileViewModel) view.getTag();
            openTileInPlayer(vm, showPlayer);
        }
    };

    /**
     * Registers with the player's observable immediately, so stopObserving must be called when the
     * adapter is discarded; otherwise the observable keeps a reference to it and keeps triggering
     * rebinds.
     */
    public TileGroupAdapter(Context context, ArrayList<TileGroupViewModel> tileGroups) {
        this.context = context;
        this.tileGroups = tileGroups;
        this.player = PreListeningPlayer.getInstance().getCallback();
        startObserving();
    }

    @Override
    public TileGroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rowView;

        // The view type is the code from getItemViewType, and the holder keeps it as its tile
        // count.
        layoutRes = layoutFor(viewType);
        rowView = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
        return new TileGroupViewHolder(rowView, viewType);
    }

    @Override
    public void onBindViewHolder(TileGroupViewHolder groupViewHolder, int groupIndex) {
        // Recomputed because onCreateViewHolder may have run for another view type since this
        // holder was created, and bindTile reads layoutRes for teaser sizing.
        layoutRes = layoutFor(groupViewHolder.getTileCount());
        TileGroupViewModel tileGroup = tileGroups.get(groupIndex);
        int tileCount = groupViewHolder.getTileCount();

        // The holder's count is the view type, not the number of tiles: 0 binds one tile, 1 binds
        // two, 2 and 3 bind three, and 4 binds four. For example a two-tile group has view type 1,
        // so only tileCount > 0 holds and tiles one and two are bound.
        bindTile(groupViewHolder.getTileOne(), tileGroup.getTiles().get(0));
        if (tileCount > 0)
            bindTile(groupViewHolder.getTileTwo(), tileGroup.getTiles().get(1));
        if (tileCount > 1)
            bindTile(groupViewHolder.getTileThree(), tileGroup.getTiles().get(2));
        if (tileCount > 3)
            bindTile(groupViewHolder.getTileFour(), tileGroup.getTiles().get(3));
    }

    /**
     * Binds a tile model to its view: titles, price, click handlers, flip state and images.
     * Teaser tiles in the 4x2 row layout are not square and use the first base dimension.
     */
    private void bindTile(final TileView tileView, final TileViewModel model) {
        tileView.getFrontTitle().setText(model.getTitle());
        tileView.getBackTitle().setText(model.getTitle());
        tileView.getPreBuyButton().setText(model.composePriceText());
        tileView.getFrontImage().setContentDescription(model.getSingleType().toString());

        // Clears a listener left by an earlier binding of this recycled view; tile types that set
        // none below would otherwise keep the old one.
        tileView.setOnClickListener(null);

        boolean resize = false;

        // Removes flip animations so the face set next applies instantly unless a flip method adds
        // an animation.
        resetAnimations(tileView);

        // Defaults for every type: only teaser tiles in the 4x2 row become non-square, and only
        // track tiles can flip.
        tileView.setIsSquare(true);
        tileView.setFace(false);
        tileView.setFlippable(SingleType.TRACK.equals(model.getSingleType()));

        if (SingleType.ALBUM.equals(model.getSingleType()) || SingleType.AUDIO_BOOK.equals(model.getSingleType())) {
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAlbumDetails(model);
                }
            });
        } else if (SingleType.TRACK.equals(model.getSingleType())) {
            // Resets the buy controls of a recycled view before the buying and downloading checks
            // below override them.
            tileView.getPreBuyButton().setVisibility(model.hasPrice() ? View.VISIBLE : View.INVISIBLE);
            tileView.getBuyLayout().setVisibility(View.GONE);
            tileView.getBuyButton().setVisibility(View.VISIBLE);
            tileView.getProgressBar().setVisibility(View.GONE);

            // When this track is the player's current track, currentId follows it even if it
            // pointed at another tile, the pending flip is resolved and a stop button is shown.
            if (PreListeningPlayer.getInstance().isCurrentTrack(model.getId())) {
                currentId = model.getId();
                clearPlaybackPending();
                tileView.getPrelisteningButton().setBackgroundResource(R.drawable.stop_button);
            } else {
                tileView.getPrelisteningButton().setBackgroundResource(R.drawable.play_button);
            }

            // Only the tile whose id equals currentId shows its back; every other track tile is
            // flipped to the front.
            if (isCurrentTile(model)) {
                flipToBack(model, tileView);
            } else {
                flipToFront(model, tileView);
            }

            if (buyingId != 0 && buyingId == model.getId()) {
                tileView.getPreBuyButton().setVisibility(View.GONE);
                tileView.getBuyLayout().setVisibility(View.VISIBLE);
                tileView.getBuyButton().setVisibility(View.VISIBLE);
                tileView.getProgressBar().setVisibility(View.GONE);
            }

            // Checked after the buying block so downloading wins when both ids match, as
            // openTileInPlayer sets them: with both at 42, tile 42 ends with the buy button hidden
            // and the progress bar visible.
            if (downloadingId != 0 && downloadingId == model.getId()) {
                tileView.getPreBuyButton().setVisibility(View.GONE);
                tileView.getBuyLayout().setVisibility(View.VISIBLE);
                tileView.getBuyButton().setVisibility(View.GONE);
                tileView.getProgressBar().setVisibility(View.VISIBLE);
            }

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback(tileView, model);
                }
            });

            // The model travels in the view tag so the shared listeners can tell which tile was
            // clicked.
            tileView.getPreBuyButton().setTag(model);
            tileView.getPreBuyButton().setOnClickListener(preBuyClickListener);
            tileView.getBuyButton().setTag(model);
            tileView.getBuyButton().setOnClickListener(buyClickListener);
            tileView.getPrelisteningButton().setTag(model);
            tileView.getPrelisteningButton().setOnClickListener(previewListener);

        } else if (SingleType.ARTIST.equals(model.getSingleType())) {
            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openArtist(model);
                }
            });
        } else if (SingleType.TEASER.equals(model.getSingleType())) {
            // Compares against the layout of the row being bound, set in onBindViewHolder.
            if (layoutRes == R.layout.tile_row_4x2) {
                resize = true;
                tileView.setIsSquare(false);
                ((ResizableImageView) tileView.getFrontImage()).setBaseDimension(1);
            } else {
                ((ResizableImageView) tileView.getFrontImage()).setBaseDimension(2);
            }

            tileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTileContent(model);
                }
            });
        }

        // Both faces load the same image URL with the page query appended, each overridden to the
        // loading-height dimension on both axes.
        String url = String.format("%s%s", model.getImageUrl(), "?page=highlights");
        // Images are loaded only when external storage write permission is granted; otherwise both
        // faces get the placeholder image.
        if ((ContextCompat.checkSelfPermission(MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (url != null && !url.isEmpty())) {
            int size = (int) context.getResources().getDimension(R.dimen.single_grid_item_loading_height);

            DrawableTypeRequest<String> front = Glide.with(context.getApplicationContext()).load(url);
            front.override(size, size);
            DrawableTypeRequest<String> back = Glide.with(context.getApplicationContext()).load(url);
            back.override(size, size);

            // Non-square teaser images are fitted whole, while square tiles are cropped to fill.
            if (resize) {
                front.fitCenter();
                back.fitCenter();
            } else {
                front.centerCrop();
                back.centerCrop();
            }
            tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
            tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
            front.into(tileView.getFrontImage());
            back.into(tileView.getBackImage());
        } else {
            tileView.getFrontLoadingLinearLayout().setVisibility(View.GONE);
            tileView.getFrontImage().setImageResource(R.drawable.placeholder_image);

            tileView.getBackLoadingLinearLayout().setVisibility(View.GONE);
            tileView.getBackImage().setImageResource(R.drawable.placeholder_image);
        }
    }

    /**
     * Opens a teaser's target according to its content type; every branch adds the tile's own
     * campaign id as an extra only when it is non-empty, and this local shadows the adapter field.
     */
    private void openTileContent(TileViewModel model) {
        long id = model.getId();
        String title = model.getTitle();
        TeaserContentType contentType = model.getContentType();
        Intent intent;
        String urlAsString;
        String campaignId = model.getCampaignId();

        // Track teasers open the chapter screen of the album details activity.
        if (contentType == TeaserContentType.TRACK) {
            intent = AlbumDetailsActivity.createAudioBookChapterIntent(context, id, false);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.AUDIO_BOOK) {
            intent = AlbumDetailsActivity.createAlbumIntent(context, id, true);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.ALBUM) {
            intent = AlbumDetailsActivity.createAlbumIntent(context, id, false);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.ARTIST) {
            intent = ArtistDetailsActivity.createIntentWithTitle(context, id, title);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.GENRE) {
            String genreId = model.getGenreId();
            intent = SearchResultsActivity.newIntent(context, genreId, title);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.CATEGORY) {
            long categoryId = model.getCategoryId();
            intent = CategoryDetailsActivity.createIntentWithTitle(context, categoryId, title);
            if (campaignId.length() > 0) {
                intent.putExtra("campaignId", campaignId);
            }
            context.startActivity(intent);
        } else if (contentType == TeaserContentType.URL) {
            urlAsString = model.getUrl();
            // A URL teaser goes to whatever app handles ACTION_VIEW; if none exists the error is
            // logged with the URL and nothing opens.
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAsString));
                if (campaignId.length() > 0) {
                    intent.putExtra("campaignId", campaignId);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLogger.errorFormattedThrowable(R.string.singleTileAdapter_noActivityFoundToShowUrl, e, new Object[]{urlAsString});
            }
        } else {
            // Content types without a branch only log an error.
            AppLogger.errorFormatted(R.string.singleTileAdapter_teaserContentTypeNotImplemented, contentType);
        }
    }

    private void resetAnimations(TileView tileView) {
        tileView.getViewFlipper().setOutAnimation(null);
        tileView.getViewFlipper().setInAnimation(null);
    }

    /**
     * Maps a view type to its row layout: 1 for two tiles, 2 and 3 for three tiles, 4 for four
     * tiles, and anything else to the 4x2 layout.
     */
    private int layoutFor(int viewType) {
        int rowLayout;
        switch (viewType) {
            case 1:
                rowLayout = R.layout.tile_row_2x2;
                break;
            case 2:
                rowLayout = R.layout.tile_row_2x3;
                break;
            case 3:
                rowLayout = R.layout.tile_row_3x2;
                break;
            case 4:
                rowLayout = R.layout.tile_row_1x4;
                break;
            default:
                rowLayout = R.layout.tile_row_4x2;
        }
        return rowLayout;
    }

    @Override
    public int getItemCount() {
        return tileGroups.size();
    }

    @Override
    public long getItemId(int position) {
        return tileGroups.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: three tiles whose first has weight 1 give 2 (2x3 layout), with any other first
        // weight they give 3 (3x2); one tile or more than four give 0.
        TileGroupViewModel tileGroup = tileGroups.get(position);
        int tileCount = tileGroup.getTiles().size();

        switch (tileCount) {
            case 4:
                return 4;
            case 3:
                int firstWeight = tileGroup.getTiles().get(0).getWeight();
                if (firstWeight == 1)
                    return 2;
                else
                    return 3;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    private void startObserving() {
        if (player != null)
            player.addObserver(this);
    }

    public void stopObserving() {
        if (player != null) {
            player.deleteObserver(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // A Boolean notification while some id is recorded replaces that record with currentId;
        // every notification then rebinds all rows.
        if (o instanceof FlagObservable && arg != null && arg instanceof Boolean && !isIdle()) {
            setPlayingId(currentId);
        }
        notifyDataSetChanged();
    }

    public TileGroupViewModel getTileGroup(int position) {
        return tileGroups.get(position);
    }

    /**
     * True when a different tile is current and its flip to the back is still pending, so a tile
     * leaving playback hands the playing record to the current tile.
     */
    private boolean isPlaybackBlocked(TileViewModel model) {
        return !(currentId == 0 || currentId == model.getId()) && playbackPending;
    }

    /**
     * Holds up to four tile views; those the view type does not need stay null.
     */
    public class TileGroupViewHolder extends RecyclerView.ViewHolder {
        private TileView tileOne;
        private TileView tileTwo;
        private TileView tileThree;
        private TileView tileFour;
        private int tileCount;

        public TileGroupViewHolder(View itemView, int viewType) {
            super(itemView);

            // Stores the view type, which onBindViewHolder compares as the count; the lookups
            // below use the same thresholds.
            this.tileCount = viewType;

            tileOne = (TileView) itemView.findViewById(R.id.tile1);
            if (viewType > 0) {
                tileTwo = (TileView) itemView.findViewById(R.id.tile2);
            }
            if (viewType > 1) {
                tileThree = (TileView) itemView.findViewById(R.id.tile3);
            }
            if (viewType > 3) {
                tileFour = (TileView) itemView.findViewById(R.id.tile4);
            }
        }

        public TileView getTileOne() {
            return tileOne;
        }

        public TileView getTileTwo() {
            return tileTwo;
        }

        public TileView getTileThree() {
            return tileThree;
        }

        public TileView getTileFour() {
            return tileFour;
        }

        public int getTileCount() {
            return tileCount;
        }
    }

    /**
     * These setters take effect only on the next rebind; they do not notify the adapter
     * themselves.
     */
    public void setDownloadingId(long downloadingId) {
        this.downloadingId = downloadingId;
    }

    public void setBuyingId(long buyingId) {
        this.buyingId = buyingId;
    }

    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    public long getDownloadingId() {
        return downloadingId;
    }

    public long getBuyingId() {
        return buyingId;
    }

    /**
     * Id 0 is excluded so that no tile matches while nothing is current.
     */
    private boolean isCurrentTile(TileViewModel model) {
        return (currentId != 0 && currentId == model.getId());
    }

    public boolean isPlaying(long playerId) {
        return playingId == playerId;
    }

    public boolean isIdle() {
        return isPlaying(0);
    }

    /**
     * Example: when the user taps current tile 7 again, togglePlayback records playingId 7 and
     * sets currentId to 0. Rebinding tile 7 finds the player not idle and tile 7 recorded, so the
     * flip back is animated; tiles that are neither current nor recorded skip the animation.
     */
    private void flipToFront(TileViewModel model, TileView tileView) {
        // Only animate the flip when the tile really needs a transition.
        if (!((currentId == 0 && isIdle()) || (currentId != model.getId() && !isPlaying(model.getId())))) {
            tileView.setFace(true);
            FlipperAnimator.animate(tileView.getViewFlipper(), FlipperAnimator.AnimationType.LEFT_RIGHT, 300, null);
        }
        // Whether or not it animated, the tile ends on its front face.
        tileView.setFace(false);
        // If this tile holds the record, it passes to currentId while another tile's flip is
        // pending, and is otherwise cleared to 0.
        if (isPlaying(model.getId())) {
            if (isPlaybackBlocked(model)) {
                setPlayingId(currentId);
            } else {
                clearPlaying();
            }
        }
    }

    public void clearPlaying() {
        playingId = 0;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Animates only when the tile is not the player's current track, the recorded id differs from
     * currentId, and no purchase or download is in progress, so rebinding an already flipped tile
     * does not replay the animation.
     */
    private void flipToBack(TileViewModel model, TileView tileView) {
        // Only animate the flip when the tile really needs a transition.
        boolean triggerAnimation = !PreListeningPlayer.getInstance().isCurrentTrack(model.getId()) && !isPlaying(currentId) && buyingId == 0 && downloadingId == 0;
        if (triggerAnimation) {
            tileView.setFace(false);
            FlipperAnimator.animate(tileView.getViewFlipper(), FlipperAnimator.AnimationType.LEFT_RIGHT, 300, null);
        }
        tileView.setFace(true);

        // Records currentId only when nothing is recorded, then marks the flip pending until the
        // track becomes current or the user toggles a tile.
        if (isIdle()) {
            setPlayingId(currentId);
        }

        markPlaybackPending();
    }

    private void clearPlaybackPending() {
        playbackPending = false;
    }

    private void markPlaybackPending() {
        playbackPending = true;
    }

    /**
     * Makes the tile current and shows its buy confirmation: currentId and buyingId both take the
     * id, then every row rebinds.
     */
    private void selectTile(long newTileId) {
        currentId = buyingId = newTileId;
        notifyDataSetChanged();
    }

    /**
     * Does nothing unless the context is an AbstractActivity; after starting the purchase it marks
     * the tile as current, buying and downloading, so the next bind shows its back with a progress
     * bar.
     */
    private void openTileInPlayer(TileViewModel tileViewModel, boolean showPlayer) {
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).purchaseTrack(tileViewModel, showPlayer, campaignId);
            currentId = tileViewModel.getId();
            buyingId = tileViewModel.getId();
            downloadingId = tileViewModel.getId();
            notifyDataSetChanged();
        }
    }

    /**
     * Stops prelistening first and ignores the tap while a download runs. Otherwise it records the
     * old currentId, clears the buy state and toggles: tapping current tile 7 sets currentId to 0,
     * while tapping tile 9 sets it to 9.
     */
    private void togglePlayback(TileView tileView, TileViewModel model) {
        pausePlayer();
        if (downloadingId == 0) {
            setPlayingId(currentId);
            clearPlaybackPending();
            buyingId = 0;
            currentId = currentId == model.getId() ? 0 : model.getId();
            notifyDataSetChanged();
        }
    }

    private void pausePlayer() {
        PreListeningPlayer.getInstance().stop(true);
    }

    public void setCurrentId(long currentId) {
        this.currentId = currentId;
    }

    public void setShowPlayer(boolean showPlayer) {
        this.showPlayer = showPlayer;
    }

    private void openArtist(TileViewModel model) {
        context.startActivity(ArtistDetailsActivity.createIntentWithTitle(context, model.getId(), model.getTitle()));
    }

    private void openAlbumDetails(TileViewModel model) {
        // The flag tells the details screen whether the item is an audio book; the adapter's
        // campaign id, which may be null, goes in as the default campaign.
        Intent intent = AlbumDetailsActivity.createAlbumIntent(context, model.getId(), model.getSingleType().equals(SingleType.AUDIO_BOOK));
        intent.putExtra("defaultCampaignId", campaignId);
        context.startActivity(intent);
    }

    /**
     * Plays or stops the preview of the tile stored in the button's tag; clicks from non-Button
     * views, untagged views, or a context that is not an AbstractActivity are ignored.
     */
    private class PreviewClickListener implements View.OnClickListener {
        public PreviewClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (!(context instanceof AbstractActivity)) return;
            if (!(v instanceof Button)) return;
            if (!(v.getTag() instanceof TileViewModel)) return;
            TileViewModel vm = (TileViewModel) v.getTag();
            if (PreListeningPlayer.getInstance().isCurrentTrack(vm.getId())) {
                pausePlayer();
            } else {
                startPlayback(vm);
            }
        }
    }


    /**
     * Stops any preview first; only if the player then reports not playing does it take the new
     * track id, publish the tile model on the default EventBus and rebind all rows.
     */
    private void startPlayback(TileViewModel vm) {
        PreListeningPlayer preListeningPlayer = PreListeningPlayer.getInstance();
        preListeningPlayer.stop(true);
        if (!preListeningPlayer.isPlaying()) {
            preListeningPlayer.setTrackId(vm.getId());
            eventBus.post(vm);
            notifyDataSetChanged();
        }
    }
}
