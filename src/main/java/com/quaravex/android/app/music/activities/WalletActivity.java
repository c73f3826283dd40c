/*
 * Shows the wallet in one of two layouts chosen by AppConstants.WALLET_HIERARCHICAL. In flat mode
 * a CursorLoader over UserUniqueContentProvider feeds WalletCursorAdapter, and a ContentObserver
 * registered in onCreate restarts that loader whenever provider rows change. A row click or the
 * download-all query goes through handleItemAction, which picks download, cancel or play from the
 * row's state and local file and sends message codes to the bound service. In hierarchical mode a
 * ViewPager with custom tabs is built, PurchaseService is bound instead, and service messages go
 * to the base class. Server wallet results restart the loader, and ad results fill the top and
 * bottom web views.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import app.config.constants.AppConstants;
import app.credential.CredentialStore;
import app.cache.database.tables.DownloadStatus;
import app.music.adapters.MediaTabsAdapter;
import app.network.callback.AdsCallback;
import app.network.callback.WalletCallback;
import app.log.AppLogger;
import app.util.media.MediaHelper;
import app.util.text.TextUtil;

import com.google.android.material.tabs.TabLayout;
import com.quaravex.android.app.music.asynctasks.CleanupTrackDownloadedStateTask;
import com.quaravex.android.app.music.adapters.recycler.adapters.wallet.WalletCursorAdapter;
import com.quaravex.android.app.music.database.contentprovider.ContentCallbacks;
import com.quaravex.android.app.music.database.contentprovider.ContentQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.ContentResolverQueryHandler;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.AdsItemDTO;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.services.DownloadService;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontButton;
import com.quaravex.android.app.music.views.CustomFontCheckBox;
import com.quaravex.android.app.music.views.CustomFontTextView;
import com.quaravex.android.app.music.views.EmptyRecyclerView;

import de.o2.android.app.music.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the user's purchases, either as a flat cursor list or, when
 * AppConstants.WALLET_HIERARCHICAL is set, as a tabbed pager.
 */
public class WalletActivity extends AbstractActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ContentCallbacks.ContentCallbackListener {

    /**
     * Flat-mode views; walletList, downloadAllButton, loadingProgressBar, walletAdapter, emptyView
     * and checkNotDownloadedButton are assigned only when WALLET_HIERARCHICAL is false and stay
     * null otherwise.
     */
    private EmptyRecyclerView walletList;
    private CustomFontButton downloadAllButton;
    private ProgressBar loadingProgressBar;
    /**
     * False for the first onResume that asks the server for wallet items, then set to true, so
     * later resumes pass true to loadAllWalletItems.
     */
    private boolean refreshPending = false;
    private WalletCursorAdapter walletAdapter;
    /**
     * Taken from the "onBackExit" intent extra; it hides download-all, switches to the offline
     * menu and makes onResume read only local data.
     */
    private boolean onBackExit;
    private CustomFontTextView purchaseByTextView;
    private CustomFontTextView msisdnTextView;
    private CustomFontTextView emptyView;
    private CustomFontCheckBox checkNotDownloadedButton;
    /**
     * Async query handler used only by download-all; its results come back to onQueryComplete
     * because this activity is set as its listener.
     */
    private ContentQueryHandler purchaseLoader;
    /**
     * Ad web views exist only in hierarchical mode, so in flat mode handleAdsResult hands loadHtml
     * null views.
     */
    private WebView topAdsWebView;
    private WebView bottomAdsWebView;
    private TabLayout tabLayout;

    /**
     * Built while fields initialise, using the base class's message handler, so onChange runs on
     * that handler's thread. It is registered in onCreate and unregistered in onDestroy.
     */
    private final ContentObserver contentObserver = new ContentObserver(getMessageHandler()) {

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument overload, which never calls back into this one, so both
            // entry points end in a single loader restart.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            restartWalletLoader();
        }
    };

    private void loadWalletItems() {
        // Asks for the wallet from the server; the answer comes back to onSuccess with
        // WalletCallback.TAG and then restarts the local loader.
        userHelper.loadAllWalletItems(this, refreshPending);
    }

    private boolean isNotDownloadedChecked() {
        // Reads a view that is assigned only in flat mode.
        return checkNotDownloadedButton.isChecked();
    }

    /**
     * Chooses the loader by the checkbox: WALLET_LOADER_NEW drops rows already in DONE state. Does
     * nothing in hierarchical mode, where checkNotDownloadedButton is never set. The loader is
     * restarted, as its cursor misses a change made while it is being read.
     */
    private void restartWalletLoader() {
        if (!AppConstants.WALLET_HIERARCHICAL) {
            if (isNotDownloadedChecked()) {
                // The other loader id is destroyed first, so only one loader ever feeds
                // walletAdapter.
                getSupportLoaderManager().destroyLoader(WALLET_LOADER);
                getSupportLoaderManager().restartLoader(WALLET_LOADER_NEW, null, this);
            } else {
                getSupportLoaderManager().destroyLoader(WALLET_LOADER_NEW);
                getSupportLoaderManager().restartLoader(WALLET_LOADER, null, this);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setUpHomeButton() {
        // Reads the same extra as the onBackExit field, which onCreate sets later; when it is true
        // the up arrow is neither shown nor enabled.
        boolean onBackExit = getIntent().getBooleanExtra("onBackExit", false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!onBackExit);
        getSupportActionBar().setHomeButtonEnabled(!onBackExit);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);

        showToolbar();

        setUpHomeButton();

        Intent intent = getIntent();
        onBackExit = intent.getBooleanExtra("onBackExit", false);
        // Hierarchical mode hides the flat layout and shows the pager layout; the tabs come from
        // MediaTabsAdapter instead of the local cursor.
        if (AppConstants.WALLET_HIERARCHICAL) {
            topAdsWebView = (WebView) findViewById(R.id.ads_top_webView);
            bottomAdsWebView = (WebView) findViewById(R.id.ads_bottom_webView);

            showPromotionIfNeeded();
            RelativeLayout flatWalletLayout = (RelativeLayout) findViewById(R.id.flatWallet);
            RelativeLayout pagerWalletLayout = (RelativeLayout) findViewById(R.id.hierarchicalWallet);
            flatWalletLayout.setVisibility(View.GONE);
            pagerWalletLayout.setVisibility(View.VISIBLE);
            msisdnTextView = (CustomFontTextView) findViewById(R.id.msisdnTextView);
            // The stored MSISDN, or an empty string when none is stored, is formatted into the
            // purchases_by text.
            String msisdn = CredentialStore.getMsisdn(this, "");
            msisdnTextView.setText(getResources().getString(R.string.purchases_by, msisdn));
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            MediaTabsAdapter adapter = new MediaTabsAdapter(getSupportFragmentManager(), this, !onBackExit);
            // With a limit of count minus one every page stays alive from any position; for 3 tabs
            // the limit is 2, so from tab 0 both tabs 1 and 2 are kept.
            viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
            viewPager.setAdapter(adapter);
            tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Custom views are set after setupWithViewPager, because that call rebuilds the tabs
            // from the adapter and would drop views set earlier.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(adapter.createTabView(i));
            }
            adapter.attachTabLayout(tabLayout);
            sendMessage(6, null);

        } else {
            purchaseByTextView = (CustomFontTextView) findViewById(R.id.purchaseByTextView);
            String msisdn = CredentialStore.getMsisdn(this, "");
            purchaseByTextView.setText(getResources().getString(R.string.purchases_by, msisdn));
            downloadAllButton = (CustomFontButton) findViewById(R.id.downloadAllButton);
            downloadAllButton.setVisibility(onBackExit ? View.GONE : View.VISIBLE);
            downloadAllButton.setTextViewLetterSpacing(-2.0f);

            checkNotDownloadedButton = (CustomFontCheckBox) findViewById(R.id.checkBox1);

            walletList = (EmptyRecyclerView) findViewById(R.id.list);
            loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
            emptyView = (CustomFontTextView) findViewById(android.R.id.empty);
            walletList.setLayoutManager(new LinearLayoutManager(this));
            walletList.setEmptyView(emptyView);
            // Starts with no cursor; onLoadFinished supplies it.
            walletAdapter = new WalletCursorAdapter(this, null);
            walletAdapter.setOnItemClickListener(this);
            walletList.setAdapter(walletAdapter);
        }

        // Created in both modes, but only onDownloadAllClicked starts queries on it.
        purchaseLoader = new ContentResolverQueryHandler(getContentResolver());
        purchaseLoader.setListener(this);

        enableHomeButton();

        // The second argument set to true means changes to any URI below CONTENT_URI also notify
        // the observer.
        getContentResolver().registerContentObserver(UserUniqueContentProvider.CONTENT_URI, true, contentObserver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Offline mode gets its own menu instead of the base class's; returning true shows the
        // menu in both cases.
        if (onBackExit) {
            getMenuInflater().inflate(R.menu.wallet_offline, menu);
        } else {
            super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no loader restart is triggered on an activity
        // being torn down.
        getContentResolver().unregisterContentObserver(contentObserver);

        super.onDestroy();
    }

    public void onDownloadAllClicked(View view) {
        // Token 1 is the case onQueryComplete handles, and the projection holds the columns
        // processCursorItems reads. Rows with no licences left or a download already running are
        // skipped, newest purchase first.
        purchaseLoader.startQuery(this, 1, null, UserUniqueContentProvider.CONTENT_URI,
                new String[]{"_id", "state", "localfileUri"},
                "remainingLicenses <> 0 AND state <> ?",
                new String[]{DownloadStatus.IN_PROGRESS.toString()},
                "purchaseDate DESC");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Credits and search are hidden while the navigation drawer is open; in offline mode they
        // are left alone, since that mode inflates its own menu instead of the base class's.
        if (drawerReady) {
            boolean drawerOpen = isNavigationViewOpen();
            if (!onBackExit) {
                MenuItem creditsMenuItem = menu.findItem(R.id.action_credits);
                creditsMenuItem.setVisible(!drawerOpen);
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                searchMenuItem.setVisible(!drawerOpen);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each mode binds a different service; hierarchical mode sends message 6 at once if a
        // binding already exists.
        if (AppConstants.WALLET_HIERARCHICAL) {
            bindToService(PurchaseService.class);
            if (bound) {
                sendMessage(6, null);
            }
        } else {
            bindToService(DownloadService.class);
        }

        // Offline, unbound or relogin state shows only local rows through the loader, which in
        // hierarchical mode does nothing. Otherwise the server is asked first, and its callback
        // restarts the loader.
        if (onBackExit || (!bound || reloginState)) {
            restartWalletLoader();
        } else {
            loadWalletItems();
            refreshPending = true;
        }

        // The empty text is hidden on each resume until onLoadFinished finds no rows; emptyView is
        // null in hierarchical mode.
        if (emptyView != null) {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    public void onShowOnlyNotDownloadedTracksClicked(View view) {
        // The cleanup task runs only when the filter is switched on; the loader is restarted
        // whether it was switched on or off.
        if (isNotDownloadedChecked()) {
            CleanupTrackDownloadedStateTask task = new CleanupTrackDownloadedStateTask(this);
            task.execute();
        }
        restartWalletLoader();
    }

    @Override
    public void onFailure(int requestCode, Bundle result, String callbackTag) {
        // Ad failures are dropped here, so the base class's failure handling runs only for other
        // callbacks.
        if (AdsCallback.TAG.equals(callbackTag))
            return;
        super.onFailure(requestCode, result, callbackTag);
    }

    @Override
    protected void handleServiceMessage(Message msg) {
        // In flat mode the message data carries "_id" and "progress", which are handed to the
        // adapter before the list is redrawn; a null message is ignored.
        if (AppConstants.WALLET_HIERARCHICAL) {
            super.handleServiceMessage(msg);
        } else {
            if (msg != null) {
                Bundle data = msg.getData();
                long articleId = data.getLong("_id");
                int progress = data.getInt("progress");
                walletAdapter.onItemUpdated(articleId, progress);
                walletAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showPromotionIfNeeded() { /* Do nothing */
    }

    private void openAlbumDetails(long entityId, boolean isAudioBook) {
        Intent intent = AlbumDetailsActivity.createAudioBookChapterIntent(this, entityId, isAudioBook);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id logs a warning and returns null.
        Loader<Cursor> result = null;
        switch (id) {
            case WALLET_LOADER: {
                String selection = null;
                String[] selectionArgs = null;
                String sortOrder = "purchaseDate DESC";
                result = new CursorLoader(this, UserUniqueContentProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                break;
            }
            case WALLET_LOADER_NEW: {
                // Rows whose state is DONE are left out; both loaders list the newest purchase
                // first.
                String selection = "state <> ?";
                String[] selectionArgs = new String[]{DownloadStatus.DONE.toString()};
                String sortOrder = "purchaseDate DESC";
                result = new CursorLoader(this, UserUniqueContentProvider.CONTENT_URI, null, selection, selectionArgs, sortOrder);
                break;
            }
            default: {
                AppLogger.warnFormatted(R.string.walletActivity_createLoaderNotImplemented, id);
            }

        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns its cursors and closes them itself, so the old one is only swapped out;
        // changeCursor would close it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            walletAdapter.swapCursor(data);
        } else {
            walletAdapter.changeCursor(data);
        }

        // Shows the empty text only when the new cursor has no rows; onResume hides it again.
        if (walletAdapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // Invisible rather than gone, so the list layout keeps its space.
        loadingProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            walletAdapter.swapCursor(null);
        } else {
            walletAdapter.changeCursor(null);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "Account";
    }

    @Override
    public String getAnalyticsCategory() {
        return "Wallet";
    }

    protected void refreshContent() {
    }

    private void processCursorItems(Cursor cursor) {
        // Rows are read from the cursor's current position onward; onQueryComplete closes the
        // cursor afterwards.
        while (cursor.moveToNext()) {
            long articleId = cursor.getLong(cursor.getColumnIndex("_id"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            String localFileUri = cursor.getString(cursor.getColumnIndex("localfileUri"));
            // The mask allows downloads only, so a row whose chosen action is play or cancel sends
            // nothing.
            handleItemAction(articleId, localFileUri, state,
                    ACTION_DOWNLOAD);
        }
    }

    /**
     * Picks one action from the state and file. NEW gives download and IN_PROGRESS gives cancel.
     * DONE gives play if the file exists and download if not. FAILED or a missing file gives
     * download, any other state with an existing file gives no action, and an empty file URI gives
     * download.
     */
    private void handleItemAction(long articleId, String localFileUri, String state, int actionMask) {
        int action;
        if (DownloadStatus.NEW.matches(state)) {
            action = ACTION_DOWNLOAD;
        } else if (DownloadStatus.IN_PROGRESS.matches(state)) {
            action = ACTION_CANCEL;
        } else if (!TextUtil.isEmpty(localFileUri)) {
            File localFile = new File(localFileUri);
            if (DownloadStatus.DONE.matches(state)) {
                if (localFile.exists()) {
                    action = ACTION_PLAY;
                } else {
                    action = ACTION_DOWNLOAD;
                }
            } else if (DownloadStatus.FAILED.matches(state) || !localFile.exists()) {
                action = ACTION_DOWNLOAD;
            } else {
                action = ACTION_NO_ACTION;
            }
        } else {
            action = ACTION_DOWNLOAD;
        }
        // The action runs only if its bit is in actionMask; for example download-all passes 1, and
        // a DONE row with its file present gives 4, and 1 & 4 is 0, so nothing happens.
        if ((actionMask & action) != 0) {
            switch (action) {
                case ACTION_DOWNLOAD: {
                    sendStartDownload(articleId);
                    break;
                }
                case ACTION_PLAY: {
                    MediaHelper.playAudioFile(this, localFileUri);
                    break;
                }
                case ACTION_CANCEL: {
                    sendCancelDownload(articleId);
                    break;
                }
            }
        }
    }

    private void sendCancelDownload(long articleId) {
        // Code 3 with the boxed article id goes through the base class's message channel; code 2
        // is used for starting.
        sendMessageObject(3, Long.valueOf(articleId));
    }

    private void sendStartDownload(long articleId) {
        sendMessageObject(2, Long.valueOf(articleId));
    }

    private void openAlbumDetailsForPurchase(long entityId, boolean isAudioBook) {
        Intent intent = AlbumDetailsActivity.createAlbumIntent(this, entityId, isAudioBook);
        startActivity(intent);
    }

    @Override
    public void onBulkInsertComplete(int token, Object cookie, int result) {
    }

    @Override
    public void onOperationComplete(int token, Object cookie, int result, Object data) {
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor is ignored; otherwise it is closed in finally even if processing throws,
        // and tokens other than 1 are only closed.
        if (null != cursor) {
            try {
                switch (token) {
                    case 1:
                        processCursorItems(cursor);
                        break;
                    default:
                        break;
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public void onDatabaseFull(int token, Object cookie) {
    }

    @Override
    public void onInsertComplete(int token, Object cookie, Uri uri) {
    }

    @Override
    public void onClick(View view) {
        // Only an Integer tag is read as an adapter position; views with any other tag are
        // ignored.
        if (!(view.getTag() instanceof Integer))
            return;

        int position = (Integer) view.getTag();

        Cursor itemCursor = (Cursor) walletAdapter.getItem(position);

        // A null or already closed cursor means the row data is gone, so the click is dropped.
        if (null == itemCursor || itemCursor.isClosed())
            return;

        int remainingLicences = itemCursor.getInt(itemCursor.getColumnIndex("remainingLicenses"));
        // Without remaining licences the article has to be bought again
        if (remainingLicences == 0) {
            // The type picks the screen. ALBUM and AUDIO_BOOK open the album intent, while
            // AUDIO_BOOK_CHAPTER and TRACK open the chapter intent; other types do nothing. The id
            // comes from the articleId column, not _id.
            String type = itemCursor.getString(itemCursor.getColumnIndex("type"));
            long articleId = itemCursor.getLong(itemCursor.getColumnIndex("articleId"));
            if (SingleType.ALBUM.equalsName(type)) {
                openAlbumDetailsForPurchase(articleId, false);
            } else if (SingleType.AUDIO_BOOK.equalsName(type)) {
                openAlbumDetailsForPurchase(articleId, true);
            } else if (SingleType.AUDIO_BOOK_CHAPTER.equalsName(type)) {
                openAlbumDetails(articleId, true);
            } else if (SingleType.TRACK.equalsName(type)) {
                openAlbumDetails(articleId, false);
            }
        } else {
            // Rows with licences left use _id, the same id the download-all path sends.
            long articleId = itemCursor.getLong(itemCursor.getColumnIndex("_id"));
            String localfileUri = itemCursor.getString(itemCursor.getColumnIndex("localfileUri"));
            String state = itemCursor.getString(itemCursor.getColumnIndex("state"));
            // All three action bits are allowed, so whatever action handleItemAction chooses is
            // carried out.
            handleItemAction(articleId, localfileUri, state, ACTION_PLAY | ACTION_DOWNLOAD | ACTION_CANCEL);
        }
    }

    @Override
    public void onSuccess(int requestCode, Bundle result, String callbackTag) {
        super.onSuccess(requestCode, result, callbackTag);
        // The base class handles the result first; a wallet result then reloads local rows and an
        // ad result fills the web views.
        if (WalletCallback.TAG.equals(callbackTag)) {
            handleWalletResult(requestCode, result);
        } else if (AdsCallback.TAG.equals(callbackTag)) {
            handleAdsResult(requestCode, result);
        }
    }

    private void handleAdsResult(int requestCode, Bundle result) {
        // Only RESULT_OK is used. Items with no position or no HTML are skipped, and a later item
        // for the same position loads over the earlier one.
        if (requestCode == RESULT_OK) {
            ArrayList<AdsItemDTO> adsItems = result.getParcelableArrayList("adsItems");
            if (adsItems != null && !adsItems.isEmpty()) {
                for (AdsItemDTO adsItem : adsItems) {
                    if (adsItem.getPosition() != null && adsItem.getAdHtmlStructure() != null) {
                        switch (adsItem.getPosition()) {
                            case TOP:
                                loadHtml(topAdsWebView, adsItem.getAdHtmlStructure());
                                break;
                            case BOTTOM:
                                loadHtml(bottomAdsWebView, adsItem.getAdHtmlStructure());
                                break;
                        }
                    }
                }
            }
        }
    }

    private void handleWalletResult(int requestCode, Bundle result) {
        // Both arguments are ignored; any successful wallet callback just reloads the local rows.
        restartWalletLoader();
    }

    /**
     * Action values are distinct bits, so they combine into masks such as 1 | 2 | 4 = 7;
     * ACTION_NO_ACTION is 0 and never matches a mask.
     */
    private static final int ACTION_NO_ACTION = 0;
    private static final int ACTION_DOWNLOAD = 1;
    private static final int ACTION_CANCEL = 2;
    private static final int ACTION_PLAY = 4;

    /**
     * Loader ids: 0 lists all purchases and 1 leaves out rows in DONE state.
     */
    private static final int WALLET_LOADER = 0;
    private static final int WALLET_LOADER_NEW = 1;
}
