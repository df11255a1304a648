/*
 * Stand-in for the app's backend, https://backend.example/index.php?option=com_english11000&task=…,
 * which can't be reached from here. It serves the same tasks on 127.0.0.1 (HTTPS, or plain HTTP
 * when no SSLContext is given) and does their work for real against state kept under a state
 * directory, so everything survives a restart:
 *   installs/<installation id>.json   register token, install source, free sign-in (name, email,
 *                                     recovery key)
 *   events/<installation id>.ndjson   analytics events, one per line, deduplicated by event_id
 *   progress/<installation id>.json   cloud progress: revision, snapshot, daily
 *   feedback/<installation id>/<feedback id>/   meta.json, voice.m4a, screenshot.img
 * Lesson text comes from lesson_<n>.json in the content directory; prices from pricing.json and
 * the optional announcement from announcement.json (state directory first, then content dir).
 * Sign-in grants the free plan only, with a recovery key. Nothing here sells or grants a paid
 * plan: the licence check, checkout, paid voice packs and reward packs are refused.
 */
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import javax.net.ssl.*;

public final class BackendStandIn {
    private static final int MAX_BODY = 25 << 20;
    private static final long DEFAULT_SILVER = 899000, DEFAULT_GOLD = 1890000;
    private static final String ID = "[A-Za-z0-9_-][A-Za-z0-9._-]{0,99}";
    /** The pattern of android.util.Patterns.EMAIL_ADDRESS, which the app's form also applies. */
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final Pattern LESSON_FILE = Pattern.compile("lesson_([0-9]{1,3})\\.json");
    /** Every task that needs X-Install-Token; register and release are the only ones without. */
    private static final Pattern TOKEN_TASKS = Pattern.compile("api\\.(installsource|bootstrap|activatefree|analytics"
            + "|progresssync|feedback|feedbackstatus|content|entitlement|checkout|audiopack|audiopackack)"
            + "|reward\\.(status|claim|ack|pack)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final File state, content;
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** An error answer: HTTP status plus a JSON body with "success": false. */
    @SuppressWarnings("serial")
    private static final class Fail extends RuntimeException {
        final int code;
        final Map<String, Object> body;
        Fail(int code, String error, Object... more) {
            super(error);
            this.code = code;
            this.body = map("success", false, "error", error);
            body.putAll(map(more));
        }
    }

    private record Reply(int code, byte[] body, Map<String, String> headers) {}

    private BackendStandIn(HttpServer server, File state, File content) {
        this.server = server;
        this.state = state;
        this.content = content;
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); HTTPS with ssl, plain HTTP when ssl is null. */
    public static BackendStandIn start(int port, File stateDir, File contentDir, SSLContext ssl) throws IOException {
        return start(InetAddress.getByName("127.0.0.1"), port, stateDir, contentDir, ssl);
    }

    /** The same on a given local address, such as the one the app's host name resolves to. */
    public static BackendStandIn start(InetAddress bind, int port, File stateDir, File contentDir, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress(bind, port);
        HttpServer http = ssl == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (ssl != null) ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendStandIn s = new BackendStandIn(http, stateDir, contentDir);
        new File(stateDir, "installs").mkdirs();
        File[] installs = new File(stateDir, "installs").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : installs == null ? new File[0] : installs) {
            Map<String, Object> install = s.readMap(f);
            String token = install == null ? null : str(install.get("install_token"));
            if (token != null) s.tokens.put(token, str(install.get("installation_id")));
        }
        http.createContext("/", s::handle);
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static SSLContext sslFromPkcs12(File p12, char[] password) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) { store.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Arguments: port stateDir contentDir [p12 [password]]; without a p12 it serves plain HTTP. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: BackendStandIn port stateDir contentDir [keystore.p12 [password]]");
            System.exit(2);
        }
        SSLContext ssl = args.length > 3
                ? sslFromPkcs12(new File(args[3]), (args.length > 4 ? args[4] : "").toCharArray()) : null;
        BackendStandIn s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), ssl);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("backend stand-in on " + (ssl == null ? "http" : "https") + "://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ─── Dispatch ────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readNBytes(MAX_BODY + 1);
            if (raw.length > MAX_BODY) throw new Fail(413, "request_too_large");
            synchronized (this) { reply = route(ex, raw); }
        } catch (Fail f) {
            reply = json(f.code, f.body);
        } catch (Exception e) {
            reply = json(500, map("success", false, "error", "server_error"));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(reply.body); }
        } catch (IOException ignored) {
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, byte[] raw) throws IOException {
        URI uri = ex.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        if (!"/index.php".equals(uri.getPath()) || !"com_english11000".equals(q.get("option"))) {
            throw new Fail(404, "not_found");
        }
        String task = q.getOrDefault("task", "");
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (task.equals("api.register")) return register(body(post, raw));
        if (task.equals("api.release")) return release(q);
        if (!TOKEN_TASKS.matcher(task).matches()) throw new Fail(404, "unknown_task", "task", task);
        String token = ex.getRequestHeaders().getFirst("X-Install-Token");
        String id = token == null ? null : tokens.get(token.trim());
        Map<String, Object> install = id == null ? null : readMap(installFile(id));
        if (install == null) throw new Fail(401, "invalid_install_token");
        sameInstall(id, q.get("installation_id"));
        switch (task) {
            case "api.feedback": return feedback(id, ex.getRequestHeaders().getFirst("Content-Type"), raw, post);
            case "api.feedbackstatus": return feedbackStatus(id);
            case "api.content":
                if (!post) return content(install, q.get("lesson"));
                Map<String, Object> request = body(true, raw);
                sameInstall(id, str(request.get("installation_id")));
                return content(install, request.get("lesson"));
            case "api.audiopack": throw new Fail(403, "voice_pack_unavailable");
            case "reward.pack": throw new Fail(403, "reward_pack_unavailable");
            default: break;
        }
        Map<String, Object> body = body(post, raw);
        sameInstall(id, str(body.get("installation_id")));
        switch (task) {
            case "api.installsource": return installSource(install, body);
            case "api.bootstrap": return bootstrap(install, body);
            case "api.activatefree": return activateFree(install, body);
            case "api.analytics": return analytics(id, body);
            case "api.progresssync": return progressSync(id, body);
            case "api.entitlement":
                // The app shows "error" to the user as it is, so it is Persian text.
                throw new Fail(403, "سرور لایسنس در این نسخه در دسترس نیست؛ پلن پولی قابل تأیید نیست.",
                        "code", "licence_server_unavailable", "activated", false);
            case "api.checkout":
                // CheckoutManager shows a Persian "error" as it is; "code" is the reason as a word.
                throw new Fail(403, "پرداخت در این نسخه در دسترس نیست؛ پلن پولی فروخته نمی‌شود.",
                        "code", "checkout_unavailable", "url", "");
            case "api.audiopackack": throw new Fail(403, "voice_pack_unavailable");
            case "reward.status": return rewardStatus(install, null);
            case "reward.claim": return rewardStatus(install, str(body.get("attempt_id")));
            case "reward.ack": throw new Fail(403, "reward_pack_unavailable");
            default: throw new Fail(404, "unknown_task", "task", task);
        }
    }

    // ─── Tasks ───────────────────────────────────────────────────────────────

    private Reply register(Map<String, Object> body) throws IOException {
        String id = str(body.get("installation_id"));
        if (id == null || !id.matches(ID)) throw new Fail(400, "invalid_installation_id");
        Map<String, Object> install = readMap(installFile(id));
        if (install == null) install = map("installation_id", id, "plan", "guest", "created_at", now());
        // Registering again replaces the old token, which stops working.
        String old = str(install.get("install_token"));
        if (old != null) tokens.remove(old);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        install.put("install_token", token);
        install.put("registered_at", now());
        for (String key : List.of("app_version", "device_model", "android_sdk", "distribution_channel", "installer_package")) {
            if (body.containsKey(key)) install.put(key, body.get(key));
        }
        write(installFile(id), install);
        tokens.put(token, id);
        return ok(map("install_token", token, "installation_id", id, "plan", install.get("plan")));
    }

    private Reply installSource(Map<String, Object> install, Map<String, Object> body) throws IOException {
        String channel = str(body.get("distribution_channel")), installer = str(body.get("installer_package"));
        if (channel == null || channel.isEmpty()) throw new Fail(400, "missing_distribution_channel");
        install.put("install_source", map("distribution_channel", channel,
                "installer_package", installer == null ? "" : installer, "received_at", now()));
        write(installFile(str(install.get("installation_id"))), install);
        return ok(map("installation_id", install.get("installation_id")));
    }

    private Reply bootstrap(Map<String, Object> install, Map<String, Object> body) {
        Map<String, Object> prices = dataFile("pricing.json");
        long silver = prices == null ? DEFAULT_SILVER : num(prices.get("silver_price"), DEFAULT_SILVER);
        long gold = prices == null ? DEFAULT_GOLD : num(prices.get("gold_price"), DEFAULT_GOLD);
        Map<String, Object> out = map("plan", install.get("plan"),
                "pricing", map("silver_price", silver, "gold_price", gold, "currency", "toman"));
        Map<String, Object> a = dataFile("announcement.json");
        long version = num(body.get("version_code"), -1);
        if (a != null && str(a.get("id")) != null && str(a.get("body")) != null
                && (version < 0 || version >= num(a.get("min_version_code"), 0))
                && (version < 0 || version <= num(a.get("max_version_code"), Long.MAX_VALUE))) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : List.of("id", "title", "body", "action_label", "action_url")) {
                if (str(a.get(key)) != null) shown.put(key, str(a.get(key)));
            }
            out.put("announcement", shown);
        }
        return ok(out);
    }

    private Reply activateFree(Map<String, Object> install, Map<String, Object> body) throws IOException {
        String id = str(install.get("installation_id"));
        String name = String.valueOf(body.getOrDefault("name", "")).trim();
        String email = String.valueOf(body.getOrDefault("email", "")).trim();
        if (name.codePointCount(0, name.length()) < 2 || name.length() > 100) throw new Fail(400, "invalid_name");
        if (email.length() > 254 || !EMAIL.matcher(email).matches()) throw new Fail(400, "invalid_email");
        File[] others = new File(state, "installs").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : others == null ? new File[0] : others) {
            Map<String, Object> other = readMap(f);
            if (other != null && !id.equals(other.get("installation_id")) && email.equalsIgnoreCase(str(other.get("email")))) {
                throw new Fail(409, "email_already_registered");
            }
        }
        String account = "acct_" + UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
        install.put("name", name);
        install.put("email", email);
        install.put("plan", "free");
        install.put("account_id", account);
        install.putIfAbsent("activated_at", now());
        // The recovery key the app shows and keeps; the licence check below still refuses it.
        if (str(install.get("license_key")) == null) {
            byte[] bytes = new byte[6];
            random.nextBytes(bytes);
            String hex = HexFormat.of().withUpperCase().formatHex(bytes);
            install.put("license_key", "E11K-" + hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8));
        }
        String key = str(install.get("license_key"));
        write(installFile(id), install);
        return ok(map("activated", true, "plan", "free", "email", email, "display_name", name,
                "account_id", account, "license_key", key, "license_last4", key.substring(key.length() - 4),
                "message", "پلن رایگان فعال شد."));
    }

    private Reply analytics(String id, Map<String, Object> body) throws IOException {
        if (!(body.get("events") instanceof List)) throw new Fail(400, "invalid_events");
        File file = new File(state, "events/" + id + ".ndjson");
        Set<String> seen = new HashSet<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                try { seen.add(str(((Map<?, ?>) Json.parse(line)).get("event_id"))); } catch (RuntimeException ignored) {}
            }
        }
        List<Object> ack = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        int stored = 0;
        for (Object item : (List<?>) body.get("events")) {
            String eventId = item instanceof Map ? str(((Map<?, ?>) item).get("event_id")) : null;
            if (eventId == null || eventId.isEmpty()) continue;
            if (seen.add(eventId)) {
                lines.append(Json.write(item)).append('\n');
                stored++;
            }
            ack.add(eventId);
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok(map("ack_event_ids", ack, "stored", stored, "duplicates", ack.size() - stored));
    }

    private Reply progressSync(String id, Map<String, Object> body) throws IOException {
        File file = new File(state, "progress/" + id + ".json");
        Map<String, Object> stored = readMap(file);
        long serverRevision = stored == null ? 0 : num(stored.get("revision"), 0);
        long clientRevision = num(body.get("client_revision"), 0);
        if (stored != null && clientRevision < serverRevision) {
            // The client is behind: it merges this snapshot and posts again with server_revision.
            return ok(map("needs_restore", true, "server_revision", serverRevision,
                    "snapshot", stored.get("snapshot"), "daily", stored.get("daily")));
        }
        if (!(body.get("snapshot") instanceof Map)) throw new Fail(400, "invalid_snapshot");
        Object daily = body.get("daily") instanceof List ? body.get("daily") : new ArrayList<>();
        long revision = Math.max(serverRevision, clientRevision) + 1;
        write(file, map("revision", revision, "updated_at", now(), "app_version", body.get("app_version"),
                "snapshot", body.get("snapshot"), "daily", daily));
        return ok(map("needs_restore", false, "server_revision", revision));
    }

    private Reply feedback(String id, String type, byte[] raw, boolean post) throws IOException {
        if (!post) throw new Fail(405, "method_not_allowed");
        Matcher m = Pattern.compile("(?i)^multipart/form-data;.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) throw new Fail(400, "invalid_multipart");
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        multipart(raw, m.group(1), fields, files);
        sameInstall(id, fields.get("installation_id"));
        byte[] voice = files.getOrDefault("voice", new byte[0]), shot = files.getOrDefault("screenshot", new byte[0]);
        String message = fields.getOrDefault("message", "").trim();
        if (message.isEmpty() && voice.length == 0 && shot.length == 0) throw new Fail(400, "empty_feedback");
        // The app's own id is kept when it looks like one, so a retried upload replaces itself.
        String feedbackId = fields.getOrDefault("feedback_id", "");
        if (!feedbackId.matches("[A-Za-z0-9-]{8,64}")) feedbackId = UUID.randomUUID().toString();
        File dir = new File(state, "feedback/" + id + "/" + feedbackId);
        dir.mkdirs();
        Map<String, Object> previous = readMap(new File(dir, "meta.json"));
        Map<String, Object> meta = new LinkedHashMap<>(fields);
        meta.putAll(map("feedback_id", feedbackId, "received_at", previous == null ? now() : previous.get("received_at"),
                "voice_bytes", voice.length, "screenshot_bytes", shot.length));
        if (voice.length > 0) Files.write(new File(dir, "voice.m4a").toPath(), voice);
        if (shot.length > 0) Files.write(new File(dir, "screenshot.img").toPath(), shot);
        write(new File(dir, "meta.json"), meta);
        return ok(map("feedback_id", feedbackId));
    }

    private Reply feedbackStatus(String id) {
        List<Map<String, Object>> metas = new ArrayList<>();
        File[] dirs = new File(state, "feedback/" + id).listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            Map<String, Object> meta = readMap(new File(dir, "meta.json"));
            if (meta != null) metas.add(meta);
        }
        metas.sort((a, b) -> Long.compare(num(b.get("received_at"), 0), num(a.get("received_at"), 0)));
        List<Object> tickets = new ArrayList<>();
        for (Map<String, Object> meta : metas) {
            String message = str(meta.get("message"));
            tickets.add(map("feedback_id", meta.get("feedback_id"), "message", message == null ? "" : message,
                    "reply", "", "created_at", TIME.format(Instant.ofEpochMilli(num(meta.get("received_at"), 0))),
                    "has_voice", num(meta.get("voice_bytes"), 0) > 0,
                    "has_screenshot", num(meta.get("screenshot_bytes"), 0) > 0));
        }
        return ok(map("tickets", tickets));
    }

    private Reply release(Map<String, String> q) {
        long current = num(q.get("version_code"), -1);
        if (current < 1) throw new Fail(400, "invalid_version_code");
        // No newer build is published here, so the installed one is the latest.
        return ok(map("has_update", false, "latest_version_code", current, "required", false));
    }

    private Reply content(Map<String, Object> install, Object requested) {
        String plan = String.valueOf(install.get("plan"));
        int max = maxLesson(plan);
        if (requested == null || String.valueOf(requested).isEmpty()) {
            List<Object> lessons = new ArrayList<>();
            for (int n : availableLessons()) if (n <= max) lessons.add((long) n);
            return ok(map("plan", plan, "max_lesson", (long) max, "lessons", lessons));
        }
        long lesson = num(requested, -1);
        if (lesson < 1 || lesson > 220) throw new Fail(400, "invalid_lesson");
        if (lesson > max) throw new Fail(403, "lesson_not_in_plan", "plan", plan, "max_lesson", (long) max);
        File file = new File(content, "lesson_" + lesson + ".json");
        if (!file.isFile()) throw new Fail(404, "lesson_not_available", "lesson", lesson);
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            List<?> lines = (List<?>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
            if (lines.size() != 50) throw new IllegalArgumentException("count");
            for (Object line : lines) {
                if (!(((Map<?, ?>) line).get("en") instanceof String && ((Map<?, ?>) line).get("fa") instanceof String)) {
                    throw new IllegalArgumentException("pair");
                }
            }
            return new Reply(200, bytes, Map.of("X-Lesson", String.valueOf(lesson), "X-Max-Lesson", String.valueOf(max)));
        } catch (IOException | RuntimeException e) {
            throw new Fail(500, "lesson_file_invalid", "lesson", lesson);
        }
    }

    private Reply rewardStatus(Map<String, Object> install, String attemptId) throws IOException {
        if (attemptId != null) {
            // A claim is recorded but grants nothing: no reward pack is served here.
            Object claims = install.get("reward_claims");
            List<Object> list = claims instanceof List ? new ArrayList<>((List<?>) claims) : new ArrayList<>();
            if (!list.contains(attemptId)) list.add(attemptId);
            install.put("reward_claims", list);
            write(installFile(str(install.get("installation_id"))), install);
        }
        return ok(map("policy_version", 3L, "allowed_sentence_max", (long) maxLesson("free") * 50, "packs", new ArrayList<>()));
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    /** VoicePackPolicy.lastLessonForPlan; an install without free sign-in is a guest (2 lessons). */
    static int maxLesson(String plan) {
        return "gold".equals(plan) ? 220 : "silver".equals(plan) ? 80 : "free".equals(plan) ? 10 : 2;
    }

    private TreeSet<Integer> availableLessons() {
        TreeSet<Integer> out = new TreeSet<>();
        String[] names = content.list();
        for (String name : names == null ? new String[0] : names) {
            Matcher m = LESSON_FILE.matcher(name);
            if (m.matches()) out.add(Integer.parseInt(m.group(1)));
        }
        return out;
    }

    private static void sameInstall(String id, String claimed) {
        if (claimed != null && !claimed.isEmpty() && !claimed.equals(id)) throw new Fail(403, "installation_mismatch");
    }

    private static Map<String, Object> body(boolean post, byte[] raw) {
        if (!post) throw new Fail(405, "method_not_allowed");
        try {
            Object parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
            if (parsed instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) parsed;
                return map;
            }
        } catch (IllegalArgumentException ignored) {
        }
        throw new Fail(400, "invalid_json");
    }

    private Map<String, Object> dataFile(String name) {
        Map<String, Object> found = readMap(new File(state, name));
        return found != null ? found : readMap(new File(content, name));
    }

    private File installFile(String id) { return new File(state, "installs/" + id + ".json"); }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readMap(File file) {
        try {
            Object parsed = Json.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            return parsed instanceof Map ? (Map<String, Object>) parsed : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes through a temporary file and a rename, so a crash never leaves half a file. */
    private static void write(File file, Object json) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.writeString(tmp.toPath(), Json.write(json), StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Reply ok(Map<String, Object> body) {
        Map<String, Object> out = map("success", true);
        out.putAll(body);
        return json(200, out);
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, Json.write(body).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) out.put(String.valueOf(kv[i]), kv[i + 1]);
        return out;
    }

    private static String str(Object o) { return o instanceof String ? (String) o : null; }

    private static long num(Object o, long fallback) {
        if (o instanceof Number) return ((Number) o).longValue();
        try { return o instanceof String ? Long.parseLong(((String) o).trim()) : fallback; }
        catch (NumberFormatException e) { return fallback; }
    }

    private static long now() { return System.currentTimeMillis(); }

    /** multipart/form-data: text parts into fields (UTF-8), parts with a filename into files. */
    private static void multipart(byte[] raw, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(raw, delimiter, 0);
        if (at < 0) throw new Fail(400, "invalid_multipart");
        int pos = at + delimiter.length;
        while (pos + 1 < raw.length && !(raw[pos] == '-' && raw[pos + 1] == '-')) {
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int end = headersEnd < 0 ? -1 : indexOf(raw, next, headersEnd + 4);
            if (end < 0) throw new Fail(400, "invalid_multipart");
            String headers = new String(raw, pos, headersEnd - pos, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] data = Arrays.copyOfRange(raw, headersEnd + 4, end);
                if (Pattern.compile("(?i)content-disposition:[^\r\n]*\\bfilename=").matcher(headers).find()) {
                    files.put(name.group(1), data);
                } else {
                    fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + next.length;
        }
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
