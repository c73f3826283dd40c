/*
 * Stand-in for the music store's servers, written for the app's tests and the local start; not
 * the real service. One JDK HTTP server on 127.0.0.1 answers the REST API (/api/...), the sign-in
 * page, the update check (/api/appVersionCheck), the app-info report (/merchant/appinfo), the
 * placeholder image and generated audio, from the invented data in stubs/data.json.
 *
 * Local start (blocks until stopped):   java -cp <classes>:<gson-2.8.5.jar> stubserver.StubServer [port]
 * Tests:   StubServer s = StubServer.start(8089); ... s.stop();
 * The data folder is the system property stubs.dir, else stubs/ under the working directory.
 * Billing answers unpaid, vouchers are unknown and no update is offered unless a test switches
 * them through the methods below; no request, setting or data file can.
 */
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Routes routes;
    private final String baseUrl;
    private volatile boolean log;

    private StubServer(int port, Path dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Catalogue catalogue = new Catalogue(dataDir.resolve("data.json"), baseUrl);
            routes = new Routes(catalogue, Files.readAllBytes(dataDir.resolve("placeholder.png")));
        } catch (IOException | RuntimeException e) {
            server.stop(0); // the port is bound already; free it
            throw e;
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                Http.Req req = Http.read(exchange);
                Http.Res res = routes.handle(req);
                if (res == null) {
                    exchange.close();
                    return;
                }
                if (log) {
                    System.out.println(req.method + " " + exchange.getRequestURI() + " -> " + res.status);
                }
                Http.write(exchange, res);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                exchange.close();
            }
        });
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns at once. */
    public static StubServer start(int port) {
        String dir = System.getProperty("stubs.dir");
        Path dataDir = dir != null && !dir.isEmpty() ? Paths.get(dir) : Paths.get("stubs");
        try {
            return new StubServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server could not start on port " + port
                    + " (data folder " + dataDir.toAbsolutePath() + ")", e);
        }
    }

    /** Starts on the port given as the first argument (default 8089), logs requests and blocks. */
    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        s.log = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in store server on " + s.getBaseUrl() + " (sign-in page "
                + s.getBaseUrl() + Routes.SIGN_IN_PATH + "); stop with Ctrl-C.");
        new CountDownLatch(1).await();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The redirect prefix the sign-in page sends the app back to (query: status, userToken, refreshToken, authMethod). */
    public String getRedirectPrefix() {
        return baseUrl + Routes.REDIRECT_PATH;
    }

    // ---- test switches ----

    /** false (the default): purchases answer 430 and change nothing; true: they charge, book and answer 200. */
    public void setBillingPaid(boolean paid) {
        routes.setBillingPaid(paid);
    }

    /** Makes a voucher code valid once; redeeming it adds the credits (unknown codes answer 404, used ones 435). */
    public void addVoucher(String code, int credits) {
        routes.addVoucher(code, credits);
    }

    /**
     * Offers an update: the check answers 200 with every key UpdateInfo reads while the app's
     * version is below versionCode, else 204. urlType: link, binaryDownload or appStore.
     */
    public void offerUpdate(int versionCode, String versionName, boolean forceUpdate, String urlType, String url) {
        JsonObject offer = Http.obj("_id", "update-" + versionCode, "name", "Music store app", "activated", true,
                "autoUpdate", false, "forceUpdate", forceUpdate, "identifier", "com.example.music",
                "minOSVersion", 1, "maxOSVersion", 99, "url", url == null ? "" : url, "urlType", urlType,
                "versionCode", versionCode, "versionName", versionName);
        routes.offerUpdate(offer);
    }

    /** Back to "no update" (204). */
    public void withdrawUpdate() {
        routes.offerUpdate(null);
    }

    /** Bodies of the app-info reports received so far (POST/PUT under /merchant/), oldest first. */
    public List<String> getAppInfoReports() {
        return routes.appInfoReports();
    }

    /** Push registrations received so far, each "token msisdn", oldest first. */
    public List<String> getPushRegistrations() {
        return routes.pushRegistrations();
    }

    /** Ends every session: the next user-bound call answers 403 and the app signs in again with its refresh token. */
    public void expireSessions() {
        routes.expireSessions();
    }

    /** Invalidates every refresh token (and nothing else): /api/login then answers 403. */
    public void revokeRefreshTokens() {
        routes.revokeRefreshTokens();
    }

    /** true: /api/login closes the connection without an answer, as a lost network would; false (the default): it answers. */
    public void cutSignIns(boolean cut) {
        routes.cutSignIns(cut);
    }
}
