/*
 * Base activity shared by the app's screens. It wires each screen to the network presenters, to a
 * bound background service and to app-wide local broadcasts. onCreate may redirect to the
 * permission screen; otherwise it registers receivers and starts the promotion, subscription and
 * analytics requests. Presenter results come back through onSuccess and onFailure and are
 * dispatched by callback tag. Service traffic uses Messengers: every outgoing message carries
 * replyMessenger, and replies reach handleServiceMessage on the main thread only while the
 * activity is resumed. Subclasses call initDrawer to get the navigation drawer, and this class
 * also builds the credits and search options menu and runs the purchase, voucher and
 * promotion-popup dialogs.
 */
package com.quaravex.android.app.music.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.config.constants.AppConstants;
import app.credential.CredentialStore;
import app.network.callback.PackageCancelCallback;
import app.network.callback.PreListeningUrlCallback;
import app.network.callback.PurchaseStatusCallback;
import app.network.callback.RedeemVoucherCallback;
import app.network.callback.RemainingCreditsCallback;
import app.network.callback.ResultListener;
import app.network.callback.SubscriptionsCallback;
import app.network.callback.TextualContentCallback;
import app.music.presenters.ConfigService;
import app.music.presenters.MusicService;
import app.music.presenters.PageService;
import app.music.presenters.PurchasePresenter;
import app.music.presenters.TrackService;
import app.music.presenters.WalletPresenter;
import app.music.adapters.NavigationDrawerAdapter;
import app.common.PreListeningPlayer;
import app.common.SearchViewStyler;
import app.common.StringUtils;
import app.util.connectivity.ConnectivityUtil;
import app.ui.dialog.DialogUtil;
import app.log.AppLogger;
import app.tracking.AnalyticsTracker;

import com.google.android.material.navigation.NavigationView;
import com.quaravex.android.app.music.application.MmmsApplication;
import com.quaravex.android.app.music.asynctasks.SendAppInfoTask;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentService;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentServiceV2;
import com.quaravex.android.app.music.communication.services.ServiceResultReceiver;
import com.quaravex.android.app.music.fragments.AlbumDownloadDialogFragment;
import com.quaravex.android.app.music.fragments.PackagePurchaseDialogFragment;
import com.quaravex.android.app.music.fragments.PaymentOptionsDialogFragment;
import com.quaravex.android.app.music.fragments.PromotionPopupFragment;
import com.quaravex.android.app.music.fragments.RateAppPopupFragment;
import com.quaravex.android.app.music.fragments.RedeemVoucherFragment;
import com.quaravex.android.app.music.fragments.TeaserPopupFragment;
import com.quaravex.android.app.music.fragments.TextualContentFragment;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel;
import com.quaravex.android.app.music.models.view.NavigationDrawerMenuItemViewModel.DrawerItemContentType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.PaymentOptionViewModel;
import com.quaravex.android.app.music.models.view.PriceType;
import com.quaravex.android.app.music.models.view.PromotionPopupViewModel;
import com.quaravex.android.app.music.models.view.SingleType;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.models.view.TeaserPopupItemViewModel;
import com.quaravex.android.app.music.models.view.TextualContentViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.PurchaseService;
import com.quaravex.android.app.music.views.CustomFontTextView;

import de.o2.android.app.music.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getAnalyticsName and getAnalyticsCategory, which startUp reports from
 * onCreate. They must call initDrawer before any drawer member such as onItemClick,
 * isNavigationViewOpen or selectDrawerItem is used, because those dereference drawerLayout,
 * drawerItems and drawerAdapter without null checks.
 */
public abstract class AbstractActivity extends TitleBarActivity implements ResultListener, ServiceConnection, NavigationDrawerAdapter.OnNavigationItemClickListener, TeaserPopupFragment.PopupListener {
    /**
     * Default shared preferences, assigned in onCreate after initHelpers and before any read. They
     * hold the first-start flag, the stored promotion JSON, the install referrer and the last
     * shown teaser release id.
     */
    protected SharedPreferences prefs;
    protected Boolean crashReportEnabled;
    /**
     * Not assigned in this class. The promotion flow passes it to openPage, which in MainActivity
     * marks teaserPagePending when it is null.
     */
    protected PageViewModel page;
    protected PageService pageNavigator;
    protected MusicService contentHelper;
    protected TrackService previewHelper;
    protected PurchasePresenter paymentHelper;
    protected WalletPresenter userHelper;

    protected TeaserPopupFragment teaserPopup;
    protected NavigationDrawerAdapter drawerAdapter;
    protected List<NavigationDrawerMenuItemViewModel> drawerItems;
    /**
     * Drawer selection from just before the latest drawer click. onResume reselects it when the
     * intent carries no navigationPosition extra.
     */
    protected Integer lastNavigationPosition;
    protected RedeemVoucherFragment voucherDialog;
    protected String pageTitle;
    /**
     * Copied from the page in openPage. handleTeaserListResult shows a teaser popup only when this
     * differs from the stored lastPopupTeaserReleaseId, which defaults to -1.
     */
    protected long releaseId;
    /**
     * Set by openPage in MainActivity when no page is available yet.
     */
    protected boolean teaserPagePending;
    /**
     * Cleared in onPause and set in onResume. While false, showPurchaseConfirmation returns
     * without showing anything.
     */
    protected boolean visible = true;
    /**
     * True only between onResume and onPause, and onBackPressed ignores the back key otherwise.
     * The home button on detail screens goes through onBackPressed, so it obeys this flag as well.
     */
    protected boolean backAllowed = false;
    /**
     * Persisted in onSaveInstanceState so that onRestoreInstanceState can show the relogin dialog
     * again after the activity is recreated.
     */
    protected boolean reloginState = false; // boolean flag for tracking state when app gets logged out after resuming, used in conjunction with showReloginDialog();
    /**
     * EventBus.register rejects a second registration of the same subscriber, so the register in
     * onResume and the unregister in onPause must stay paired.
     */
    protected EventBus eventBus = EventBus.getDefault();
    /**
     * Set at the end of initDrawer, once the drawer views and adapter exist.
     */
    protected boolean drawerReady = false;
    /**
     * Created lazily by startResultService and shared by every service started from this activity;
     * onDestroy detaches it and drops it.
     */
    protected ServiceResultReceiver resultReceiver;
    /**
     * URL of the drawer item to highlight once handleDrawerItemsResult has restored the items. It
     * is compared against lower-cased item URLs.
     */
    private String pendingUrl;
    /**
     * Holds the return value of bindService. unbindFromService acts only while it is true.
     */
    protected boolean bound;

    /* tag for logging */
    private final String className = this.getClass().getSimpleName();

    /* get player for pre-listening */
    private final PreListeningPlayer previewPlayer = PreListeningPlayer.getInstance();

    /**
     * The handler is bound to the main looper, so service replies and ServiceResultReceiver
     * results run on the UI thread. It holds the activity only through a weak reference.
     */
    private final Handler handler = new ActivityMessageHandler(this, Looper.getMainLooper());
    /**
     * Set as replyTo on every outgoing message, so the service can answer into handler.
     */
    private final Messenger replyMessenger = new Messenger(handler);

    /**
     * Message handler to avoid memory leaks
     */
    private static class ActivityMessageHandler extends Handler {
        /**
         * Once the activity has been collected, get() returns null and incoming messages are
         * dropped.
         */
        private final WeakReference<AbstractActivity> activity;

        public ActivityMessageHandler(final AbstractActivity activity, final Looper looper) {
            super(looper);
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The base call does nothing; the real work is the forward to handleServiceMessage.
            super.handleMessage(msg);
            if (activity != null && activity.get() != null) {
                activity.get().handleServiceMessage(msg);
            }
        }
    }

    /**
     * Assigned by showReloginDialog and dismissed in onPause and onSaveInstanceState.
     */
    private AlertDialog reloginDialog = null;
    private AlertDialog errorDialog = null;
    private CharSequence savedTitle;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private Context appContext;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressDialog progressDialog;
    /**
     * Remote end of the bound service. It is set in onServiceConnected, replaced by the reply's
     * replyTo on what 1, and cleared on disconnect or when sendMessage fails. While it is null,
     * both send methods do nothing.
     */
    private Messenger serviceMessenger;
    /**
     * Gates handleServiceMessage. It is true only from the end of onResume until onPause.
     */
    private boolean resumed;

    /**
     * Registered with the EventBus only while the activity is resumed, so pre-listening requests
     * are served only by the foreground screen.
     */
    private Object eventSubscriber = new PreListeningSubscriber();

    /** Public, as EventBus calls its method by reflection. */
    public class PreListeningSubscriber {
        @Subscribe
        public void onStartPreListening(TrackViewModel model) {
            // Asynchronous call. The URL comes back through onSuccess with the
            // PreListeningUrlCallback tag, and handlePreListeningResult then starts playback.
            if (model != null) previewHelper.loadPrelisteningUrl(model, AbstractActivity.this);
        }
    }
    /**
     * Registered in onResume and removed in onPause, so only a foreground screen reacts to a
     * "loginRequest" broadcast.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showReloginDialog();
        }
    };

    /**
     * Registered from onCreate to onDestroy, so every live instance, even one in the background,
     * finishes on a "finishRequest" broadcast. That includes the instance that sent it.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * A missing errorMessage extra yields null, which is passed on to the dialog as is.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("errorMessage");
            showErrorDialog(message);
        }
    };

    /**
     * LocalBroadcastManager.sendBroadcast posts the delivery to the main thread. So in the relogin
     * handler, startLoginActivity still runs before any receiver calls finish.
     */
    private void sendFinishRequest() {
        final Intent intent = new Intent("finishRequest");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Skipped on the login, permission and network-error screens. The promotion text is requested
     * only until the offline-mode flag is set, which happens once handlePromotionContent has
     * stored the promotion. Subscriptions are loaded while storage is not ready. The popup appears
     * after both results have arrived, triggered by whichever comes second.
     */
    private void showPromotionIfNeeded() {
        if (!(this instanceof LoginActivity) && !(this instanceof PermissionActivity) && !(this instanceof NetworkErrorActivity)) {
            if (!MmmsApplication.getInstance().isOfflineMode()) {
                requestPromotionPopup();
            }
            if (!MmmsApplication.getInstance().isStorageReady()) {
                requestLoginCheck();
            }
            AppLogger.debug("Trial: promotion_popup_enabled");
        }
    }

    private void dismissAlbumDownloadDialog() {
        final DialogFragment df = findAlbumDownloadDialog();
        if (df != null) df.dismiss();
    }

    private void dismissPaymentOptionsDialog() {
        final DialogFragment paymentOptionsDialog = findPaymentOptionsDialog();
        if (paymentOptionsDialog != null) paymentOptionsDialog.dismiss();
    }

    private void dismissTextualContentDialog() {
        final DialogFragment df = findTextualContentDialog();
        if (df != null) df.dismiss();
    }

    private AlbumDownloadDialogFragment findAlbumDownloadDialog() {
        return (AlbumDownloadDialogFragment) getSupportFragmentManager().findFragmentByTag("albumDownloadDialog");
    }

    private PaymentOptionsDialogFragment findPaymentOptionsDialog() {
        return (PaymentOptionsDialogFragment) getSupportFragmentManager().findFragmentByTag("paymentOptionsDialog");
    }

    /**
     * The result returns through the SubscriptionsCallback tag to handleSubscriptionsResult, which
     * marks storage as ready.
     */
    private void requestLoginCheck() { userHelper.loadSubscriptions(true, null, this); }

    private TextualContentFragment findTextualContentDialog() {
        return (TextualContentFragment) getSupportFragmentManager().findFragmentByTag("textualContentDialog");
    }

    /**
     * Reads the first-start flag and clears it with a synchronous commit, so only the first call
     * on a fresh preference store returns true. The flag is cleared even if the promotion that
     * follows is not shown.
     */
    private boolean isFirstStart() {
        final Boolean isFirstStart = prefs.getBoolean("appIsFirstStart", true);
        if (isFirstStart) {
            prefs.edit().putBoolean("appIsFirstStart", false).commit();
            return true;
        }
        return false;
    }

    /**
     * Shows the stored promotion, or falls back to openPage when isPromotionEnabled rejects it. An
     * empty stored value returns without opening any page, and a JSON parse error is only printed.
     * commitAllowingStateLoss lets the add go through when this runs from an asynchronous result
     * after the state has been saved.
     */
    private void showPromotionPopup() {
        String value;
        try {
            value = readPreference("PromotionJSON");
            if (value.isEmpty()) {
                return;
            }
            PromotionPopupViewModel content = PromotionPopupViewModel.parseJSON(new JSONObject(value));

            if (isPromotionEnabled(content)) {
                PromotionPopupFragment fragment = PromotionPopupFragment.newInstance();
                fragment.setPromotion(content);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, "promotionPopupDialog");
                transaction.commitAllowingStateLoss();
            } else {
                openPage(page);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On every start after the first, the promotion is skipped and the page opens directly.
     */
    private void showPromotionPopupIfDue() {
        if (isFirstStart()) {
            showPromotionPopup();
        } else {
            openPage(page);
        }
    }

    /**
     * The V2 check takes precedence; at most one service is started. Its result reaches
     * showRatePopup through the result receiver and onSuccess or onFailure.
     */
    private void checkHeavyUser() {
        if (CheckHeavyUserIntentServiceV2.isCheckDue()) {
            startResultService(CheckHeavyUserIntentServiceV2.createIntent(this));
        } else if (CheckHeavyUserIntentService.isCheckDue()) {
            startResultService(CheckHeavyUserIntentService.createIntent(this));
        }
    }

    /**
     * The deep-link data is forwarded only when its path contains one of the two voucher deep-link
     * prefixes. Any other link opens the login screen without data.
     */
    private void startLoginActivity() {
        final Intent intent = getIntent();
        final Intent loginIntent = new Intent(this, LoginActivity.class);
        if (intent.getData() != null &&
                intent.getData().getPath() != null &&
                (intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher_query_param)) ||
                        intent.getData().getPath().contains(getString(R.string.deeplink_prefix_redeem_voucher_path_param)))) {
            loginIntent.setData(intent.getData());
        }
        startActivity(loginIntent);
    }

    /**
     * Unregistering can be reached after onCreate returned early for the permission redirect.
     * Failures are logged, so pause and destroy still finish.
     */
    private void unregisterErrorReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(errorReceiver);
        } catch (final Exception e) {
            AppLogger.warnRes(R.string.abstractActivity_failedToUnregisterErrorMessageRequestReceiver);
        }
    }

    private void unregisterFinishReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        } catch (final Exception e) {
            AppLogger.warnRes(R.string.abstractActivity_failedToUnregisterFinishRequestReceiver);
        }
    }

    private void unregisterLoginReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        } catch (final Exception e) {
            AppLogger.warnRes(R.string.abstractActivity_failedToUnregisterLoginRequestReceiver);
        }
    }

    private void registerErrorReceiver() {
        final IntentFilter errorFilter = new IntentFilter("errorMessageRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(errorReceiver, errorFilter);
    }

    private void registerFinishReceiver() {
        final IntentFilter finishFilter = new IntentFilter("finishRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, finishFilter);
    }

    private void registerLoginReceiver() {
        final IntentFilter loginFilter = new IntentFilter("loginRequest");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, loginFilter);
    }

    /**
     * On success it shows the credit count, adds the teaser popup built earlier (if any), reloads
     * the credits and tracks the event. On failure it re-enables the buttons and maps errorReason
     * to a text and a tracking label. Codes 404 and 432 to 437 return right after their text. 438,
     * any other code, and a missing key (read as 0) end at showErrorContainer.
     */
    private void handleVoucherResult(int resultCode, Bundle resultData) {
        if (resultCode == RESULT_OK) {
            // Null when the result carries no creditCount.
            String creditCount = resultData.getString("creditCount");

            voucherDialog.showSuccess(creditCount);
            if (teaserPopup != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(teaserPopup, "teaserPopupDialog");
                transaction.commitAllowingStateLoss();
            }

            refreshUserSubscriptions();

            trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_succes);
        } else {
            voucherDialog.enableButtons();

            int reason = resultData.getInt("errorReason");
            switch (reason) {
                case 404:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_voucherNotFound);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_voucherNotFound);
                    return;

                case 432:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_voucherNotSupported);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_voucherNotSupported);
                    return;

                case 433:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_campaignEnded);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_campaignEnded);
                    return;

                case 434:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_campaignNotStarted);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_campaignNotStarted);
                    return;

                case 435:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_VoucherAlreadyUsed);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_VoucherAlreadyUsed);
                    return;

                case 436:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_VoucherExpired);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_VoucherExpired);
                    return;

                case 437:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_SubscriptionAlreadyOwned);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_SubscriptionAlreadyOwned);
                    return;

                case 438:
                    voucherDialog.showErrorText(R.string.redeemVoucherDialogFragment_VoucherWasRedeemedAndAnErrorOccuredAfterwards);
                    trackEventWithResource("Event Voucher", R.string.voucherRedeemResult_voucherWasRedeemedAndAnErrorOccuredAfterwards);

                default:
                    break;
            }

            voucherDialog.showErrorContainer();
        }
    }

    /**
     * Non-OK results are ignored, so nothing plays when the URL lookup fails.
     */
    private void handlePreListeningResult(int resultCode, Bundle resultData) {
        if (resultCode != RESULT_OK) {
            return;
        }

        String url = resultData.getString("preListeningUrl");
        previewPlayer.play(url);
    }

    /**
     * Reached from both onSuccess and onFailure. RESULT_CANCELED is ignored.
     */
    @SuppressLint("NewApi")
    private void handleCreditsResult(int resultCode, Bundle resultData) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // -2 marks a result without remainingCredits, which leaves the stored value unchanged. Any
        // other value is stored, and the menu is rebuilt so onCreateOptionsMenu shows it.
        int credits = resultData.getInt("remainingCredits", -2);
        if (-2 != credits) {
            MmmsApplication.getInstance().setLastPushStatus(credits);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Converts the content label into a small selector. "agb", "privacy" and "impressum" fill the
     * open textual-content dialog, "promotionpopup" goes to handlePromotionContent, and any other
     * label stays -1 and is only logged.
     */
    private void handleTextualContentResult(int resultCode, Bundle resultData) {
        if (resultCode == RESULT_OK) {
            TextualContentViewModel content = resultData.getParcelable("contentLabel");
            if (content != null) {
                int label = -1;
                switch (content.getContentLabel()) {
                    case "agb":
                        label = 0;
                        break;
                    case "privacy":
                        label = 1;
                        break;
                    case "impressum":
                        label = 2;
                        break;
                    case "promotionpopup":
                        label = 3;
                        break;
                }

                switch (label) {
                    case 0:
                    case 1:
                    case 2:
                        showTextualContentDialog(content);
                        break;

                    case 3:
                        handlePromotionContent(content);
                        break;

                    default:
                        AppLogger.error("Don't handled textual content! Content label: " + content.getContentLabel());
                }
            }
        }
    }

    /**
     * Also used by startResultService, so service results arrive on the same main-thread handler.
     */
    public Handler getMessageHandler() { return handler; }

    /**
     * The result is routed by the TextualContentCallback tag with label "promotionpopup" to
     * handlePromotionContent.
     */
    protected void requestPromotionPopup() {
        contentHelper.loadTextualContent("promotionpopup", null, this);
    }

    /**
     * Despite its name, this reloads the remaining credits; handleCreditsResult then updates the
     * menu.
     */
    protected void refreshUserSubscriptions() {
        userHelper.loadRemainingCredits(this);
    }

    /**
     * Overridable. The default builds a screen bundle from the subclass's analytics name and
     * category.
     */
    protected Bundle buildReportingBundle() {
        return AnalyticsTracker.getInstance(this).
                createScreenBundle(getAnalyticsName(), getAnalyticsCategory());
    }

    /**
     * Runs first in onCreate, so the presenters exist before any request or result handler uses
     * them, even when the activity then redirects to the permission screen.
     */
    protected void initHelpers() {
        pageNavigator = new PageService();
        new ConfigService();
        contentHelper = new MusicService();
        previewHelper = new TrackService();
        paymentHelper = new PurchasePresenter();
        userHelper = new WalletPresenter();
    }

    /**
     * The report is skipped once appReportingCompleted is true. This class only reads that flag.
     */
    protected void reportAppIfNeeded() {
        /* report app info unless already done */
        if (!prefs.getBoolean("appReportingCompleted", false))
            new SendAppInfoTask(this).execute();
    }

    protected boolean isNavigationViewOpen() {
        return drawerLayout.isDrawerOpen(navigationView);
    }

    /**
     * NEW_TASK together with CLEAR_TASK replaces the whole task, so no app screen remains behind
     * the login screen. logoutIsRequired tells LoginActivity to log out.
     */
    protected void logout() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("logoutIsRequired", true);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so its button is the only way out. The button broadcasts
     * finishRequest to close every live screen and then opens the login screen. reloginState is
     * set so that a recreated activity shows the dialog again.
     */
    public void showReloginDialog() {
        DialogInterface.OnClickListener relogin = (dialog, which) -> {
            sendFinishRequest();
            startLoginActivity();
        };
        reloginState = true;
        reloginDialog = DialogUtil.createMessageDialog(this, R.string.abstractRestApiIntentService_applicationWillRestart, relogin, false);
        reloginDialog.setCancelable(false);
        reloginDialog.show();
    }

    /**
     * Any earlier dialog is dismissed first, so at most one is referenced. Nothing is shown while
     * the activity is finishing.
     */
    protected void showProgressDialog() {
        dismissProgressDialog();
        if (isFinishing()) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Hook called at the end of onCreate; the default only sends the screen report.
     */
    protected void startUp() {
        sendReportingBundle();
    }

    protected final void sendReportingBundle() {
        AnalyticsTracker.getInstance(this).trackScreenBundle(buildReportingBundle());
    }

    /**
     * Only invalidates the options menu, which redraws the credits count.
     */
    protected void refreshDrawer() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Tracks only clicks that came from the teaser popup intent. In that case CN is always that
     * intent name, and CS is set only for a non-empty campaign.
     */
    protected void trackTeaserClick(final String campaign, final String sourceIntent) {
        if ("teaserPopUpIntent".equals(sourceIntent)) {
            final Bundle arguments = AnalyticsTracker.getInstance(this).createScreenBundle(
                    "Event Popup",
                    getString(R.string.teaserPopupDialogFragment_track_click));

            if (!StringUtils.isEmpty(campaign)) arguments.putString("CS", campaign);
            if (!StringUtils.isEmpty(sourceIntent)) arguments.putString("CN", sourceIntent);

            AnalyticsTracker.getInstance(this).trackScreenBundle(arguments);
        }
    }

    /**
     * Remembers the previous selection, highlights the clicked row and dispatches on the item's
     * content type. Content screens receive navigationPosition so that their onResume highlights
     * the same row. A non-empty campaignId is forwarded in preference to defaultCampaignId, and at
     * most one of them is added. Most targets start through appContext, the context given to
     * initDrawer.
     */
    @Override
    public void onItemClick(int position) {
        NavigationDrawerMenuItemViewModel item = drawerItems.get(position);
        lastNavigationPosition = drawerAdapter.getSelectedPosition();
        drawerAdapter.selectSection(position);
        Intent intent;
        String campaignId = item.getCampaignId();
        String defaultCampaignId = item.getDefaultCampaignId();

        switch (item.getContentType()) {
            case ALBUM:
                intent = AlbumDetailsActivity.createAlbumIntent(appContext, item.getMapiId(), false);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            case TRACK:
                intent = AlbumDetailsActivity.createAudioBookChapterIntent(appContext, item.getMapiId(), false);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            case AUDIO_BOOK:
                intent = AlbumDetailsActivity.createAlbumIntent(appContext, item.getMapiId(), true);
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            case ARTIST:
                intent = ArtistDetailsActivity.createIntentWithTitle(appContext, item.getMapiId(), item.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            case GENRE:
                String genre = item.getGenreId();
                intent = SearchResultsActivity.newIntent(appContext, genre, item.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            case CATEGORY:
                long categoryId = item.getCategoryId();
                intent = CategoryDetailsActivity.createIntentWithTitle(appContext, categoryId, item.getTitle());
                intent.putExtra("navigationPosition", position);
                if (campaignId != null && campaignId.length() > 0)
                    intent.putExtra("campaignId", campaignId);
                else if (defaultCampaignId != null && defaultCampaignId.length() > 0)
                    intent.putExtra("defaultCampaignId", defaultCampaignId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
                break;

            // An app-prefixed URL selects a main tab by comparing its lower-cased suffix with the
            // tab names. No match leaves index 0. For example, prefix plus the navigation_tab_3
            // text gives index 3. Any other URL is opened with ACTION_VIEW.
            case URL:
                String url = item.getUrl();
                int index = 0;
                String section;
                // Lower-casing uses the default locale, both here and in selectUrlDrawerItem.
                if (url.toLowerCase(Locale.getDefault()).startsWith(getString(R.string.navigation_app_prefix))) {
                    try {
                        section = url.toLowerCase(Locale.getDefault()).substring(getString(R.string.navigation_app_prefix).length());
                        if (section.equals(getString(R.string.navigation_tab_0)))
                            index = 0;
                        else if (section.equals(getString(R.string.navigation_tab_1)))
                            index = 1;
                        else if (section.equals(getString(R.string.navigation_tab_2)))
                            index = 2;
                        else if (section.equals(getString(R.string.navigation_tab_3)))
                            index = 3;
                        else if (section.equals(getString(R.string.navigation_tab_4)))
                            index = 4;
                        else if (section.equals(getString(R.string.navigation_tab_5)))
                            index = 5;
                        else if (section.equals(getString(R.string.navigation_tab_6)))
                            index = 6;

                        // When the drawer context is the main screen, only the pager moves.
                        // Otherwise MainActivity is brought forward with viewPagerTabSet, and
                        // CLEAR_TOP removes the screens above it.
                        if (appContext instanceof MainActivity) {
                            // switch to the correct tab...
                            ViewPager pager = (ViewPager) findViewById(R.id.pager);
                            pager.setCurrentItem(index);
                        } else {
                            intent = new Intent(this, MainActivity.class);
                            intent.putExtra("viewPagerTabSet", index);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            if (campaignId != null && campaignId.length() > 0)
                                intent.putExtra("campaignId", campaignId);
                            startActivity(intent);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        AppLogger.errorFormatted(R.string.abstractActivity_navigationUrlIndexOutOfBoundsException, url);
                    }

                } else {
                    try {
                        // When no app can handle the URL, startActivity throws
                        // ActivityNotFoundException, which is logged below.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (campaignId != null && campaignId.length() > 0)
                            intent.putExtra("campaignId", campaignId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        appContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.errorFormatted(R.string.abstractActivity_navigationUrlActivityNotFoundException, url);
                    }
                }
                break;

            // Wallet, help and settings start from this activity and carry no navigationPosition.
            case WALLET:
                intent = new Intent(this, WalletActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case HELP:
                intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case SETTINGS:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case VOUCHER:
                // A new dialog replaces the field each time. A later redeem result reuses this
                // instance in showRedeemVoucherDialog while it is still added.
                voucherDialog = RedeemVoucherFragment.newInstance();
                voucherDialog.show(getSupportFragmentManager(), "redeemVoucherDialogFragment");
                break;

            case LOGOUT:
                logout();
                break;

            default:
                AppLogger.error("Unknown drawer item content type.");
        }

        // Runs for every content type, including an unknown one.
        drawerLayout.closeDrawers();
    }

    /**
     * resultCode is not checked. The pending URL, if any, is reselected after every restore and is
     * never cleared here.
     */
    protected void handleDrawerItemsResult(int resultCode, Bundle resultData) {
        drawerAdapter.restoreItems(resultData);

        if (pendingUrl != null) {
            // select the requested url item
            selectUrlDrawerItem(pendingUrl);
        }
    }

    /**
     * Cancellable active subscriptions become pending ids and all others become downloaded ids,
     * each list without duplicate ids. Example: ids 5 (active, cancellable), 5 again and 7
     * (inactive) give pending [5] and downloaded [7]. Any non-OK result changes nothing, so
     * storage stays not ready and the promotion waits.
     */
    protected void handleSubscriptionsResult(int resultCode, Bundle resultData) {
        if (resultCode == RESULT_OK) {
            ArrayList<SubscriptionViewModel> subscriptions = resultData.getParcelableArrayList("data");

            List<Long> active = new ArrayList<>();
            List<Long> notActive = new ArrayList<>();
            if (subscriptions != null) {
                for (SubscriptionViewModel subscription : subscriptions) {
                    if (subscription.isActive() && subscription.isCancellable()) {
                        if (!containsSubscription(active, subscription)) {
                            active.add(subscription.getId());
                            AppLogger.debug("Trial: Active subscription id = " + subscription.getId());
                        }
                    } else {
                        if (!containsSubscription(notActive, subscription)) {
                            notActive.add(subscription.getId());
                            AppLogger.debug("Trial: Not active subscription id = " + subscription.getId());
                        }
                    }
                }
            }

            MmmsApplication.getInstance().setDownloadedIds(notActive);
            MmmsApplication.getInstance().setPendingIds(active);

            // Once storage is marked ready, handlePromotionContent can show the popup itself if
            // its result arrives later.
            MmmsApplication.getInstance().setStorageReady(true);

            if (MmmsApplication.getInstance().isOfflineMode())
                showPromotionPopupIfDue();
        }
    }

    /**
     * Only the first list element is considered, and only if it is a teaser item. The popup is
     * built whenever the stored release id differs, but it is added only if no voucher dialog is
     * showing. Otherwise teaserPopup keeps it, and the voucher success or dismiss path adds it
     * later. The heavy-user check follows only when neither dialog is in the way.
     */
    protected void handleTeaserListResult(int resultCode, Bundle resultData) {
        if (isFinishing()) {
            return;
        }

        final ArrayList<Parcelable> parcelables = resultData.getParcelableArrayList("list");
        if (parcelables != null && parcelables.size() != 0) {
            Parcelable parcelable = parcelables.get(0);
            if (parcelable instanceof TeaserPopupItemViewModel) {
                TeaserPopupItemViewModel teaserModel = (TeaserPopupItemViewModel) parcelable;
                long lastShownId = prefs.getLong("lastPopupTeaserReleaseId", -1);
                if (lastShownId != releaseId) {
                    teaserPopup = TeaserPopupFragment.newInstance();
                    teaserPopup.bind(teaserModel);
                    teaserPopup.setReleaseId(releaseId);
                    if (isFinishing()) {
                        return;
                    }
                    if (voucherDialog == null || !voucherDialog.isDialogShowing()) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.add(teaserPopup, "teaserPopupDialog");
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        }
        if (voucherDialog == null || !voucherDialog.isDialogShowing()) {
            if (teaserPopup == null || !teaserPopup.isVisible()) {
                checkHeavyUser();
            }
        }
    }

    /**
     * Handles both success and failure of a redeem. If the dialog is already added, the result is
     * applied at once. Otherwise the dialog is shown and the result is applied from
     * onDialogCreated. Dismissing it afterwards adds any pending teaser popup.
     */
    protected void showRedeemVoucherDialog(final int resultCode, final Bundle resultData) {
        if (voucherDialog == null) {
            voucherDialog = RedeemVoucherFragment.newInstance();
        }
        if (voucherDialog.isAdded()) {
            handleVoucherResult(resultCode, resultData);
            return;
        }
        voucherDialog.show(getSupportFragmentManager(), "redeemVoucherDialogFragment");
        voucherDialog.setListener(new RedeemVoucherFragment.RedeemListener() {
            @Override
            public void onDialogCreated() {
                handleVoucherResult(resultCode, resultData);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onDismissed() {
                if (null != teaserPopup) {
                    FragmentTransaction transaction = AbstractActivity.this.getSupportFragmentManager().beginTransaction();
                    transaction.add(teaserPopup, "teaserPopupDialog");
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Does nothing until a service is connected. DeadObjectException is a RemoteException, so it
     * is caught first. Either failure clears serviceMessenger, which silences every later send
     * until onServiceConnected runs again.
     */
    public void sendMessage(int what, Bundle data) {
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                if (data != null) { msg.setData(data); }
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                AppLogger.infoFormatted(R.string.abstractActivity_sendMessage, className, msg.what);
            } catch (final DeadObjectException e) {
                serviceMessenger = null;
                AppLogger.errorThrowable("AbstractActivity.sendMessage the object has died", e);
            } catch (final RemoteException e) {
                serviceMessenger = null;
                AppLogger.errorThrowable("AbstractActivity.sendMessage", e);
            }
        }
    }

    /**
     * Between onPause and the next onResume, the back key is ignored.
     */
    @Override
    public void onBackPressed() {
        if (backAllowed) {
            super.onBackPressed();
        }
    }

    /**
     * Handlers taking a View argument, in the form used by layout onClick attributes.
     */
    public void onCancelButton(View v) {
        declineAlbumDownload();
    }

    public void onCloseClicked(View view) {
        dismissTextualContentDialog();
    }

    /**
     * Order matters: presenters and preferences come first. Then, if any permission is denied, the
     * intent's extras, action, data and this class name are forwarded to PermissionActivity, and
     * this activity finishes before any receiver is registered or any request starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initHelpers();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (!(this instanceof PermissionActivity) && PermissionActivity.hasAnyPermissionDenied()) {
            final Intent originalIntent = getIntent();
            final Intent permissionIntent = new Intent(this, PermissionActivity.class);
            if (originalIntent.getExtras() != null && !originalIntent.getExtras().isEmpty())
                permissionIntent.putExtras(originalIntent);
            if (originalIntent.getAction() != null) permissionIntent.setAction(originalIntent.getAction());
            if (originalIntent.getData() != null) permissionIntent.setData(originalIntent.getData());
            permissionIntent.putExtra("targetActivityName", this.getClass().getName());
            startActivity(permissionIntent);
            finish();
            return;
        }

        registerFinishReceiver();

        // Stored here but not read anywhere else in this class.
        crashReportEnabled = prefs.getBoolean("key_anonymous_crash_report", true);

        showPromotionIfNeeded();

        startUp();

        // Handed to the application, even when it is null.
        MmmsApplication.getInstance().setPendingUri(getIntent().getData());
    }

    /**
     * A custom action view consumes its own clicks, so the credits view forwards them to
     * onOptionsItemSelected. The stored credit value picks the look: -1 hides the number and uses
     * the ayce icon, -2 shows "-", and any other value such as 12 shows "12" with the normal icon.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // add credits item
        final MenuItem menuItem = menu.findItem(R.id.action_credits);
        MenuItemCompat.setActionView(menuItem, R.layout.action_bar_credits_layout);
        final RelativeLayout credits = (RelativeLayout) MenuItemCompat.getActionView(menuItem);
        menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(menuItem);
            }
        });

        int remainingCredits = MmmsApplication.getInstance().getLastPushStatus();

        final TextView creditsText = (CustomFontTextView) credits.findViewById(R.id.text1);
        final ImageView iconView = (ImageView) credits.findViewById(R.id.image);

        if (remainingCredits == -1) {
            creditsText.setVisibility(View.GONE);
            iconView.setImageResource(R.drawable.ayce_credits_icon);
        } else {
            String creditString = String.valueOf(remainingCredits);
            if (-2 == remainingCredits) creditString = "-";
            iconView.setImageResource(R.drawable.credits_icon);
            creditsText.setText(creditString);
            creditsText.setVisibility(View.VISIBLE);
        }

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setFocusable(false);
        final AutoCompleteTextView autoCompleteTextView = searchView.findViewById(R.id.search_src_text);
        // On every layout change of the anchor, the suggestion drop-down is widened to the full
        // display width.
        View dropDownAnchor = searchView.findViewById(autoCompleteTextView.getDropDownAnchor());
        if (dropDownAnchor != null) {
            dropDownAnchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Rect rect = new Rect();
                    getWindowManager().getDefaultDisplay().getRectSize(rect);
                    int width = rect.width();
                    autoCompleteTextView.setDropDownWidth(width);
                }
            });
        }

        final Toolbar toolbar = findViewById(R.id.app_toolbar);
        // Styling applies only on layouts that contain the app toolbar.
        if (toolbar != null) SearchViewStyler.style(this, autoCompleteTextView, toolbar);
        return true;
    }

    /**
     * The finish receiver is removed first. Then the service is told goodbye and unbound, and the
     * result receiver is detached and dropped; a later startResultService creates a new one.
     */
    @Override
    protected void onDestroy() {
        unregisterFinishReceiver();

        unbindFromService();

        if (resultReceiver != null) {
            resultReceiver.setReceiver(null);
            resultReceiver = null;
        }

        dismissProgressDialog();

        super.onDestroy();
    }

    /**
     * Both album-download buttons close the dialog and send the service a fixed code: 8 here and 7
     * below, the same codes used by declineAlbumDownload and by the automatic download in
     * handlePurchaseResult.
     */
    public void onDoNotDownloadAlbumClicked(View v) {
        dismissAlbumDownloadDialog();
        sendMessage(8, null);
    }

    public void onDownloadAlbumClicked(View v) {
        dismissAlbumDownloadDialog();
        sendMessage(7, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The listed detail screens treat home like back, which respects backAllowed. Every other
        // screen navigates up to its declared parent within the same task.
        if (id == android.R.id.home) {
            if (this instanceof AlbumDetailsActivity
                    || this instanceof WalletActivity
                    || this instanceof CategoryDetailsActivity
                    || this instanceof SearchResultsActivity
                    || this instanceof SubscriptionsActivity
                    || this instanceof ArtistDetailsActivity
                    || this instanceof HelpActivity) {
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }

            return true;
        }

        if (id == R.id.action_credits) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            // SINGLE_TOP reuses an existing subscriptions screen when it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reverses onResume. It stops the preview player and dismisses the relogin and error dialogs.
     * reloginState stays set, so onRestoreInstanceState can bring the relogin dialog back after
     * recreation.
     */
    @Override
    protected void onPause() {
        visible = false;
        backAllowed = false;

        unregisterLoginReceiver();

        unregisterErrorReceiver();

        eventBus.unregister(eventSubscriber);
        resumed = false;

        previewPlayer.stop(true);

        if (reloginDialog != null) {
            reloginDialog.dismiss();
        }

        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is absent when nothing was saved, which reads as false.
        this.reloginState = savedInstanceState.getBoolean("mIsReloginApplicationState");

        if (reloginState) {
            showReloginDialog();
        }
    }

    /**
     * Drawer highlight priority is: the intent's navigationPosition, then the last drawer
     * selection, then the wallet row on the wallet screen, else -1 for none. resumed becomes true
     * only after that, just before the receivers are registered.
     */
    @Override
    protected void onResume() {
        super.onResume();

        visible = true;
        backAllowed = true;

        eventBus.register(eventSubscriber);

        refreshDrawer();
        if (drawerAdapter != null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("navigationPosition")) {
                int position = getIntent().getExtras().getInt("navigationPosition");
                drawerAdapter.selectSection(position);
            } else if (lastNavigationPosition != null) {
                drawerAdapter.selectSection(lastNavigationPosition);
            } else if (this instanceof WalletActivity) {
                selectDrawerItem(NavigationDrawerMenuItemViewModel.DrawerItemContentType.WALLET);
            } else {
                drawerAdapter.selectSection(-1);
            }
        }

        resumed = true;

        registerLoginReceiver();

        registerErrorReceiver();
    }

    /**
     * Showing dialogs are dismissed here; the relogin dialog is rebuilt from the saved flag rather
     * than kept.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsReloginApplicationState", reloginState);

        if (reloginDialog != null) {
            if (reloginDialog.isShowing()) {
                reloginDialog.dismiss();
            }
        }
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // What 1 is the first message sent. The service's reply to it carries a replyTo that
        // handleServiceMessage stores as the messenger for later sends.
        serviceMessenger = new Messenger(service);

        sendMessage(1, null);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceMessenger = null;
    }

    /**
     * Opens the textual-content dialog and requests the "agb" text to fill it.
     */
    public void onTermsOfUseLinkClicked(View view) {
        showTextualContent("agb");
    }

    /**
     * Sends the same code as the "do not download" button and closes the payment options dialog.
     */
    public void declineAlbumDownload() {
        sendMessage(8, null);
        dismissPaymentOptionsDialog();
    }

    public void showToolbar() {
        final Toolbar toolbar = findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setClickable(true);
        }
    }

    /**
     * A link without data, without uuid or without token passes. With both parameters present, it
     * passes only when uuid equals the stored user id. For example, uuid=a with stored id a
     * passes, and any other stored id or a null one fails.
     */
    protected boolean isDeeplinkValid() {
        /* When the deeplink carries both UUID and token, its UUID has to match the stored one. */
        Uri data = getIntent().getData();
        if (data == null) return true;
        final String uuid = data.getQueryParameter(getString(R.string.deeplink_param_uuid));
        final String token = data.getQueryParameter(getString(R.string.deeplink_param_token));
        if (uuid == null || token == null) return true;
        return uuid.equals(CredentialStore.getUserId(getApplicationContext(), null));
    }

    protected void clearDrawerCache() {
        NavigationDrawerAdapter.clearItems();
    }

    /**
     * Does nothing while the activity is finishing. Errors during dismissal are logged at debug
     * level only.
     */
    protected void dismissProgressDialog() {
        try {
            if (isFinishing()) {
                return;
            }
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            AppLogger.debug(e.getMessage());
        }
    }

    /**
     * Code 0 is sent while the messenger is still usable, and only then is the connection dropped.
     * Unbinding goes through the application context because bindToService bound through it.
     */
    protected void unbindFromService() {
        if (bound) {
            sendMessage(0, null);
            getApplicationContext().unbindService(AbstractActivity.this);
            bound = false;
        }
    }

    protected void enableHomeButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * The adapter's current item list is used as is. Only when it is null or empty are the default
     * entries added: voucher (if enabled), wallet, settings and help. An empty list from the
     * adapter is filled in place.
     */
    public List<NavigationDrawerMenuItemViewModel> createDrawerItems() {
        List<NavigationDrawerMenuItemViewModel> drawerItems = NavigationDrawerAdapter.getItems();
        if (drawerItems == null) {
            drawerItems = new ArrayList<>();
        }

        if (drawerItems.isEmpty()) {
            if (AppConstants.VOUCHER_ENABLED) {
                drawerItems.add(new NavigationDrawerMenuItemViewModel(getString(R.string.redeem_voucher), R.drawable.navigation_voucher_redeem, DrawerItemContentType.VOUCHER, true));
            }
            drawerItems.add(new NavigationDrawerMenuItemViewModel(getString(R.string.wallet), R.drawable.navigation_wallet, DrawerItemContentType.WALLET, true));
            drawerItems.add(new NavigationDrawerMenuItemViewModel(getString(R.string.action_settings), R.drawable.navigation_settings, DrawerItemContentType.SETTINGS, true));
            drawerItems.add(new NavigationDrawerMenuItemViewModel(getString(R.string.help), R.drawable.navigation_help, DrawerItemContentType.HELP, true));
        }

        return drawerItems;
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * The given URL is compared with each URL item lower-cased in the default locale, so callers
     * pass it in lower case. The last match wins, and no match selects -1, which clears the
     * highlight.
     */
    protected void selectUrlDrawerItem(String url) {
        int position = -1;
        for (NavigationDrawerMenuItemViewModel model : drawerItems) {
            if (model.getContentType() == DrawerItemContentType.URL && url.equals(model.getUrl().toLowerCase(Locale.getDefault()))) {
                position = drawerItems.indexOf(model);
            }
        }

        drawerAdapter.selectSection(position);
    }

    /**
     * The last item of the given type wins; no match selects -1.
     */
    protected void selectDrawerItem(NavigationDrawerMenuItemViewModel.DrawerItemContentType type) {
        int position = -1;
        for (NavigationDrawerMenuItemViewModel model : drawerItems) {
            if (model.getContentType() == type) {
                position = drawerItems.indexOf(model);
            }
        }

        drawerAdapter.selectSection(position);
    }

    /**
     * Tracks only clicks that came from the push notification intent, with the same CS and CN rule
     * as trackTeaserClick.
     */
    protected void trackPushClick(final String campaign, final String sourceIntent) {
        if ("PushNotificationIntent".equals(sourceIntent)) {
            final Bundle arguments = AnalyticsTracker.getInstance(this).createScreenBundle(
                    "Push Notification",
                    getString(R.string.pushNotificationintentService_track_click));

            if (!StringUtils.isEmpty(campaign)) arguments.putString("CS", campaign);
            if (!StringUtils.isEmpty(sourceIntent)) arguments.putString("CN", sourceIntent);

            AnalyticsTracker.getInstance(this).trackScreenBundle(arguments);
        }
    }

    protected void trackEvent(final String category, final String label) {
        AnalyticsTracker.getInstance(this).trackEventWithDetail(category, label);
    }

    /**
     * Only "agb" and "privacy" start a load. Any other label leaves the opened dialog unfilled.
     */
    private void openLegalDocument(String label) {
        if (label.equals("agb")) {
            contentHelper.loadTextualContent("agb", null, this);
        } else if (label.equals("privacy")) {
            contentHelper.loadTextualContent("privacy", null, this);
        }
    }

    protected void trackEventWithResource(final String category, final int labelId) { trackEvent(category, getString(labelId)); }

    /**
     * Routes each presenter or service result by its tag. Unknown tags are ignored here, and
     * onFailure handles them differently.
     */
    @Override
    public void onSuccess(int resultCode, Bundle resultData, String tag) {
        if (TextualContentCallback.TAG.equals(tag)) {
            handleTextualContentResult(resultCode, resultData);
        } else if (RedeemVoucherCallback.TAG.equals(tag)) {
            showRedeemVoucherDialog(resultCode, resultData);
        } else if (RemainingCreditsCallback.TAG.equals(tag)) {
            handleCreditsResult(resultCode, resultData);
        } else if (PreListeningUrlCallback.TAG.equals(tag)) {
            handlePreListeningResult(resultCode, resultData);
        } else if (SubscriptionsCallback.TAG.equals(tag)) {
            handleSubscriptionsResult(resultCode, resultData);
        } else if (PurchaseStatusCallback.TAG.equals(tag)) {
            handlePurchaseStatusResult(resultCode, resultData);
        } else if (PackageCancelCallback.TAG.equals(tag)) {
            handlePackageCancel(resultCode, resultData);
        } else if (CheckHeavyUserIntentService.TAG.equals(tag)) {
            showRatePopup(resultCode, resultData);
        }
    }

    /**
     * The heavy-user check, and with it the rate popup, waits until the teaser popup is dismissed.
     */
    @Override
    public void onPopupDismissed() { checkHeavyUser(); }

    /**
     * Does nothing for a null intent. startService returns null when the service cannot be found,
     * which is logged with the intended class name.
     */
    public void startResultService(final Intent intent) {
        if (intent != null) {
            if (resultReceiver == null) {
                resultReceiver = new ServiceResultReceiver(getMessageHandler(), this);
            }
            intent.putExtra("RESULT_RECEIVER", resultReceiver);

            final ComponentName serviceComponent = startService(intent);
            if (serviceComponent == null) {
                AppLogger.errorFormatted(R.string.abstractActivity_startServiceForResult_serviceNotFound, intent.getComponent().getClassName());
            } else {
                AppLogger.verboseFormatted(R.string.abstractActivity_startServiceForResult_serviceStarted, serviceComponent.getClassName());
            }
        }
    }

    /**
     * A purchase-status failure from a socket timeout only closes the progress dialog, with no
     * confirmation dialog. Other known tags behave as in onSuccess. Any other tag, including
     * textual content, shows a toast built from mmmsErrorReason, falling back to
     * unknown_server_error. A bad resource id is logged instead of thrown.
     */
    public void onFailure(final int resultCode, final Bundle resultData, final String tag) {
        if (PurchaseStatusCallback.TAG.equals(tag)) {
            final String exceptionType = resultData.getString("exceptionType", "");
            if ("SocketTimeoutException".equals(exceptionType)) {
                dismissProgressDialog();
            } else {
                handlePurchaseStatusResult(resultCode, resultData);
            }
        } else if (RedeemVoucherCallback.TAG.equals(tag)) {
            showRedeemVoucherDialog(resultCode, resultData);
        } else if (RemainingCreditsCallback.TAG.equals(tag)) {
            handleCreditsResult(resultCode, resultData);
        } else if (PreListeningUrlCallback.TAG.equals(tag)) {
            handlePreListeningResult(resultCode, resultData);
        } else if (SubscriptionsCallback.TAG.equals(tag)) {
            handleSubscriptionsResult(resultCode, resultData);
        } else if (PurchaseStatusCallback.TAG.equals(tag)) {
            handlePurchaseStatusResult(resultCode, resultData);
        } else if (PackageCancelCallback.TAG.equals(tag)) {
            handlePackageCancel(resultCode, resultData);
        } else if (CheckHeavyUserIntentService.TAG.equals(tag)) {
            showRatePopup(resultCode, resultData);
        } else {
            try {
                Toast.makeText(this, getString(resultData.getInt("mmmsErrorReason", R.string.unknown_server_error)), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                AppLogger.warnThrowable("AbstractActivity.onFailure", e);
            }
        }
    }

    protected void setPendingUrl(String url) {
        pendingUrl = url;
    }

    /**
     * A track priced at MONEY "0" is bought directly with the first option whose id is 0 and whose
     * price is MONEY "0"; if there is none, nothing happens. The price is compared as the string
     * "0", so "0.00" does not count as free. Other tracks go to handlePaymentOptions, and all
     * other article types get the options dialog.
     */
    private void handlePaymentMessage(Message msg) {
        final TrackViewModel track = msg.getData().getParcelable("article");
        final ArrayList<PaymentOptionViewModel> paymentOptions = msg.getData().getParcelableArrayList("receivedPaymentOptions");

        if (SingleType.TRACK.equals(track.getSingleType())) {
            if (PriceType.MONEY.equals(track.getPrice().getPriceType()) && "0".equals(track.getPrice().getPrice())) {
                PaymentOptionViewModel data = null;
                for (PaymentOptionViewModel option : paymentOptions) {
                    if (option.getId() == 0L &&
                            PriceType.MONEY.equals(option.getPrice().getPriceType()) &&
                            "0".equals(option.getPrice().getPrice())) {
                        data = option;
                        break;
                    }
                }
                if (data != null) {
                    purchaseWithOption(track, data);
                }
            } else {
                handlePaymentOptions(track, paymentOptions);
            }
        } else {
            showPaymentOptions(track, paymentOptions);
        }
        refreshDrawer();
    }

    /**
     * Returns "" for a missing key, which callers treat as no value.
     */
    private String readPreference(final String key) {
        final String value = prefs.getString(key, "");
        AppLogger.debug("SharedPreferences read " + key + " : " + value);
        return value;
    }

    private boolean containsSubscription(List<Long> subscriptionIds, SubscriptionViewModel subscription) {
        for (Long id : subscriptionIds) {
            if (subscription.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty dialog is shown first. The requested text is bound into it later by
     * handleTextualContentResult, which finds it by tag.
     */
    private void showTextualContent(String label) {
        TextualContentFragment fragment = TextualContentFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "textualContentDialog");
        openLegalDocument(label);
    }

    /**
     * Needs a content view that contains drawer_layout, navigation_view and left_drawer. The
     * context stored here is the one drawer clicks use to start activities.
     */
    protected void initDrawer(final Context context) {
        savedTitle = getTitle();
        appContext = context;

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerItems = createDrawerItems();

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the menu whenever the drawer settles open or closed.
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerList = (RecyclerView) findViewById(R.id.left_drawer);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new NavigationDrawerAdapter(this, R.layout.drawer_list_item, drawerItems, this);
        drawerList.setAdapter(drawerAdapter);

        drawerReady = true;
    }

    /**
     * A missing install referrer reads as "", and a null promotion referrer never matches.
     */
    private boolean isReferrerMatch(PromotionPopupViewModel promotion) {
        return prefs.getString("installReferrer", "").equals(promotion.getReferrer());
    }

    /**
     * A successful cancel reloads the credits and shows a dialog whose OK also finishes this
     * screen. RESULT_CANCELED shows an error dialog, and any other code only closes the progress
     * dialog.
     */
    protected void handlePackageCancel(final int resultCode, final Bundle resultData) {
        dismissProgressDialog();

        if (resultCode == RESULT_OK) {
            refreshUserSubscriptions();

            new AlertDialog.Builder(this)
                    .setMessage(R.string.packageCanceledDialogFragment_Message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else if (resultCode == RESULT_CANCELED) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.packageCancelErrorDialogFragment_Message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Only the main screen loads the page, starting the CMS collection at 0, 0 after copying its
     * title and release id.
     */
    protected void openPage(PageViewModel page) {
        if (this instanceof MainActivity && page != null) {
            this.pageTitle = page.getTitle();
            this.releaseId = page.getReleaseId();
            pageNavigator.loadCmsCollection(page, 0, 0, this);
        } else if (this instanceof MainActivity) {
            // The CMS root has not named the teaser popup page yet; MainActivity opens it then.
            teaserPagePending = true;
        }
    }

    /**
     * Unlike openPage, this loads on any screen and leaves pageTitle and releaseId untouched.
     */
    protected void showPage(PageViewModel page) {
        pageNavigator.loadCmsCollection(page, 0, 0, this);
    }

    /**
     * Clears the spinner from purchaseOption. On success it also reloads the credits before
     * confirming.
     */
    protected void handlePurchaseStatusResult(int resultCode, Bundle resultData) {
        dismissProgressDialog();

        if (resultCode == RESULT_OK) {
            refreshUserSubscriptions();

            showPurchaseConfirmation(true);
        } else {
            showPurchaseConfirmation(false);
        }
    }

    public void purchaseTrack(TrackViewModel track, boolean hasAnywayOption, String eventLabel) { sendPurchase(track, hasAnywayOption, eventLabel); }

    private void showPaymentOptions(TrackViewModel article, ArrayList<PaymentOptionViewModel> paymentOptions) {
        final PaymentOptionsDialogFragment paymentOptionsDialog = PaymentOptionsDialogFragment.newInstance(article, paymentOptions);
        paymentOptionsDialog.show(getSupportFragmentManager(), "paymentOptionsDialog");
    }

    /**
     * Only track, album and audio-book articles are sent, as what 2. Any other type, or a missing
     * service connection, sends nothing.
     */
    protected void sendPurchase(final TrackViewModel article, final boolean hasAnywayOption, final String eventLabel) {
        if (SingleType.TRACK.equals(article.getSingleType()) || SingleType.ALBUM.equals(article.getSingleType()) || SingleType.AUDIO_BOOK.equals(article.getSingleType()))
            sendMessage(2, PurchaseService.createTrackArguments(article, hasAnywayOption, eventLabel));
    }

    /**
     * Compares with the processedPromotionId preference, which defaults to "". This class only
     * reads it.
     */
    private boolean isPromotionProcessed(PromotionPopupViewModel content) {
        final String processedPromotionId = prefs.getString("processedPromotionId", "");
        AppLogger.debug("SharedPreferences read processedPromotionId : " + processedPromotionId);

        return processedPromotionId.equals(content.getPromotionId());
    }

    /**
     * The first option decides: a credit price buys at once, anything else opens the options
     * dialog.
     */
    private void handlePaymentOptions(TrackViewModel article, ArrayList<PaymentOptionViewModel> paymentOptions) {
        final PaymentOptionViewModel paymentOption = paymentOptions.get(0);
        if (PriceType.CREDIT.equals(paymentOption.getPrice().getPriceType())) {
            purchaseWithOption(article, paymentOption);
        } else {
            showPaymentOptions(article, paymentOptions);
        }
    }

    private void showTextualContentDialog(TextualContentViewModel content) {
        TextualContentFragment fragment = findTextualContentDialog();
        if (null != fragment) { fragment.bind(content); }
    }

    /**
     * Unlike sendMessage, a failure is only logged and serviceMessenger is kept.
     */
    public void sendMessageObject(int what, Object obj) {
        if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = obj;
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (final DeadObjectException e) {
                AppLogger.errorThrowable("AbstractActivity.sendMessage the object has died", e);
            } catch (final RemoteException e) {
                AppLogger.errorThrowable("AbstractActivity.sendMessage", e);
            }
        }
    }

    /**
     * Sends what 4 with arguments built from the option alone; the article is not included.
     */
    public void purchaseWithOption(TrackViewModel article, PaymentOptionViewModel paymentOption) {
        sendMessage(4, PurchaseService.createPaymentOptionArguments(paymentOption));
        dismissPaymentOptionsDialog();
    }

    /**
     * An empty or null body is ignored. For example, a screenChangeCount of 3 is passed to
     * onLoaderCanceled(3), while 0 skips that call. The JSON is stored for showPromotionPopup and
     * the offline-mode flag is set, which stops later starts from requesting the text again. The
     * popup shows here only if subscriptions have already marked storage as ready.
     */
    private void handlePromotionContent(TextualContentViewModel content) {
        try {
            String promotionJSON = content.getContent();
            if (promotionJSON == null || promotionJSON.isEmpty()) {
                return;
            }
            PromotionPopupViewModel promotionContent = PromotionPopupViewModel.parseJSON(new JSONObject(promotionJSON));
            if (promotionContent.getScreenChangeCount().intValue() > 0) {
                MmmsApplication.getInstance().onLoaderCanceled(promotionContent.getScreenChangeCount().intValue());
            }
            savePreference("PromotionJSON", promotionJSON);
            MmmsApplication.getInstance().setOfflineMode(true);
            if (MmmsApplication.getInstance().isStorageReady()) showPromotionPopupIfDue();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages arriving while the activity is not resumed are dropped, not queued. Code 1 is the
     * service's reply to the connect message from onServiceConnected.
     */
    protected void handleServiceMessage(Message msg) {
        if (!resumed) return;

        switch (msg.what) {
            case 1:
                serviceMessenger = msg.replyTo; // save the replyTo messenger for later
                break;

            case 6:
                handleBroadcastMessage(msg);
                break;

            case 5:
                handlePurchaseResult(msg);
                break;

            case 3:
                handlePaymentMessage(msg);
                break;

            case 9:
                // After what 9, the wifi-only setting is turned off before the heavy-user check
                // runs.
                MmmsApplication.getInstance().setWifiOnly(false);
                checkHeavyUser();
                break;

            default:
                break;
        }
    }

    /**
     * The progress dialog stays up until handlePurchaseStatusResult, or until the timeout branch
     * of onFailure, closes it.
     */
    public void purchaseOption(PaymentOptionViewModel option) {
        showProgressDialog();
        paymentHelper.purchasePackage(option, this);
    }

    /**
     * Null or empty HTML leaves the web view untouched. JavaScript is enabled before the wrapped
     * markup is loaded as UTF-8 text.
     */
    protected void loadHtml(final WebView webView, final String html) {
        if (TextUtils.isEmpty(html)) { return; }

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData(StringUtils.wrapHtml(html), "text/html; charset=UTF-8", null);
    }

    /**
     * The rate popup cannot be cancelled. Any result other than RESULT_OK only logs.
     */
    protected void showRatePopup(int resultCode, Bundle resultData) {
        if (RESULT_OK == resultCode) {
            AppLogger.debug("Heavy user: show dialog");
            DialogFragment fragment = RateAppPopupFragment.newInstance();
            fragment.setCancelable(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(fragment, "ratePopupDialog");
            transaction.commitAllowingStateLoss();
        } else {
            AppLogger.debug("Heavy user: do not show dialog");
        }
    }

    /**
     * commit writes synchronously, so the value is on disk before the promotion flow goes on.
     */
    @SuppressLint("CommitPrefEdits")
    private void savePreference(final String key, final String jsonString) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, jsonString);
        editor.commit();
        AppLogger.debug("SharedPreferences add " + key + " : " + jsonString);
    }

    /**
     * Both bounds are inclusive and are compared with the current epoch milliseconds. For example,
     * from 1000 to 2000 at now=2000 passes, and at now=2001 fails.
     */
    private boolean isWithinValidity(PromotionPopupViewModel content) {
        Calendar calendar = Calendar.getInstance();
        long currentTimeInMiliseconds = calendar.getTimeInMillis();

        return content.getValidFrom() <= currentTimeInMiliseconds && content.getValidTo() >= currentTimeInMiliseconds;
    }

    /**
     * Reacts to a purchase outcome from the service by flag. On success, flag 1 downloads
     * automatically, flag 2 shows the already-bought dialog, and 11 or unknown flags show nothing.
     * On failure, each flag maps to a dialog or tracking label, and 3 and 4 open the post-purchase
     * screen. In every case the fragments' broadcast is sent and the menu is refreshed.
     */
    private void handlePurchaseResult(Message msg) {
        final Intent broadcastIntent = new Intent("com.quaravex.android.app.music.fragments.AbstractFragment");

        final TrackViewModel article = msg.getData().getParcelable("article");
        final boolean state = msg.getData().getBoolean("state");
        final int flag = msg.getData().getInt("flag");
        final boolean isTrack = msg.getData().getBoolean("isTrack", false);

        if (state) {
            if (article != null) {
                // purchaseId is added only for a successful purchase with an article. The
                // broadcast below is sent regardless.
                broadcastIntent.putExtra("purchaseId", article.getId());
            }
            boolean autoDownload = false;
            boolean showDialog = true;
            int message = -1;

            switch (flag) {
                case 1:
                    showDialog = true;
                    message = R.string.purchase_result_dialogMessage_succeeded;
                    trackEventWithResource("Purchase", isTrack ? R.string.purcase_result_track_atinternet_succeeded : R.string.purcase_result_album_atinternet_succeeded);
                    autoDownload = true;
                    break;

                case 2:
                    showDialog = true;
                    message = R.string.purchase_result_dialogMessage_succeeded_already_bought;
                    trackEventWithResource("Purchase", isTrack ? R.string.purcase_result_track_atinternet_already_bought : R.string.purcase_result_album_atinternet_already_bought);
                    break;

                case 11:
                    showDialog = false;
                    break;
                default:
                    showDialog = false;
                    AppLogger.warnFormatted(R.string.abstractActivity_paymentFlagNotImplemented, flag, getClass().getSimpleName());
                    break;
            }

            // A track downloads at once. Other articles download at once only on Wi-Fi; otherwise
            // the album download dialog lets the user send 7 or 8.
            if (autoDownload) {
                if (article.getSingleType() == SingleType.TRACK) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    sendMessage(7, null);
                } else {
                    if (ConnectivityUtil.isWifiConnected(this)) {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        sendMessage(7, null);
                    } else {
                        showAlbumDownloadDialog(article);
                    }
                }
            } else {
                if (showDialog) {
                    DialogUtil.createMessageDialog(this, message, false).show();
                }
            }
        } else {
            switch (flag) {
                case 1:
                    DialogUtil.createMessageDialog(this, R.string.purchase_result_dialogMessage_failed, false).show();
                    trackEventWithResource("Purchase", isTrack ? R.string.purcase_result_track_atinternet_failed : R.string.purcase_result_album_atinternet_failed);
                    break;

                case 5:
                    DialogUtil.createMessageDialog(this, R.string.purchase_result_dialogMessage_failedRetryLater, false).show();
                    break;

                case 6:
                    trackEventWithResource("Purchase", isTrack ? R.string.purcase_result_track_atinternet_msisdn_out_of_charge : R.string.purcase_result_album_atinternet_msisdn_out_of_charge);
                    DialogUtil.createMessageDialog(this, R.string.purchase_result_dialogMessage_msisdn_out_of_charge, false).show();
                    break;

                case 8:
                    trackEventWithResource("Purchase", isTrack ? R.string.purcase_result_track_atinternet_msisdn_out_of_charge : R.string.purcase_result_album_atinternet_msisdn_out_of_charge);
                    break;

                case 9:
                    DialogUtil.createMessageDialog(this, R.string.not_found_article, false).show();
                    break;

                case 10:
                    DialogUtil.createMessageDialog(this, R.string.purchase_server_error, false).show();
                    break;

                case 3:
                case 4:
                    startPostPurchase(article, flag);
                    break;
                default:
                    AppLogger.warnFormatted(R.string.abstractActivity_paymentFlagNotImplemented, flag, getClass().getSimpleName());
                    break;
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        refreshDrawer();
    }

    /**
     * The broadcast is always sent. inProgressId is added only when inProgress is true and a model
     * is present.
     */
    private void handleBroadcastMessage(Message msg) {
        final Intent broadcastIntent = new Intent("com.quaravex.android.app.music.fragments.AbstractFragment");

        final TrackViewModel article = msg.getData().getParcelable("model");

        if (msg.getData().getBoolean("inProgress", false) && article != null) {
            broadcastIntent.putExtra("inProgressId", article.getId());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    public void showErrorDialog(final String message) {
        DialogUtil.createMessageDialog(this, message, false).show();
    }

    /**
     * Nothing is shown while the screen is not visible. Confirming closes the screen only after a
     * successful purchase on the subscriptions screen.
     */
    protected void showPurchaseConfirmation(final boolean success) {
        if (!visible) {
            return;
        }

        final PackagePurchaseDialogFragment purchaseConfirmationDialog = PackagePurchaseDialogFragment.newInstance();
        purchaseConfirmationDialog.setFinishOnConfirm(success && this instanceof SubscriptionsActivity);

        if (!success) {
            purchaseConfirmationDialog.setTitle(getString(R.string.packagePurchaseConfirmationDialogFragment_Failed_Title));
            purchaseConfirmationDialog.setMessage(getString(R.string.packagePurchaseConfirmationDialogFragment_Failed_Message));

            purchaseConfirmationDialog.show(getSupportFragmentManager(), "packagePurchaseConfirmationDialogFragment");
        } else {
            purchaseConfirmationDialog.setTitle(getString(R.string.packagePurchaseConfirmationDialogFragment_Title));
            purchaseConfirmationDialog.setMessage(getString(R.string.packagePurchaseConfirmationDialogFragment_Message));

            purchaseConfirmationDialog.show(getSupportFragmentManager(), "packagePurchaseConfirmationDialogFragment");
        }
    }

    /**
     * Checks run in order: referrer match, not yet processed, enabled flag, then validity window.
     * The first failure logs its reason and returns false.
     */
    private boolean isPromotionEnabled(PromotionPopupViewModel content) {
        if (!isReferrerMatch(content)) {
            AppLogger.debug("PromotionEnabled: Install referrer is not equal. Static content install referrer: " + content.getReferrer());
            return false;
        }
        if (isPromotionProcessed(content)) {
            AppLogger.debug("PromotionEnabled: This promotion id is in use! Promotion id: " + content.getPromotionId());
            return false;
        }
        if (!content.getEnabled()) {
            AppLogger.debug("PromotionEnabled: Static content enabled is false!");
            return false;
        }
        if (!isWithinValidity(content)) {
            AppLogger.debug("PromotionEnabled: Current date is not in the range!");
            return false;
        }

        return true;
    }

    private void showAlbumDownloadDialog(TrackViewModel article) {
        AlbumDownloadDialogFragment dialog = AlbumDownloadDialogFragment.newInstance(article);
        dialog.show(getSupportFragmentManager(), "albumDownloadDialog");
    }

    protected void startPostPurchase(TrackViewModel article, int purchaseCompleteState) {
        final Intent intent = new Intent(this, PostPurchaseActivity.class);
        intent.putExtra("article", article);
        intent.putExtra("flag", purchaseCompleteState);
        startActivity(intent);
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE. bound records whether binding
     * started, and onServiceConnected sends the first message once the connection is up.
     */
    protected void bindToService(Class<?> serviceClass) {
        final Context context = getApplicationContext();
        final Intent service = new Intent(this, serviceClass);
        bound = context.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * The analytics name and category that buildReportingBundle uses for the screen report sent
     * during onCreate.
     */
    public abstract String getAnalyticsName();

    public abstract String getAnalyticsCategory();
}
