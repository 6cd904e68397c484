package stubs.backend;

import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalneto.porscheutil.EncryptionUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Stand-in for the app's backends, whose hosts (all {@code *.example}) can't be reached here: the
 * config center, gid registration, server time, UE log and crash upload, the app/so version check,
 * LogDog alerts, the ResWizard package update check, file downloads, image upload and a generic
 * "store what was posted" path. One local MockWebServer answers them all, computing each answer
 * from the request and from the files of its data folder.
 *
 * <p>Data folder: {@code config-center.json} ({@code {"<pid>": {config}}}), {@code
 * version-check.json} ({@code {"<pid>": {"vid": n, "file": "<path in the folder>", other fields
 * passed on}}}), {@code packages/} ({@code *.qp} packages, {@code <qp name>.<from version>.patch}
 * patches, optional {@code packages.json} with per-package fields), and any file to download,
 * served at its path in the folder ({@link #url}). The default data is {@link #DEFAULT_DATA}.
 *
 * <p>A run reaches it through {@code HttpClientHolder.addCustomizer(server.hostRewriter())}.
 */
public final class BackendServer implements Closeable {

    /** The default data folder, relative to the project root (the working folder of a test run). */
    public static final File DEFAULT_DATA = new File("stubs/backend");

    private static final String ALERT_PATH = "/apprelease/shop/pos/app/logs/";
    private static final List<String> ALERTS = Arrays.asList("sendMail", "sendSMS", "sendBTalkP2P", "sendBTalkGroup");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    /** MockWebServer logs every request at INFO; kept here so the level set below sticks. */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        SERVER_LOG.setLevel(Level.WARNING);
    }

    private final File dataDir;
    private final MockWebServer server = new MockWebServer();
    private final List<Received> all = new ArrayList<>();
    private final List<JsonNode> logs = Collections.synchronizedList(new ArrayList<JsonNode>());
    private final List<JsonNode> crashes = Collections.synchronizedList(new ArrayList<JsonNode>());
    private final List<Received> nativeCrashes = Collections.synchronizedList(new ArrayList<Received>());
    private final List<Received> alerts = Collections.synchronizedList(new ArrayList<Received>());
    private final List<Received> uploads = Collections.synchronizedList(new ArrayList<Received>());
    private final List<Received> posts = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, String> gids = new ConcurrentHashMap<>();
    private final List<Rule> rules = new ArrayList<>();

    public BackendServer() {
        this(DEFAULT_DATA);
    }

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts on a free port of the loopback address; returns this. */
    public BackendServer start() throws IOException {
        server.start(InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    public File dataDir() {
        return dataDir;
    }

    /** The server's own URL of a path, e.g. {@code url("/apk/app.apk")} for a file of the data folder. */
    public String url(String path) {
        return server.url(path).toString();
    }

    /**
     * An OkHttp customizer that sends every request for a {@code *.example} host to this server:
     * such requests go through the server as an HTTP proxy, and https ones are sent as http. The
     * host and path stay as the app wrote them, so the app's own interceptors (ResWizard lookup,
     * duration monitor) see its real URLs whatever their order.
     */
    public OkHttpClientCustomizer hostRewriter() {
        final Proxy proxy = server.toProxyAddress();
        final ProxySelector selector = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(isExample(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
        return new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.proxySelector(selector).addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        if (request.isHttps() && isExample(request.url().host())) {
                            request = request.newBuilder().url(request.url().newBuilder().scheme("http").build()).build();
                        }
                        return chain.proceed(request);
                    }
                }).build();
            }
        };
    }

    private static boolean isExample(String host) {
        return host != null && host.endsWith(".example");
    }

    /** The next {@code times} requests for {@code path} are answered {@code status} and not handled. */
    public void failNext(String path, int status, int times) {
        synchronized (rules) {
            rules.add(new Rule(path, status, 0, times));
        }
    }

    /** The next {@code times} requests for {@code path} are handled, but answered after {@code ms}. */
    public void delayNext(String path, long ms, int times) {
        synchronized (rules) {
            rules.add(new Rule(path, 0, ms, times));
        }
    }

    /** Every request for {@code path} (any host) so far, in order, whether handled or failed. */
    public List<Received> received(String path) {
        synchronized (all) {
            List<Received> list = new ArrayList<>();
            for (Received r : all) {
                if (r.url.encodedPath().equals(path)) {
                    list.add(r);
                }
            }
            return list;
        }
    }

    /** Waits until {@code count} requests for {@code path} were answered, or the time is up; returns them. */
    public List<Received> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (all) {
            long left;
            while (received(path).size() < count && (left = end - System.currentTimeMillis()) > 0) {
                all.wait(left);
            }
            return received(path);
        }
    }

    /** Every UE log item stored, from the {@code data} arrays of all log uploads. */
    public List<JsonNode> receivedLogs() {
        return snapshot(logs);
    }

    /** Every crash record stored, from the arrays of all crash reports. */
    public List<JsonNode> receivedCrashes() {
        return snapshot(crashes);
    }

    /** The native crash uploads: parts {@code files} (the dumps) and {@code params} (JSON text). */
    public List<Received> nativeCrashes() {
        return snapshot(nativeCrashes);
    }

    /** The LogDog alerts; the kind is the last path segment of {@code url}. */
    public List<Received> alerts() {
        return snapshot(alerts);
    }

    /** The image uploads (multipart posts to {@code /upload/...}). */
    public List<Received> uploads() {
        return snapshot(uploads);
    }

    /** What was posted to {@code /store/...}. */
    public List<Received> posts() {
        return snapshot(posts);
    }

    /** The gids assigned so far, by device id. */
    public Map<String, String> gids() {
        return new HashMap<>(gids);
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private MockResponse answer(RecordedRequest request) {
        Received in;
        try {
            in = Received.of(request);
        } catch (IllegalArgumentException e) {
            return text(400, e.getMessage());
        }
        String path = in.url.encodedPath();
        Rule rule = takeRule(path);
        MockResponse out;
        try {
            out = rule != null && rule.status != 0 ? text(rule.status, "failed on request") : handle(in, path);
        } catch (HttpError e) {
            out = text(e.status, e.getMessage());
        } catch (Exception e) {
            out = text(500, e.toString());
        }
        if (rule != null && rule.delayMs > 0) {
            out.setHeadersDelay(rule.delayMs, TimeUnit.MILLISECONDS);
        }
        synchronized (all) {
            all.add(in);
            all.notifyAll();
        }
        return out;
    }

    private MockResponse handle(Received in, String path) throws IOException {
        switch (path) {
            case "/app/configs/getConfig":
                return config(in);
            case "/app/gid":
                return gid(in);
            case "/app/time":
                expect(in, "GET");
                return text(200, String.valueOf(System.currentTimeMillis()));
            case "/app/log/v2":
                return log(in);
            case "/app/crash/report":
                return crash(in);
            case "/app/crash/reportNative":
                return nativeCrash(in);
            case "/app/update/versionCheck":
                return versionCheck(in);
            case "/app/version/check":
                return packageCheck(in);
            default:
                break;
        }
        if (path.startsWith(ALERT_PATH) && ALERTS.contains(path.substring(ALERT_PATH.length()))) {
            expect(in, "POST");
            alerts.add(in);
            return json(200, status(true, 0, "ok"));
        }
        if (path.startsWith("/upload/")) {
            return upload(in);
        }
        if (path.startsWith("/store/")) {
            expect(in, "POST");
            posts.add(in);
            return text(200, "ok");
        }
        expect(in, "GET");
        return download(in);
    }

    /** Answers the config of the posted pid from {@code config-center.json}; none gives empty data. */
    private MockResponse config(Received in) throws IOException {
        expect(in, "POST");
        if (in.json == null) {
            throw new HttpError(400, "expected a JSON body {pid, vid, gid}");
        }
        JsonNode config = readData("config-center.json").get(in.json.path("pid").asText());
        ObjectNode res = status(true, 0, "");
        res.set("data", config != null ? config : Received.MAPPER.createObjectNode());
        return json(200, res);
    }

    /** Reads the form field {@code data} (device info JSON); one gid per device id, kept for later calls. */
    private MockResponse gid(Received in) throws IOException {
        expect(in, "POST");
        String data = in.json == null ? null : in.json.path("data").asText(null);
        if (data == null) {
            throw new HttpError(400, "expected the form field data");
        }
        JsonNode device = parse(data);
        String deviceId = device.path("deviceId").asText("");
        if (deviceId.isEmpty()) {
            deviceId = device.path("androidId").asText("");
        }
        ObjectNode res = Received.MAPPER.createObjectNode().put("ret", !deviceId.isEmpty());
        if (deviceId.isEmpty()) {
            res.putNull("data");
        } else {
            String gid = gids.computeIfAbsent(deviceId, id -> UUID.randomUUID().toString().replace("-", ""));
            res.putObject("data").put("gid", gid);
        }
        return json(200, res);
    }

    /** Stores every item of the posted {@code {"data":[...]}}. */
    private MockResponse log(Received in) {
        expect(in, "POST");
        if (in.json == null || !in.json.path("data").isArray()) {
            throw new HttpError(400, "expected JSON {\"data\":[...]}");
        }
        for (JsonNode item : in.json.get("data")) {
            logs.add(item);
        }
        return json(200, status(true, 0, "ok"));
    }

    /** Stores every record of the posted JSON array. */
    private MockResponse crash(Received in) {
        expect(in, "POST");
        if (in.json == null || !in.json.isArray()) {
            throw new HttpError(400, "expected a JSON array of crash records");
        }
        for (JsonNode item : in.json) {
            crashes.add(item);
        }
        return json(200, status(true, 0, "ok"));
    }

    /** Stores a multipart upload of dumps ({@code files}) with their crash info ({@code params}). */
    private MockResponse nativeCrash(Received in) throws IOException {
        expect(in, "POST");
        Received.Part params = in.part("params");
        if (in.part("files") == null || params == null) {
            throw new HttpError(400, "expected multipart parts files and params");
        }
        parse(params.text());
        nativeCrashes.add(in);
        return json(200, status(true, 0, "ok"));
    }

    /**
     * Answers from {@code version-check.json}: {@code data} is null when the asked vid is current,
     * else the entry's fields with {@code updateUrl} and {@code checksum} of its file.
     */
    private MockResponse versionCheck(Received in) throws IOException {
        expect(in, "GET");
        String pid = in.url.queryParameter("pid");
        JsonNode entry = pid == null ? null : readData("version-check.json").get(pid);
        ObjectNode res = entry != null ? status(true, 0, null) : status(false, 1, "unknown pid " + pid);
        res.put("wtid", UUID.randomUUID().toString());
        res.set("data", entry == null ? null : newerVersion(entry, in.url.queryParameter("vid")));
        return json(200, res);
    }

    private JsonNode newerVersion(JsonNode entry, String vid) throws IOException {
        long asked;
        try {
            asked = Long.parseLong(vid);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad vid " + vid);
        }
        if (asked >= entry.path("vid").asLong()) {
            return null;
        }
        ObjectNode data = entry.deepCopy();
        data.remove("vid");
        data.remove("file");
        if (entry.hasNonNull("file")) {
            String file = entry.get("file").asText();
            data.put("updateUrl", url("/" + file));
            data.put("checksum", md5(dataFile(file)));
        }
        return data;
    }

    /**
     * The ResWizard update check. Parameters come from the query, a form or a JSON object:
     * {@code pid} (or appKey), {@code vid} (or appSecret), {@code gid} (or serverHost), and
     * {@code packages}, the local packages as {@code [{packageId, version}]} or {@code {id: version}}.
     * It lists each package of {@code packages/} that is newer than the local one, with the
     * encrypted MD5 the client checks, and a patchUrl when a patch from the local version is there.
     */
    private MockResponse packageCheck(Received in) throws IOException {
        ObjectNode params = in.json != null && in.json.isObject() ? ((ObjectNode) in.json).deepCopy() : Received.MAPPER.createObjectNode();
        for (String name : in.url.queryParameterNames()) {
            params.put(name, in.url.queryParameter(name));
        }
        String pid = params.path(params.has("pid") ? "pid" : "appKey").asText(null);
        String vid = params.path(params.has("vid") ? "vid" : "appSecret").asText(null);
        JsonNode app = pid == null || vid == null ? null : readData("version-check.json").get(pid);
        Map<String, Integer> local = localVersions(params.get("packages"));

        File dir = new File(dataDir, "packages");
        File[] files = dir.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        JsonNode extras = readData("packages/packages.json");
        Map<String, ObjectNode> newest = new HashMap<>();
        for (File file : files) {
            if (!file.getName().endsWith(".qp")) {
                continue;
            }
            JsonNode head = qpHeader(file);
            String id = head.path("hybridid").asText();
            int version = head.path("version").asInt();
            Integer have = local.get(id);
            ObjectNode known = newest.get(id);
            if (have != null && have >= version || known != null && known.get("version").asInt() >= version) {
                continue;
            }
            ObjectNode p = Received.MAPPER.createObjectNode();
            p.put("packageId", id);
            p.put("version", version);
            p.put("force", false);
            p.put("md5", encryptedMd5(md5(file)));
            p.put("length", (int) file.length());
            p.put("type", 0);
            File patch = new File(dir, file.getName() + "." + have + ".patch");
            p.put("patchUrl", have != null && patch.isFile() ? url("/packages/" + patch.getName()) : null);
            p.put("url", url("/packages/" + file.getName()));
            p.put("timeout", 0);
            p.putNull("updateMessage");
            p.put("notify", false);
            if (extras.get(id) instanceof ObjectNode) {
                p.setAll((ObjectNode) extras.get(id));
            }
            newest.put(id, p);
        }
        ObjectNode res = Received.MAPPER.createObjectNode();
        res.put("status", 0);
        res.put("msg", "ok");
        ObjectNode data = res.putObject("data");
        data.set("appUpdateInfo", app == null ? null : newerVersion(app, vid));
        ArrayNode list = data.putArray("packageUpdateInfo");
        for (ObjectNode p : newest.values()) {
            list.add(p);
        }
        return json(200, res);
    }

    private static Map<String, Integer> localVersions(JsonNode packages) {
        if (packages != null && packages.isTextual()) {
            packages = parse(packages.asText());
        }
        Map<String, Integer> local = new HashMap<>();
        if (packages == null) {
            return local;
        }
        if (packages.isArray()) {
            for (JsonNode p : packages) {
                local.put(p.path(p.has("packageId") ? "packageId" : "hybridid").asText(), p.path("version").asInt());
            }
        } else {
            Iterator<Map.Entry<String, JsonNode>> it = packages.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                local.put(e.getKey(), e.getValue().asInt());
            }
        }
        return local;
    }

    /** The header of a {@code .qp}: "qp", a big-endian int N, N bytes of JSON {hybridid, version, files}. */
    private static JsonNode qpHeader(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readUnsignedByte() != 'q' || in.readUnsignedByte() != 'p') {
                throw new IOException("not a qp package: " + file.getName());
            }
            byte[] head = new byte[in.readInt()];
            in.readFully(head);
            return Received.MAPPER.readTree(head);
        }
    }

    /** The form the client stores and checks: Base64 of the MD5 text encrypted by the app's cipher. */
    private static String encryptedMd5(String md5) throws IOException {
        byte[] plain = md5.getBytes(StandardCharsets.UTF_8);
        try {
            return Base64.getEncoder().encodeToString(EncryptionUtil.encrypt(plain, EncryptionUtil.getKey(), plain.length));
        } catch (LinkageError e) {
            throw new IOException("the package MD5 cipher (native porsche) is not loaded: " + e);
        }
    }

    /** Stores a multipart upload; answers its fields and, per file, name, size and MD5. */
    private MockResponse upload(Received in) throws IOException {
        expect(in, "POST");
        if (in.parts.isEmpty()) {
            throw new HttpError(400, "expected a multipart body");
        }
        uploads.add(in);
        ObjectNode res = Received.MAPPER.createObjectNode();
        res.put("ok", true);
        res.set("fields", in.json);
        ArrayNode files = res.putArray("files");
        for (Received.Part part : in.parts) {
            if (part.filename != null) {
                files.addObject().put("name", part.name).put("filename", part.filename)
                        .put("size", part.bytes.length).put("md5", md5(part.bytes));
            }
        }
        return json(200, res);
    }

    /**
     * A file of the data folder, with Content-Length; {@code Range: bytes=a-[b]} gives 206, or 416
     * past the end. Query {@code chunked=true} answers chunked without a length, {@code cut=true}
     * drops the connection halfway through the body.
     */
    private MockResponse download(Received in) throws IOException {
        File file = dataFile(String.join("/", in.url.pathSegments()));
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MockResponse out = new MockResponse().setHeader("Content-Type", type != null ? type : "application/octet-stream")
                .setHeader("Accept-Ranges", "bytes");
        String range = in.headers.get("Range");
        int from = 0;
        int to = bytes.length - 1;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) {
                throw new HttpError(400, "bad range " + range);
            }
            if (m.group(1).isEmpty()) {
                from = Math.max(0, bytes.length - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= bytes.length || from > to) {
                return out.setResponseCode(416).setHeader("Content-Range", "bytes */" + bytes.length);
            }
            out.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        Buffer body = new Buffer().write(bytes, from, to + 1 - from);
        if ("true".equals(in.url.queryParameter("chunked"))) {
            out.setChunkedBody(body, 1024);
        } else {
            out.setBody(body);
        }
        if ("true".equals(in.url.queryParameter("cut"))) {
            out.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        return out;
    }

    /** A file inside the data folder; 404 when absent or outside it. */
    private File dataFile(String rel) throws IOException {
        File file = new File(dataDir, rel).getCanonicalFile();
        if (!file.toPath().startsWith(dataDir.getCanonicalFile().toPath()) || !file.isFile()) {
            throw new HttpError(404, "no file " + rel);
        }
        return file;
    }

    /** A JSON object file of the data folder, read on each request; empty when absent. */
    private JsonNode readData(String name) throws IOException {
        File file = new File(dataDir, name);
        return file.isFile() ? Received.MAPPER.readTree(file) : Received.MAPPER.createObjectNode();
    }

    /** JSON text the client sent inside a field; 400 when it isn't JSON. */
    private static JsonNode parse(String text) {
        try {
            return Received.MAPPER.readTree(text);
        } catch (IOException e) {
            throw new HttpError(400, "not JSON: " + e.getMessage());
        }
    }

    private static void expect(Received in, String method) {
        if (!method.equals(in.method)) {
            throw new HttpError(405, in.method + " not allowed, expected " + method);
        }
    }

    /** The status fields every answer of these backends starts with. */
    private static ObjectNode status(boolean ret, int status, String msg) {
        return Received.MAPPER.createObjectNode().put("ret", ret).put("status", status).put("msg", msg);
    }

    private static MockResponse json(int code, JsonNode body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(String.valueOf(body));
    }

    private static String md5(File file) throws IOException {
        return md5(Files.readAllBytes(file.toPath()));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Rule takeRule(String path) {
        synchronized (rules) {
            for (Iterator<Rule> it = rules.iterator(); it.hasNext(); ) {
                Rule rule = it.next();
                if (rule.path.equals(path)) {
                    if (--rule.times <= 0) {
                        it.remove();
                    }
                    return rule;
                }
            }
            return null;
        }
    }

    /** How the next requests for a path are answered instead of the usual way. */
    private static final class Rule {
        final String path;
        final int status;
        final long delayMs;
        int times;

        Rule(String path, int status, long delayMs, int times) {
            this.path = path;
            this.status = status;
            this.delayMs = delayMs;
            this.times = times;
        }
    }

    /** An answer other than 200, with its reason as the body. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
