package example.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad server at https://api.adserver.example, run on this machine (127.0.0.1:443)
 * for the tests and the example. The JVM's hosts file (stubs/hosts) points the host here, and its
 * trust store (stubs/adserver.p12) holds the certificate served. It answers /h5.php with an ad made
 * from the request, serves that ad's cover as a PNG, answers every other request with 200, and
 * keeps each request's path and form fields.
 */
public final class AdServer {
    public static final String HOST = "https://api.adserver.example";

    /** One request as received: its path and its form fields. */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return path + " " + fields;
        }
    }

    private static HttpsServer server;
    private static final List<Request> requests = new ArrayList<>();
    private static String nextAd;

    /** Starts the server once per JVM; the key store is the JVM's trust store. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AdServer::handle);
        server.start();
    }

    /** The answer to the next /h5.php request, in place of the ad made from it. */
    public static synchronized void setNextAd(String xml) {
        nextAd = xml;
    }

    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer = new byte[0];
        synchronized (AdServer.class) {
            requests.add(new Request(path, fields));
            if (path.equals("/h5.php")) {
                String xml = nextAd != null ? nextAd : ad(fields);
                nextAd = null;
                answer = xml.getBytes(StandardCharsets.UTF_8);
            }
        }
        if (path.equals("/cover.png")) {
            answer = cover();
        }
        ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    private static String ad(Map<String, String> request) {
        String screen = request.getOrDefault("screen", "portrait");
        String id = "pool-" + screen;
        return "<ad><id>" + id + "</id><title>Pool Master</title>"
                + "<image>" + HOST + "/cover.png</image><cover>" + id + ".png</cover>"
                + "<position>center</position><orientation>" + screen + "</orientation>"
                + "<jump>com.android.vending|" + HOST + "/app.php?id=" + id + "</jump>"
                + "<package>com.example.poolmaster</package>"
                + "<tracking>" + HOST + "/track.php</tracking>"
                + "<start>0</start><end>" + (System.currentTimeMillis() / 1000 + 86400) + "</end></ad>";
    }

    /** A small solid cover image. */
    private static byte[] cover() throws IOException {
        BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, new Color(0x1b, 0x7a, 0x3c).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
