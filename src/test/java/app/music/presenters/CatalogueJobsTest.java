package app.music.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaravex.android.app.music.models.view.AlbumViewModel;
import com.quaravex.android.app.music.models.view.ArtistBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.GenreBaseInfoViewModel;
import com.quaravex.android.app.music.models.view.PageType;
import com.quaravex.android.app.music.models.view.PageViewModel;
import com.quaravex.android.app.music.models.view.SearchType;
import com.quaravex.android.app.music.models.view.TrackViewModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Catalogue jobs through the app's presenters and callbacks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start(8089);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void cmsRootAndOneCollectionPage() throws Exception {
        Result root = new Result();
        new PageService().loadCms(root);
        ArrayList<PageViewModel> pages = root.await().bundle.getParcelableArrayList("list");
        assertEquals(-1, root.code);
        assertEquals(9, pages.size());
        assertEquals(PageType.TILE, pages.get(0).getPageType());
        PageViewModel topTracks = pages.get(1);
        assertEquals("Top tracks", topTracks.getTitle());

        Result page = new Result();
        new PageService().loadCmsCollection(topTracks, 10, 20, page);
        page.await();
        assertEquals(-1, page.code);
        assertEquals(21, page.bundle.getInt("numberOfItems"));
        List<TrackViewModel> tracks = page.bundle.getParcelableArrayList("list");
        assertEquals(11, tracks.size());
    }

    @Test
    public void searchOfEachTypeReturnsTheRequestedPage() throws Exception {
        MusicService music = new MusicService();
        for (SearchType type : new SearchType[] {SearchType.TRACKS, SearchType.ALBUMS, SearchType.AUDIO_BOOKS, SearchType.ARTISTS}) {
            Result search = new Result();
            music.searchByType(search, "e", type, 1, 1);
            search.await();
            assertEquals(type.toString(), -1, search.code);
            assertEquals(type.toString(), 1, search.bundle.getParcelableArrayList("list").size());
            assertTrue(type.toString(), search.bundle.getInt("numberOfAllItems") >= 2);
        }
    }

    @Test
    public void albumArtistGenreAndCategoryDetails() throws Exception {
        MusicService music = new MusicService();
        Result album = new Result();
        music.loadAlbumOrAudiobook(album, 2001, false);
        AlbumViewModel albumInfo = album.await().bundle.getParcelable("albumInfo");
        assertEquals("Glass Harbour", albumInfo.getTitle());
        assertEquals(4, albumInfo.getTracks().size());

        Result artist = new Result();
        music.loadArtistBaseInfo(1002, artist);
        assertEquals("The Quiet Orchard", artist.await().bundle.<ArtistBaseInfoViewModel>getParcelable("artistBaseInfo").getName());
        Result artistAlbums = new Result();
        music.loadArtistDetails(artistAlbums, 1001, "album", 0, 20);
        assertEquals(2, artistAlbums.await().bundle.getInt("numberOfAllItems"));

        Result genre = new Result();
        music.loadGenreBaseInfo("jazz", genre);
        assertEquals("Jazz", genre.await().bundle.<GenreBaseInfoViewModel>getParcelable("genreBaseInfo").getCaption());
        Result genreTracks = new Result();
        music.loadGenre(genreTracks, "synthpop", SearchType.TRACKS, 0, 5);
        assertEquals(7, genreTracks.await().bundle.getInt("numberOfAllItems"));
        assertEquals(5, genreTracks.bundle.getParcelableArrayList("list").size());

        Result caption = new Result();
        music.loadCaptionForCategory(601, caption);
        assertEquals("Songs for long summer drives", caption.await().bundle.getString("caption"));
        Result categoryTracks = new Result();
        music.loadCategory(categoryTracks, 601, 0, 0, 20);
        assertEquals(5, categoryTracks.await().bundle.getParcelableArrayList("list").size());
    }

    @Test
    public void previewUrlIsTheRedirectLocation() throws Exception {
        TrackViewModel track = new TrackViewModel();
        track.setId(3002);
        Result preview = new Result();
        new TrackService().loadPrelisteningUrl(track, preview);
        preview.await();
        assertEquals(-1, preview.code);
        assertEquals("http://127.0.0.1:8089/media/preview/3002.wav", preview.bundle.getString("preListeningUrl"));
    }
}
