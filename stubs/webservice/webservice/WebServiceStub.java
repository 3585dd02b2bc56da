// Stand-in for the forecast, pollen, account and diary web service that the app calls, which
// cannot be reached here. It listens on 127.0.0.1 as an HTTP proxy (and, for https, as a CONNECT
// tunnel to its own HTTPS server) and answers each request from its parameters and the small data
// below, in the XML that the app's parsers read.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebServiceStub {
    static final String HTTPS_HOST = "www.alerts.example";
    private static final char[] STORE_PASSWORD = "stub-only".toCharArray();

    /** A pollen type of a place: its family, genus, common name and type. */
    record Pollen(String family, String genus, String name, String type) {
    }

    /** A place with its readings for today and the days after it. */
    record Place(String city, String state, String zip, double lat, double lon, float[] index,
                 String[] cond, int[] hi, int[] lo, int[] pop, int[] rh, int[] wind, Pollen... pollen) {
    }

    /** A genus: its allergenicity, common name and a description. */
    record Genus(String allergenicity, String commonName, String description) {
    }

    static final class Account {
        final int id;
        final String email;
        final String password;
        final String status;
        boolean termsAccepted;

        Account(int id, String email, String password, String status, boolean termsAccepted) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.status = status;
            this.termsAccepted = termsAccepted;
        }
    }

    static final List<Place> PLACES = List.of(
            new Place("Springfield", "IL", "62701", 39.80, -89.65,
                    new float[]{7.3f, 8.1f, 5.2f, 3.0f, 9.8f},
                    new String[]{"s", "c", "r", "m/pc", "t"},
                    new int[]{78, 81, 70, 66, 84}, new int[]{55, 58, 52, 49, 63},
                    new int[]{10, 20, 70, 30, 60}, new int[]{45, 50, 80, 60, 75}, new int[]{8, 12, 15, 6, 20},
                    new Pollen("Fagaceae", "Quercus", "Oak", "Tree"),
                    new Pollen("Poaceae", "Poa", "Bluegrass", "Grass")),
            new Place("Madison", "WI", "53703", 43.07, -89.38,
                    new float[]{2.1f, 4.4f, 6.0f, 10.2f},
                    new String[]{"cl", "w", "sn", "i"},
                    new int[]{41, 38, 33, 30}, new int[]{28, 25, 20, 18},
                    new int[]{0, 10, 80, 40}, new int[]{40, 55, 85, 70}, new int[]{14, 22, 9, 11},
                    new Pollen("Asteraceae", "Ambrosia", "Ragweed", "Ragweed"),
                    new Pollen("Betulaceae", "Betula", "Birch", "Tree"),
                    new Pollen("Urticaceae", "Urtica", "Nettle", "Other")),
            new Place("Austin", "TX", "78701", 30.27, -97.74,
                    new float[]{11.4f, 9.0f, 8.8f, 4.9f, 1.2f},
                    new String[]{"s", "s", "rs", "r", "c"},
                    new int[]{90, 92, 85, 80, 77}, new int[]{70, 72, 66, 62, 60},
                    new int[]{0, 5, 50, 90, 20}, new int[]{35, 30, 65, 90, 55}, new int[]{5, 7, 18, 25, 10},
                    new Pollen("Cupressaceae", "Juniperus", "Cedar", "Tree"),
                    new Pollen("Poaceae", "Cynodon", "Bermuda grass", "Grass")));

    static final Map<String, Genus> GENERA = Map.of(
            "quercus", new Genus("Severe", "Oak", "Oaks flower in spring and shed much pollen."),
            "poa", new Genus("Moderate", "Bluegrass", "Bluegrass pollen flies from late spring."),
            "ambrosia", new Genus("Severe", "Ragweed", "Ragweed pollen peaks in late summer."),
            "betula", new Genus("Severe", "Birch", "Birch pollen is a common spring allergen."),
            "urtica", new Genus("Mild", "Nettle", "Nettle pollen flies all summer."),
            "juniperus", new Genus("Severe", "Mountain cedar", "Cedar pollen flies in winter."),
            "cynodon", new Genus("Moderate", "Bermuda grass", "Bermuda grass flowers in warm months."));

    /** Ad unit ids by the affiliate id that the ads request names. */
    static final Map<String, String> AD_UNITS = Map.of("YOUR_AFFILIATE_ID", "/5813/pollen.android.banner");

    static final Map<String, Color> TYPE_COLORS = Map.of(
            "tree", new Color(46, 125, 50), "grass", new Color(158, 157, 36),
            "ragweed", new Color(239, 108, 0), "other", new Color(106, 27, 154),
            "none", new Color(117, 117, 117));

    /** Requests with an older AppID than this get 403. */
    public volatile String minimumVersion = "1.8.2";
    /** Each request's host, path and query, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, String[]> diary = new ConcurrentHashMap<>();
    private HttpServer server;
    private HttpsServer httpsServer;
    private ServerSocket tunnel;

    public WebServiceStub() {
        addAccount("sam@example.com", "goldenrod8", "Member", true);
        addAccount("pat@example.com", "sunflower1", "Subscriber", false);
    }

    private Account addAccount(String email, String password, String status, boolean accepted) {
        Account account = new Account(1000 + accounts.size(), email, password, status, accepted);
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    /** Starts the proxy and the tunnel; ssl is the HTTPS host's context, from sslContext. */
    public void start(SSLContext ssl) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.start();

        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();

        tunnel = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(this::acceptTunnels, "stub-tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int httpPort() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    /** The key store holding the HTTPS host's certificate, made by keytool on first use. */
    public static File keystore(File dir) throws Exception {
        File store = new File(dir, "stub-keystore.p12");
        if (!store.exists()) {
            dir.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HTTPS_HOST,
                    "-ext", "SAN=dns:" + HTTPS_HOST, "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return store;
    }

    /** A TLS context that presents and trusts the HTTPS host's certificate. */
    public static SSLContext sslContext(File keystoreDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore(keystoreDir))) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                new Thread(() -> openTunnel(client), "stub-tunnel-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT and pipes the bytes to the HTTPS server, whatever host was asked for. */
    private void openTunnel(Socket client) {
        try (client; Socket upstream = new Socket("127.0.0.1", httpsServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            int state = 0;
            while (state < 4) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                state = (b == '\r' && state % 2 == 0) || (b == '\n' && state % 2 == 1) ? state + 1 : 0;
            }
            client.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            Thread back = new Thread(() -> pipe(upstream, client));
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (Exception ignored) {
            // The app closed its connection.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // One side closed.
        }
    }

    // --- Requests ---

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String path = uri.getPath();
        String[] parts = path.split("/");
        requests.add(uri.getHost() + path + "?" + uri.getRawQuery());
        String call = parts.length >= 2 ? parts[parts.length - 2] + "/" + parts[parts.length - 1] : path;
        try {
            if (q.containsKey("AppID") && compareVersions(q.get("AppID"), minimumVersion) < 0) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            if (path.startsWith("/library_images/plant/")) {
                sendPng(exchange, plantImage(parts[parts.length - 1]));
                return;
            }
            if (path.startsWith("/email/aa/images/levels/app/")) {
                sendPng(exchange, gauge(parts[parts.length - 2], parts[parts.length - 1]));
                return;
            }
            String xml = switch (call) {
                case "Forecast/GetForecastForLatLon" -> forecastXml(nearest(
                        Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
                case "Forecast/ForecastForZipCode" -> forecastXml(byZip(q.get("Zipcode")));
                case "CitySearch/Get" -> cities(q.getOrDefault("SearchText", ""));
                case "Ads/Get" -> adUnit(q.get("Affiliateid"));
                case "Forecast/PreDominantPollenInfo" -> pollenInfo(q.getOrDefault("PollenName", ""));
                case "PollenAccount/CheckUser" -> accountXml(accountByEmail(q.get("em")));
                case "PollenAccount/Login" -> login(q.get("em"), q.get("p"));
                case "PollenAccount/Signup" -> signup(q.get("em"), q.get("p"), q.get("pc"));
                case "PollenAccount/setTOU" -> acceptTerms(q.get("u"));
                case "PollenAccount/ResetPassword" -> resetPassword(q.get("em"));
                case "Diary/saveEntry" -> saveEntry(q);
                case "Diary/getEntry" -> entryXml(q);
                default -> null;
            };
            if (xml == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendPng(HttpExchange exchange, BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    // --- Forecasts and places ---

    static Place nearest(double lat, double lon) {
        Place best = null;
        for (Place p : PLACES) {
            if (best == null || distance(p, lat, lon) < distance(best, lat, lon)) {
                best = p;
            }
        }
        return best;
    }

    private static double distance(Place p, double lat, double lon) {
        return Math.hypot(p.lat() - lat, (p.lon() - lon) * Math.cos(Math.toRadians(lat)));
    }

    static Place byZip(String zip) {
        return PLACES.stream().filter(p -> p.zip().equals(zip)).findFirst().orElse(null);
    }

    static String forecastXml(Place p) {
        if (p == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT-5"));
        StringBuilder xml = new StringBuilder("<Forecast><ForecastInfo>")
                .append(el("City", p.city())).append(el("State", p.state())).append(el("Zip", p.zip()))
                .append(el("ForecastDate", format.format(new Date()))).append("</ForecastInfo><allergyForecast>");
        for (int d = 0; d < p.index().length; d++) {
            xml.append(el("Day" + d, String.valueOf(p.index()[d])));
        }
        for (int i = 0; i < p.pollen().length; i++) {
            Pollen pollen = p.pollen()[i];
            String n = "Pollen" + (i + 1);
            xml.append(el(n + "Family", pollen.family())).append(el(n + "Genus", pollen.genus()))
                    .append(el(n + "Name", pollen.name())).append(el(n + "Type", pollen.type()));
        }
        if (p.pollen().length < 3) {
            xml.append(el("Pollen" + (p.pollen().length + 1) + "Name", "None"));
        }
        xml.append("</allergyForecast><weatherForecast>");
        for (int d = 0; d < p.index().length; d++) {
            xml.append(el("Day" + d + "Cond", p.cond()[d])).append(el("Day" + d + "Hi", "" + p.hi()[d]))
                    .append(el("Day" + d + "Lo", "" + p.lo()[d])).append(el("Day" + d + "POP", "" + p.pop()[d]))
                    .append(el("Day" + d + "RH", "" + p.rh()[d])).append(el("Day" + d + "Wind", "" + p.wind()[d]));
        }
        return xml.append("</weatherForecast></Forecast>").toString();
    }

    static String cities(String text) {
        String needle = text.toLowerCase(Locale.US);
        StringBuilder xml = new StringBuilder("<ArrayOfLocation>");
        for (Place p : PLACES) {
            if ((p.city() + "\n" + p.state() + "\n" + p.zip()).toLowerCase(Locale.US).contains(needle)) {
                xml.append("<Location>").append(el("City", p.city())).append(el("State", p.state()))
                        .append(el("ZipCode", p.zip())).append("</Location>");
            }
        }
        return xml.append("</ArrayOfLocation>").toString();
    }

    static String adUnit(String affiliateId) {
        String unit = affiliateId == null ? null : AD_UNITS.get(affiliateId);
        return unit == null ? null : "<Ad>" + el("AdUnitID", unit) + "</Ad>";
    }

    static String pollenInfo(String genusName) {
        String key = genusName.toLowerCase(Locale.US);
        Genus genus = GENERA.get(key);
        if (genus == null) {
            return null;
        }
        String description = "<p>" + genus.description() + "</p><img src=\"http://www.botany-images.example"
                + "/library_images/plant/" + key + "-pollen.png\"/>";
        return "<PollenInfo>" + el("Allergenicity", genus.allergenicity()) + el("CommonName", genus.commonName())
                + el("Description", description) + el("GenusImg1", key + "-tree.png")
                + el("GenusImg2", key + "-leaf.png") + "</PollenInfo>";
    }

    private static String el(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    // --- Accounts ---

    private Account accountByEmail(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.US));
    }

    private static String accountXml(Account a) {
        return a == null ? null : "<Account>" + el("ID", "" + a.id) + el("Location", a.email)
                + el("Status", a.status) + el("TOU", "" + a.termsAccepted) + "</Account>";
    }

    private String login(String email, String password) {
        Account a = accountByEmail(email);
        return a != null && a.password.equals(password) ? accountXml(a) : null;
    }

    private synchronized String signup(String email, String password, String zip) {
        if (email == null || password == null || zip == null || accountByEmail(email) != null) {
            throw new IllegalArgumentException("cannot sign up " + email);
        }
        return accountXml(addAccount(email, password, "Member", false));
    }

    private String acceptTerms(String id) {
        for (Account a : accounts.values()) {
            if (String.valueOf(a.id).equals(id)) {
                a.termsAccepted = true;
                return accountXml(a);
            }
        }
        return null;
    }

    private String resetPassword(String email) {
        return accountByEmail(email) == null ? null : "<Result>sent</Result>";
    }

    // --- Diary ---

    private String saveEntry(Map<String, String> q) {
        Integer.parseInt(q.get("ss"));
        Integer.parseInt(q.get("sympt"));
        diary.put(q.get("u") + "/" + q.get("d"), new String[]{q.get("ss"), q.get("sympt"), q.get("l")});
        return "<Result>saved</Result>";
    }

    private String entryXml(Map<String, String> q) {
        String[] entry = diary.get(q.get("u") + "/" + q.get("d"));
        if (entry == null) {
            return null;
        }
        StringBuilder xml = new StringBuilder("<DiaryEntry>").append(el("SSindex", entry[0]));
        int symptoms = Integer.parseInt(entry[1]);
        for (int bit = 1; bit > 0 && bit <= symptoms; bit <<= 1) {
            if ((symptoms & bit) != 0) {
                xml.append("<DiarySymptom>").append(el("id", "" + bit)).append("</DiarySymptom>");
            }
        }
        return xml.append("</DiaryEntry>").toString();
    }

    // --- Images ---

    private static BufferedImage plantImage(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return image;
    }

    /** A gauge of type TYPE filled to LEVEL out of 12, from a file name gauge-LEVEL.png. */
    private static BufferedImage gauge(String type, String file) {
        float level = Float.parseFloat(file.replaceAll("^gauge-|\\.png$", ""));
        BufferedImage image = new BufferedImage(120, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 120, 16);
        g.setColor(TYPE_COLORS.getOrDefault(type, TYPE_COLORS.get("other")));
        g.fillRect(0, 0, Math.round(Math.min(level, 12f) * 10), 16);
        g.dispose();
        return image;
    }
}
