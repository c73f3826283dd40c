/*
 * Part of the stand-in for the music store's servers (stubs/), written for the app's tests and
 * the local start; not the real service. Every endpoint the app's callers and DTOs imply (REST
 * API under /api, update check /api/appVersionCheck, app-info report under /merchant), the
 * sign-in page, the placeholder image and the generated audio. One lock (this object) guards all
 * state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.Account.Article;
import stubserver.Catalogue.Album;
import stubserver.Catalogue.Artist;
import stubserver.Catalogue.Category;
import stubserver.Catalogue.Genre;
import stubserver.Catalogue.Owned;
import stubserver.Catalogue.Pkg;
import stubserver.Catalogue.Sub;
import stubserver.Catalogue.Text;
import stubserver.Catalogue.TextGroup;
import stubserver.Catalogue.Track;
import stubserver.Http.Req;
import stubserver.Http.Res;

import static stubserver.Http.error;
import static stubserver.Http.json;
import static stubserver.Http.obj;

final class Routes {

    static final String SIGN_IN_PATH = "/signin";
    static final String REDIRECT_PATH = "/loginredirect";
    private static final int PAGE = 20;

    /*
     * Unpaid purchases answer 430. PurchaseCallback maps 430 to errorReason 3, PurchaseService to
     * result flag 6 and AbstractActivity to the "could not be charged / out of charge" dialog, i.e.
     * not paid and nothing bought (204 would mean "no items", 230/220 something else). For
     * purchasePackage PurchaseStatusCallback takes any non-2xx as failure, so 430 serves there too.
     */
    static final int NOT_PAID = 430;

    private final Catalogue cat;
    private final Account acc;
    private final String base;
    private final byte[] placeholder;
    private boolean billingPaid;
    private JsonObject updateOffer;
    private boolean signInsCut;
    private final List<String> appInfoReports = new ArrayList<>();
    private final Map<String, Long> downloadTokens = new HashMap<>();
    private final List<String> pushRegistrations = new ArrayList<>();
    private String campaignId;

    Routes(Catalogue cat, byte[] placeholder) {
        this.cat = cat;
        this.acc = new Account(cat);
        this.base = cat.base;
        this.placeholder = placeholder;
    }

    // ---- test switches (called through StubServer) ----

    synchronized void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    synchronized void addVoucher(String code, int credits) {
        acc.addVoucher(code, credits);
    }

    synchronized void offerUpdate(JsonObject offer) {
        updateOffer = offer;
    }

    synchronized List<String> appInfoReports() {
        return new ArrayList<>(appInfoReports);
    }

    synchronized List<String> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    synchronized void expireSessions() {
        acc.expireSessions();
    }

    synchronized void revokeRefreshTokens() {
        acc.revokeRefreshTokens();
    }

    synchronized void cutSignIns(boolean cut) {
        signInsCut = cut;
    }

    // ---- dispatch ----

    synchronized Res handle(Req r) {
        try {
            return route(r, segments(r.path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return error(500, "stand-in server error: " + e);
        }
    }

    private static String[] segments(String path) {
        String[] raw = path.replaceFirst("^/+", "").split("/");
        for (int i = 0; i < raw.length; i++) {
            raw[i] = Http.decode(raw[i].replace("+", "%2B"));
        }
        return raw;
    }

    private static String seg(String[] s, int i) {
        return i < s.length ? s[i] : "";
    }

    private static Long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Res notFound(String what) {
        return error(404, "Not found: " + what);
    }

    private static Res wrongMethod(Req r) {
        return error(405, r.method + " not allowed on " + r.path);
    }

    private Res route(Req r, String[] s) {
        String top = seg(s, 0);
        boolean get = r.method.equals("GET") || r.method.equals("HEAD");
        boolean post = r.method.equals("POST");
        switch (top) {
            case "api":
                return api(r, s, get, post);
            case "signin":
                return get ? signInPage(r.q("redirect"), "", null) : post ? signIn(r) : wrongMethod(r);
            case "loginredirect":
                return Http.html(200, page("Signed in", "<p>Signed in. The app takes over from here.</p>"));
            case "about":
                return Http.html(200, page("About the store", "<p>Stand-in for the music store's server.</p>"));
            case "images":
                return "placeholder.png".equals(seg(s, 1)) && s.length == 2
                        ? Http.bytes(200, "image/png", placeholder) : notFound(r.path);
            case "media":
                return get ? media(r, s) : wrongMethod(r);
            case "merchant":
                if (post || r.method.equals("PUT")) {
                    appInfoReports.add(r.body);
                    return json(200, new JsonObject());
                }
                return wrongMethod(r);
            default:
                return notFound(r.path);
        }
    }

    private Res api(Req r, String[] s, boolean get, boolean post) {
        String area = seg(s, 1);
        String name = seg(s, 2);
        String arg = seg(s, 3);
        switch (area) {
            case "getLoginDialogUrl":
                return get ? Http.jsonString(200, base + SIGN_IN_PATH + "?redirect=" + Http.encode(base + REDIRECT_PATH)) : wrongMethod(r);
            case "login":
                // null: the server closes the connection without an answer.
                return signInsCut ? null : get ? login(r) : wrongMethod(r);
            case "logout":
                // Never 403: the app would take a 403 here for an expired session and sign in again.
                acc.closeSession(r.sessionId());
                return Http.empty(204);
            case "appVersionCheck":
                return get ? updateCheck(r) : wrongMethod(r);
            case "cms":
                if (!get) {
                    return wrongMethod(r);
                }
                if (name.isEmpty() && s.length <= 3) {
                    return json(200, cat.cmsRoot());
                }
                if (name.equals("collection") && id(arg) != null && cat.cmsCollection(id(arg)) != null) {
                    return json(200, cat.cmsCollection(cat.cmsCollection(id(arg)), true, r.intParam("offset", 0), r.intParam("limit", PAGE)));
                }
                return notFound(r.path);
            case "content":
                return get ? content(r, name, arg) : wrongMethod(r);
            case "delivery":
                if (!get) {
                    return wrongMethod(r);
                }
                if (name.equals("prelisten")) {
                    Track t = id(arg) == null ? null : cat.track(id(arg));
                    return t == null ? notFound("track " + arg) : Http.redirect(307, base + "/media/preview/" + t.id + ".wav");
                }
                if (name.equals("download")) {
                    return acc.validSession(r.sessionId()) ? download(r, arg) : notLoggedIn();
                }
                return notFound(r.path);
            case "notification":
                if (get && name.equals("register") && !arg.isEmpty()) {
                    pushRegistrations.add(arg + " " + r.q("msisdn"));
                    return Http.empty(204);
                }
                return get ? notFound(r.path) : wrongMethod(r);
            case "purchase":
                if (name.equals("initialPaymentOptions")) {
                    return get ? json(200, Http.array(acc.packageOptions())) : wrongMethod(r);
                }
                if (!acc.validSession(r.sessionId())) {
                    return notLoggedIn();
                }
                switch (name) {
                    case "paymentOptions":
                        return get ? paymentOptions(r, arg) : wrongMethod(r);
                    case "setCampaignId":
                        if (!post) {
                            return wrongMethod(r);
                        }
                        campaignId = arg;
                        return Http.empty(204);
                    case "package":
                        return post ? purchasePackage(arg) : wrongMethod(r);
                    case "article":
                        return post ? purchaseArticle(r, arg) : wrongMethod(r);
                    default:
                        return notFound(r.path);
                }
            case "user":
                if (!acc.validSession(r.sessionId())) {
                    return notLoggedIn();
                }
                if (name.equals("info")) {
                    return get ? json(200, obj("pushNotificationEnabled", acc.user.pushNotificationEnabled)) : wrongMethod(r);
                }
                if (name.equals("pushNotification") && arg.equals("status")) {
                    if (!post) {
                        return wrongMethod(r);
                    }
                    acc.user.pushNotificationEnabled = Boolean.parseBoolean(r.q("enabled"));
                    return Http.empty(204);
                }
                return notFound(r.path);
            case "voucher":
                if (!name.equals("redeemSubscriptionVoucher") || arg.isEmpty()) {
                    return notFound(r.path);
                }
                if (!post) {
                    return wrongMethod(r);
                }
                if (!acc.validSession(r.sessionId())) {
                    return notLoggedIn();
                }
                int status = acc.redeem(arg);
                return status == 200 ? Http.jsonString(200, String.valueOf(acc.voucherCredits(arg)))
                        : error(status, status == 404 ? "Unknown voucher code" : "Voucher already used");
            case "wallet":
                if (!get) {
                    return wrongMethod(r);
                }
                if (!acc.validSession(r.sessionId())) {
                    return notLoggedIn();
                }
                return wallet(r, name);
            default:
                return notFound(r.path);
        }
    }

    private static Res notLoggedIn() {
        return error(403, "No valid session (JSESSIONID); sign in again");
    }

    // ---- sign-in ----

    private Res login(Req r) {
        String codeType = r.q("codeType");
        String code = r.q("code");
        String msisdn = r.q("msisdn");
        // As LoginCallback reads them: 400 a rejected code type; 403 the session is no longer
        // valid, so the app drops its stored refresh token and the user signs in again.
        if (!"REFRESH_TOKEN".equals(codeType)) {
            return error(400, "Unsupported codeType " + codeType);
        }
        if (!acc.validRefreshToken(code)) {
            return error(403, "Unknown or revoked refresh token");
        }
        if (msisdn != null && !msisdn.isEmpty() && !"Unknown".equalsIgnoreCase(msisdn) && !acc.sameMsisdn(msisdn)) {
            return error(403, "The token belongs to another number");
        }
        String session = acc.openSession();
        JsonObject info = obj("token", acc.newRefreshToken(),
                "expirationDate", System.currentTimeMillis() + 30L * 24 * 3600 * 1000,
                "msisdn", acc.user.msisdn, "uuid", acc.user.uuid);
        return json(200, info).header("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
    }

    private Res signIn(Req r) {
        String redirect = r.form.containsKey("redirect") ? r.form.get("redirect") : r.q("redirect");
        String msisdn = r.form.getOrDefault("msisdn", "");
        if (redirect == null || redirect.isEmpty()) {
            return signInPage(null, msisdn, null);
        }
        if (!acc.checkPassword(msisdn, r.form.getOrDefault("password", ""))) {
            return signInPage(redirect, msisdn, "Wrong number or password.");
        }
        String userToken = "ut-" + UUID.randomUUID().toString().replace("-", "");
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "status=SUCCESS&userToken=" + userToken
                + "&refreshToken=" + Http.encode(acc.newRefreshToken()) + "&authMethod=PASSWORD";
        return Http.redirect(302, location);
    }

    private Res signInPage(String redirect, String msisdn, String errorText) {
        if (redirect == null || redirect.isEmpty()) {
            return Http.html(400, page("Sign in", "<p id=\"error\">The sign-in link lacks its redirect parameter.</p>"));
        }
        String body = (errorText == null ? "" : "<p id=\"error\" style=\"color:#b00020\">" + Http.escapeHtml(errorText) + "</p>")
                + "<form method=\"post\" action=\"" + SIGN_IN_PATH + "\">"
                + "<input type=\"hidden\" name=\"redirect\" value=\"" + Http.escapeHtml(redirect) + "\">"
                + "<p><label>Mobile number<br><input id=\"msisdn\" name=\"msisdn\" type=\"tel\" value=\"" + Http.escapeHtml(msisdn) + "\"></label></p>"
                + "<p><label>Password<br><input id=\"password\" name=\"password\" type=\"password\"></label></p>"
                + "<p><button id=\"submit\" type=\"submit\">Sign in</button></p></form>";
        return Http.html(200, page("Sign in to the music store", body));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + Http.escapeHtml(title)
                + "</title></head><body style=\"font-family:sans-serif;max-width:26em;margin:2em auto;padding:0 1em\">"
                + "<h1>" + Http.escapeHtml(title) + "</h1>" + body
                + "<p><small>Stand-in store server for tests and the local start.</small></p></body></html>";
    }

    // ---- content ----

    private Res content(Req r, String name, String arg) {
        int offset = r.intParam("offset", 0);
        int limit = r.intParam("limit", PAGE);
        Long id = id(arg);
        List<JsonObject> list = new ArrayList<>();
        switch (name) {
            case "album": {
                Album a = id == null ? null : cat.album(id);
                return a == null ? notFound("album " + arg) : json(200, cat.albumItem(a, true));
            }
            case "audiobook": {
                Album a = id == null ? null : cat.audiobook(id);
                return a == null ? notFound("audiobook " + arg) : json(200, cat.albumItem(a, true));
            }
            case "track": {
                Track t = id == null ? null : cat.track(id);
                return t == null ? notFound("track " + arg) : json(200, cat.trackItem(t));
            }
            case "artist": {
                if (id == null) {
                    return error(400, "Artist id must be a number");
                }
                Artist a = cat.artist(id);
                return a == null ? notFound("artist " + arg) : json(200, obj("name", a.name));
            }
            case "artistAlbums":
            case "artistAudiobooks":
            case "artistTracks": {
                Artist artist = id == null ? null : cat.artist(id);
                if (artist == null) {
                    return notFound("artist " + arg);
                }
                if (name.equals("artistTracks")) {
                    for (Track t : cat.allTracks(false)) {
                        if (cat.artistOf(t) == artist) {
                            list.add(cat.trackItem(t));
                        }
                    }
                } else {
                    for (Album a : cat.allAlbums(name.equals("artistAudiobooks"))) {
                        if (a.artistId == artist.id) {
                            list.add(cat.albumItem(a, false));
                        }
                    }
                }
                return json(200, Catalogue.page(list, offset, limit));
            }
            case "genre": {
                Genre g = cat.genre(arg);
                return g == null ? notFound("genre " + arg) : json(200, obj("caption", g.caption));
            }
            case "genreAlbums":
            case "genreTracks":
            case "genreAudioBooks": {
                Genre g = cat.genre(arg);
                if (g == null) {
                    return notFound("genre " + arg);
                }
                if (name.equals("genreTracks")) {
                    for (Track t : cat.allTracks(false)) {
                        if (g.id.equals(t.album.genreId)) {
                            list.add(cat.trackItem(t));
                        }
                    }
                } else {
                    for (Album a : cat.allAlbums(name.equals("genreAudioBooks"))) {
                        if (g.id.equals(a.genreId)) {
                            list.add(cat.albumItem(a, false));
                        }
                    }
                }
                return json(200, Catalogue.page(list, offset, limit));
            }
            case "categoryTracks":
            case "categoryAlbums":
            case "categoryAudiobooks": {
                Category c = id == null ? null : cat.category(id);
                if (c == null) {
                    return notFound("category " + arg);
                }
                if (name.equals("categoryTracks")) {
                    for (long t : c.tracks) {
                        list.add(cat.trackItem(cat.track(t)));
                    }
                } else {
                    boolean books = name.equals("categoryAudiobooks");
                    for (long a : books ? c.audiobooks : c.albums) {
                        list.add(cat.albumItem(books ? cat.audiobook(a) : cat.album(a), false));
                    }
                }
                return json(200, Catalogue.page(list, offset, limit));
            }
            case "captionForCategory": {
                Category c = id == null ? null : cat.category(id);
                return c == null ? notFound("category " + arg) : Http.jsonString(200, c.caption);
            }
            case "searchTracks":
            case "searchAlbums":
            case "searchAudiobooks":
            case "searchArtists": {
                String phrase = r.q("searchPhrase");
                if (name.equals("searchTracks")) {
                    for (Track t : cat.allTracks(false)) {
                        if (Catalogue.matches(phrase, t.title, cat.artistOf(t).name)) {
                            list.add(cat.trackItem(t));
                        }
                    }
                } else if (name.equals("searchArtists")) {
                    for (Artist a : cat.allArtists()) {
                        if (Catalogue.matches(phrase, a.name)) {
                            list.add(cat.artistItem(a));
                        }
                    }
                } else {
                    for (Album a : cat.allAlbums(name.equals("searchAudiobooks"))) {
                        if (Catalogue.matches(phrase, a.title, cat.artist(a.artistId).name)) {
                            list.add(cat.albumItem(a, false));
                        }
                    }
                }
                return json(200, Catalogue.page(list, offset, limit));
            }
            case "getSearchSuggestions":
                return json(200, Http.array(Catalogue.slice(suggestions(r.q("searchPhrasePrefix")), offset, limit)));
            case "textualContent": {
                Text t = cat.text(arg);
                return t == null ? notFound("textual content " + arg) : json(200, cat.textItem(t));
            }
            case "textualContentGroup": {
                TextGroup g = cat.textGroup(arg);
                if (g == null) {
                    return notFound("textual content group " + arg);
                }
                JsonArray items = new JsonArray();
                for (Text t : g.content) {
                    items.add(cat.textItem(t));
                }
                return json(200, obj("groupLabel", g.groupLabel, "content", items));
            }
            default:
                return notFound("/api/content/" + name);
        }
    }

    private List<JsonObject> suggestions(String prefix) {
        List<JsonObject> out = new ArrayList<>();
        for (Artist a : cat.allArtists()) {
            if (Catalogue.startsWith(a.name, prefix)) {
                out.add(obj("searchSuggestionType", "artist", "artistName", a.name, "label", a.name, "mapiId", a.id));
            }
        }
        for (boolean books : new boolean[] {false, true}) {
            for (Album a : cat.allAlbums(books)) {
                if (Catalogue.startsWith(a.title, prefix)) {
                    out.add(obj("searchSuggestionType", books ? "audiobook" : "album", "albumId", a.id,
                            "artistName", cat.artist(a.artistId).name, "albumTitle", a.title, "label", a.title, "mapiId", a.id));
                }
            }
        }
        for (Track t : cat.allTracks(false)) {
            if (Catalogue.startsWith(t.title, prefix)) {
                out.add(obj("searchSuggestionType", "track", "albumId", t.album.id, "artistName", cat.artistOf(t).name,
                        "albumTitle", t.album.title, "label", t.title, "mapiId", t.id));
            }
        }
        return out;
    }

    // ---- wallet, delivery ----

    private Res wallet(Req r, String name) {
        switch (name) {
            case "articles": {
                List<JsonObject> items = new ArrayList<>();
                for (Owned o : acc.walletList(r.q("articleType"))) {
                    items.add(acc.walletItem(o, null));
                }
                return json(200, Catalogue.page(items, r.intParam("offset", 0), r.intParam("limit", PAGE)));
            }
            case "subscriptions": {
                boolean inclCancelled = Boolean.parseBoolean(r.q("inclCancelled"));
                String subTypeId = r.q("subTypeId");
                List<JsonObject> items = new ArrayList<>();
                for (Sub sub : acc.user.subscriptions) {
                    if ((sub.active || inclCancelled) && (subTypeId == null || subTypeId.equals(String.valueOf(sub.packageId)))) {
                        items.add(acc.subscriptionItem(sub));
                    }
                }
                return json(200, Http.array(items));
            }
            case "remainingCredits":
                return json(200, new JsonPrimitive(acc.credits));
            default:
                return notFound("/api/wallet/" + name);
        }
    }

    /**
     * 307 to the file for a wallet item of this user (a track or chapter, or a bought album or
     * audiobook as a whole) that has a licence left (one licence is used up); 402 when none is
     * left, 404 when the wallet item, or the articleId / collectionId sent with it, do not match
     * the user's wallet.
     */
    private Res download(Req r, String walletItemId) {
        Long wid = id(walletItemId);
        Owned[] entry = wid == null ? null : acc.walletEntry(wid);
        if (entry == null) {
            return notFound("wallet item " + walletItemId);
        }
        Long articleId = r.q("articleId") == null ? null : id(r.q("articleId"));
        if (r.q("articleId") != null && articleId == null) {
            return notFound("article " + r.q("articleId"));
        }
        if (entry[0].tracks != null && articleId != null && articleId != entry[0].articleId) {
            // An album/audiobook wallet item with the article of one of its tracks.
            Owned parent = entry[0];
            entry = null;
            for (Owned c : parent.tracks) {
                if (c.articleId == articleId) {
                    entry = new Owned[] {c, parent};
                }
            }
            if (entry == null) {
                return notFound("article " + articleId + " in wallet item " + walletItemId);
            }
        }
        if (articleId != null && articleId != entry[0].articleId) {
            return notFound("article " + articleId + " in wallet item " + walletItemId);
        }
        String collectionId = r.q("collectionId");
        if (collectionId != null && !collectionId.isEmpty()
                && (entry[1] == null || !collectionId.equals(String.valueOf(entry[1].articleId)))) {
            return notFound("collection " + collectionId + " of wallet item " + walletItemId);
        }
        if (!Account.hasLicence(entry[0], entry[1])) {
            return error(402, "No licence left for wallet item " + walletItemId);
        }
        acc.useLicence(entry[0], entry[1]);
        String token = UUID.randomUUID().toString().replace("-", "");
        downloadTokens.put(token, entry[0].articleId);
        return Http.redirect(307, base + "/media/download/" + token + ".wav");
    }

    // ---- purchases ----

    private Res paymentOptions(Req r, String articleId) {
        Long id = id(articleId);
        Article art = id == null ? null : acc.article(id, r.q("articleType"));
        if (art == null) {
            return error(420, "No article " + articleId);
        }
        List<Owned[]> owned = acc.ownedWithLicence(art.id());
        if (!owned.isEmpty()) {
            List<JsonObject> items = new ArrayList<>();
            for (Owned[] e : owned) {
                items.add(acc.walletItem(e[0], e[1]));
            }
            return json(220, Http.array(items));
        }
        if (art.album != null && acc.ownsSomeTracksOf(art.album)) {
            return json(230, new JsonArray());
        }
        List<JsonObject> options = acc.paymentOptions(art, r.q("priceLink"));
        return options.isEmpty() ? Http.empty(204) : json(200, Http.array(options));
    }

    private Res purchaseArticle(Req r, String articleId) {
        Long id = id(articleId);
        Article art = id == null ? null : acc.article(id, null);
        if (art == null) {
            return error(420, "No article " + articleId);
        }
        List<Owned[]> owned = acc.ownedWithLicence(art.id());
        if (!owned.isEmpty()) {
            List<JsonObject> items = new ArrayList<>();
            for (Owned[] e : owned) {
                items.add(acc.walletItem(e[0], e[1]));
            }
            return json(220, obj("relatedWalletItems", Http.array(items)));
        }
        if (art.album != null && acc.ownsSomeTracksOf(art.album)) {
            return json(230, new JsonObject());
        }
        String type = r.form.get("purchaseTypeStr");
        boolean usage = "usage".equalsIgnoreCase(type);
        if (!usage && !"purchase".equalsIgnoreCase(type)) {
            return error(400, "purchaseTypeStr must be purchase or usage, not " + type);
        }
        if (art.bundleOnly() || (!usage && art.price() == null)) {
            return Http.empty(204);
        }
        int cost = art.creditCost();
        if (usage && (acc.creditSubscription() == null || (acc.credits != -1 && acc.credits < cost))) {
            return error(NOT_PAID, "Not enough credits");
        }
        if (!billingPaid) {
            return error(NOT_PAID, "The payment was not charged (the stand-in's billing answers unpaid)");
        }
        if (usage && acc.credits != -1) {
            acc.credits -= cost;
        }
        Owned bought = acc.addToWallet(art);
        JsonArray related = new JsonArray();
        related.add(acc.walletItem(bought, null));
        return json(200, obj("relatedWalletItems", related));
    }

    private Res purchasePackage(String packageId) {
        Long id = id(packageId);
        Pkg p = id == null ? null : cat.pkg(id);
        if (p == null) {
            return error(420, "No package " + packageId);
        }
        if (!billingPaid) {
            return error(NOT_PAID, "The payment was not charged (the stand-in's billing answers unpaid)");
        }
        if (acc.subscription(p.id, true) != null) {
            return Http.empty(220);
        }
        acc.subscribe(p);
        return Http.empty(204);
    }

    // ---- update check ----

    private Res updateCheck(Req r) {
        if (updateOffer == null) {
            return Http.empty(204);
        }
        int version = r.intParam("version", -1);
        if (version >= updateOffer.get("versionCode").getAsInt()) {
            return Http.empty(204);
        }
        JsonObject answer = updateOffer.deepCopy();
        String identifier = r.q("identifier");
        answer.addProperty("identifier", identifier == null || identifier.isEmpty() ? "com.example.music" : identifier);
        return json(200, answer);
    }

    // ---- media ----

    private Res media(Req r, String[] s) {
        String kind = seg(s, 1);
        String file = seg(s, 2);
        if (s.length != 3 || !file.endsWith(".wav")) {
            return notFound(r.path);
        }
        String key = file.substring(0, file.length() - 4);
        Long articleId = null;
        if (kind.equals("preview")) {
            articleId = id(key) != null && cat.track(id(key)) != null ? id(key) : null;
        } else if (kind.equals("download")) {
            articleId = downloadTokens.get(key);
        }
        if (articleId == null) {
            return notFound(r.path);
        }
        byte[] wav = wav(articleId);
        String range = r.headers.getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] ends = range.substring(6).split("-", -1);
            long from = ends[0].isEmpty() ? Math.max(0, wav.length - Long.parseLong(ends[1])) : Long.parseLong(ends[0]);
            long to = ends[0].isEmpty() || ends[1].isEmpty() ? wav.length - 1 : Math.min(Long.parseLong(ends[1]), wav.length - 1);
            if (from > to || from >= wav.length) {
                return Http.empty(416).header("Content-Range", "bytes */" + wav.length);
            }
            byte[] part = java.util.Arrays.copyOfRange(wav, (int) from, (int) to + 1);
            return Http.bytes(206, "audio/wav", part).header("Accept-Ranges", "bytes")
                    .header("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        }
        return Http.bytes(200, "audio/wav", wav).header("Accept-Ranges", "bytes");
    }

    /** One second of a sine tone (22.05 kHz, 16-bit mono PCM); the pitch depends on the article. */
    static byte[] wav(long articleId) {
        int rate = 22050;
        int samples = rate;
        double frequency = 220 + (articleId % 24) * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        int fade = rate / 100;
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            b.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 0.3 * Short.MAX_VALUE * envelope));
        }
        return b.array();
    }
}
