// Stand-in for the Twitter web and API servers and their media hosts, which cannot be reached
// here. It is an HTTP proxy on a loopback port: plain requests are answered directly, CONNECT is
// answered with TLS under a certificate for the requested host, signed by a CA that it makes
// when it starts (with the JDK's keytool) and writes to a trust store for the app's JVM.
// It answers from a media folder: <id>.mp4 is a video tweet, <id>.gif an animated-GIF tweet,
// any other file a direct media link of that name on any host, and shortlinks.txt holds
// "<code> <url>" lines for t.co. Tokens are made per run and checked; unknown ids answer 404.
//
// Run: java stubs/twitter/standin/TwitterStandIn.java <media folder> <port, 0 for any> <work folder>
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs a local HTTP proxy that answers every request itself rather than forwarding it. Each
 * accepted connection gets its own daemon thread, and serve reads one request from it; for
 * CONNECT, serve first wraps the socket in TLS using a certificate for the named host from
 * contextFor. respond then chooses an answer by host and path: tweet pages, scripts, guest-token
 * activation, video config, HLS playlists and segments, t.co redirects and plain media files.
 * Every answer depends on the media folder and on the bearer, script hash and guest tokens made
 * for this run. The constructor writes the CA files before starting the accept thread, because
 * contextFor signs each host certificate with those files.
 */
public class TwitterStandIn {
    static final char[] PASSWORD = "changeit".toCharArray();

    private final File media;
    private final File work;
    private final ServerSocket server;
    private final SecureRandom random = new SecureRandom();
    private final String bearer = "AAAAAAAAAAAAAAAAAAAAA" + token(40);
    private final String scriptHash = token(8).toLowerCase();
    private final Set<String> guestTokens = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, SSLContext> contexts = new HashMap<>();
    private final Map<String, List<int[]>> sizes = new HashMap<>();
    private Certificate caCertificate;

    public TwitterStandIn(File media, int port, File work) throws Exception {
        this.media = media;
        this.work = work;
        work.mkdirs();
        makeCertificateAuthority();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "twitter-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        TwitterStandIn standIn = new TwitterStandIn(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("listening on 127.0.0.1:" + standIn.getPort());
        System.out.println("trust store " + standIn.getTrustStore() + " (password changeit)");
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public File getTrustStore() {
        return new File(work, "truststore.p12");
    }

    /** Points this JVM's HTTP and HTTPS connections at the stand-in, by settings only. */
    public void useAsProxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
        }
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("javax.net.ssl.trustStore", getTrustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void close() throws IOException {
        server.close();
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---- certificates -------------------------------------------------------------------------

    private void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        Collections.addAll(command, args);
        Collections.addAll(command, "-storepass", "changeit", "-keypass", "changeit", "-storetype", "PKCS12");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private void makeCertificateAuthority() throws Exception {
        for (String name : new String[]{"ca.p12", "leaf.p12", "truststore.p12"}) {
            new File(work, name).delete();
        }
        String ca = new File(work, "ca.p12").getPath();
        String leaf = new File(work, "leaf.p12").getPath();
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Twitter stand-in CA", "-ext", "bc:c", "-keystore", ca);
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", ca, "-file", new File(work, "ca.crt").getPath());
        keytool("-importcert", "-noprompt", "-alias", "ca", "-file", new File(work, "ca.crt").getPath(),
                "-keystore", getTrustStore().getPath());
        keytool("-genkeypair", "-alias", "leaf", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Twitter stand-in", "-keystore", leaf);
        keytool("-certreq", "-alias", "leaf", "-keystore", leaf, "-file", new File(work, "leaf.csr").getPath());
        try (InputStream in = new FileInputStream(new File(work, "ca.crt"))) {
            caCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** A TLS context whose certificate, signed by the CA, names this host. */
    private synchronized SSLContext contextFor(String host) throws Exception {
        SSLContext context = contexts.get(host);
        if (context != null) {
            return context;
        }
        File crt = new File(work, "host-" + host + ".crt");
        keytool("-gencert", "-alias", "ca", "-keystore", new File(work, "ca.p12").getPath(),
                "-infile", new File(work, "leaf.csr").getPath(), "-outfile", crt.getPath(),
                "-ext", "san=dns:" + host, "-validity", "30");
        KeyStore leaf = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(work, "leaf.p12"))) {
            leaf.load(in, PASSWORD);
        }
        Certificate hostCertificate;
        try (InputStream in = new FileInputStream(crt)) {
            hostCertificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("host", (PrivateKey) leaf.getKey("leaf", PASSWORD), PASSWORD,
                new Certificate[]{hostCertificate, caCertificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        contexts.put(host, context);
        return context;
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "twitter-stand-in-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String length = headers.get("content-length");
        // The request body is read and discarded, so a POST body never changes the answer. Only a
        // Content-Length body is consumed; a chunked body, which HTTP/1.1 allows, is left unread.
        if (length != null) {
            in.readNBytes(Integer.parseInt(length));
        }
        return headers;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = readHeaders(in);
            if (parts[0].equals("CONNECT")) {
                String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory()
                        .createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                try (SSLSocket t = tls) {
                    // Only one request is read inside each TLS tunnel, and every response sends
                    // Connection: close. An ordinary HTTP/1.1 proxy would keep the tunnel open for
                    // further requests.
                    String line = readLine(t.getInputStream());
                    if (line == null) {
                        return;
                    }
                    String[] inner = line.split(" ");
                    Map<String, String> innerHeaders = readHeaders(t.getInputStream());
                    respond(t.getOutputStream(), inner[0], "https://" + host + inner[1], innerHeaders);
                }
            } else {
                // A plain request is answered here instead of being forwarded to the host in its
                // URL. parts[1] must be an absolute URL, because respond takes the host from it.
                respond(s.getOutputStream(), parts[0], parts[1], headers);
            }
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    private static void write(OutputStream out, int status, String contentType, byte[] body, String location)
            throws IOException {
        String reason = status == 200 ? "OK" : status == 301 ? "Moved Permanently"
                : status == 403 ? "Forbidden" : "Not Found";
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason + "\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (location != null) {
            head.append("Location: ").append(location).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void text(OutputStream out, int status, String contentType, String body) throws IOException {
        write(out, status, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    private void respond(OutputStream out, String method, String url, Map<String, String> headers) throws Exception {
        URI uri = URI.create(url);
        String host = uri.getHost().toLowerCase();
        String path = uri.getRawPath();
        Matcher m;
        if (host.equals("t.co")) {
            String target = shortLinks().get(path.substring(1));
            if (target == null) {
                text(out, 404, "text/plain", "not found");
            } else {
                write(out, 301, "text/plain", new byte[0], target);
            }
        } else if ((host.equals("twitter.com") || host.equals("mobile.twitter.com"))
                && (m = Pattern.compile("^/i/videos/tweet/([0-9]+)$").matcher(path)).find()) {
            String id = m.group(1);
            if (tweetType(id) == null) {
                text(out, 404, "text/html", "<html><body>Sorry, that page does not exist.</body></html>");
                return;
            }
            String gif = tweetType(id).equals("gif") ? " PlayableMedia--gif" : " PlayableMedia--video";
            text(out, 200, "text/html", "<html><head><script src=\"https://abs.twimg.com/web-video-player/"
                    + "TwitterVideoPlayerIframe." + scriptHash + ".js\"></script></head><body>"
                    + "<div class=\"PlayableMedia" + gif + "\"></div></body></html>");
        } else if (host.equals("abs.twimg.com") && path.equals("/web-video-player/TwitterVideoPlayerIframe."
                + scriptHash + ".js")) {
            text(out, 200, "application/javascript", "var c={headers:{authorization:\"Bearer " + bearer
                    + "\"}};");
        } else if (host.equals("abs.twimg.com") && path.equals("/responsive-web/web/main." + scriptHash + ".js")) {
            text(out, 200, "application/javascript", "var t=\"" + bearer + "\";");
        } else if (host.equals("api.twitter.com") && path.equals("/1.1/guest/activate.json")) {
            if (!method.equals("POST") || !("Bearer " + bearer).equals(headers.get("authorization"))) {
                text(out, 403, "application/json", "{\"errors\":[{\"code\":239}]}");
                return;
            }
            String guestToken = newGuestToken();
            text(out, 200, "application/json", "{\"guest_token\":\"" + guestToken + "\"}");
        } else if (host.equals("api.twitter.com")
                && (m = Pattern.compile("^/1.1/videos/tweet/config/([0-9]+)\\.json$").matcher(path)).find()) {
            if (!authorized(headers)) {
                text(out, 403, "application/json", "{\"errors\":[{\"code\":239}]}");
                return;
            }
            String id = m.group(1);
            String type = tweetType(id);
            if (type == null) {
                text(out, 404, "application/json", "{\"errors\":[{\"code\":34}]}");
            } else if (type.equals("gif")) {
                text(out, 200, "application/json", "{\"track\":{\"contentType\":\"gif\",\"playbackUrl\":"
                        + "\"https:\\/\\/video.twimg.com\\/tweet_video\\/" + id + ".mp4\"}}");
            } else {
                text(out, 200, "application/json", "{\"track\":{\"contentType\":\"media_entity\",\"playbackUrl\":"
                        + "\"https:\\/\\/video.twimg.com\\/ext_tw_video\\/" + id + "\\/pu\\/pl\\/" + scriptHash
                        + ".m3u8\"}}");
            }
        } else if (host.equals("video.twimg.com")) {
            serveVideo(out, path);
        } else if (host.equals("twitter.com") && path.equals("/search")) {
            String guestToken = newGuestToken();
            StringBuilder page = new StringBuilder("<html><head><script>document.cookie=\"gt=" + guestToken
                    + "; Max-Age=10800\";</script><script type=\"text/javascript\" charset=\"utf-8\" "
                    + "src=\"https://abs.twimg.com/responsive-web/web/main." + scriptHash + ".js\"></script>"
                    + "</head><body>");
            if (authorized(headers)) {
                for (String id : knownTweets()) {
                    page.append("<div class=\"tweet\" data-permalink-path=\"/standin/status/").append(id)
                            .append("\"></div>");
                }
            }
            text(out, 200, "text/html", page.append("</body></html>").toString());
        } else if (host.endsWith("twitter.com") && (m = Pattern.compile("/status/([0-9]+)").matcher(path)).find()
                && tweetType(m.group(1)) != null) {
            text(out, 200, "text/html", "<html><body>Tweet " + m.group(1) + "</body></html>");
        } else {
            File file = new File(media, path.substring(path.lastIndexOf('/') + 1));
            if (!path.endsWith("/") && file.isFile() && !file.getName().equals("shortlinks.txt")) {
                write(out, 200, file.getName().endsWith(".gif") ? "image/gif" : "video/mp4",
                        Files.readAllBytes(file.toPath()), null);
            } else {
                text(out, 404, "text/plain", "not found");
            }
        }
    }

    private String newGuestToken() {
        String guestToken = String.valueOf(1000000000L + random.nextInt(Integer.MAX_VALUE));
        // Tokens are never removed from this set. A token therefore stays accepted for the whole
        // run, whatever Max-Age the search page gives its cookie.
        guestTokens.add(guestToken);
        return guestToken;
    }

    private boolean authorized(Map<String, String> headers) {
        return ("Bearer " + bearer).equals(headers.get("authorization"))
                && guestTokens.contains(headers.get("x-guest-token"));
    }

    /** "video" for <id>.mp4, "gif" for <id>.gif, null for an unknown id. */
    private String tweetType(String id) {
        if (new File(media, id + ".mp4").isFile()) {
            return "video";
        }
        return new File(media, id + ".gif").isFile() ? "gif" : null;
    }

    private List<String> knownTweets() {
        List<String> ids = new ArrayList<>();
        String[] names = media.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("[0-9]+\\.(mp4|gif)")) {
                    ids.add(name.substring(0, name.indexOf('.')));
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private Map<String, String> shortLinks() throws IOException {
        Map<String, String> links = new HashMap<>();
        File file = new File(media, "shortlinks.txt");
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    links.put(parts[0], parts[1]);
                }
            }
        }
        return links;
    }

    // ---- media --------------------------------------------------------------------------------

    private static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + ": " + out);
        }
        return out;
    }

    /** Two sizes: the source's and half of it, both even; probed once per tweet. */
    private synchronized List<int[]> sizes(String id) throws Exception {
        List<int[]> known = sizes.get(id);
        if (known != null) {
            return known;
        }
        File source = new File(media, id + ".mp4");
        String[] wh = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", source.getPath()).trim().split(",");
        int w = Integer.parseInt(wh[0].trim()) / 2 * 2;
        int h = Integer.parseInt(wh[1].trim()) / 2 * 2;
        List<int[]> both = new ArrayList<>();
        both.add(new int[]{w / 4 * 2, h / 4 * 2});
        both.add(new int[]{w, h});
        sizes.put(id, both);
        return both;
    }

    /** Cuts the source into one-second MPEG-TS segments at this size, once. */
    private synchronized File[] segments(String id, int w, int h) throws Exception {
        File dir = new File(work, "segments/" + id + "/" + w + "x" + h);
        if (!new File(dir, "done").isFile()) {
            dir.mkdirs();
            run("ffmpeg", "-v", "error", "-y", "-i", new File(media, id + ".mp4").getPath(),
                    "-vf", "scale=" + w + ":" + h, "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-force_key_frames", "expr:gte(t,n_forced*1)", "-c:a", "aac",
                    "-f", "segment", "-segment_time", "1", new File(dir, "%d.ts").getPath());
            new File(dir, "done").createNewFile();
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(".ts"));
        java.util.Arrays.sort(files, (a, b) -> Integer.compare(
                Integer.parseInt(a.getName().replace(".ts", "")), Integer.parseInt(b.getName().replace(".ts", ""))));
        return files;
    }

    private synchronized File gifAsMp4(String id) throws Exception {
        File mp4 = new File(work, "tweet_video/" + id + ".mp4");
        if (!mp4.isFile()) {
            mp4.getParentFile().mkdirs();
            run("ffmpeg", "-v", "error", "-y", "-i", new File(media, id + ".gif").getPath(), "-movflags", "faststart",
                    "-pix_fmt", "yuv420p", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", mp4.getPath());
        }
        return mp4;
    }

    private void serveVideo(OutputStream out, String path) throws Exception {
        Matcher m;
        if ((m = Pattern.compile("^/tweet_video/([0-9]+)\\.mp4$").matcher(path)).find()
                && "gif".equals(tweetType(m.group(1)))) {
            write(out, 200, "video/mp4", Files.readAllBytes(gifAsMp4(m.group(1)).toPath()), null);
            return;
        }
        m = Pattern.compile("^/ext_tw_video/([0-9]+)/pu/(pl|vid)/(?:([0-9]+)x([0-9]+)/)?([^/]+)$").matcher(path);
        if (!m.find() || !"video".equals(tweetType(m.group(1)))) {
            text(out, 404, "text/plain", "not found");
            return;
        }
        String id = m.group(1);
        String base = "/ext_tw_video/" + id + "/pu/";
        if (m.group(2).equals("pl") && m.group(3) == null && m.group(5).equals(scriptHash + ".m3u8")) {
            StringBuilder master = new StringBuilder("#EXTM3U\n");
            for (int[] size : sizes(id)) {
                // BANDWIDTH is width times height times 4, not a measured bit rate as HLS defines
                // it. For example, 1280x720 gives 3686400.
                master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(size[0] * size[1] * 4)
                        .append(",RESOLUTION=").append(size[0]).append('x').append(size[1]).append('\n')
                        .append(base).append("pl/").append(size[0]).append('x').append(size[1]).append('/')
                        .append(scriptHash).append(".m3u8\n");
            }
            text(out, 200, "application/x-mpegURL", master.toString());
            return;
        }
        if (m.group(3) == null || !isOffered(id, m.group(3), m.group(4))) {
            text(out, 404, "text/plain", "not found");
            return;
        }
        int w = Integer.parseInt(m.group(3));
        int h = Integer.parseInt(m.group(4));
        File[] segments = segments(id, w, h);
        if (m.group(2).equals("pl")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n");
            for (File segment : segments) {
                playlist.append("#EXTINF:1.000,\n").append(base).append("vid/").append(w).append('x').append(h)
                        .append('/').append(segment.getName()).append('\n');
            }
            text(out, 200, "application/x-mpegURL", playlist.append("#EXT-X-ENDLIST\n").toString());
            return;
        }
        for (File segment : segments) {
            if (segment.getName().equals(m.group(5))) {
                write(out, 200, "video/MP2T", Files.readAllBytes(segment.toPath()), null);
                return;
            }
        }
        text(out, 404, "text/plain", "not found");
    }

    private boolean isOffered(String id, String w, String h) throws Exception {
        for (int[] size : sizes(id)) {
            if (String.valueOf(size[0]).equals(w) && String.valueOf(size[1]).equals(h)) {
                return true;
            }
        }
        return false;
    }
}
