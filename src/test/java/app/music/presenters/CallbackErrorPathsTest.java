/*
 * Drives MusicService and PageService against a local HTTP server on port 8089 and checks what
 * each failure path posts to a Result listener. The cases are an unknown id answered by
 * StubServer, a bare status from a fixed server, empty bodies, a closed port and no active
 * network. Each test starts at most one StubServer and one fixed HttpServer at a time, and
 * stopServers shuts both down afterwards so the port is free for the next test. emptyBodies stops
 * its first fixed server itself before binding the port again.
 */
package app.music.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import de.o2.android.app.music.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The error statuses and failures the callbacks branch on, as their listeners see them. */
@RunWith(RobolectricTestRunner.class)
public class CallbackErrorPathsTest {

    private StubServer stub;
    private HttpServer fixed;

    @After
    public void stopServers() {
        // Either server may be unset, since each test starts only the one it needs and the first
        // half of noNetwork starts none.
        if (stub != null) {
            stub.stop();
        }
        if (fixed != null) {
            // A delay of 0 closes the server at once without waiting for open exchanges, which
            // frees port 8089 for the next bind.
            fixed.stop(0);
        }
    }

    /** Answers every request on the app's server address with one status and an empty body. */
    private void answerEverything(int status) throws Exception {
        // Binds the loopback address on the port the app's client calls, so the bind fails if
        // StubServer or an earlier fixed server still holds it; backlog 0 leaves the system
        // default.
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        fixed.createContext("/", exchange -> {
            // A length of -1 sends no body at all, so a 200 reaches the callback with an empty
            // response, and a 204 fits its no-content meaning.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        fixed.start();
    }

    private static Result album(long id) throws Exception {
        Result album = new Result();
        // The listener is passed in, and await then idles the main looper until the callback posts
        // to it.
        new MusicService().loadAlbumOrAudiobook(album, id, false);
        return album.await();
    }

    @Test
    public void notFoundGetsTheCallbacksOwnReason() throws Exception {
        stub = StubServer.start(8089);
        Result album = album(2999);
        assertFalse(album.success);
        // Both codes come from the album callback's own not-found branch; the artist call below
        // checks that another callback maps the same kind of answer to its own reason.
        assertEquals(1002, album.bundle.getInt("errorReason"));
        assertEquals(R.string.error_album_not_found, album.bundle.getInt("mmmsErrorReason"));

        Result artist = new Result();
        new MusicService().loadArtistBaseInfo(1999, artist);
        assertEquals(1004, artist.await().bundle.getInt("errorReason"));
    }

    @Test
    public void serverErrorGetsTheCallbacksServerErrorText() throws Exception {
        // Every path answers 500, so the album request fails on the status and not on a missing
        // id.
        answerEverything(500);
        Result album = album(2001);
        assertFalse(album.success);
        assertEquals(1004, album.bundle.getInt("errorReason"));
        assertEquals(R.string.album_details_server_error, album.bundle.getInt("mmmsErrorReason"));
    }

    @Test
    public void emptyBodies() throws Exception {
        answerEverything(204);
        Result cms = new Result();
        new PageService().loadCms(cms);
        cms.await();
        assertTrue(cms.success);
        // A 204 counts as success with code 0 and no "list" entry, so an empty CMS page is not
        // reported as an error.
        assertEquals(0, cms.code);
        assertFalse(cms.bundle.containsKey("list"));
        // The port must be released before answerEverything binds it again.
        fixed.stop(0);

        answerEverything(200);
        Result album = album(2001);
        // For the album, an empty 200 body fails while reading the answer, and the bundle then
        // names an exception type instead of a reason code.
        assertFalse(album.success);
        assertEquals(0, album.code);
        assertNotNull(album.bundle.getString("exceptionType"));
    }

    @Test
    public void noNetwork() throws Exception {
        // No server listens yet, so the connection is refused and the failure bundle carries the
        // exception itself.
        Result down = album(2001);
        assertFalse(down.success);
        assertEquals(0, down.code);
        assertNotNull(down.bundle.getSerializable("exception"));

        stub = StubServer.start(8089);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the server up but no active network, the failure carries an empty bundle, which
        // tells it apart from the refused connection above.
        shadowOf(manager).setActiveNetworkInfo(null);
        Result offline = album(2001);
        assertFalse(offline.success);
        assertEquals(0, offline.code);
        assertTrue(offline.bundle.isEmpty());
    }
}
