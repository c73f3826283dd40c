/*
 * Drives the app's purchase flows end to end under Robolectric on a tall screen: signIn starts the
 * server and the app, and every test begins on MainActivity. Each test opens a screen through
 * driver, clicks through payment and result dialogs, and checks the outcome in shown text, toasts,
 * started service intents and rows of the user content provider. server.setBillingPaid switches
 * the same flow between refused and accepted, so one test can check both outcomes. The static
 * helpers at the end walk the shown view tree depth first. They look only at dialogs that are
 * still showing, because getShownDialogs also keeps dismissed ones.
 */
package com.quaravex.android.app.music.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.cache.database.DatabaseReset;

import com.quaravex.android.app.music.AppDriver;
import com.quaravex.android.app.music.activities.AlbumDetailsActivity;
import com.quaravex.android.app.music.activities.MainActivity;
import com.quaravex.android.app.music.activities.PostPurchaseActivity;
import com.quaravex.android.app.music.activities.SubscriptionsActivity;
import com.quaravex.android.app.music.communication.services.CheckHeavyUserIntentServiceV2;
import com.quaravex.android.app.music.database.contentprovider.UserUniqueContentProvider;
import com.quaravex.android.app.music.models.view.TrackViewModel;
import com.quaravex.android.app.music.services.DownloadService;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;

/** The purchase jobs, driven through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PurchaseJobsTest {

    /**
     * Created in signIn and stopped in stop, so each test gets its own server with the initial
     * data.
     */
    private StubServer server;
    private AppDriver driver;

    /**
     * The server is started before the app is launched, so the launcher's first calls reach it.
     * The wait for MainActivity is what redeemsAVoucherFromTheDrawer relies on when it casts
     * driver.top().
     */
    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        driver = new AppDriver();
        driver.start(driver.launcherIntent());
        assertTrue(driver.runUntil(d -> d.top() instanceof MainActivity));
    }

    /**
     * The database is reset here as well as the server stopped, so wallet rows from one test do
     * not count in the next test's walletRows checks.
     */
    @After
    public void stop() throws Exception {
        DatabaseReset.reset();
        server.stop();
    }

    @Test
    public void buysATrackAndAnAudiobookOnlyWhenPaid() throws Exception {
        Activity album = driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2001, false));
        // The track rows are bound after the album loads, so the test waits until the buy button
        // tagged with track 3002 is shown before it clicks it.
        assertTrue(driver.runUntil(d -> buyButton(album.getWindow().getDecorView(), 3002) != null));
        buyButton(album.getWindow().getDecorView(), 3002).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.buy) != null));
        inDialog(R.id.buy).performClick();
        // The message is read from the app's resources, so the check follows the app's own text
        // rather than a copy of it.
        String notPaid = album.getString(R.string.purchase_result_dialogMessage_msisdn_out_of_charge);
        assertTrue(driver.runUntil(d -> dialogShows(notPaid)));
        // A refused payment leaves no row with articleId 3002 in the download-tracks table.
        assertEquals(0, walletRows(3002));

        server.setBillingPaid(true);
        // Billing is set to paid first, and then every shown dialog is dismissed, so the next
        // inDialog(R.id.buy) can only match the new payment dialog.
        closeDialogs();
        assertTrue(driver.runUntil(d -> buyButton(album.getWindow().getDecorView(), 3002) != null));
        buyButton(album.getWindow().getDecorView(), 3002).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.buy) != null));
        inDialog(R.id.buy).performClick();
        // The row appears before the success toast is checked. getTextOfLatestToast only sees the
        // most recent toast.
        assertTrue(driver.runUntil(d -> walletRows(3002) == 1));
        assertTrue(driver.runUntil(d -> album.getString(R.string.purchase_result_dialogMessage_succeeded).equals(ShadowToast.getTextOfLatestToast())));
        // The bought track is queued for download.
        Intent download = startedService(DownloadService.class);
        assertEquals(3002, download.<TrackViewModel>getParcelableExtra("model").getId());

        // An audiobook: its price and credit option, refused unpaid, bought with its chapters when paid.
        server.setBillingPaid(false);
        // The track's success dialogs are closed so they cannot satisfy the audiobook's
        // dialogShows checks.
        closeDialogs();
        Activity book = driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2102, true));
        // Two passes through the same preBuy, buy and dialog steps. The unpaid pass must end on
        // the out-of-charge message with no row for 2102. The paid pass leaves its dialog open so
        // the purchase can finish.
        for (boolean paid : new boolean[]{false, true}) {
            server.setBillingPaid(paid);
            assertTrue(driver.runUntil(d -> book.findViewById(R.id.preBuy).isShown()));
            book.findViewById(R.id.preBuy).performClick();
            book.findViewById(R.id.buy).performClick();
            // The dialog must offer both the money price and the three-credit option before the
            // first buy button in it is clicked.
            assertTrue(driver.runUntil(d -> dialogShows("9,99 €") && dialogShows("Pay with 3 credits")));
            inDialog(R.id.buy).performClick();
            if (!paid) {
                assertTrue(driver.runUntil(d -> dialogShows(notPaid)));
                assertEquals(0, walletRows(2102));
                // Without this, the next pass's wait for "9,99 €" would already be satisfied by
                // this pass's dialog if it were still showing.
                closeDialogs();
            }
        }
        // Expects the audiobook and its three chapters 3105 to 3107 in the table; only their total
        // of 4 is checked.
        assertTrue(driver.runUntil(d -> walletRows(2102) + walletRows(3105) + walletRows(3106) + walletRows(3107) == 4));
    }

    @Test
    public void buysAnAlbumOffersItsDownloadAndThenTheRatePopup() throws Exception {
        server.setBillingPaid(true);
        Activity album = driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2002, false));
        assertTrue(driver.runUntil(d -> album.findViewById(R.id.preBuy).isShown()));
        album.findViewById(R.id.preBuy).performClick();
        album.findViewById(R.id.buy).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.buy) != null));
        inDialog(R.id.buy).performClick();
        // Not on wifi: the album's download is offered, not started.
        assertTrue(driver.runUntil(d -> fragment(album, "albumDownloadDialog") != null));
        assertEquals(1, walletRows(2002));
        // The offer outlives the process: the system keeps the screen's state as a parcel.
        Bundle state = new Bundle();
        // performSaveInstanceState is Activity's hidden method that collects the activity's and
        // its fragments' saved state; it is reached by reflection because it is not public.
        ReflectionHelpers.callInstanceMethod(Activity.class, album, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back forces everything in the saved state
        // to be parcelable, as it must be when the process is killed.
        state.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from its start; without this it would read
        // from the end of the written data.
        parcel.setDataPosition(0);
        Activity restored = Robolectric.buildActivity(AlbumDetailsActivity.class, album.getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        Dialog offer = ((DialogFragment) fragment(restored, "albumDownloadDialog")).getDialog();
        // The release date shown by the dialog rebuilt in the restored activity proves the offer's
        // data came back from the saved state.
        assertEquals("2021", ((TextView) offer.findViewById(R.id.releaseDate)).getText().toString());
        // One row for album 2002 and one each for its tracks 3005 to 3007.
        assertEquals(4, walletRows(3005) + walletRows(3006) + walletRows(3007) + walletRows(2002));

        // One album bought is enough for the heavy-user check, which the host runs.
        Intent check = startedService(CheckHeavyUserIntentServiceV2.class);
        // A started IntentService is not run by itself under Robolectric, so the test builds the
        // service and handles the captured intent itself.
        Robolectric.buildIntentService(CheckHeavyUserIntentServiceV2.class, check).create().handleIntent();
        // The heavy-user check leads to the rate popup. Choosing "later" in it must leave no check
        // due.
        assertTrue(driver.runUntil(d -> inDialog(R.id.laterButton) != null));
        inDialog(R.id.laterButton).performClick();
        assertFalse(CheckHeavyUserIntentServiceV2.isCheckDue());
    }

    @Test
    public void creditsInTheActionBarFollowACreditPurchaseAndOpenTheSubscriptions() throws Exception {
        server.setBillingPaid(true);
        Activity album = driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2001, false));
        // credits() reads the action bar's credit counter; it must show the initial 3 before the
        // purchase.
        assertTrue(driver.runUntil(d -> "3".equals(credits(album))));
        assertTrue(driver.runUntil(d -> buyButton(album.getWindow().getDecorView(), 3003) != null));
        buyButton(album.getWindow().getDecorView(), 3003).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.buy) != null));
        // The second option pays with a credit.
        List<View> buy = new ArrayList<>();
        find(((androidx.fragment.app.DialogFragment) fragment(album, "paymentOptionsDialog")).getDialog().getWindow().getDecorView(),
                v -> v.getId() == R.id.buy && buy.add(v) && false);
        // The second buy button is the credit option. Paying with it lowers the counter from 3 to
        // 2.
        buy.get(1).performClick();
        assertTrue(driver.runUntil(d -> "2".equals(credits(album))));

        ((View) find(album.getWindow().getDecorView(), v -> v.getId() == R.id.text1 && "2".equals(((TextView) v).getText().toString()))
                .getParent()).performClick();
        // The click on the parent of the action bar's "2" text must open SubscriptionsActivity.
        assertTrue(driver.runUntil(d -> d.top() instanceof SubscriptionsActivity));
    }

    @Test
    public void buysAPackageOnlyWhenPaid() throws Exception {
        Activity subscriptions = driver.start(new Intent(driver.app, SubscriptionsActivity.class));
        // Billing is still unpaid here, so the first buy button on the subscriptions screen must
        // end in the failure dialog.
        assertTrue(driver.runUntil(d -> find(subscriptions.getWindow().getDecorView(), v -> v.getId() == R.id.buy) != null));
        find(subscriptions.getWindow().getDecorView(), v -> v.getId() == R.id.buy).performClick();
        String failed = subscriptions.getString(R.string.packagePurchaseConfirmationDialogFragment_Failed_Title);
        assertTrue(driver.runUntil(d -> dialogShows(failed)));
        closeDialogs();

        // The terms link below the subscriptions opens the terms.
        TextView terms = (TextView) find(subscriptions.getWindow().getDecorView(), v -> v.getId() == R.id.txt_subscription_termOfUse);
        Spanned text = (Spanned) terms.getText();
        // The terms are a link inside the text, and a click on the TextView would not reach it, so
        // the first ClickableSpan is called directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
        assertTrue(driver.runUntil(d -> dialogShows("Terms and conditions")));
        closeDialogs();

        // Paid, a package the user has not got: the screen reloads and lists its subscription.
        server.setBillingPaid(true);
        // Picks the buy button whose PaymentOptionViewModel tag names package 502 and clicks it.
        // Success is then seen only in the reloaded list, where a headline "Credit Pack M"
        // appears.
        find(subscriptions.getWindow().getDecorView(), v -> v.getId() == R.id.buy
                && "502".equals(((com.quaravex.android.app.music.models.view.PaymentOptionViewModel) v.getTag()).getPackageId())).performClick();
        assertTrue(driver.runUntil(d -> find(subscriptions.getWindow().getDecorView(), v -> v.getId() == R.id.headline
                && "Credit Pack M".equals(((TextView) v).getText().toString())) != null));
    }

    @Test
    public void redeemsAVoucherFromTheDrawer() throws Exception {
        MainActivity main = (MainActivity) driver.top();
        String redeem = main.getString(R.string.redeem_voucher);
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(androidx.core.view.GravityCompat.START, false);
        driver.idle(500);
        // The drawer is opened without animation first because find only returns shown views. The
        // item is the direct child of left_drawer whose texts include the redeem string.
        View drawer = main.findViewById(R.id.left_drawer);
        find(drawer, v -> v.getParent() == drawer && AppDriver.textsOnScreen(v, new ArrayList<>()).contains(redeem)).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.voucherInput) != null));
        ((TextView) inDialog(R.id.voucherInput)).setText("NOSUCHCODE");
        inDialog(R.id.okButton).performClick();
        // An unknown code keeps the dialog open with the not-found message, so the same input
        // field is reused below.
        assertTrue(driver.runUntil(d -> dialogShows(main.getString(R.string.redeemVoucherDialogFragment_voucherNotFound))));

        // The voucher is only added after the failed attempt, so "SPRING5" redeems on its first
        // try; the success message must mention its 5 credits.
        server.addVoucher("SPRING5", 5);
        ((TextView) inDialog(R.id.voucherInput)).setText("SPRING5");
        inDialog(R.id.okButton).performClick();
        assertTrue(driver.runUntil(d -> inDialog(R.id.successMessage) != null));
        assertTrue(((TextView) inDialog(R.id.successMessage)).getText().toString().contains("5"));
    }

    @Test
    public void thePromotionPopupOffersItsPackageUnlessTheUserHasIt() throws Exception {
        // The promotion popup comes up on MainActivity by itself after sign-in, with no action by
        // the test.
        assertTrue(driver.runUntil(d -> dialogShows("Five credits a month")));
        inDialog(R.id.clickButton).performClick();
        // The user's active subscription 501 is the promotion's package.
        assertTrue(driver.runUntil(d -> dialogShows(d.app.getString(R.string.promotion_popup_active_subscription))));
        // After the popup's button is handled, the promotion's id is kept under
        // processedPromotionId; the empty default makes a missing value fail the check.
        assertEquals("promo-credit-pack-s", PreferenceManager.getDefaultSharedPreferences(driver.app).getString("processedPromotionId", ""));
    }

    @Test
    public void anAlbumWithOwnedTracksLeadsToThePostPurchaseScreen() throws Exception {
        Activity album = driver.start(AlbumDetailsActivity.createAlbumIntent(driver.app, 2001, false));
        assertTrue(driver.runUntil(d -> album.findViewById(R.id.preBuy).isShown()));
        album.findViewById(R.id.preBuy).performClick();
        album.findViewById(R.id.buy).performClick();
        // Album 2001 already has owned tracks, so its buy leads to PostPurchaseActivity instead of
        // a payment dialog. The wait includes the message view because the activity can be on top
        // before its layout holds it.
        assertTrue(driver.runUntil(d -> d.top() instanceof PostPurchaseActivity && d.top().findViewById(R.id.message) != null));
        Activity post = driver.top();
        assertEquals(post.getString(R.string.album_has_purchased_tracks), ((TextView) post.findViewById(R.id.message)).getText().toString());
        String continueShopping = post.getString(R.string.post_purchase_continue_shopping);
        find(post.getWindow().getDecorView(), v -> v instanceof TextView && continueShopping.equals(((TextView) v).getText().toString())).performClick();
        // "Continue shopping" only has to finish the post-purchase screen.
        assertTrue(post.isFinishing());
    }

    private static String credits(Activity activity) {
        // The counter is the first shown text1 whose parent is a RelativeLayout. Null when there
        // is none, so a check such as "3".equals(credits(...)) keeps waiting.
        View text = find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.text1 && v.getParent() instanceof android.widget.RelativeLayout);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static androidx.fragment.app.Fragment fragment(Activity activity, String tag) {
        // The cast needs a FragmentActivity. The result is null when no fragment has the tag.
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Intent startedService(Class<?> type) {
        // getNextStartedService removes each intent it returns. Intents of other services met
        // before the match are dropped, and null comes back once the queue is empty.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private int walletRows(long articleId) {
        // Counts the rows of the download-tracks table whose articleId equals the id.
        try (Cursor cursor = driver.app.getContentResolver().query(UserUniqueContentProvider.DOWNLOAD_TRACKS_URI, null,
                "articleId = ?", new String[]{String.valueOf(articleId)}, null)) {
            // A null cursor counts as 0 rows; try-with-resources skips close for a null resource
            // and closes any real cursor.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing is checked because the list still holds dialogs dismissed earlier.
            if (dialog.isShowing() && AppDriver.textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    static View buyButton(View root, long trackId) {
        // The instanceof test skips preBuyOrBuy views that carry no TrackViewModel tag before the
        // cast.
        return find(root, v -> v.getId() == R.id.preBuyOrBuy && v.getTag() instanceof TrackViewModel
                && ((TrackViewModel) v.getTag()).getId() == trackId);
    }

    /** The first shown view below root that matches. */
    static View find(View view, Predicate<View> match) {
        // Pre-order: the view is tested before its children. The predicate runs only on shown
        // views, which is why the collecting predicate in the credits test sees only shown buy
        // buttons.
        if (view.isShown() && match.test(view)) {
            return view;
        }
        // A view that is not a ViewGroup ends the loop at once, so leaves are only tested
        // themselves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view with the id in a shown dialog. */
    static View inDialog(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs are searched in the order they were shown, so a match in an older dialog
            // that is still showing wins over a newer one. This is why the tests dismiss dialogs
            // before looking for the next one.
            View found = dialog.isShowing() ? find(dialog.getWindow().getDecorView(), v -> v.getId() == id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
