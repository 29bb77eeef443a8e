// Stand-in for the web site the app reads: serves www.fenvanix.tv and static.fenvanix.tv over http and https on this machine.
package stubsite;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in site. Host names reach it through the hosts file handed to the JVM
 * (-Djdk.net.hosts.file); it binds ports 80 and 443 on the address those names resolve to.
 * Pages come from stubs/site/data.json (or the folder named by -Dstandin.site.dir) and from
 * the state it keeps in memory.
 */
public final class StandInSite {

    static final String WWW = "www.fenvanix.tv", STATIC = "static.fenvanix.tv";
    static final String CAPTCHA = "standin.site.captcha";
    /** JVM-wide flag: Robolectric may load this class more than once per JVM. */
    private static final String STARTED = "standin.site.started";
    private static final String HTML = "text/html; charset=utf-8";

    private static byte[] picture;

    private StandInSite() {
    }

    /** Starts the site once per JVM and makes this JVM trust its certificate. */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) return;
        try {
            Path dir = Paths.get(System.getProperty("standin.site.dir", "stubs/site"));
            Data data = new Data(dir.resolve("data.json"));
            picture = Files.readAllBytes(dir.resolve("placeholder.png"));
            SSLContext tls = certificate();
            Set<InetAddress> addresses = new LinkedHashSet<>(List.of(InetAddress.getByName(WWW), InetAddress.getByName(STATIC)));
            IOException[] failed = new IOException[1];
            // Started from a daemon thread, so the servers' own threads are daemons too.
            Thread starter = new Thread(() -> {
                try {
                    Executor pool = Executors.newFixedThreadPool(8, r -> {
                        Thread t = new Thread(r, "stand-in site");
                        t.setDaemon(true);
                        return t;
                    });
                    Pages pages = new Pages(data);
                    Ajax ajax = new Ajax(data);
                    for (InetAddress a : addresses) {
                        HttpServer http = HttpServer.create(new InetSocketAddress(a, 80), 50);
                        HttpsServer https = HttpsServer.create(new InetSocketAddress(a, 443), 50);
                        https.setHttpsConfigurator(new HttpsConfigurator(tls));
                        for (HttpServer s : List.of(http, https)) {
                            s.createContext("/", ex -> serve(ex, data, pages, ajax));
                            s.setExecutor(pool);
                            s.start();
                        }
                    }
                } catch (IOException e) {
                    failed[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failed[0] != null) throw failed[0];
            System.setProperty(STARTED, addresses.toString());
        } catch (Exception e) {
            throw new IllegalStateException("stand-in site did not start", e);
        }
    }

    /** The code of the captcha picture the site handed out last (also written to standard output). */
    public static String lastCaptcha() {
        return System.getProperty(CAPTCHA);
    }

    /**
     * Makes a self-signed certificate for both host names with keytool, returns the server's TLS
     * context, and makes the JVM's default TLS contexts trust that certificate.
     */
    private static SSLContext certificate() throws Exception {
        Path dir = Files.createTempDirectory("standin-site");
        dir.toFile().deleteOnExit();
        Path keys = dir.resolve("site.p12"), trusted = dir.resolve("trust.p12");
        String pass = Ajax.randomId() + Ajax.randomId();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + WWW, "-ext", "SAN=dns:" + WWW + ",dns:" + STATIC,
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, pass.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("site", store.getCertificate("site"));
        try (OutputStream o = Files.newOutputStream(trusted)) {
            trust.store(o, pass.toCharArray());
        }
        keys.toFile().deleteOnExit();
        trusted.toFile().deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trusted.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", pass);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS", "SunJSSE");
        server.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes
        // fail to initialise with its EC parameters; so they are initialised here without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        try {
            client.createSSLEngine().getSSLParameters();
            server.createSSLEngine().getSSLParameters();
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, at);
        }
        return server;
    }

    private static void serve(HttpExchange ex, Data data, Pages pages, Ajax ajax) {
        try {
            Res res;
            try {
                Req r = new Req(ex, data);
                synchronized (data) {
                    res = route(r, pages, ajax);
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = new Res(500, HTML, "<html><body>error</body></html>".getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (String c : res.cookies) ex.getResponseHeaders().add("Set-Cookie", c);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(res.code, head ? -1 : res.body.length);
            if (!head) ex.getResponseBody().write(res.body);
        } catch (IOException e) {
            // The client went away.
        } finally {
            ex.close();
        }
    }

    private static Res route(Req r, Pages pages, Ajax ajax) {
        List<String> seg = r.seg;
        String first = seg.isEmpty() ? "" : seg.get(0), last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (first.equals("captcha.png") && !r.otherHost) return ajax.captcha(r);
        // Every request to the static host, and every path ending in a picture extension, gets the
        // same placeholder PNG with status 200, whatever picture it names. So no image here is
        // ever missing or distinct.
        if (r.otherHost || last.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|webp)")) return Res.png();
        switch (first) {
            case "":
                return Res.html(pages.home(r.user));
            case "my":
                return Res.html(pages.my(r.user));
            case "login":
                return Res.html(pages.login()).cookie("sid=" + Ajax.randomId() + "; Path=/");
            case "reg":
                return Res.html(pages.reg());
            case "ajaxik.php":
                return ajax.handle(r);
            case "v_search.php":
                return Res.html(pages.vSearch(r.param("c"), r.param("s"), r.param("e"), r.user));
            case "torrents":
                return seg.size() == 2 ? Res.html(pages.torrents(seg.get(1))) : Res.html(null);
            case "files":
                byte[] file = seg.size() == 2 ? pages.torrentFile(seg.get(1)) : null;
                return file == null ? Res.html(null) : new Res(200, "application/x-bittorrent", file);
            case "new":
                return Res.html(seg.size() == 1 ? pages.newEpisodes(1) : seg.size() == 2 ? pages.newEpisodes(page(seg.get(1))) : null);
            case "news":
                return news(r, pages);
            case "series":
                return series(r, pages);
            case "search":
                return Res.html(pages.search(r.param("q")));
            case "schedule":
                return Res.html(pages.schedule());
            default:
                return Res.html(null);
        }
    }

    /** /news/, /news/page_N, /news/id<NID> and its comment pages. */
    private static Res news(Req r, Pages pages) {
        List<String> seg = r.seg;
        if (seg.size() == 1) return Res.html(pages.news(1));
        if (seg.get(1).startsWith("page_")) return Res.html(seg.size() == 2 ? pages.news(page(seg.get(1))) : null);
        Data.News n = seg.get(1).startsWith("id") ? r.data.news(Ajax.number(seg.get(1).substring(2))) : null;
        if (n == null) return Res.html(null);
        if (seg.size() == 2) return Res.html(pages.article(n));
        return comments(seg.subList(2, seg.size()), "news", n.id, "/news/id" + n.id + "/comments/", pages);
    }

    /** POST /series/ (the catalogue), and P, P/seasons/sort_1, P/news/, P/season_S/episode_E and its comment pages. */
    private static Res series(Req r, Pages pages) {
        List<String> seg = r.seg;
        if (seg.size() == 1) return Res.html(pages.catalogue(Math.max(0, Ajax.number(r.param("o"))), r.param("t").equals("99"), r.user));
        Data.Serial s = r.data.serialBySlug(seg.get(1));
        List<String> rest = seg.subList(2, seg.size());
        if (s == null) return Res.html(null);
        if (rest.isEmpty()) return Res.html(pages.serial(s, r.user));
        if (rest.get(0).equals("seasons")) return Res.html(pages.guide(s));
        if (rest.equals(List.of("news"))) return Res.html(pages.serialNews(s));
        if (rest.size() < 2 || !rest.get(0).startsWith("season_") || !rest.get(1).startsWith("episode_")) return Res.html(null);
        Data.Episode ep = r.data.episode(s, Ajax.number(rest.get(0).substring(7)), Ajax.number(rest.get(1).substring(8)));
        if (ep == null) return Res.html(null);
        if (rest.size() == 2) return Res.html(pages.episode(ep, r.user));
        return comments(rest.subList(2, rest.size()), "episode", ep.eid(), ep.path() + "/comments/", pages);
    }

    private static Res comments(List<String> rest, String sub, int item, String base, Pages pages) {
        if (!rest.get(0).equals("comments") || rest.size() > 2) return Res.html(null);
        return Res.html(pages.comments(sub, item, base, rest.size() == 1 ? 1 : page(rest.get(1))));
    }

    /** N of "page_N" (N may be 0 or negative); Integer.MIN_VALUE if it is not a page. */
    private static int page(String s) {
        try {
            return s.startsWith("page_") ? Integer.parseInt(s.substring(5)) : Integer.MIN_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** One request: host, path segments, query and form parameters, cookies and the user they name. */
    static final class Req {
        final Data data;
        final boolean otherHost;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> params = new HashMap<>(), cookies = new HashMap<>();
        final Data.User user;

        Req(HttpExchange ex, Data data) throws IOException {
            this.data = data;
            URI uri = ex.getRequestURI();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            // A path such as //static.fenvanix.tv/x.jpg names the static host too.
            otherHost = host.equalsIgnoreCase(STATIC) || uri.getHost() != null;
            for (String s : String.valueOf(uri.getPath()).split("/")) if (!s.isEmpty()) seg.add(s);
            form(uri.getRawQuery());
            form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<String> header = ex.getRequestHeaders().get("Cookie");
            for (String line : header == null ? List.<String>of() : header) {
                for (String c : line.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            user = data.userByCookie(cookies.getOrDefault("uid", ""));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        String param(String k) {
            return params.getOrDefault(k, "");
        }
    }

    /** One response. Everything the app reads with Jsoup, JSON included, is text/html in UTF-8. */
    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final List<String> cookies = new ArrayList<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        /** The page, or 404 for null. */
        static Res html(String page) {
            return page == null
                    ? new Res(404, HTML, Pages.page("Не найдено", "", "<h1>Страница не найдена</h1>").getBytes(StandardCharsets.UTF_8))
                    : new Res(200, HTML, page.getBytes(StandardCharsets.UTF_8));
        }

        static Res json(JsonObject o) {
            return new Res(200, HTML, o.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res png() {
            return new Res(200, "image/png", picture);
        }

        Res cookie(String c) {
            cookies.add(c);
            return this;
        }
    }
}
