/*
 * Shows the details of an album, audiobook or single track, with a track list and one purchase or
 * download control at a time. The content mode and ids come from intent extras written by the
 * static intent factories, or from a deep-link path. Online, contentHelper fetches the content and
 * the result comes back through onSuccess or onFailure, sorted by callback tag. Offline, the
 * content is built from the downloaded-tracks cache. Loading starts only after the PurchaseService
 * binding connects, and a change in the data store reloads everything. Purchase-service messages
 * and cache updates change the buttons and the adapter state.
 */
package com.quaravex.android.app.music.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.cache.database.tables.DownloadStatus;
import app.util.connectivity.ConnectivityUtil;
import app.config.constants.AppConstants;
import app.log.AppLogger;
import app.network.callback.AlbumDetailsCallback;
import app.network.callback.TrackDetailsCallback;
import app.network.callback.WalletCallback;
import app.tracking.AnalyticsTracker;
import app.ui.decoration.LinearItemDecoration;
import app.ui.dialog.DialogUtil;
import app.util.text.TextUtil;

import com.quaravex.android.app.music.adapters.recycler.adapters.linear.TrackListAdapter;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.DownloadedTracksCache;
import com.quaravex.android.app.music.application.observable.SimpleObservable;
import com.quaravex.android.app.music.fragments.SyncProgressDialogFragment;
import com.quaravex.android.app.music.models.view.ActivityType;
import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.ArticleViewModel;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

/**
 * Implements Observer so that the application data store, registered in onCreate, can call update
 * when it changes.
 */
public class AlbumDetailsActivity extends AbstractActivity implements Observer {

	/**
	 * Holds the sync progress dialog opened for download deep links; it stays null while no such
	 * dialog is shown.
	 */
	private SyncProgressDialogFragment syncDialog;

	/**
	 * The ordinal of a constant is written into intents under KEY_PARAMETER_MODE and read back
	 * with values(), so reordering or inserting constants changes the meaning of intents that are
	 * already built.
	 */
	private static enum ParameterMode {
		INVALID, ALBUM, AUDIO_BOOK, AUDIO_BOOK_CHAPTER, AUDIO_BOOK_AND_CHAPTER, TRACK, ALBUM_AND_TRACK
	}

	/**
	 * Intent extra keys shared by the static intent factories and loadFromIntent.
	 */
	private static final String KEY_ALBUM = "albumId";
	private static final String KEY_TRACK = "trackId";
	private static final String KEY_PARAMETER_MODE = "parameterModeOrdinal";

	/** Parsed from intent parameters. */
	private ParameterMode parameterMode;

	private String campaignId;
	private AlbumViewModel album;
	private long albumId;
	private long trackId;
	/**
	 * Set while the error alert with a server reason is open, so that a second failure does not
	 * stack another alert; its OK button clears it.
	 */
	private boolean errorShown = false;
	/**
	 * True between onResume and onPause; showError shows dialogs only while this is set.
	 */
	private boolean resumed = false;
	/**
	 * Set by a download deep link. updatePriceState then presses the download-all button once and
	 * clears it. loadFromIntent resets it on every parse.
	 */
	private boolean syncPending = false;

	private TrackListAdapter trackAdapter;
	/**
	 * This same list object is handed to TrackListAdapter in onCreate, so later code must clear
	 * and fill it in place rather than replace it.
	 */
	private ArrayList<TrackViewModel> tracks = new ArrayList<TrackViewModel>();
	/**
	 * Read from the parameterIsOffline extra. When true, content comes from the downloaded-tracks
	 * cache and login and connectivity checks are skipped.
	 */
	private Boolean offline = false;
	private DownloadedTracksCache downloadManager;

	private SimpleObservable stateObservable;

	private EmptyRecyclerView trackList;
	private RelativeLayout albumHeader;
	private ImageView image;
	private CustomFontTextView titleView;
	private CustomFontTextView artistView;
	private CustomFontTextView releaseDateView;
	private CustomFontTextView trackCountView;
	private CustomFontTextView aboutView;
	private CustomFontTextView descriptionView;
	private CustomFontTextView emptyView;
	private CustomFontButton moreLessButton;
	private CustomFontButton preBuyButton;
	private CustomFontButton buyButton;
	private CustomFontButton downloadAllButton;
	private CustomFontButton stopDownloadButton;
	private CardView walletCard;
	private View descriptionHolder;
	private View descriptionEndFade;
	/**
	 * Tracks the state of the more/less toggle for the audiobook description; it starts collapsed.
	 */
	private boolean descriptionCollapsed = true;
	private ProgressBar loadingView;
	private ProgressBar progressBar;
	/**
	 * First visible list position saved before a data-store reload; showAlbum restores it once,
	 * then sets it back to 0.
	 */
	private int scrollPosition;

	/**
	 * Setting the field to null lets loadFromIntent create a new dialog on a later deep-link sync.
	 */
	private void dismissSyncDialog() {
		if (syncDialog != null) {
			syncDialog.dismiss();
			syncDialog = null;
		}
	}

	/**
	 * Undoes the in-progress purchase look: a white header, the price button only when the album
	 * has a price, and adapter ids set to 0 so no track is marked as in progress or purchased.
	 */
	private void resetPurchaseState() {
		albumHeader.setBackgroundColor(Color.WHITE);
		image.setVisibility(album == null ? View.GONE : View.VISIBLE);
		preBuyButton.setEnabled(true);

		if (album != null && album.hasPrice()) {
			showOnlyButton(preBuyButton);
		} else {
			showOnlyButton(null);
		}

		trackList.setEnabled(true);
		trackAdapter.setDownloadEnabled(true);
		trackAdapter.setInProgressTrackId(0);
		trackAdapter.setPurchasedTrackId(0);
		trackAdapter.notifyDataSetChanged();
	}

	/**
	 * For a deep-link path such as /x/y/42, the text after the last slash gives 42. Without
	 * deep-link data it falls back to the trackId field from the extras.
	 */
	private long getHighlightedTrackId() {
		if (getIntent() != null && getIntent().getData() != null) {
			String deepLink = getIntent().getData().getPath();
			String idString = deepLink.substring(deepLink.lastIndexOf("/") + 1);
			return TextUtil.parseDigitsToLong(idString);
		} else {
			return trackId;
		}
	}

	private void hidePurchaseButtons() {
		showOnlyButton(null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showActionBarTitle() {
		// The runtime check guards the action bar calls on platforms older than the API level
		// named in the annotation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			// Both audiobook modes get the audiobook title; every other mode, including INVALID,
			// gets the album title.
			int titleId = (parameterMode == ParameterMode.AUDIO_BOOK_AND_CHAPTER || parameterMode == ParameterMode.AUDIO_BOOK) ? R.string.title_activity_audio_book_details
					: R.string.title_activity_album_details;
			String title = getString(titleId);
			getSupportActionBar().setTitle(applyTitleSpan(title));
		}
	}

	/**
	 * The audiobook id is stored as the track id. Limited gives the chapter mode; otherwise the
	 * intent opens as a plain track.
	 */
	public static Intent createAudioBookChapterIntent(final Context context, final long audioBookId, boolean limited) {
		Intent intent = createBaseIntent(context, audioBookId);
		intent.putExtra(KEY_TRACK, audioBookId);
		int mode = limited ? ParameterMode.AUDIO_BOOK_CHAPTER.ordinal() : ParameterMode.TRACK.ordinal();
		intent.putExtra(KEY_PARAMETER_MODE, mode);
		return intent;
	}

	/**
	 * Parses the mode and ids, starts the matching album or track load, and sends the screen
	 * analytics. When force is true, as on a data-store refresh, the sync dialog and wallet reload
	 * are not started again.
	 */
	private void loadFromIntent(boolean force) {
		Intent intent = getIntent();
		// Without the mode extra the ordinal of INVALID is used, so a plain intent without extras
		// ends in the INVALID branch.
		int parameterModeOrdinal = intent.getIntExtra(KEY_PARAMETER_MODE, ParameterMode.INVALID.ordinal());
		boolean launchedByDeepLink = false;
		syncPending = false;

		if (intent.getData() == null) {
			parameterMode = ParameterMode.values()[parameterModeOrdinal];
		} else {
			String path = intent.getData().getPath();
			String albumPrefix = getResources().getString(R.string.deeplink_prefix_album);
			String audioBookPrefix = getResources().getString(R.string.deeplink_prefix_audio_book);
			String albumDownloadPrefix = getResources().getString(R.string.deeplink_prefix_album_download);
			String audioBookDownloadPrefix = getResources().getString(R.string.deeplink_prefix_audio_book_download);
			String trackPrefix = getResources().getString(R.string.deeplink_prefix_track);
			// The part between the first and the last slash selects the content type
			String truncatedPath = path.substring(path.indexOf("/"), path.lastIndexOf("/"));

			// The deep-link prefix resources are compared with the part from the first slash up to
			// the last one. For /x/y/42 that part is /x/y, and the id read later is 42. The two
			// download prefixes map to the same modes as their plain forms but also set
			// syncPending.
			if (truncatedPath.equals(albumPrefix)) {
				this.parameterMode = ParameterMode.ALBUM;
			} else if (truncatedPath.equals(albumDownloadPrefix)) {
				this.parameterMode = ParameterMode.ALBUM;
				syncPending = true;
			} else if (truncatedPath.equals(audioBookPrefix)) {
				this.parameterMode = ParameterMode.AUDIO_BOOK;
			} else if (truncatedPath.equals(audioBookDownloadPrefix)) {
				this.parameterMode = ParameterMode.AUDIO_BOOK;
				syncPending = true;
			} else if (truncatedPath.equals(trackPrefix)) {
				this.parameterMode = ParameterMode.TRACK;
			} else {
				this.parameterMode = ParameterMode.INVALID;
			}

			// The wallet reload feeds the download cache. Its callback closes the dialog, and
			// updatePriceState later presses the download-all button when syncPending is still
			// set.
			if (syncPending && !force) {

				// At most one sync dialog is shown. dismissSyncDialog clears the
				// reference once the sync download starts or a wallet callback arrives.
				if (syncDialog == null) {
					syncDialog = SyncProgressDialogFragment.newInstance();
					syncDialog.setTitle(getString(R.string.syncDialog_title));
					syncDialog.setMessage(getString(R.string.syncDialog_message));
					syncDialog.show(getSupportFragmentManager(), "CollectionSyncProgressDialogFragment");
				}
				userHelper.loadAllWalletItems(this, true);
			}

			launchedByDeepLink = true;
		}

		// The campaign id is put in the analytics bundle even when it is null.
		Bundle bundle = AnalyticsTracker.getInstance(this).createScreenBundle(this.getAnalyticsName(), this.getAnalyticsCategory());
		bundle.putString("CS", campaignId);

		switch (parameterMode) {
			case INVALID: {
				AppLogger.errorRes(R.string.albumDetailsActivity_invalidParameterMode);
				break;
			}
			case ALBUM: {
				if (launchedByDeepLink) {
					String deepLink = intent.getData().getPath();
					String idString = deepLink.substring(deepLink.lastIndexOf("/") + 1);
					albumId = TextUtil.parseDigitsToLong(idString);
				} else {
					albumId = intent.getLongExtra(KEY_ALBUM, 0);
				}

				loadAlbum(albumId, false);
				bundle.putLong("AI", albumId);

				// An online load replies later through onSuccess, so the album here is one set
				// synchronously by an offline load or left from an earlier load; on a first online
				// visit the artist and title are not added.
				if (album != null) {
					bundle.putString("AA", album.getArtistName());
					bundle.putString("AN", album.getTitle());
				}

				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);
				break;
			}
			case AUDIO_BOOK: {
				if (launchedByDeepLink) {
					String deepLink = intent.getData().getPath();
					String idString = deepLink.substring(deepLink.lastIndexOf("/") + 1);
					albumId = TextUtil.parseDigitsToLong(idString);
				} else {
					albumId = intent.getLongExtra(KEY_ALBUM, 0);
				}

				loadAlbum(albumId, true);
				bundle.putLong("AI", albumId);
				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);

				break;
			}
			case AUDIO_BOOK_CHAPTER: {
				if (launchedByDeepLink) {
					String deepLink = intent.getData().getPath();
					String idString = deepLink.substring(deepLink.lastIndexOf("/") + 1);
					trackId = TextUtil.parseDigitsToLong(idString);
				} else {
					trackId = intent.getLongExtra(KEY_TRACK, 0);
				}

				loadTrack(trackId);
				bundle.putLong("AI", trackId);
				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);

				break;
			}
			// Both combined modes come only from the intent factories, never from deep links, so
			// they read the ids from the extras alone. An album id of 0 means only the track is
			// known.
			case AUDIO_BOOK_AND_CHAPTER: {
				albumId = intent.getLongExtra(KEY_ALBUM, 0);
				trackId = intent.getLongExtra(KEY_TRACK, 0);
				if (albumId != 0) {
					loadAlbum(albumId, true);
					bundle.putLong("AI", albumId);
				} else {
					loadTrack(trackId);
					bundle.putLong("AI", trackId);
				}

				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);

				break;
			}

			case TRACK: {
				if (launchedByDeepLink) {
					String deepLink = intent.getData().getPath();
					String idString = deepLink.substring(deepLink.lastIndexOf("/") + 1);
					trackId = TextUtil.parseDigitsToLong(idString);
				} else {
					trackId = intent.getLongExtra(KEY_TRACK, 0);
				}

				loadTrack(trackId);

				bundle.putLong("AI", trackId);
				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);

				break;
			}
			case ALBUM_AND_TRACK: {
				albumId = intent.getLongExtra(KEY_ALBUM, 0);
				trackId = intent.getLongExtra(KEY_TRACK, 0);
				if (albumId != 0) {
					loadAlbum(albumId, false);
					bundle.putLong("AI", albumId);
				} else {
					loadTrack(trackId);
					bundle.putLong("AI", trackId);
				}

				AnalyticsTracker.getInstance(this).trackScreenBundle(bundle);

				break;
			}
			default: {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_notImplementedParameterMode, parameterMode.name());
				break;
			}
		}

		// Deep-link launches also refresh the user's subscriptions after the content load is
		// started.
		if (launchedByDeepLink) {
			this.refreshUserSubscriptions();
		}
	}

	/**
	 * A cancelled album query whose errorReason is 1002 falls back to loading the track in
	 * ALBUM_AND_TRACK mode; any other reason, or any other mode, shows the error dialog. Result
	 * codes other than RESULT_CANCELED are ignored.
	 */
	private void handleAlbumDetailsFailure(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			if (data.getInt("errorReason") != 1002) {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_queryAlbumInfoFailed, albumId);
				showError(data);
			} else {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_albumInfoCouldNotBeRetrieved, albumId);
				if (parameterMode == ParameterMode.ALBUM_AND_TRACK) {
					// Fall back to the track details when the album can't be loaded
					loadTrack(trackId);
				} else {
					showError(data);
				}
			}
		}
	}

	/**
	 * On RESULT_OK the parcelable album replaces the current one and fills the views; the
	 * cancelled branch behaves the same way as handleAlbumDetailsFailure.
	 */
	private void handleAlbumDetailsResult(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_OK) {
			album = data.getParcelable("albumInfo");
			showAlbum();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (data.getInt("errorReason") != 1002) {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_queryAlbumInfoFailed, albumId);
				showError(data);
			} else {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_albumInfoCouldNotBeRetrieved, albumId);
				if (parameterMode == ParameterMode.ALBUM_AND_TRACK) {
					// Fall back to the track details when the album can't be loaded
					loadTrack(trackId);
				} else {
					showError(data);
				}
			}
		}
	}

	/**
	 * Wallet results, successful or failed, only close the sync dialog; updates to the download
	 * state arrive separately through update.
	 */
	private void handleWalletResult(int resultCode, Bundle data) {
		dismissSyncDialog();
	}

	/**
	 * Both error reasons show the error dialog; they differ only in the logged message.
	 */
	private void handleTrackDetailsFailure(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			if (data.getInt("errorReason") != 1002) {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_queryTrackInfoFailed, trackId);
				showError(data);
			} else {
				AppLogger.errorFormatted(R.string.albumDetailsActivity_trackInfoCouldNotBeRetrieved, trackId);
				showError(data);
			}
		}
	}

	/**
	 * Turns a track result into something showAlbum can render: a wrapper album built from the
	 * track, or a request for the real album.
	 */
	private void handleTrackInfoResult(int resultCode, Bundle data) {
		if (resultCode == Activity.RESULT_OK) {
			TrackViewModel trackInfo = data.getParcelable("trackInfo");

			// Combined and track modes wrap the track in an album built from its album id without
			// loading more. The remaining modes, such as AUDIO_BOOK_CHAPTER, fetch the real album,
			// and the audiobook flag comes from the track's single type.
			if (trackInfo != null && trackInfo.getAlbumId() != 0) {
				if (parameterMode == ParameterMode.ALBUM_AND_TRACK || parameterMode == ParameterMode.TRACK) {
					album = AlbumViewModel.fromMissingAlbumInfoTrack(trackInfo, false);
					showAlbum();
				} else if (parameterMode == ParameterMode.AUDIO_BOOK_AND_CHAPTER) {
					album = AlbumViewModel.fromMissingAlbumInfoTrack(trackInfo, true);
					showAlbum();
				} else {
					albumId = trackInfo.getAlbumId();
					loadAlbum(albumId, trackInfo.getSingleType().equals(SingleType.AUDIO_BOOK));
				}
			} else {
				album = AlbumViewModel.fromAlbumlessTrack(trackInfo, false);
				showAlbum();
			}
		}
	}

	/**
	 * Maps the mode to the analytics category; before loadFromIntent sets a mode it reports
	 * Unknown.
	 */
	@Override
	public String getAnalyticsCategory() {
		if (parameterMode != null) {
			switch (parameterMode) {
				case ALBUM:
					return "Album";
				case ALBUM_AND_TRACK:
					return "Album with track";

				case AUDIO_BOOK:
					return "Audiobook";
				case AUDIO_BOOK_AND_CHAPTER:
					return "Audiobook with chapter";

				case AUDIO_BOOK_CHAPTER:
					return "Chapter";

				case TRACK:
					return "Track";


				case INVALID:
					return "Unknown";
				default:
					return "Album";
			}
		} else {
			return "Unknown";
		}
	}

	@Override
	protected Bundle buildReportingBundle() {
		Bundle bundle = super.buildReportingBundle();
		bundle.putString("CS", campaignId);
		if (album != null) {
			bundle.putLong("AI", album.getId());
			bundle.putLong("AA", album.getArtistId());
			if (album.getTitle() != null)
				bundle.putString("AN", album.getTitle());
		}


		return bundle;
	}

	/**
	 * Fills the header, price controls and track list from album, then asks the purchase service
	 * for its state. It returns early while album is null.
	 */
	protected void showAlbum() {
		if (album == null) {
			return;
		}

		showActionBarTitle();

		// With the format, the query parameter is appended to whatever URL the album holds; an
		// image URL of null would become the text "null?page=album".
		String albumImageUrl = String.format("%s%s", album.getImageUrl(), "?page=album");
		image.setVisibility(View.VISIBLE);

		// The image is loaded through Glide, scaled to a square of the header image height, only
		// when the storage permission is granted; otherwise the placeholder is set directly.
		if (ContextCompat.checkSelfPermission(
				MmmsApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			final int thumbnailSize = (int) getResources().getDimension(R.dimen.album_details_image_height);
			DrawableTypeRequest<String> request = Glide.with(getApplicationContext()).load(albumImageUrl);
			request.placeholder(AppConstants.UiResources.placeholderDrawable);
			request.error(AppConstants.UiResources.placeholderDrawable);
			request.override(thumbnailSize, thumbnailSize);
			request.into(image);
		} else {
			image.setImageDrawable(AppConstants.UiResources.placeholderDrawable);
		}

		titleView.setText(album.getTitle());
		artistView.setText(album.getArtistName());
		// A release date of 0 and an album id of 0 are treated as unknown, so those views keep
		// their previous text.
		if (album.getReleaseDate() != 0) {
			releaseDateView.setText(AlbumViewModel.toReleaseDateDisplay(album.getReleaseDate()));
		}
		if (album.getId() != 0) {
			trackCountView.setText(AlbumViewModel.toNumberOfTracksDisplay(this, album.getNumberOfTracks(), album.getType()));
		}

		updatePrice(album);
		// The description is shown only for audiobooks, and not when it is empty or the literal
		// text "null".
		if (SingleType.AUDIO_BOOK.equals(album.getType()) && !TextUtils.isEmpty(album.getDescription()) && !album.getDescription().equals("null")) {
			descriptionHolder.setVisibility(View.VISIBLE);
			aboutView.setText(String.format(getString(R.string.audioBookDetailsActivity_about), album.getTitle()));
			descriptionView.setText(album.getDescription());
		}
		// The highlight id must reach the adapter before notifyDataSetChanged so that the rebuilt
		// rows show it.
		long deepTrackId = getHighlightedTrackId();
		trackAdapter.setHighlightedTrackId(deepTrackId);

		tracks.clear();
		tracks.addAll(album.getTracks());
		trackAdapter.setCampaignId(campaignId);
		trackAdapter.notifyDataSetChanged();

		// This scrolls to the deep-linked track by matching track ids. Nothing scrolls if
		// no id matches.
		if (deepTrackId != 0) {
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i).getId() == deepTrackId) {
					trackList.scrollToPosition(i);
					break;
				}
			}
		}

		// This runs after the deep-link scroll, so a saved refresh position wins over the
		// highlighted track.
		if (scrollPosition != 0) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) trackList.getLayoutManager();
			linearLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
			scrollPosition = 0;
		}

		// This asks for the current purchase state so that handleServiceMessage can grey out the buttons
		// while a purchase is in progress.
		sendMessage(6, null);
	}

	@Override
	protected void startUp() {
	}

	/**
	 * The null check covers an onCreate that returned before the data store was fetched.
	 */
	public void startObserving() {
		if (stateObservable != null) {
			stateObservable.addObserver(this);
		}
	}

	/**
	 * Called from onDestroy; it is safe when observing never started.
	 */
	public void stopObserving() {
		if (stateObservable != null) {
			stateObservable.deleteObserver(this);
		}
	}

	/**
	 * Replaces every control with the progress bar and blocks per-track downloads while the album
	 * itself is sent as one purchase with the activity's campaign id.
	 */
	public void onBuyAlbumButtonClick(View clickedButton) {
		if (album != null) {
			showOnlyButton(progressBar);
			trackAdapter.setDownloadEnabled(false);
			trackAdapter.notifyDataSetChanged();
			sendPurchase(album.toTrackViewModel(), false, campaignId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity empties the existing list; otherwise a new list is made before the
		// adapter receives it.
		if (savedInstanceState != null && tracks != null)
			tracks.clear();
		else {
			tracks = new ArrayList<TrackViewModel>();
		}

		// campaignValue feeds the payment helper and campaign tracking, while the campaignId
		// field, from defaultCampaignId, goes to the adapter and to purchases.
		String campaignValue = null;
		String reactivationCampaignType = null;
		final Bundle extras = getIntent().getExtras();

		if (extras != null && !getIntent().getExtras().isEmpty()) {

			// The campaignContent extra is read here as the reactivation campaign type.
			// createBaseIntent fills it with the content id.
			if (getIntent().getExtras().containsKey("campaignId")) {
				campaignValue = getIntent().getExtras().getString("campaignId");
				reactivationCampaignType = getIntent().getExtras().getString("campaignContent");

				if (getIntent().getExtras().containsKey("campaignType")) {
					String campaignType = getIntent().getExtras().getString("campaignType");
					trackTeaserClick(campaignValue, campaignType);
					trackPushClick(campaignValue, campaignType);

					if ("PushNotificationIntent".equals(campaignType))
						MmmsApplication.getInstance().setWifiOnly(true);
				}

			}

			// Without this extra, campaignId stays null for the adapter, purchases and analytics.
			if (getIntent().getExtras().containsKey("defaultCampaignId"))
				this.campaignId = getIntent().getExtras().getString("defaultCampaignId");

			if (getIntent().getExtras().containsKey("parameterIsOffline"))
				this.offline = getIntent().getExtras().getBoolean("parameterIsOffline");
		}

		// Offline mode skips login and the connectivity check and goes straight to building the
		// layout.
		if (!offline) {
			boolean viaDeepLink;

			// Since && binds tighter than ||, viaDeepLink is true only when the intent data
			// carries the token query parameter and the deep link is not both valid and running in
			// debug mode.
			if (isDeeplinkValid() && MmmsApplication.getInstance().isDebugMode() || getIntent().getData() == null
					|| getIntent().getData().getQueryParameter(getString(R.string.deeplink_param_token)) == null) {
				viaDeepLink = false;
			} else {
				viaDeepLink = true;
			}

			// Login starts on every non-debug launch and on every token deep link.
			if (!((MmmsApplication) getApplication()).isDebugMode() || viaDeepLink) {
				LoginActivity.startLogin(this, ActivityType.ALBUM_DETAILS, viaDeepLink);
			}

			// Without a connection onCreate returns before setContentView, so the view fields stay
			// null; onSuccess and onFailure check trackList for this reason.
			if (!ConnectivityUtil.isConnected(this))
				return;
		}

		// A data URI replaces any extras campaign value, and it becomes null when the URI has no
		// cc parameter.
		if (getIntent().getData() != null)
			campaignValue = getIntent().getData().getQueryParameter("cc");

		if (!offline && !TextUtils.isEmpty(campaignValue)) {
			paymentHelper.setCampaignId(campaignValue, this);
			AnalyticsTracker.getInstance(this).trackCampaign(campaignValue, reactivationCampaignType);
		}

		setContentView(R.layout.activity_album_details);
		showToolbar();
		enableHomeButton();

		albumHeader = (RelativeLayout) findViewById(R.id.albumHeader);
		image = (ImageView) findViewById(R.id.image);
		titleView = (CustomFontTextView) findViewById(R.id.title);
		artistView = (CustomFontTextView) findViewById(R.id.artist);
		releaseDateView = (CustomFontTextView) findViewById(R.id.releaseDate);
		trackCountView = (CustomFontTextView) findViewById(R.id.trackCount);
		descriptionHolder = (View) findViewById(R.id.descriptionHolder);
		aboutView = (CustomFontTextView) findViewById(R.id.about);
		descriptionView = (CustomFontTextView) findViewById(R.id.description);

		descriptionEndFade = (View) findViewById(R.id.descriptionEndFade);
		moreLessButton = (CustomFontButton) findViewById(R.id.moreLessButton);
		preBuyButton = (CustomFontButton) findViewById(R.id.preBuy);
		downloadAllButton = (CustomFontButton) findViewById(R.id.downloadAllButton);
		stopDownloadButton = (CustomFontButton) findViewById(R.id.stopDownloadButton);
		buyButton = (CustomFontButton) findViewById(R.id.buy);
		walletCard = (CardView) findViewById(R.id.walletItemFunctionsCard);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		trackList = (EmptyRecyclerView) findViewById(R.id.list);
		loadingView = (ProgressBar) findViewById(R.id.loading);
		emptyView = (CustomFontTextView) findViewById(android.R.id.empty);
		trackList.setEmptyView(emptyView);
		trackList.setLoadingView(loadingView);
		// The loading view stays until a callback or an offline load calls setLoading(false).
		trackList.setLoading(true);

		// The adapter shares the tracks list, so later clear/addAll calls followed by
		// notifyDataSetChanged are what update the rows.
		trackAdapter = new TrackListAdapter(this, tracks);

		trackList.setLayoutManager(new LinearLayoutManager(this));
		trackList.addItemDecoration(new LinearItemDecoration((int)getResources().getDimension(R.dimen.vertical_item_spacing_size_1)));

		descriptionEndFade.setVisibility(View.INVISIBLE);
		trackList.setAdapter(trackAdapter);

		// Both are application-wide singletons; only the data store is observed here, via
		// startObserving.
		downloadManager = MmmsApplication.getInstance().getDownloadedTracksCache();
		stateObservable = MmmsApplication.getInstance().getDataStore();

		startObserving();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Offline screens return true without calling super, so the inherited menu is not added.
		if (offline)
			return true;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// trackAdapter is null when onCreate returned early for lack of connectivity.
		if (this.trackAdapter != null) {
			this.trackAdapter.unregisterObservers();
		}

		stopObserving();
		syncDialog = null;

		super.onDestroy();
	}

	/**
	 * Starts a download service request for each album track whose cached state is NEW, FAILED or
	 * PAUSED, then switches to the stop button even if nothing was started.
	 */
	public void onDownloadAlbumButtonClick(View clickedButton) {
		if (album != null) {
			for (TrackViewModel track : album.getTracks()) {

				DownloadedTracksModel downloadedTrackModel = downloadManager.getPrimaryTrack(track.getId());
				if (downloadedTrackModel.getState() == DownloadStatus.NEW
						|| downloadedTrackModel.getState() == DownloadStatus.FAILED
						|| downloadedTrackModel.getState() == DownloadStatus.PAUSED) {

					// This refers to the same object as the album's track, so the wallet id copied
					// from the cache stays on the album model.
					TrackViewModel trackModel = track;
					trackModel.setWalletId(downloadedTrackModel.getWalletId());
					startDownload(trackModel);
				}
			}

			showOnlyButton(stopDownloadButton);
		}
	}

	/**
	 * Switches the description between three lines and no line limit and updates the button label
	 * to match.
	 */
	public void onMoreLessButtonClicked(View clickedButton) {
		if (!descriptionCollapsed) {
			descriptionView.setMaxLines(3);
			moreLessButton.setText(getString(R.string.audioBookDetailsActivity_showMore));
			descriptionView.invalidate();
			descriptionCollapsed = true;
		} else {
			descriptionView.setMaxLines(Integer.MAX_VALUE);
			moreLessButton.setText(getString(R.string.audioBookDetailsActivity_showLess));
			descriptionView.invalidate();
			descriptionCollapsed = false;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Instead of reparsing inside this instance, the activity closes and restarts with the new
		// intent, so all fields and views start fresh from onCreate.
		super.onNewIntent(intent);

		finish();
		startActivity(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag stops showError from opening dialogs while the activity is in the
		// background.
		this.resumed = false;
	}

	/**
	 * First step of the purchase: the price button is swapped for the buy button and the header is
	 * tinted; resetPurchaseState turns it back to white.
	 */
	public void onPreBuyButtonClick(View clickedButton) {
		albumHeader.setBackgroundColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.album_header_prebuy));
		showOnlyButton(buyButton);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding leads to onServiceConnected, which starts the content load, so nothing loads
		// until the PurchaseService connection is up.
		bindToService(PurchaseService.class);
		this.resumed = true;

		// When the binding already exists, the state query is sent here instead of waiting for
		// onServiceConnected.
		if (bound)
			sendMessage(6, null);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Each connection parses the intent with force false, so a reconnect can open the sync
		// dialog and reload the wallet again.
		super.onServiceConnected(name, service);

		loadFromIntent(false);
		sendMessage(6, null);
	}

	/**
	 * Sends a cancel request only for tracks whose cached state is IN_PROGRESS, then shows
	 * download-all.
	 */
	public void onStopDownloadButtonClick(View clickedButton) {
		if (album != null) {
			for (TrackViewModel track : album.getTracks()) {
				DownloadedTracksModel downloadedTrackModel = downloadManager.getPrimaryTrack(track.getId());
				if (downloadedTrackModel.getState() == DownloadStatus.IN_PROGRESS) {
					cancelDownload(track);
				}
			}

			showOnlyButton(downloadAllButton);
		}
	}

	/**
	 * The DownloadedTracksCache test comes first, so such an object is never handled as a
	 * data-store refresh. Cache notifications may come from another thread, so the button update
	 * runs on the UI thread with purchaseCheckOnly set, which keeps the current price button
	 * choice. A data-store change saves the scroll position, empties the list, shows the loading
	 * view and reloads with force true.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof DownloadedTracksCache) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatePriceState(album, true);
				}
			});
		} else if (observable instanceof SimpleObservable) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) trackList.getLayoutManager();
			scrollPosition = linearLayoutManager.findFirstVisibleItemPosition();
			tracks.clear();
			trackAdapter.notifyDataSetChanged();
			trackList.setLoading(true);
			loadFromIntent(true);
		}
	}

	/**
	 * Limited selects the audiobook mode; otherwise the intent opens as an album.
	 */
	public static Intent createAlbumIntent(Context context, long albumId, boolean limited) {
		Intent intent = createBaseIntent(context, albumId);
		intent.putExtra(KEY_ALBUM, albumId);
		int mode = limited ? ParameterMode.AUDIO_BOOK.ordinal() : ParameterMode.ALBUM.ordinal();
		intent.putExtra(KEY_PARAMETER_MODE, mode);
		return intent;
	}

	/**
	 * Asks DownloadService to cancel the given track.
	 */
	private void cancelDownload(TrackViewModel model) {

		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("model", model);
		// 403 is the download-service state used to cancel, and 402 in startDownload is
		// used to start. The extra key is spelled as DownloadService reads it.
		intent.putExtra("donwloadTrackState", 403);
		startService(intent);
	}

	/**
	 * The track id goes into createBaseIntent, so it becomes the campaignContent value even though
	 * both ids are stored.
	 */
	public static Intent createAlbumTrackIntent(final Context context, final long albumId, final long trackId, boolean limited) {
		Intent intent = createBaseIntent(context, trackId);
		intent.putExtra(AlbumDetailsActivity.KEY_ALBUM, albumId);
		intent.putExtra(AlbumDetailsActivity.KEY_TRACK, trackId);
		int mode = limited ? ParameterMode.AUDIO_BOOK_AND_CHAPTER.ordinal() : ParameterMode.ALBUM_AND_TRACK.ordinal();
		intent.putExtra(KEY_PARAMETER_MODE, mode);
		return intent;
	}

	/**
	 * Sends album and track failures to their handlers, wallet failures to the dialog close, and
	 * other tags to the superclass. Then it sends the reporting bundle and hides the loading view.
	 */
	@Override
	public void onFailure(int resultCode, Bundle data, String tag) {
		// trackList is null when onCreate returned before setting the layout.
		if (trackList == null || isFinishing())
			return;

		if (AlbumDetailsCallback.TAG.equals(tag))
			handleAlbumDetailsFailure(resultCode, data);
		else if (TrackDetailsCallback.TAG.equals(tag))
			handleTrackDetailsFailure(resultCode, data);
		else if (WalletCallback.TAG.equals(tag))
			handleWalletResult(resultCode, data);
		else
			super.onFailure(resultCode, data, tag);

		sendReportingBundle();
		trackList.setLoading(false);
	}

	/**
	 * Every factory intent carries the target activity type and the content id as text under
	 * campaignContent.
	 */
	private static Intent createBaseIntent(final Context context, final long contentId) {
		Intent intent = new Intent(context, AlbumDetailsActivity.class);
		intent.putExtra("targetActivity", ActivityType.ALBUM_DETAILS);
		intent.putExtra("campaignContent", String.valueOf(contentId));
		return intent;
	}

	/**
	 * Builds an album model synchronously from the download cache. collectionId is used both for
	 * the primary-track lookup and as the collection key. When no primary track is cached, the
	 * album is left empty apart from its type.
	 */
	protected void loadAlbumFromDownloads(long collectionId, boolean isTrack, boolean isAudioBook) {
		AlbumViewModel albumViewModel = new AlbumViewModel();
		TrackViewModel trackModel = new TrackViewModel();

		DownloadedTracksModel primaryTrackModel = downloadManager.getPrimaryTrack(collectionId);

		if (primaryTrackModel != null) {
			albumViewModel.setTitle(primaryTrackModel.getTitle());
			trackModel.setTitle(primaryTrackModel.getTitle());
			albumViewModel.setArtistName(primaryTrackModel.getArtist());
			trackModel.setArtistName(primaryTrackModel.getArtist());
			albumViewModel.setImageUrl(primaryTrackModel.getThumb());
			trackModel.setImageUrl(primaryTrackModel.getThumb());
			trackModel.setWalletId(primaryTrackModel.getWalletId());
			albumViewModel.setId(primaryTrackModel.getArticleId());
			trackModel.setId(primaryTrackModel.getArticleId());
			trackModel.setAlbumId(primaryTrackModel.getCollectionId());
			trackModel.setLength(primaryTrackModel.getDuration());

			ArrayList<TrackViewModel> foundTracks = new ArrayList<TrackViewModel>();
			// Each cached track of the collection becomes a row, and the track count is the number
			// of rows found.
			for (DownloadedTracksModel downloadedTrackModel : downloadManager.getTracksByCollection(collectionId)) {
				TrackViewModel subTrackModel = new TrackViewModel();
				subTrackModel.setId(downloadedTrackModel.getArticleId());
				subTrackModel.setArtistName(downloadedTrackModel.getArtist());
				subTrackModel.setAlbumId(downloadedTrackModel.getCollectionId());
				subTrackModel.setLength(downloadedTrackModel.getDuration());
				subTrackModel.setTitle(downloadedTrackModel.getTitle());
				subTrackModel.setImageUrl(downloadedTrackModel.getThumb());
				subTrackModel.setWalletId(downloadedTrackModel.getWalletId());

				foundTracks.add(subTrackModel);
			}
			albumViewModel.setNumberOfTracks(foundTracks.size());
			albumViewModel.setTracks(foundTracks);

			// For a track lookup the model is rebuilt the same way handleTrackInfoResult does
			// online. In offline mode loadAlbum calls this method again with the album id and
			// isTrack false.
			if (isTrack) {
				if (trackModel.getAlbumId() != 0) {
					if (parameterMode == ParameterMode.ALBUM_AND_TRACK) {
						albumViewModel = AlbumViewModel.fromMissingAlbumInfoTrack(trackModel, false);
					} else if (parameterMode == ParameterMode.AUDIO_BOOK_AND_CHAPTER) {
						albumViewModel = AlbumViewModel.fromMissingAlbumInfoTrack(trackModel, true);
					} else {
						loadAlbum(trackModel.getAlbumId(), trackModel.getSingleType().equals(SingleType.AUDIO_BOOK));
					}
				} else {
					albumViewModel = AlbumViewModel.fromAlbumlessTrack(trackModel, false);
				}
			}
		}

		// The isAudioBook flag wins, then isTrack. Only then does the mode decide, and
		// ALBUM_AND_TRACK or INVALID leave the type unchanged. With isTrack set, even a model
		// built above from the track is typed TRACK.
		if (isAudioBook) {
			albumViewModel.setType(SingleType.AUDIO_BOOK);
		} else if (isTrack) {
			albumViewModel.setType(SingleType.TRACK);
		} else if (parameterMode != null) {
			switch (parameterMode) {
				case ALBUM:
					albumViewModel.setType(SingleType.ALBUM);
					break;

				case AUDIO_BOOK:
				case AUDIO_BOOK_AND_CHAPTER:
					albumViewModel.setType(SingleType.AUDIO_BOOK);
					break;

				case AUDIO_BOOK_CHAPTER:
					albumViewModel.setType(SingleType.AUDIO_BOOK_CHAPTER);
					break;

				case TRACK:
					albumViewModel.setType(SingleType.TRACK);
					break;
				default:
					break;
			}
		}

		// The offline result is shown at once, with no callback, so the loading view is hidden
		// here as well.
		album = albumViewModel;

		showAlbum();

		trackList.setLoading(false);
	}

	/**
	 * The tag argument is not forwarded; the activity's campaignId takes its place. The price
	 * button is disabled until a purchase message resets it.
	 */
	@Override
	public void purchaseTrack(TrackViewModel track, boolean preListening, String tag) {
		super.purchaseTrack(track, preListening, campaignId);

		preBuyButton.setEnabled(false);
	}

	public void updatePrice(AlbumViewModel album) {
		updatePriceState(album, false);
	}

	/**
	 * Picks the single visible control for the album. With purchaseCheckOnly set, the price button
	 * is not brought back first, so only the download-related checks can change what is visible.
	 */
	public void updatePriceState(AlbumViewModel album, boolean purchaseCheckOnly) {
		if (album == null) {
			hidePurchaseButtons();
			return;
		}

		if (album.hasPrice()) {
			if (!purchaseCheckOnly) {
				showOnlyButton(preBuyButton);
			}

			// When the price is one of the DETAILS_SCENARIO values and the type is ALBUM, the
			// price button shows the tracks-only text and is disabled.
			if (Arrays.asList(ArticleViewModel.DETAILS_SCENARIO).contains(album.getPrice().getPrice())
					&& album.getType() == SingleType.ALBUM) {

				preBuyButton.setText(getString(R.string.tracks_only_sign));
				preBuyButton.setEnabled(false);
			} else {
				preBuyButton.setText(album.composePriceText());
			}

			// Wallet checks walk every track in the download cache.
			if (AppConstants.WALLET_HIERARCHICAL) {
				boolean missingTracks = false;
				boolean tracksDownloaded = false;
				boolean tracksInProgress = false;

				for (TrackViewModel viewTrack : album.getTracks()) {
					DownloadedTracksModel downloadedTrackModel = downloadManager.getPrimaryTrack(viewTrack.getId());

					if (downloadedTrackModel != null) {
						// missingTracks is set by a track with no cache entry, or by one with zero
						// remaining and zero alternative licenses.
						if (!missingTracks && downloadedTrackModel.getRemainingLicenses() == 0 && downloadedTrackModel.getAlternativeLicense() == 0)
							missingTracks = true;

						// tracksDownloaded becomes true for any track not in DONE state, or in
						// DONE state with a recorded local file that no longer exists.
						if (downloadedTrackModel.getState() != DownloadStatus.DONE
								|| (downloadedTrackModel.getState() == DownloadStatus.DONE && !TextUtil.isEmpty(downloadedTrackModel.getLocalfileUri()) && !new File(downloadedTrackModel.getLocalfileUri()).exists()))
							tracksDownloaded = true;

						if (downloadedTrackModel.getState() == DownloadStatus.IN_PROGRESS)
							tracksInProgress = true;
					} else {
						missingTracks = true;
					}
				}

				// A one-track album whose track is sold on its own at the same price hides the
				// purchase buttons.
				if (album.getTracks().size() == 1) {
					for (TrackViewModel track : album.getTracks()) {
						if (!track.isBundleOnly() && track.hasPrice() && track.getPrice().getPrice().equals(album.getPrice().getPrice())) {
							hidePurchaseButtons();
						}
					}
				}

				// Example: three tracks, all licensed, one PAUSED. missingTracks stays false and
				// tracksDownloaded turns true with nothing in progress, so download-all is shown.
				// A pending sync then clicks it once, which starts the paused track.
				if (!missingTracks) {
					hidePurchaseButtons();

					if (tracksDownloaded) {

						if (tracksInProgress) {
							showOnlyButton(stopDownloadButton);
						} else {
							showOnlyButton(downloadAllButton);
							if (syncPending) {
								dismissSyncDialog();
								downloadAllButton.callOnClick();
								syncPending = false;
							}
						}
					}
				}
			}
		} else if (album.getType() == SingleType.ALBUM && album.getPrice() == null) {

			showOnlyButton(preBuyButton);
			preBuyButton.setText(getString(R.string.tracks_only_sign));
			preBuyButton.setEnabled(false);
		}
	}

	/**
	 * Hides all purchase and download controls, then shows the given one; null leaves everything
	 * hidden. The wallet card is shown only when one of the four buttons is visible, so it stays
	 * hidden with the progress bar or with nothing shown.
	 */
	private void showOnlyButton(View visibleButton) {
		preBuyButton.setVisibility(View.GONE);
		buyButton.setVisibility(View.GONE);
		downloadAllButton.setVisibility(View.GONE);
		stopDownloadButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		walletCard.setVisibility(View.GONE);
		if (visibleButton != null)
			visibleButton.setVisibility(View.VISIBLE);

		if (progressBar.getVisibility() == View.VISIBLE)
			walletCard.setVisibility(View.GONE);
		else if (preBuyButton.getVisibility() == View.VISIBLE || buyButton.getVisibility() == View.VISIBLE || downloadAllButton.getVisibility() == View.VISIBLE || stopDownloadButton.getVisibility() == View.VISIBLE)
			walletCard.setVisibility(View.VISIBLE);
	}

	/**
	 * Asks DownloadService to start downloading the given track.
	 */
	private void startDownload(TrackViewModel model) {

		Intent intent = new Intent(this, DownloadService.class);
		intent.putExtra("model", model);
		intent.putExtra("donwloadTrackState", 402);
		startService(intent);
	}

	/**
	 * The superclass sees every result first, even when the layout is missing or the activity is
	 * finishing; unknown tags then only trigger reporting and hide the loading view.
	 */
	@Override
	public void onSuccess(int resultCode, Bundle data, String tag) {
		super.onSuccess(resultCode, data, tag);
		if (trackList == null || isFinishing())
			return;

		if (AlbumDetailsCallback.TAG.equals(tag))
			handleAlbumDetailsResult(resultCode, data);
		else if (TrackDetailsCallback.TAG.equals(tag))
			handleTrackInfoResult(resultCode, data);
		else if (WalletCallback.TAG.equals(tag))
			handleWalletResult(resultCode, data);
		sendReportingBundle();
		trackList.setLoading(false);
	}

	/**
	 * Offline loads finish synchronously inside this call. Online loads answer later through
	 * onSuccess or onFailure with the AlbumDetailsCallback tag.
	 */
	private void loadAlbum(long albumId, boolean isAudioBook) {
		if (offline) {
			loadAlbumFromDownloads(albumId, false, isAudioBook);
		} else {
			contentHelper.loadAlbumOrAudiobook(this, albumId, isAudioBook);
		}
	}

	/**
	 * Offline loads are served from the cache as a track lookup. Online loads answer under the
	 * TrackDetailsCallback tag.
	 */
	private void loadTrack(long trackId) {
		if (offline) {
			loadAlbumFromDownloads(trackId, true, false);
		} else {
			contentHelper.loadTrackDetails(trackId, this);
		}
	}

	/**
	 * Shows nothing while the activity is not resumed or an error alert is already open.
	 */
	private void showError(Bundle data) {
		if (isFinishing())
			return;

		// With a server reason, the alert's OK button closes the activity. The generic dialog does
		// not set errorShown, so a later error can show it again.
		if (!errorShown && resumed) {
			if (data.containsKey("mmmsErrorReason")) {
				new AlertDialog.Builder(this).setTitle(R.string.error_box_title)
						.setMessage(data.getInt("mmmsErrorReason"))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								errorShown = false;
								finish();
							}
						}).create().show();

				errorShown = true;
			} else {
				DialogUtil.createMessageDialog(this, R.string.unknown_server_error, false).show();
			}
		}
	}

	/**
	 * Message 5 resets the purchase look and recalculates prices. Message 6 with inProgress set
	 * greys out the controls for the purchase in progress. Other message codes are left to the
	 * superclass.
	 */
	@Override
	protected void handleServiceMessage(final Message msg) {
		super.handleServiceMessage(msg);
		// model may be null; each branch below checks it before use.
		final TrackViewModel model = msg.getData().getParcelable("model");

		switch (msg.what) {
			case 5: {
				this.resetPurchaseState();
				this.updatePrice(album);
				break;
			}
			case 6: {
				if (msg.getData().getBoolean("inProgress", false)) {
					// Disable buttons
					preBuyButton.setEnabled(false);

					// A running purchase of this album replaces the controls with the progress
					// bar. Any album purchase blocks per-track downloads, while a track purchase
					// only marks that row as in progress.
					if (model != null && SingleType.ALBUM.equals(model.getSingleType())) {
						if (album != null && model.getId() == album.getId()) {
							albumHeader.setBackgroundColor(ContextCompat.getColor(MmmsApplication.getInstance().getApplicationContext(), R.color.album_header_prebuy));
							showOnlyButton(progressBar);
						}

						trackAdapter.setDownloadEnabled(false);
					} else if (model != null && SingleType.TRACK.equals(model.getSingleType())) {
						trackAdapter.setInProgressTrackId(model.getId());
					}

					trackAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	/**
	 * A fixed screen name, used together with the category from getAnalyticsCategory in
	 * loadFromIntent.
	 */
	@Override
	public String getAnalyticsName() {
		return "Article Detail";
	}
}
