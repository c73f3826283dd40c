/*
 * Part of the stand-in for the music store's servers (stubs/), written for the app's tests and
 * the local start; not the real service. The state of the data file's one user: sign-in and
 * refresh tokens, JSESSIONID sessions, wallet with licences, credits, subscriptions, vouchers,
 * and the JSON shapes built from it (WalletItem, PaymentOptionsResponse, SubscriptionResponse).
 * Callers hold the server's lock.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubserver.Catalogue.Album;
import stubserver.Catalogue.Owned;
import stubserver.Catalogue.Pkg;
import stubserver.Catalogue.Price;
import stubserver.Catalogue.Sub;
import stubserver.Catalogue.Track;

import static stubserver.Http.obj;

final class Account {

    /** Format of PaymentOptionsResponse.expiryDate (AppConstants.isoDateFormat). */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Catalogue cat;
    final Catalogue.User user;
    int credits;
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, Integer> vouchers = new HashMap<>();
    private final Set<String> usedVouchers = new HashSet<>();
    private long nextWalletId = 1;
    private long nextPurchaseId = 990001;

    Account(Catalogue cat) {
        this.cat = cat;
        this.user = cat.data.user;
        this.credits = user.remainingCredits;
        for (Owned o : user.wallet) {
            nextWalletId = Math.max(nextWalletId, o.id + 1);
            if (o.tracks != null) {
                for (Owned c : o.tracks) {
                    nextWalletId = Math.max(nextWalletId, c.id + 1);
                }
            }
        }
    }

    // ---- sign-in, tokens, sessions ----

    /** Digits only, without a leading 00 or +. */
    static String digits(String msisdn) {
        String d = msisdn == null ? "" : msisdn.replaceAll("[^0-9]", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    /** Same number; a national form with leading 0 matches the stored international one. */
    boolean sameMsisdn(String given) {
        String mine = digits(user.msisdn);
        String other = digits(given);
        if (other.isEmpty()) {
            return false;
        }
        if (mine.equals(other)) {
            return true;
        }
        if (other.startsWith("0")) {
            String national = other.substring(1);
            int cc = mine.length() - national.length();
            return cc >= 1 && cc <= 3 && mine.endsWith(national);
        }
        return false;
    }

    boolean checkPassword(String msisdn, String password) {
        return sameMsisdn(msisdn) && user.password.equals(password);
    }

    /** Base64-like, with the '+' and '/' such tokens carry, so the redirect has to encode it. */
    String newRefreshToken() {
        String token = "rt+" + UUID.randomUUID().toString().replace("-", "") + "/w==";
        refreshTokens.add(token);
        return token;
    }

    boolean validRefreshToken(String token) {
        return token != null && refreshTokens.contains(token);
    }

    void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    String openSession() {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(id, user.msisdn);
        return id;
    }

    boolean validSession(String id) {
        return id != null && sessions.containsKey(id);
    }

    void closeSession(String id) {
        if (id != null) {
            sessions.remove(id);
        }
    }

    void expireSessions() {
        sessions.clear();
    }

    // ---- catalogue articles as the purchase calls see them ----

    /** A purchasable article: a track/chapter or an album/audiobook. */
    static final class Article {
        Track track;
        Album album;

        long id() {
            return track != null ? track.id : album.id;
        }

        String type() {
            if (track != null) {
                return track.chapter() ? "audiobook_chapter" : "track";
            }
            return album.audiobook ? "audiobook" : "album";
        }

        String title() {
            return track != null ? track.title : album.title;
        }

        Price price() {
            return track != null ? track.price : album.price;
        }

        /** Sold only with its album: bundle-only tracks and audiobook chapters. */
        boolean bundleOnly() {
            return track != null && (track.bundleOnly || track.chapter());
        }

        int creditCost() {
            return track != null ? 1 : album.creditCost();
        }
    }

    /** The article with this id; typeHint (track, audiobook_chapter, album, audiobook, or null) narrows the search. */
    Article article(long id, String typeHint) {
        Article a = new Article();
        String hint = typeHint == null ? "" : typeHint.toLowerCase();
        switch (hint) {
            case "track":
            case "audiobook_chapter":
                a.track = cat.track(id);
                break;
            case "album":
                // The app sends album for every collection, an audiobook too.
                a.album = cat.collection(id);
                break;
            case "audiobook":
                a.album = cat.audiobook(id);
                break;
            default:
                a.track = cat.track(id);
                a.album = a.track == null ? cat.collection(id) : null;
        }
        return a.track == null && a.album == null ? null : a;
    }

    // ---- wallet ----

    private static boolean isCollection(String type) {
        return "album".equals(type) || "audiobook".equals(type);
    }

    private static String typeOf(Owned o, Owned parent) {
        if (o.type != null) {
            return o.type;
        }
        return parent != null && "audiobook".equals(parent.type) ? "audiobook_chapter" : "track";
    }

    static boolean unlimited(Owned o, Owned parent) {
        if (o.hasUnlimitedLicense != null) {
            return o.hasUnlimitedLicense;
        }
        return parent != null && parent.hasUnlimitedLicense != null && parent.hasUnlimitedLicense;
    }

    static int licences(Owned o, Owned parent) {
        if (o.remainingLicenses != null) {
            return o.remainingLicenses;
        }
        return parent != null && parent.remainingLicenses != null ? parent.remainingLicenses : 0;
    }

    static boolean hasLicence(Owned o, Owned parent) {
        return unlimited(o, parent) || licences(o, parent) > 0;
    }

    /** Wallet entry with this wallet-item id, top level or inside an album/audiobook; [entry, parent or null]. */
    Owned[] walletEntry(long walletItemId) {
        for (Owned o : user.wallet) {
            if (o.id == walletItemId) {
                return new Owned[] {o, null};
            }
            if (o.tracks != null) {
                for (Owned c : o.tracks) {
                    if (c.id == walletItemId) {
                        return new Owned[] {c, o};
                    }
                }
            }
        }
        return null;
    }

    /** Every wallet entry (top level or inside a collection) for this article; pairs [entry, parent or null]. */
    List<Owned[]> entriesFor(long articleId) {
        List<Owned[]> out = new ArrayList<>();
        for (Owned o : user.wallet) {
            if (o.articleId == articleId) {
                out.add(new Owned[] {o, null});
            }
            if (o.tracks != null) {
                for (Owned c : o.tracks) {
                    if (c.articleId == articleId) {
                        out.add(new Owned[] {c, o});
                    }
                }
            }
        }
        return out;
    }

    /** Entries of this article that still have a licence (the article counts as owned). */
    List<Owned[]> ownedWithLicence(long articleId) {
        List<Owned[]> out = new ArrayList<>();
        for (Owned[] e : entriesFor(articleId)) {
            if (hasLicence(e[0], e[1])) {
                out.add(e);
            }
        }
        return out;
    }

    /** True when some, not all, of an album's tracks are owned (with licences) outside an entry of the album. */
    boolean ownsSomeTracksOf(Album a) {
        int owned = 0;
        for (Track t : a.tracks) {
            if (!ownedWithLicence(t.id).isEmpty()) {
                owned++;
            }
        }
        return owned > 0 && owned < a.tracks.size();
    }

    /** Consumes one licence of an entry (nothing for unlimited ones). */
    void useLicence(Owned o, Owned parent) {
        if (!unlimited(o, parent)) {
            o.remainingLicenses = licences(o, parent) - 1;
        }
    }

    List<Owned> walletList(String articleType) {
        List<Owned> out = new ArrayList<>();
        for (Owned o : user.wallet) {
            if (articleType == null || articleType.isEmpty() || articleType.equalsIgnoreCase(o.type)) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparing((Owned o) -> o.purchaseDate == null ? "" : o.purchaseDate)
                .thenComparingLong(o -> o.id).reversed());
        return out;
    }

    /** WalletItem JSON (also the wallet part of PaymentOptionsResponse). */
    JsonObject walletItem(Owned o, Owned parent) {
        String type = typeOf(o, parent);
        String purchased = o.purchaseDate != null ? o.purchaseDate : parent != null ? parent.purchaseDate : null;
        JsonObject j = obj("id", o.id, "walletItemType", type, "articleId", o.articleId,
                "thumbnailURL", cat.thumbnail, "volumeNr", "1", "purchaseDate", Catalogue.millis(purchased),
                "remainingLicenses", licences(o, parent), "hasUnlimitedLicense", unlimited(o, parent),
                "hasSummerCampaign", false);
        if (isCollection(type)) {
            Album a = cat.collection(o.articleId);
            int duration = 0;
            for (Track t : a.tracks) {
                duration += t.durationInSecs;
            }
            JsonArray children = new JsonArray();
            if (o.tracks != null) {
                for (Owned c : o.tracks) {
                    children.add(walletItem(c, o));
                }
            }
            String artist = cat.artist(a.artistId).name;
            Http.put(j, "articleTitle", a.title);
            Http.put(j, "releaseDate", a.releaseDate);
            Http.put(j, "albumTitle", a.title);
            Http.put(j, "albumArtist", artist);
            Http.put(j, "artistName", artist);
            Http.put(j, "durationInSecs", duration);
            Http.put(j, "albumId", a.id);
            Http.put(j, "trackNr", 0);
            Http.put(j, "nrOftracks", a.tracks.size());
            Http.put(j, "collectionArticles", children);
            Http.put(j, "price", cat.price(a.price));
            Http.put(j, "isAlbumPurchasable", false);
            Http.put(j, "bundleOnly", false);
        } else {
            Track t = cat.track(o.articleId);
            Album a = t.album;
            boolean albumOwned = false;
            for (Owned[] e : entriesFor(a.id)) {
                albumOwned |= hasLicence(e[0], e[1]);
            }
            Http.put(j, "articleTitle", t.title);
            Http.put(j, "releaseDate", a.releaseDate);
            Http.put(j, "albumTitle", a.title);
            Http.put(j, "albumArtist", cat.artist(a.artistId).name);
            Http.put(j, "artistName", cat.artistOf(t).name);
            Http.put(j, "durationInSecs", t.durationInSecs);
            Http.put(j, "albumId", a.id);
            Http.put(j, "trackNr", t.trackNr);
            Http.put(j, "nrOftracks", a.tracks.size());
            Http.put(j, "price", cat.price(t.price));
            Http.put(j, "isAlbumPurchasable", !albumOwned && a.price != null);
            Http.put(j, "bundleOnly", t.bundleOnly);
        }
        return j;
    }

    /** Adds a bought article to the wallet, or tops up the licences of an entry whose licences ran out. */
    Owned addToWallet(Article art) {
        int licences = cat.data.licencesPerPurchase;
        List<Owned[]> existing = entriesFor(art.id());
        if (!existing.isEmpty()) {
            Owned[] e = existing.get(0);
            e[0].remainingLicenses = licences(e[0], e[1]) + licences;
            e[0].purchaseDate = LocalDate.now(ZoneOffset.UTC).toString();
            return e[1] != null ? e[1] : e[0];
        }
        Owned o = new Owned();
        o.id = nextWalletId++;
        o.type = art.type();
        o.articleId = art.id();
        o.purchaseDate = LocalDate.now(ZoneOffset.UTC).toString();
        o.remainingLicenses = licences;
        o.hasUnlimitedLicense = false;
        if (art.album != null) {
            o.tracks = new ArrayList<>();
            for (Track t : art.album.tracks) {
                Owned c = new Owned();
                c.id = nextWalletId++;
                c.articleId = t.id;
                c.remainingLicenses = licences;
                o.tracks.add(c);
            }
        }
        user.wallet.add(o);
        return o;
    }

    // ---- credits, subscriptions, packages ----

    /** The active subscription that carries credits, or null. */
    Sub creditSubscription() {
        for (Sub s : user.subscriptions) {
            Pkg p = cat.pkg(s.packageId);
            if (s.active && p != null && p.initialCredit != 0) {
                return s;
            }
        }
        return null;
    }

    Sub subscription(long packageId, boolean activeOnly) {
        for (Sub s : user.subscriptions) {
            if (s.packageId == packageId && (s.active || !activeOnly)) {
                return s;
            }
        }
        return null;
    }

    /** Payment options of an article for this user; the price type named by priceLink comes first. */
    List<JsonObject> paymentOptions(Article art, String priceLink) {
        List<JsonObject> out = new ArrayList<>();
        Price price = art.price();
        if (price != null && !art.bundleOnly() && "money".equalsIgnoreCase(price.priceType)) {
            out.add(option(art, 1, "purchase", "single-" + art.id(), "SINGLE_PURCHASE",
                    art.track != null ? "Single purchase" : "Buy the whole " + art.type(),
                    "Pay " + price.price + " once", 0, "UNKNOWN", 1, 1, 1, cat.price(price), null));
        }
        Sub sub = creditSubscription();
        int cost = art.creditCost();
        if (sub != null && !art.bundleOnly() && (credits == -1 || credits >= cost)) {
            Pkg p = cat.pkg(sub.packageId);
            Price creditPrice = new Price();
            creditPrice.priceType = credits == -1 ? "unlimited_credit" : "credit";
            creditPrice.price = String.valueOf(cost);
            JsonObject usage = option(art, 2, "usage", "credit-" + p.id + "-" + art.id(), String.valueOf(p.id), p.name,
                    "Pay with " + cost + (cost == 1 ? " credit" : " credits"), p.durationValue, p.durationUnit, cost,
                    p.initialCredit, credits, cat.price(creditPrice),
                    Catalogue.millis(sub.expiryDate) == 0 ? null
                            : LocalDate.parse(sub.expiryDate).atStartOfDay().format(ISO));
            boolean creditFirst = priceLink != null && priceLink.toLowerCase().contains("credit");
            out.add(creditFirst ? 0 : out.size(), usage);
        }
        return out;
    }

    private JsonObject option(Article art, int n, String purchaseType, String purchaseId, String packageId, String name,
                              String description, int durationValue, String durationUnit, int amount, int initialCredit,
                              int remainingCredit, JsonObject price, String expiryDate) {
        return obj("id", art.id() * 10 + n, "walletItemType", art.type(), "articleId", art.id(),
                "articleTitle", art.title(), "thumbnailURL", cat.thumbnail, "purchaseType", purchaseType,
                "purchaseId", purchaseId, "packageId", packageId, "name", name, "description", description,
                "durationValue", durationValue, "durationUnit", durationUnit, "amount", amount,
                "initialCredit", initialCredit, "remainingCredit", remainingCredit, "price", price,
                "expiryDate", expiryDate, "bundleOnly", art.bundleOnly());
    }

    /** The packages as PaymentOptionsResponse (initialPaymentOptions). */
    List<JsonObject> packageOptions() {
        List<JsonObject> out = new ArrayList<>();
        for (Pkg p : cat.packages()) {
            out.add(obj("id", p.id, "purchaseType", "purchase", "purchaseId", "pkg-" + p.id,
                    "packageId", String.valueOf(p.id), "name", p.name, "description", p.description,
                    "durationValue", p.durationValue, "durationUnit", p.durationUnit, "amount", 1,
                    "initialCredit", p.initialCredit, "remainingCredit", p.initialCredit,
                    "price", cat.price(p.price), "packetImg", cat.thumbnail,
                    "expiryDate", LocalDateTime.now(ZoneOffset.UTC).withNano(0).plus(duration(p)).format(ISO)));
        }
        return out;
    }

    private static java.time.Period duration(Pkg p) {
        String unit = p.durationUnit == null ? "" : p.durationUnit.toLowerCase();
        switch (unit) {
            case "years":
                return java.time.Period.ofYears(p.durationValue);
            case "months":
                return java.time.Period.ofMonths(p.durationValue);
            default:
                return java.time.Period.ofDays(Math.max(1, p.durationValue));
        }
    }

    /** Adds (or renews) a subscription to a package and books its credits. */
    void subscribe(Pkg p) {
        Sub s = subscription(p.id, false);
        if (s == null) {
            s = new Sub();
            s.packageId = p.id;
            user.subscriptions.add(s);
        }
        s.active = true;
        s.cancellable = true;
        s.status = "ACTIVE";
        s.recurring = "true";
        s.purchaseId = nextPurchaseId++;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        s.purchaseDate = today.toString();
        s.expiryDate = today.plus(duration(p)).toString();
        if (p.initialCredit == -1) {
            credits = -1;
        } else if (credits != -1) {
            credits += p.initialCredit;
        }
    }

    /** SubscriptionResponse; the id is the package id (the promotion popup compares them). */
    JsonObject subscriptionItem(Sub s) {
        Pkg p = cat.pkg(s.packageId);
        String unit = p.durationUnit;
        String label = p.durationValue + " " + (p.durationValue == 1 && unit.endsWith("s") ? unit.substring(0, unit.length() - 1) : unit);
        boolean creditSub = s == creditSubscription();
        return obj("id", p.id, "active", s.active, "cancellable", s.cancellable, "status", s.status,
                "purchaseDate", s.purchaseDate, "purchaseId", s.purchaseId, "expiryDate", Catalogue.millis(s.expiryDate),
                "price", cat.price(p.price), "description", p.description, "packageId", String.valueOf(p.id),
                "durationUnit", unit, "duration", p.durationValue, "recurring", s.recurring,
                "initialCredit", p.initialCredit, "remainingCredit", creditSub ? credits : 0,
                "packageName", p.name, "durationLabel", label);
    }

    // ---- vouchers ----

    void addVoucher(String code, int voucherCredits) {
        vouchers.put(code, voucherCredits);
        usedVouchers.remove(code);
    }

    /** HTTP status of a redemption: 200 redeemed, 404 unknown code, 435 already used. */
    int redeem(String code) {
        if (!vouchers.containsKey(code)) {
            return 404;
        }
        if (usedVouchers.contains(code)) {
            return 435;
        }
        usedVouchers.add(code);
        if (credits != -1) {
            credits += vouchers.get(code);
        }
        return 200;
    }

    int voucherCredits(String code) {
        return vouchers.get(code);
    }
}
