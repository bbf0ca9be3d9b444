// Stand-in for the servers that the app calls and that can't be reached here: the geolocation service
// (ip-api.com), the content server (content.example) and the mailers (installs.example, mailer.example,
// vendor.example, api.example). One HTTP server on port 80 and one HTTPS server on port 443 answer every
// host name that the run points at this machine. Started by stubs/server/with-stand-in.sh.
//
//   java StubServer.java <run dir: keystore.p12, geolocation.tsv, outbox/> <content dir>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static Path runDir;
    static Path contentDir;
    static final AtomicInteger mails = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        runDir = Path.of(args[0]);
        contentDir = Path.of(args[1]);
        Files.createDirectories(runDir.resolve("outbox"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(runDir.resolve("keystore.p12"))) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        Files.writeString(runDir.resolve("ready"), "");
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("POST")) {
                saveMail(host + path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("ip-api.com") && path.equals("/json/")) {
                // Answers for the caller's own address and ignores the query string, so a fields
                // or lang parameter that ip-api.com would honour changes nothing here.
                String json = geolocate(exchange.getRemoteAddress().getAddress());
                answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("content.example") && !path.contains("..") && Files.isRegularFile(contentDir.resolve(path.substring(1)))) {
                Path file = contentDir.resolve(path.substring(1));
                answer(exchange, 200, path.endsWith(".json") ? "application/json" : "image/png", Files.readAllBytes(file));
            } else {
                answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    // Each POSTed form is one mail in the outbox: the address it came to, then its fields by name.
    static void saveMail(String address, String form) throws IOException {
        TreeMap<String, String> fields = new TreeMap<>();
        for (String pair : form.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        StringBuilder mail = new StringBuilder("POST ").append(address).append('\n');
        fields.forEach((name, value) -> mail.append(name).append(": ").append(value).append('\n'));
        String name = String.format("%d-%03d.txt", System.currentTimeMillis(), mails.incrementAndGet());
        Files.writeString(runDir.resolve("outbox").resolve(name), mail);
    }

    // Looks the caller's IPv4 address up in geolocation.tsv: from, to, then the answer's fields.
    static String geolocate(InetAddress caller) throws IOException {
        List<String> table = Files.readAllLines(runDir.resolve("geolocation.tsv"));
        String[] names = table.get(0).split("\t");
        if (caller instanceof Inet4Address) {
            long address = toLong(caller);
            for (String line : table.subList(1, table.size())) {
                String[] row = line.split("\t");
                if (toLong(InetAddress.getByName(row[0])) <= address && address <= toLong(InetAddress.getByName(row[1]))) {
                    StringBuilder json = new StringBuilder("{\"status\":\"success\",\"query\":\"" + caller.getHostAddress() + "\"");
                    for (int i = 2; i < row.length; i++) {
                        boolean number = names[i].equals("lat") || names[i].equals("lon");
                        json.append(",\"").append(names[i]).append("\":").append(number ? row[i] : "\"" + row[i] + "\"");
                    }
                    return json.append('}').toString();
                }
            }
        }
        // Every address missing from the table, public ones and any IPv6 caller included, gets
        // this reserved-range failure, whereas ip-api.com locates public addresses.
        return "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + caller.getHostAddress() + "\"}";
    }

    static long toLong(InetAddress address) {
        long value = 0;
        for (byte part : address.getAddress()) {
            value = value << 8 | (part & 0xff);
        }
        return value;
    }
}
