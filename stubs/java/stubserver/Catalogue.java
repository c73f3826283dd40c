/*
 * Part of the stand-in for the music store's servers (stubs/), written for the app's tests and
 * the local start; not the real service. Reads stubs/data.json (invented catalogue, CMS, texts,
 * packages, one user) and builds the JSON shapes the app's Gson DTOs read: ResponseItem/TrackItem,
 * ArtistItem, CMSItem, CMSCollectionResponse, TextualContentViewModel, paged lists.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static stubserver.Http.obj;

final class Catalogue {

    // ---- data file shapes (filled by Gson; field names are the data.json keys) ----

    static final class Price {
        String price;
        String priceType;
    }

    static final class Artist {
        long id;
        String name;
    }

    static final class Genre {
        String id;
        String caption;
    }

    /** An album or an audiobook. */
    static final class Album {
        long id;
        String title;
        long artistId;
        String genreId;
        String releaseDate;
        String publisher;
        String description;
        Price price;
        Integer creditCost;
        transient boolean audiobook;
        transient List<Track> tracks = new ArrayList<>();

        int creditCost() {
            return creditCost != null ? creditCost : tracks.size();
        }
    }

    /** A track of an album or a chapter of an audiobook. */
    static final class Track {
        long id;
        long albumId;
        int trackNr;
        String title;
        int durationInSecs;
        Long artistId;
        Price price;
        boolean bundleOnly;
        transient Album album;

        boolean chapter() {
            return album.audiobook;
        }
    }

    static final class Category {
        long id;
        String caption;
        List<Long> tracks = new ArrayList<>();
        List<Long> albums = new ArrayList<>();
        List<Long> audiobooks = new ArrayList<>();
    }

    /** One CMS collection entry: a catalogue reference (track, album, audiobook, artist), a genre or a teaser. */
    static final class Entry {
        String type;
        long ref;
        String contentType;
        String caption;
        String campaignId;
        String genreId;
        long categoryId;
        String appUrl;
    }

    static final class Collection {
        long id;
        String title;
        String campaignId;
        int releaseId;
        String validUntil;
        List<Entry> items = new ArrayList<>();
    }

    static final class Cms {
        String validUntil;
        Map<String, Long> sections = new LinkedHashMap<>();
        List<Collection> collections = new ArrayList<>();
    }

    static final class Text {
        String contentLabel;
        String locale;
        String mimeType;
        String headline;
        /** A string, or a JSON object that is answered as its JSON text (the promotion popup). */
        JsonElement content;
    }

    static final class TextGroup {
        String groupLabel;
        List<Text> content = new ArrayList<>();
    }

    static final class Pkg {
        long id;
        String name;
        String description;
        String durationUnit;
        int durationValue;
        int initialCredit;
        Price price;
    }

    static final class Sub {
        long packageId;
        String status;
        boolean active;
        boolean cancellable;
        String recurring;
        long purchaseId;
        String purchaseDate;
        String expiryDate;
    }

    /** A wallet entry; albums and audiobooks hold their tracks/chapters as entries of their own. */
    static final class Owned {
        long id;
        String type;
        long articleId;
        String purchaseDate;
        Integer remainingLicenses;
        Boolean hasUnlimitedLicense;
        List<Owned> tracks;
    }

    static final class User {
        String msisdn;
        String password;
        String uuid;
        boolean pushNotificationEnabled;
        int remainingCredits;
        List<Sub> subscriptions = new ArrayList<>();
        List<Owned> wallet = new ArrayList<>();
    }

    static final class Data {
        List<Artist> artists = new ArrayList<>();
        List<Genre> genres = new ArrayList<>();
        List<Album> albums = new ArrayList<>();
        List<Album> audiobooks = new ArrayList<>();
        List<Track> tracks = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        Cms cms = new Cms();
        List<Text> textualContents = new ArrayList<>();
        List<TextGroup> textualContentGroups = new ArrayList<>();
        List<Pkg> packages = new ArrayList<>();
        int licencesPerPurchase = 3;
        User user;
    }

    final Data data;
    final String base;
    final String thumbnail;

    private final Map<Long, Artist> artists = new LinkedHashMap<>();
    private final Map<String, Genre> genres = new LinkedHashMap<>();
    private final Map<Long, Album> albums = new LinkedHashMap<>();
    private final Map<Long, Album> audiobooks = new LinkedHashMap<>();
    private final Map<Long, Track> tracks = new LinkedHashMap<>();
    private final Map<Long, Category> categories = new LinkedHashMap<>();
    private final Map<Long, Collection> collections = new LinkedHashMap<>();
    private final Map<Long, Pkg> packages = new LinkedHashMap<>();

    Catalogue(Path dataFile, String base) throws IOException {
        this.base = base;
        this.thumbnail = base + "/images/placeholder.png";
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8).replace("{base}", base);
        data = Http.GSON.fromJson(text, Data.class);
        for (Artist a : data.artists) {
            artists.put(a.id, a);
        }
        for (Genre g : data.genres) {
            genres.put(g.id, g);
        }
        for (Album a : data.albums) {
            albums.put(a.id, a);
        }
        for (Album a : data.audiobooks) {
            a.audiobook = true;
            audiobooks.put(a.id, a);
        }
        for (Track t : data.tracks) {
            t.album = albums.containsKey(t.albumId) ? albums.get(t.albumId) : audiobooks.get(t.albumId);
            require(t.album != null, "track " + t.id + ": no album or audiobook " + t.albumId);
            t.album.tracks.add(t);
            tracks.put(t.id, t);
        }
        for (Category c : data.categories) {
            categories.put(c.id, c);
        }
        for (Collection c : data.cms.collections) {
            collections.put(c.id, c);
        }
        for (Pkg p : data.packages) {
            packages.put(p.id, p);
        }
        // Fail at start on a broken reference rather than in the middle of a test.
        for (Collection c : data.cms.collections) {
            for (int i = 0; i < c.items.size(); i++) {
                cmsItem(c, i);
            }
        }
        for (Long id : data.cms.sections.values()) {
            require(collections.containsKey(id), "cms section refers to missing collection " + id);
        }
        require(data.user != null, "data file has no user");
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("stubs/data.json: " + message);
        }
    }

    // ---- lookups ----

    Artist artist(long id) {
        return artists.get(id);
    }

    Genre genre(String id) {
        return id == null ? null : genres.get(id);
    }

    Album album(long id) {
        return albums.get(id);
    }

    Album audiobook(long id) {
        return audiobooks.get(id);
    }

    /** An album or an audiobook. */
    Album collection(long id) {
        return albums.containsKey(id) ? albums.get(id) : audiobooks.get(id);
    }

    Track track(long id) {
        return tracks.get(id);
    }

    Category category(long id) {
        return categories.get(id);
    }

    Collection cmsCollection(long id) {
        return collections.get(id);
    }

    Pkg pkg(long id) {
        return packages.get(id);
    }

    List<Pkg> packages() {
        return data.packages;
    }

    Artist artistOf(Track t) {
        return artist(t.artistId != null ? t.artistId : t.album.artistId);
    }

    Text text(String label) {
        for (Text t : data.textualContents) {
            if (t.contentLabel.equalsIgnoreCase(label)) {
                return t;
            }
        }
        return null;
    }

    TextGroup textGroup(String label) {
        for (TextGroup g : data.textualContentGroups) {
            if (g.groupLabel.equalsIgnoreCase(label)) {
                return g;
            }
        }
        return null;
    }

    // ---- lists ----

    List<Track> allTracks(boolean chapters) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks.values()) {
            if (t.chapter() == chapters) {
                out.add(t);
            }
        }
        return out;
    }

    List<Album> allAlbums(boolean audiobook) {
        return new ArrayList<>(audiobook ? audiobooks.values() : albums.values());
    }

    List<Artist> allArtists() {
        return new ArrayList<>(artists.values());
    }

    /** True when every word of the phrase occurs (case-insensitive) in one of the texts. */
    static boolean matches(String phrase, String... texts) {
        if (phrase == null || phrase.trim().isEmpty()) {
            return false;
        }
        StringBuilder hay = new StringBuilder();
        for (String t : texts) {
            hay.append(' ').append(t == null ? "" : t.toLowerCase(Locale.ROOT));
        }
        for (String word : phrase.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (hay.indexOf(word) < 0) {
                return false;
            }
        }
        return true;
    }

    /** True when the text, or one of its words, starts with the prefix (case-insensitive). */
    static boolean startsWith(String text, String prefix) {
        if (text == null || prefix == null || prefix.trim().isEmpty()) {
            return false;
        }
        String t = text.toLowerCase(Locale.ROOT);
        String p = prefix.toLowerCase(Locale.ROOT).trim();
        if (t.startsWith(p)) {
            return true;
        }
        for (String word : t.split("[\\s:&,.'-]+")) {
            if (word.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /** {numberOfAllItems, items} for one page of a list. */
    static JsonObject page(List<JsonObject> all, int offset, int limit) {
        return obj("numberOfAllItems", all.size(), "items", Http.array(slice(all, offset, limit)));
    }

    static <T> List<T> slice(List<T> all, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit <= 0 ? all.size() : (int) Math.min((long) from + limit, all.size());
        return all.subList(from, to);
    }

    static long millis(String date) {
        return date == null ? 0L : LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    // ---- JSON shapes ----

    JsonObject price(Price p) {
        return p == null ? null : obj("price", p.price, "priceType", p.priceType);
    }

    JsonObject artistRef(Artist a) {
        return obj("id", a.id, "name", a.name);
    }

    /** TrackItem (ResponseItem) of a track or an audiobook chapter. */
    JsonObject trackItem(Track t) {
        Album a = t.album;
        Artist artist = artistOf(t);
        Genre g = genre(a.genreId);
        return obj("id", t.id, "title", t.title, "name", t.title, "thumbnailURL", thumbnail, "description", "",
                "collectionItemType", t.chapter() ? "audiobook_chapter" : "track",
                "albumArtist", artist(a.artistId).name, "publisher", a.publisher, "genre", g == null ? "" : g.caption,
                "releaseDate", millis(a.releaseDate), "albumId", a.id, "nrOfTracks", a.tracks.size(), "volumeNr", 1,
                "trackNr", t.trackNr, "durationInSecs", t.durationInSecs, "artist", artistRef(artist),
                "price", price(t.price), "albumTitle", a.title, "hasSummerCampaign", false, "bundleOnly", t.bundleOnly);
    }

    /** ResponseItem of an album or an audiobook; with its tracks for the detail lookups. */
    JsonObject albumItem(Album a, boolean withTracks) {
        Artist artist = artist(a.artistId);
        Genre g = genre(a.genreId);
        int duration = 0;
        JsonArray trackItems = new JsonArray();
        for (Track t : a.tracks) {
            duration += t.durationInSecs;
            trackItems.add(trackItem(t));
        }
        JsonObject o = obj("id", a.id, "title", a.title, "name", a.title, "thumbnailURL", thumbnail,
                "description", a.description, "collectionItemType", a.audiobook ? "audiobook" : "album",
                "albumArtist", artist.name, "publisher", a.publisher, "genre", g == null ? "" : g.caption,
                "releaseDate", millis(a.releaseDate), "albumId", a.id, "nrOfTracks", a.tracks.size(), "volumeNr", 1,
                "trackNr", 0, "durationInSecs", duration, "artist", artistRef(artist), "price", price(a.price),
                "albumTitle", a.title, "hasSummerCampaign", false, "bundleOnly", false);
        if (withTracks) {
            o.add("tracks", trackItems);
        }
        return o;
    }

    /** ArtistItem (ResponseItem) of an artist, as search results list it. */
    JsonObject artistItem(Artist a) {
        return obj("id", a.id, "name", a.name, "title", a.name, "thumbnailURL", thumbnail, "description", "",
                "collectionItemType", "artist", "artist", artistRef(a));
    }

    /** CMSItem of the index-th entry of a collection; its id is collection id * 100 + index + 1. */
    JsonObject cmsItem(Collection c, int index) {
        Entry e = c.items.get(index);
        long itemId = c.id * 100 + index + 1;
        String where = "cms collection " + c.id + " item " + index + ": ";
        JsonObject o;
        switch (e.type) {
            case "track": {
                Track t = track(e.ref);
                require(t != null, where + "no track " + e.ref);
                o = trackItem(t);
                Artist artist = artistOf(t);
                Http.put(o, "mapiId", t.id);
                Http.put(o, "albumMapiId", t.album.id);
                Http.put(o, "artistMapiId", artist.id);
                Http.put(o, "artistName", artist.name);
                Http.put(o, "caption", t.title);
                break;
            }
            case "album":
            case "audiobook": {
                Album a = "album".equals(e.type) ? album(e.ref) : audiobook(e.ref);
                require(a != null, where + "no " + e.type + " " + e.ref);
                o = albumItem(a, false);
                Http.put(o, "mapiId", a.id);
                Http.put(o, "albumMapiId", a.id);
                Http.put(o, "artistMapiId", a.artistId);
                Http.put(o, "artistName", artist(a.artistId).name);
                Http.put(o, "caption", a.title);
                break;
            }
            case "artist": {
                Artist a = artist(e.ref);
                require(a != null, where + "no artist " + e.ref);
                o = artistItem(a);
                Http.put(o, "mapiId", a.id);
                Http.put(o, "artistMapiId", a.id);
                Http.put(o, "artistName", a.name);
                Http.put(o, "caption", a.name);
                break;
            }
            case "genre": {
                Genre g = genre(e.genreId);
                require(g != null, where + "no genre " + e.genreId);
                o = obj("caption", g.caption, "title", g.caption, "name", g.caption, "genreId", g.id,
                        "thumbnailURL", thumbnail);
                break;
            }
            case "teaser": {
                require(e.contentType != null, where + "teaser without contentType");
                String ct = e.contentType.toLowerCase(Locale.ROOT);
                require(e.ref != 0 || !(ct.equals("track") || ct.equals("album") || ct.equals("audiobook") || ct.equals("artist")),
                        where + "teaser of type " + ct + " needs ref");
                require(e.categoryId != 0 || !ct.equals("category"), where + "category teaser needs categoryId");
                require(e.genreId != null || !ct.equals("genre"), where + "genre teaser needs genreId");
                require(e.appUrl != null || !ct.equals("url"), where + "url teaser needs appUrl");
                o = obj("collectionItemType", "teaser", "contentType", e.contentType, "caption", e.caption,
                        "title", e.caption, "name", e.caption, "thumbnailURL", thumbnail, "campaignId", e.campaignId,
                        "appUrl", e.appUrl);
                if (e.ref != 0) {
                    require(track(e.ref) != null || collection(e.ref) != null || artist(e.ref) != null,
                            where + "teaser refers to unknown id " + e.ref);
                    Http.put(o, "mapiId", e.ref);
                    Album a = collection(e.ref);
                    if (a != null) {
                        Http.put(o, "albumMapiId", a.id);
                        Http.put(o, "artistMapiId", a.artistId);
                    }
                }
                if (e.categoryId != 0) {
                    require(category(e.categoryId) != null, where + "no category " + e.categoryId);
                    Http.put(o, "categoryId", e.categoryId);
                }
                if (e.genreId != null) {
                    require(genre(e.genreId) != null, where + "no genre " + e.genreId);
                    Http.put(o, "genreId", e.genreId);
                }
                break;
            }
            default:
                throw new IllegalStateException("stubs/data.json: " + where + "unknown type " + e.type);
        }
        Http.put(o, "id", itemId);
        if (e.campaignId != null) {
            Http.put(o, "campaignId", e.campaignId);
        }
        return o;
    }

    /** CMSCollectionResponse; items only when a page is asked for (the CMS root sends headers only). */
    JsonObject cmsCollection(Collection c, boolean withItems, int offset, int limit) {
        JsonObject o = obj("id", c.id, "campaignId", c.campaignId, "title", c.title, "numberOfItems", c.items.size(),
                "releaseId", c.releaseId, "validUntil", c.validUntil != null ? c.validUntil : data.cms.validUntil);
        if (withItems) {
            List<JsonObject> items = new ArrayList<>();
            for (int i = 0; i < c.items.size(); i++) {
                items.add(cmsItem(c, i));
            }
            o.add("items", Http.array(slice(items, offset, limit)));
        }
        return o;
    }

    /** CMSResponse: the sections named in data.json, specials empty, banners absent. */
    JsonObject cmsRoot() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Long> s : data.cms.sections.entrySet()) {
            o.add(s.getKey(), cmsCollection(collections.get(s.getValue()), false, 0, 0));
        }
        o.add("specials", new JsonArray());
        o.addProperty("validUntil", data.cms.validUntil);
        return o;
    }

    JsonObject textItem(Text t) {
        String content = t.content == null ? "" : t.content.isJsonPrimitive() ? t.content.getAsString() : t.content.toString();
        return obj("contentLabel", t.contentLabel, "locale", t.locale, "mimeType", t.mimeType, "headline", t.headline,
                "content", content);
    }
}
