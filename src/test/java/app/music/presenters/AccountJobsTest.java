/*
 * Checks account calls end to end against a local server started on port 8089. Before each test,
 * the user signs in with a refresh token and the test checks that the stored refresh token was
 * renewed. Each test then calls one presenter or service with a Result, waits on await, and
 * asserts the code and bundle values delivered to it. After each test the server is stopped, so
 * the next test can start it again on the same port.
 */
package app.music.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.credential.CredentialStore;

import com.quaravex.android.app.music.asynctasks.DownloadRequest;
import com.quaravex.android.app.music.models.view.LoginInfoDTO;
import com.quaravex.android.app.music.models.view.SubscriptionViewModel;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Sign-in, voucher, delivery and wallet calls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Started before each test and stopped in @After, so the port is free for the next test.
        server = StubServer.start(8089);
        String refreshToken = Result.signIn("491550001234", "orchard42");
        Result login = new Result();
        new AuthService().loginWithRefreshToken("491550001234", refreshToken, login);
        login.await();
        // -1 equals Activity.RESULT_OK; the login info parcel must carry the number that signed
        // in.
        assertEquals(-1, login.code);
        assertEquals("491550001234", login.bundle.<LoginInfoDTO>getParcelable("loginInfo").getMsisdn());
        String renewed = CredentialStore.getUserRefreshToken(context, null);
        // The stored token must start with "rt+" and differ from the one sign-in returned, which
        // shows the refresh login replaced it.
        assertTrue(renewed.startsWith("rt+"));
        assertNotEquals(refreshToken, renewed);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void voucherWithAnInvalidCodeIsRefused() throws Exception {
        Result voucher = new Result();
        new VoucherPresenter().redeemVoucher("NOSUCHCODE", voucher);
        voucher.await();
        // An unknown voucher code must arrive as code 0 with errorReason 404, not as an exception.
        assertEquals(0, voucher.code);
        assertEquals(404, voucher.bundle.getInt("errorReason"));
    }

    @Test
    public void downloadUrlOfABoughtTrackIsTheRedirectLocation() throws Exception {
        DownloadRequest request = new DownloadRequest();
        request.setTrackId(9001);
        request.setArticleId(3001);
        Result delivery = new Result();
        new TrackService().loadDownloadUrl(request, delivery);
        delivery.await();
        assertEquals(-1, delivery.code);
        // The delivery URL must point at the local server's download path; only the prefix is
        // checked.
        assertTrue(delivery.bundle.getString("deliveryUrl").startsWith("http://127.0.0.1:8089/media/download/"));
    }

    @Test
    public void walletArticlesPage() throws Exception {
        Result tracks = new Result();
        new WalletPresenter().loadWalletArticles("track", 1, 20, tracks);
        tracks.await();
        assertEquals(-1, tracks.code);
        // The total count and the page's list are asserted separately: the server reports 2 items
        // in all while page 1 returns only one track, id 3008.
        assertEquals(2, tracks.bundle.getInt("numberOfAllItems"));
        ArrayList<TrackViewModel> list = tracks.bundle.getParcelableArrayList("list");
        assertEquals(1, list.size());
        assertEquals(3008, list.get(0).getId());
    }

    @Test
    public void subscriptionsAndRemainingCredits() throws Exception {
        WalletPresenter wallet = new WalletPresenter();
        Result subscriptions = new Result();
        wallet.loadSubscriptions(true, null, subscriptions);
        // await returns the Result itself, so the call can be chained to read the bundle.
        ArrayList<SubscriptionViewModel> list = subscriptions.await().bundle.getParcelableArrayList("data");
        assertEquals(2, list.size());
        assertEquals("Credit Pack S", list.get(0).getName());

        Result credits = new Result();
        wallet.loadRemainingCredits(credits);
        assertEquals(-1, credits.await().code);
        // The remaining credits come from a second call on the same WalletPresenter after the
        // subscriptions were loaded.
        assertEquals(3, credits.bundle.getInt("remainingCredits"));
    }
}
