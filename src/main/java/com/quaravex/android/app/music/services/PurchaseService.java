/*
 * Runs one track, album or audio book purchase at a time for bound clients, as a small state
 * machine guarded by inProgress. A start message records the track and loads its payment options.
 * That result either picks an option and requests the purchase, or broadcasts the options so a
 * client can send one back. The purchase result sets resultCode and, on success, stores the
 * returned wallet items in the downloaded-tracks cache and the content provider. It then triggers
 * a remaining-credits load, whose response sends the final state to clients and clears inProgress.
 * Network results arrive through onSuccess and onFailure and are routed by the callback TAG.
 */
package com.quaravex.android.app.music.services;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import app.log.AppLogger;
import app.cache.database.tables.DownloadStatus;
import app.network.callback.TrackPaymentOptionsCallback;
import app.network.callback.PurchaseCallback;
import app.network.callback.RemainingCreditsCallback;
import app.music.presenters.PurchasePresenter;
import app.music.presenters.WalletPresenter;

import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.application.observable.DownloadedTracksCache;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentServiceV2;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.ContentCallbacks.ContentCallbackListener;
import com.quaravex.android.app.music.database.contentprovider.ContentResolverQueryHandler;
import com.quaravex.android.app.music.models.view.DownloadedTracksModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.models.view.WalletItemDTO;
import com.quaravex.android.app.music.models.view.WalletItemType;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseService extends AbstractMessengerService {
	
	private PurchasePresenter paymentManager = new PurchasePresenter();
	private WalletPresenter purchaseNotifier = new WalletPresenter();
	/**
	 * While this is true, startPurchase ignores new requests. sendPurchaseResult and abortPurchase
	 * set it back to false.
	 */
	private Boolean inProgress = false;
	private TrackViewModel currentTrack;
	private boolean purchaseComplete = false;
	/**
	 * Sent to clients as "flag" in message 5. It is set from error reasons or success info, reset
	 * to 0 by resetState, and abortPurchase sends 7.
	 */
	private int resultCode;
	/**
	 * Set from the purchase or payment-options result and read when persisting and when message 7
	 * requests downloads. It is null before that and after a reset.
	 */
	private ArrayList<WalletItemDTO> walletItems;
	
	private ContentQueryHandler contentOperations;
	private String campaignId;
	
	/**
	 * When true, a single-track purchase buys a single-track payment option itself instead of
	 * asking the client to choose.
	 */
	private boolean autoSelectPaymentOption = false;

	/**
	 * Builds the Bundle that message 2 reads in dispatchMessage, so the keys must match those read
	 * there.
	 */
	public static Bundle createTrackArguments(TrackViewModel newTrack, boolean autoSelect, String campaignId) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("model", newTrack);
		arguments.putBoolean("autoSelectPaymentOption", autoSelect);
		arguments.putString("campaignId", campaignId);
		return arguments;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The listener is attached here so that completions of the bulk insert in saveWalletItems
		// reach contentListener.
		contentOperations = new ContentResolverQueryHandler(getContentResolver());
		contentOperations.setListener(contentListener);
	}
	
	/**
	 * Listens for completed bulk inserts into the UserUniqueContentProvider
	 */
	private final ContentCallbackListener contentListener = new ContentCallbackListener() {

		@Override
		public void onDatabaseFull(int token, Object cookie) {
		}

		@Override
		public void onInsertComplete(int token, Object cookie, Uri uri) {
		}

		@Override
		public void onOperationComplete(int token, Object cookie, int result, Object extra) {
		}

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		}


		@Override
		public void onBulkInsertComplete(int token, Object cookie,
				int result) {
			// Token 1 is the token saveWalletItems passes to startBulkInsert, so only wallet
			// inserts are handled. Clients get message 9 only when the heavy-user check is true.
			if (1 == token) {
				AppLogger.debugRes(R.string.downloadService_bulkInsertItemsToDB);
				if (CheckHeavyUserIntentServiceV2.isHeavyUser()) {
					sendToClients(9, null);
				}
			}
		}

	};
	

		
	
	@Override
	public void dispatchMessage(Message msg) {
		// Message codes: 0 and 1 unregister and register msg.replyTo, 2 starts a purchase, 4 buys
		// a chosen option, 6 asks for the current state, 7 downloads the purchased tracks and then
		// resets, and 8 aborts. Any other code is ignored.
		switch (msg.what) {
		case 0:
			removeClient(msg.replyTo);
			break;
		case 1:
			addClient(msg.replyTo);
			break;
		case 2:
			Bundle data = msg.getData();
			startPurchase(data.<TrackViewModel>getParcelable("model"), data.getBoolean("autoSelectPaymentOption"), data.getString("campaignId"));
			break;
		case 4:
			selectPaymentOption(msg.getData().<PaymentOptionViewModel>getParcelable("selectedPaymentOption"));
			break;
		case 7:
			downloadPurchasedTracks();
			// Runs after the downloads are started because it clears walletItems and currentTrack.
			// Clients are then told the attempt ended with code 7.
			abortPurchase();
			break;
		case 6:
			sendStateUpdate();
			break;
		case 8:
			abortPurchase();
			break;
		default:
			break;
		}
	}


	@Override
	public void onSuccess(int statusCode, Bundle result, String apiCall) {
		if (TrackPaymentOptionsCallback.TAG.equals(apiCall)) {
			handlePaymentOptionsResult(statusCode, result);
		} else if (PurchaseCallback.TAG.equals(apiCall)) {
			handlePaymentResult(statusCode, result);
		} else
		if(RemainingCreditsCallback.TAG.equals(apiCall)) {
			onCreditsResult(statusCode, result);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Bundle result, String apiCall) {
		// A failed credits call still ends the purchase with its result; a socket timeout aborts
		// any other call that caused it; otherwise failures are routed like results.
		String exceptionType = result.getString("exceptionType");
		// The credits call is checked first, so even a timed-out credits request still sends the
		// purchase result and clears inProgress.
		if (RemainingCreditsCallback.TAG.equals(apiCall)) {
			onCreditsResult(statusCode, result);
		} else
		if("SocketTimeoutException".equals(exceptionType)) {
			abortPurchase();
		} else
		if (TrackPaymentOptionsCallback.TAG.equals(apiCall)) {
			handlePaymentOptionsResult(statusCode, result);
		} else if (PurchaseCallback.TAG.equals(apiCall)) {
			handlePaymentResult(statusCode, result);
		}
	}
	

	protected void onPaymentOptionsReceived(ArrayList<PaymentOptionViewModel> paymentOptions) {
		// The campaign id stored by startPurchase is attached to every option before any option is
		// sent or bought.
		synchronized (inProgress) {
			for (PaymentOptionViewModel paymentOptionData : paymentOptions) {
				paymentOptionData.setCampaignId(campaignId);
			}
				
			// Results that arrive after an abort or reset are ignored.
			if(inProgress && currentTrack != null) {
				// With a single option, it is bought directly only when its purchase type matches
				// the track's price type. Credit purchases and money purchases of albums or audio
				// books go through at once. A single-track money purchase goes through only with
				// autoSelect on and a single-track option. Example: a MONEY track, one MONEY
				// single-track option and autoSelect false, so the options go to clients as
				// message 3.
				if (paymentOptions.size() == 1) {
					PaymentOptionViewModel paymentOption = paymentOptions.get(0);
					final PriceType currentPriceType = currentTrack.getPrice().getPriceType();
					final PriceType boughtPriceType = paymentOption.getPurchaseTypeAsPriceType();

					if (boughtPriceType == null) {
						sendPaymentOptions(paymentOptions);
					} else if (boughtPriceType != currentPriceType) {
						sendPaymentOptions(paymentOptions);
					} else {
						if (boughtPriceType == PriceType.CREDIT) {
							//Credit Purchase
							selectPaymentOption(paymentOption);
						} else if (boughtPriceType == PriceType.MONEY) {
							//Money Purchase
							if (SingleType.ALBUM.equals(currentTrack.getSingleType()) || SingleType.AUDIO_BOOK.equals(currentTrack.getSingleType())) {
								//Album - Money Purchase
								selectPaymentOption(paymentOption);
							} else {
								//Single Track - Money Purchase
								if(autoSelectPaymentOption) {
									if(paymentOption.isSingleTrackPaymentOption()) {
										selectPaymentOption(paymentOption);
									} else {
										sendPaymentOptions(paymentOptions);	
									}
								} else {
									sendPaymentOptions(paymentOptions);		
								}
							}
						}
					}
				} else if (paymentOptions.size() > 1) {
					// With several options, albums and audio books always go to the client. For
					// single tracks with autoSelect on, the first single-track option in list
					// order is bought; if there is none, all options are shown.
					if (SingleType.ALBUM.equals(currentTrack.getSingleType()) || SingleType.AUDIO_BOOK.equals(currentTrack.getSingleType())) {
						//Album - Combination Purchase
						sendPaymentOptions(paymentOptions);
					} else {
						//Single Track - Combination Purchase
						if(autoSelectPaymentOption) {
							PaymentOptionViewModel paymentOptionToBuy = null;
							for(PaymentOptionViewModel paymentOptionData : paymentOptions) {
								if(paymentOptionData.isSingleTrackPaymentOption()) {
									paymentOptionToBuy = paymentOptionData;
									break;
								}
							}	
							
							if(paymentOptionToBuy != null) {
								selectPaymentOption(paymentOptionToBuy);
							} else {
								sendPaymentOptions(paymentOptions);	
							}
						} else {
							sendPaymentOptions(paymentOptions);		
						}
					}
				} else {
					// Nothing to buy with: the purchase ends as failed.
					resultCode = 1;
					sendPurchaseResult();
				}
			}
		
		}
		
	}
	
	private void handlePaymentOptionsResult(int statusCode,Bundle result) {
		// statusCode 0 is the error path: errorReason is mapped to a resultCode and the purchase
		// ends at once. For example, errorReason 1001 gives resultCode 10, and any unlisted reason
		// gives 1.
		if (statusCode == 0) {
			int errorReason = result.getInt("errorReason");
			switch (errorReason) {
			case 1:
				resultCode = 5;
				break;
			case 2:
				resultCode = 4;
				break;
			case 3:
				resultCode = 11;
				break;
			case 1001:
				resultCode = 10;
				break;
			case 1004:
				resultCode = 9;
				break;
			default:
				resultCode = 1;
			}
			sendPurchaseResult();
		} else {
			// Otherwise info decides what happens. Info 1 carries options to choose from. Info 2
			// carries wallet items and ends the purchase as complete.
			int resultCodeFromStatus = result.getInt("info");
			switch (resultCodeFromStatus) {
			case 1:
				ArrayList<PaymentOptionViewModel> paymentOptions = result.getParcelableArrayList("paymentOptions");
				onPaymentOptionsReceived(paymentOptions);
				break;
			case 2:
				walletItems = result.getParcelableArrayList("walletItems");
				onWalletItemsReceived();
				break;
			default:
				// An unknown info value is only logged, so the purchase stays in progress until it
				// is aborted.
				AppLogger.warnFormatted(R.string.purchaseService_paymentOptionsResultInfoNotImplemented, resultCodeFromStatus, TrackPaymentOptionsCallback.TAG);
				break;
			}
		}
	}

	/**
	 * Unlike the options handler, this method does not end the purchase itself. It records the
	 * outcome, and notifyPurchaseUpdate then loads the credits; onCreditsResult sends the state
	 * and clears inProgress.
	 */
	private void handlePaymentResult(int statusCode,Bundle result) {
		if (statusCode == 0) {
			int errorReason = result.getInt("errorReason");
			switch (errorReason) {
			case 1:
				resultCode = 3;
				break;
			case 2:
				resultCode = 4;
				break;
			case 3:
				resultCode = 6;
				break;
			case 1005:
				resultCode = 8;
				break;
			default:
				resultCode = 1;
			}
		} else if (statusCode == -1) {
			int resultCodeFromStatus = result.getInt("info");
			walletItems = result
					.getParcelableArrayList("walletItems");
			purchaseComplete = true;
			
			switch (resultCodeFromStatus) {
			case 1:
				resultCode = 1;
				persistWalletItems();
				break;
			case 2:
				resultCode = 2;
				persistWalletItems();
				break;
			default:
				AppLogger.warnFormatted(R.string.purchaseService_paymentResultInfoNotImplemented, resultCodeFromStatus, PurchaseCallback.TAG);
			}
		}
		
		notifyPurchaseUpdate();
	}

	private void notifyPurchaseUpdate() {
		// The service is the listener, so the credits response returns through onSuccess or
		// onFailure to onCreditsResult.
		purchaseNotifier.loadRemainingCredits(this);
	}

	/**
	 * Starts a purchase by loading the payment options of the given track,
	 * unless a purchase is already in progress.
	 */
	private void startPurchase(TrackViewModel track, boolean autoSelectPaymentOption, String campaignId) {
		synchronized (inProgress) {
			// A start request while a purchase is running is dropped. Clients can send message 6
			// to see which track is being bought.
			if (!inProgress) {
				// resetState also clears autoSelectPaymentOption, so the new values are assigned
				// after the reset.
				resetState();
				inProgress = true;
				currentTrack = track;
				this.autoSelectPaymentOption = autoSelectPaymentOption;
				this.campaignId = campaignId;
				paymentManager.loadTrackPurchaseOptions(currentTrack,
						PurchaseService.this);
			}
		}
	}

	
	
	/**
	 * Reached when the options call returns wallet items instead of options. The result is sent to
	 * clients before the items are stored.
	 */
	private void onWalletItemsReceived() {
		synchronized (inProgress) {
			if (inProgress) {
				purchaseComplete = true;
				resultCode = 2;
				sendPurchaseResult();
				persistWalletItems();
			}
		}
	}
	
	private void persistWalletItems() {
		// Both steps read walletItems, which each caller sets from the result before calling.
		queueDownloadedTracks();
		saveWalletItems();
	}
	
	/**
	 * Prompt the download service to begin downloading all songs that have been
	 * purchased.
	 */
	private void downloadPurchasedTracks() {
		// Tracks and audio book chapters get one download request each. Albums and audio books get
		// one request per contained article. Other item types are skipped.
		if (walletItems!=null) {
			for (WalletItemDTO walletItem : walletItems) {
				if (WalletItemType.TRACK.equals(walletItem.getWalletItemType()) || WalletItemType.AUDIO_BOOK_CHAPTER.equals(walletItem.getWalletItemType())) {
					TrackViewModel tracksToBeDownloaded = walletItem
							.toTrackViewModel();
					
					// Each track is a separate start request to DownloadService, carrying the
					// model and the same state value.
					Intent i = new Intent(PurchaseService.this, DownloadService.class);
					i.putExtra("model", tracksToBeDownloaded);
					i.putExtra("donwloadTrackState", 401);
					startService(i);
				} else if (WalletItemType.ALBUM.equals(walletItem.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(walletItem.getWalletItemType())) {
					List<WalletItemDTO> album = walletItem
							.getCollectionArticles();
					for (WalletItemDTO track : album) {
						TrackViewModel tracksToBeDownloaded = track
								.toTrackViewModel();
						
						Intent i = new Intent(PurchaseService.this, DownloadService.class);
						i.putExtra("model", tracksToBeDownloaded);
						i.putExtra("donwloadTrackState", 401);
						startService(i);
					}
				}
	
			}
		}
	}
	
	private void queueDownloadedTracks() {
		DownloadedTracksCache tracksCache = MmmsApplication.getInstance()
				.getDownloadedTracksCache();

		ArrayList<DownloadedTracksModel> tracks = new ArrayList<DownloadedTracksModel>();
		
		// Top-level items, and for albums and audio books each collection article, become cache
		// entries with status NEW. For collection articles, artist, title, thumbnail and duration
		// are taken from the parent item.
		for (WalletItemDTO track : walletItems) {
			tracks.add(new DownloadedTracksModel(track.getArticleId(), track.getId(), track.getCollectionId(), DownloadStatus.NEW, null, track.getRemainingLicenses(), track.getArtistName(), track.getArticleTitle(), track.getThumbnailUrl(), track.getDuration(), track.getHasUnlimitedLicense()));
			// Adding all tracks of an album or audio book to the cache as well.
			if (track.getWalletItemType()!=null) {
				if ((WalletItemType.ALBUM.equals(track.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(track.getWalletItemType())) && track.getCollectionArticles()!=null) {
					List<WalletItemDTO> albumWalletItems = track.getCollectionArticles();
					
					for (WalletItemDTO albumWalletItem : albumWalletItems) {
						tracks.add(new DownloadedTracksModel(albumWalletItem.getArticleId(), albumWalletItem.getId(), albumWalletItem.getCollectionId(), DownloadStatus.NEW, null, albumWalletItem.getRemainingLicenses(), track.getArtistName(), track.getArticleTitle(), track.getThumbnailUrl(), track.getDuration(), albumWalletItem.getHasUnlimitedLicense()));
					}
				}
			}
		}
		

		// The whole list is handed to the cache in a single call.
		tracksCache.putAllTracks(tracks, false);

	
		
		
	}
	

	/**
	 * Select a payment option that we want to use in our purchase
	 * 
	 * @param paymentOption
	 *            The payment option that has been selected
	 */
	private void selectPaymentOption(PaymentOptionViewModel paymentOption) {
		synchronized (inProgress) {
			// Ignored once the purchase has been reset or aborted, so a late option choice from a
			// client has no effect.
			if (inProgress && currentTrack != null) {
				paymentManager.purchaseTrack(paymentOption, currentTrack,
						PurchaseService.this);
			}
		}
	}
	
	/**
	 * Sends the received payment options to all clients
	 * @param paymentOptions the received payment options
	 */
	private void sendPaymentOptions(ArrayList<PaymentOptionViewModel> paymentOptions) {
		Bundle b = new Bundle();
		// Message 3 carries the current track with the options so the client knows which article
		// they belong to.
		b.putParcelable("article", currentTrack);
		b.putParcelableArrayList("receivedPaymentOptions",
				paymentOptions);
		sendToClients(3, b);
	}

	/**
	 * Send the current purchase state to the clients
	 * @param successful This is true if the purchase is completed
	 * @param resultCode The result code for this purchase attempt
	 */
	private void sendPurchaseState(boolean successful,
			int resultCode) {
		Bundle b = new Bundle();
		boolean isTrack = false;
		// currentTrack is null after abortPurchase, so abort messages carry no article and have
		// isTrack set to false.
		if (currentTrack != null) {
			isTrack = SingleType.TRACK.equals(currentTrack.getSingleType());
			b.putParcelable("article", currentTrack);
			
		}
		b.putBoolean("state", successful);
		b.putInt("flag", resultCode);
		b.putBoolean("isTrack", isTrack);

		sendToClients(5, b);

	}
	
	private void sendPurchaseResult() {
		// Sends the recorded completion flag and resultCode, then frees the service for the next
		// startPurchase.
		sendPurchaseState(purchaseComplete, resultCode);
		setInProgress(false);
	}

	/**
	 * Send an update to the client as to the current state of the service
	 */
	private void sendStateUpdate() {
		Bundle b = new Bundle();
		// The track and the flag are read together under the lock, and the message is sent outside
		// it.
		synchronized(inProgress) {
			if (currentTrack != null) {
				b.putParcelable("model", currentTrack);
			}
			b.putBoolean("inProgress", inProgress);
		}
		sendToClients(6,b);
	}
	
	private void abortPurchase() {
		// State is reset before sending, so the abort message carries no article. Code 7 marks the
		// abort.
		resetState();
		sendPurchaseState(false,7);
		setInProgress(false);
	}

	/**
	 * Reset the state of the service ready for a new attempt at purchase
	 */
	private void resetState() {
		currentTrack = null;
		walletItems = null;
		purchaseComplete = false;
		resultCode = 0;

		autoSelectPaymentOption = false;
	}

	private void setInProgress(boolean newInProgress) {
		synchronized(inProgress) {
			inProgress = newInProgress;
		}
	}

	public static Bundle createPaymentOptionArguments(PaymentOptionViewModel paymentOption) {
		Bundle arguments = new Bundle();
		arguments.putParcelable("selectedPaymentOption", paymentOption);
		return arguments;
	}
	
	/**
	 * Handle the result of the credit API callback
	 * @param statusCode The status code of the result
	 * @param bundle The additional result data
	 */
	private void onCreditsResult(int statusCode,Bundle bundle) {
		if(statusCode == -1) {
			// -2 marks a missing key, so an absent value never overwrites the stored status.
			int remainingCredits = bundle.getInt("remainingCredits",-2);
			if (remainingCredits != -2) {
				MmmsApplication.getInstance().setLastPushStatus(remainingCredits);
			}
			
		}
		// The purchase result is sent whatever the credits outcome, which completes the flow begun
		// in handlePaymentResult.
		sendPurchaseResult();
	}
	
	private void saveWalletItems() {
		// Uses the same expansion as queueDownloadedTracks, but here each collection article keeps
		// its own artist, title, thumbnail and duration.
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		
		for (WalletItemDTO track : walletItems) {
			ContentValues cv = new ContentValues();
			cv.put("_id", track.getId());
			cv.put("articleId", track.getArticleId());
			cv.put("artist", track.getArtistName());
			cv.put("state", DownloadStatus.NEW.toString());
			cv.put("title", track.getArticleTitle());
			cv.put("duration", track.getDuration());
			cv.put("numberOfTracks", track.getNumberOfTracks());
			cv.put("thumbnailUrl", track.getThumbnailUrl());
			cv.put("type", track.getWalletItemType().toString());
			cv.put("remainingLicenses", track.getRemainingLicenses());
			cv.put("purchaseDate", track.getPurchaseDate());
			cv.put("trackNumber", track.getTrackNumber());
			cv.put("albumArtist", track.getAlbumArtist());
			cv.put("albumTitle", track.getAlbumTitle());
			cv.put("priceString", track.getPriceString());
			cv.put("collectionId", track.getCollectionId());
			cv.put("hasUnlimitedLicense",track.getHasUnlimitedLicense());
			rows.add(cv);
			if (track.getWalletItemType()!=null) {
				if ((WalletItemType.ALBUM.equals(track.getWalletItemType()) || WalletItemType.AUDIO_BOOK.equals(track.getWalletItemType())) && track.getCollectionArticles()!=null) {
					List<WalletItemDTO> albumWalletItems = track.getCollectionArticles();
					
					for (WalletItemDTO albumWalletItem : albumWalletItems) {
						cv = new ContentValues();
						cv.put("_id", albumWalletItem.getId());
						cv.put("articleId", albumWalletItem.getArticleId());
						cv.put("artist", albumWalletItem.getArtistName());
						cv.put("state", DownloadStatus.NEW.toString());
						cv.put("title", albumWalletItem.getArticleTitle());
						cv.put("duration", albumWalletItem.getDuration());
						cv.put("numberOfTracks", albumWalletItem.getNumberOfTracks());
						cv.put("thumbnailUrl", albumWalletItem.getThumbnailUrl());
						cv.put("type", albumWalletItem.getWalletItemType().toString());
						cv.put("remainingLicenses", albumWalletItem.getRemainingLicenses());
						cv.put("purchaseDate", albumWalletItem.getPurchaseDate());
						cv.put("trackNumber", albumWalletItem.getTrackNumber());
						cv.put("albumArtist", albumWalletItem.getAlbumArtist());
						cv.put("albumTitle", albumWalletItem.getAlbumTitle());
						cv.put("priceString", albumWalletItem.getPriceString());
						cv.put("collectionId", albumWalletItem.getCollectionId());
						cv.put("hasUnlimitedLicense",albumWalletItem.getHasUnlimitedLicense());
						rows.add(cv);
					}
					
				}
			}
			
		}
		
		// Token 1 lets contentListener.onBulkInsertComplete recognise this insert when its
		// completion is reported.
		contentOperations.startBulkInsert(PurchaseService.this, 1, null, UserUniqueContentProvider.DOWNLOAD_TRACKS_URI, rows.toArray(new ContentValues[rows.size()]));
		
	}
	
	
}
