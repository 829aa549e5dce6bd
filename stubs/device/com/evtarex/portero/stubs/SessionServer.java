// Stand-in for the session server at https://service.example (SessionBootstrap.BASE), which cannot be had here;
// see README. It listens on loopback as the https proxy (https.proxyHost/https.proxyPort, a setting, so the code
// keeps its URL), takes the CONNECT tunnel and serves TLS with a new self-signed certificate for service.example,
// which start() makes the trusted one:
//   GET /api/me: 200 with a live portero_sid cookie that it issued, else 401;
//   POST /api/auth/device-session {credential, deviceId}: an enrolled credential of that device is rotated (a new
//   43-char credential in the body, a new portero_sid in Set-Cookie), else 401.
package com.evtarex.portero.stubs;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class SessionServer implements Closeable {
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final Map<String, String> deviceByCredential = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext tls = SSLContext.getInstance("TLS");

    private SessionServer() throws Exception {
        Path file = Files.createTempDirectory("session-server").resolve("service.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "service", "-keyalg", "EC", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example",
                "-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        tls.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("service", keys.getCertificate("service"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        System.setProperty("https.proxyHost", listener.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
    }

    /** Starts the server and routes https://service.example to it. */
    public static SessionServer start() throws Exception {
        SessionServer server = new SessionServer();
        Thread accept = new Thread(server::serve, "session-server");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    /** Enrols a device the way the web panel does: its first credential. */
    public String enroll(String deviceId) {
        String credential = token();
        deviceByCredential.put(credential, deviceId);
        return credential;
    }

    @Override public void close() throws IOException {
        listener.close();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void serve() {
        while (true) {
            try {
                Socket socket = listener.accept();
                new Thread(() -> tunnel(socket)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket plain) {
        try (plain) {
            if (!readHead(plain.getInputStream(), new HashMap<>()).startsWith("CONNECT service.example:443 ")) return;
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
                socket.setUseClientMode(false);
                respond(socket.getInputStream(), socket.getOutputStream());
            }
        } catch (Exception ignored) {
            // The client gave up or sent something else; the connection closes.
        }
    }

    private void respond(InputStream in, OutputStream out) throws Exception {
        Map<String, String> headers = new HashMap<>();
        String request = readHead(in, headers);
        String cookie = "";
        String body = "{}";
        int status = 401;
        if (request.startsWith("GET /api/me ")) {
            for (String pair : headers.getOrDefault("cookie", "").split(";\\s*"))
                if (pair.startsWith("portero_sid=") && sessions.contains(pair.substring(12))) status = 200;
        } else if (request.startsWith("POST /api/auth/device-session ")) {
            JSONObject json = new JSONObject(new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))),
                    StandardCharsets.UTF_8));
            String deviceId = json.optString("deviceId");
            if (deviceByCredential.remove(json.optString("credential"), deviceId)) {
                String session = token();
                sessions.add(session);
                status = 200;
                body = new JSONObject().put("credential", enroll(deviceId)).toString();
                cookie = "Set-Cookie: portero_sid=" + session + "; Path=/; Secure; HttpOnly\r\n";
            }
        } else {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n" + cookie + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** Reads up to the blank line; returns the request line and puts each header in headers, its name in lower case. */
    private static String readHead(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // The last four bytes read, to find the blank line (CR LF CR LF).
        for (int last = 0; last != 0x0D0A0D0A; ) {
            int next = in.read();
            if (next < 0) throw new IOException("closed");
            head.write(next);
            last = last << 8 | next;
        }
        String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        return lines[0];
    }
}
