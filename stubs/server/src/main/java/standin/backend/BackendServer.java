// Stand-in for the AI coding backend that two IDE plug-ins call (HTTP on this machine only).
// Its answers are plain text computed from each request; it is not a language model.
package standin.backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** HTTP server on 127.0.0.1 answering both plug-in route families: auth, code assistance, chat, logs. */
public final class BackendServer {
    static final ObjectMapper JSON = new ObjectMapper();
    private static final String AICODING = "/api/backend/", CORUS = "/api/corus/backend/";

    private record Token(String key, long expiresAt) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Set<String> keys;
    private final long ttlMillis;
    private final int quota;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> usage = new ConcurrentHashMap<>();
    private final List<Object> aicodingResponses = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> corusResponses = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> pluginErrors = Collections.synchronizedList(new ArrayList<>());
    private final Replies aicodingChats = new Replies(), corusChats = new Replies();

    private BackendServer(int port, List<String> keys, long tokenTtlSeconds, int quota) throws IOException {
        this.keys = Set.copyOf(keys);
        this.ttlMillis = tokenTtlSeconds * 1000L;
        this.quota = quota;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server (port 0 = any free port); quota 0 = unlimited code requests per key. */
    public static BackendServer start(int port, List<String> keys, long tokenTtlSeconds, int quota) throws IOException {
        return new BackendServer(port, keys, tokenTtlSeconds, quota);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = 8765, quota = 0;
        long ttl = 3600;
        List<String> keys = List.of("test-key");
        for (int i = 0; i < args.length; i += 2) {
            String v = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--keys" -> keys = Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
                case "--token-ttl" -> ttl = Long.parseLong(v);
                case "--quota" -> quota = Integer.parseInt(v);
                default -> {
                    System.err.println("usage: --port N --keys k1,k2 --token-ttl SECONDS --quota N");
                    System.exit(2);
                }
            }
        }
        BackendServer server = start(port, keys, ttl, quota);
        System.out.println("BackendServer listening on port " + server.port());
        System.out.flush();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String query = ex.getRequestURI().getQuery();
            boolean list = query != null && Arrays.asList(query.split("&")).contains("type=list");
            switch (ex.getRequestMethod().toUpperCase(Locale.ROOT) + " " + path) {
                case "POST " + AICODING + "auth/v1/auth_device" -> authAicoding(ex);
                case "POST " + AICODING + "code/v1/completions" -> code(ex, "completion", true, list);
                case "POST " + AICODING + "code/v1/explanation" -> code(ex, "explanation", true, false);
                case "POST " + AICODING + "code/v1/comment" -> code(ex, "comment", true, false);
                case "POST " + AICODING + "code/v1/translation" -> code(ex, "translation", true, false);
                case "POST " + AICODING + "code/v1/testcodegen" -> code(ex, "testcodegen", true, false);
                case "POST " + AICODING + "code/v1/refactor" -> code(ex, "refactor", true, false);
                case "POST " + AICODING + "code/v1/user/response" -> storeResponse(ex, aicodingResponses);
                case "GET " + AICODING + "code/v1/user/response" -> send(ex, 200, snapshot(aicodingResponses));
                case "GET " + AICODING + "code/v1/welcome-message" -> welcome(ex);
                case "GET " + AICODING + "health/live" -> send(ex, 200, obj("timestamp", System.currentTimeMillis(), "code", 1, "message", "ok",
                        "traceId", UUID.randomUUID().toString(), "data", obj("database", true, "application", true)));
                case "POST " + AICODING + "chat/v1/completions" -> chat(ex, aicodingChats);
                case "GET " + AICODING + "chat/v1/topic" -> topic(ex, aicodingChats);
                case "POST " + AICODING + "debug/v1/save-plugin-error" -> {
                    pluginErrors.add(body(ex));
                    send(ex, 200, obj("code", 1, "message", "success"));
                }
                case "GET " + AICODING + "debug/v1/save-plugin-error" -> send(ex, 200, snapshot(pluginErrors));
                case "POST " + CORUS + "dashboard/iam/authDevice" -> authCorus(ex);
                case "POST " + CORUS + "completions" -> code(ex, "completion", false, list);
                case "POST " + CORUS + "explanation" -> code(ex, "explanation", false, false);
                case "POST " + CORUS + "comment" -> code(ex, "comment", false, false);
                case "POST " + CORUS + "test" -> code(ex, "testcodegen", false, false);
                case "POST " + CORUS + "user/response" -> storeResponse(ex, corusResponses);
                case "GET " + CORUS + "user/response" -> send(ex, 200, snapshot(corusResponses));
                case "POST " + CORUS + "chat/completions" -> chat(ex, corusChats);
                case "GET " + CORUS + "chat/topic" -> topic(ex, corusChats);
                default -> send(ex, 404, obj("code", -1, "message", "not found"));
            }
        } catch (JsonProcessingException e) {
            trySend(ex, 400, obj("code", -1, "message", "bad request: " + e.getOriginalMessage()));
        } catch (Exception e) {
            trySend(ex, 500, obj("code", -1, "message", "internal error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- auth

    private String newToken(String key) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Token(key, System.currentTimeMillis() + ttlMillis));
        return token;
    }

    private void authAicoding(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("User-Key");
        if (key != null && keys.contains(key.trim())) send(ex, 200, obj("statusCode", "200", "data", obj("access_token", newToken(key.trim()))));
        else send(ex, 401, obj("statusCode", "401", "code", -1001, "message", "등록되지 않은 API Key 입니다."));
    }

    private void authCorus(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("User-Key");
        if (key != null && keys.contains(key.trim()))
            send(ex, 200, obj("statusCode", "200", "code", "1", "data", obj("access_token", newToken(key.trim()), "code", "1")));
        else send(ex, 401, obj("statusCode", "401", "code", "-1001", "data", obj("code", "-1001")));
    }

    /** The API key behind the request's bearer token; replies 500/-1002 and returns null when there is none. */
    private String user(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.length() > 7 && h.regionMatches(true, 0, "bearer ", 0, 7)) {
            String token = h.substring(7).trim();
            Token t = tokens.get(token);
            if (t != null && t.expiresAt() > System.currentTimeMillis()) return t.key();
            if (t != null) tokens.remove(token);
        }
        send(ex, 500, obj("code", -1002, "message", "access token expired"));
        return null;
    }

    // ---------------------------------------------------------------- handlers

    private void code(HttpExchange ex, String op, boolean aicoding, boolean list) throws IOException {
        String user = user(ex);
        if (user == null) return;
        JsonNode b = body(ex);
        String file = text(b, "file_name"), code = text(b, "code"), before = text(b, "before_code"), after = text(b, "after_code");
        String language = aicoding ? text(b, "language") : "";
        if (op.equals("completion") ? before.isBlank() && after.isBlank() : code.isBlank()) {
            send(ex, 200, codeReply(-10101, "추천할 코드가 없습니다.", List.of()));
            return;
        }
        if (quota > 0 && usage.computeIfAbsent(user, k -> new AtomicInteger()).incrementAndGet() > quota) {
            send(ex, 200, codeReply(-10303, "일일 사용량(" + quota + "회)을 초과했습니다.", List.of()));
            return;
        }
        String lang = Replies.language(op.equals("translation") ? "" : language, file);
        List<String> texts = switch (op) {
            case "completion" -> Replies.complete(before, after, list ? 3 : 1);
            case "explanation" -> List.of(Replies.explain(code, lang));
            // aicoding inserts the comment above the selection, corus replaces the selection with it
            case "comment" -> List.of(Replies.comment(code, lang, !aicoding));
            case "translation" -> List.of(Replies.translate(code, lang, language));
            case "testcodegen" -> List.of(Replies.tests(code, lang));
            default -> List.of(Replies.refactor(code, lang));
        };
        send(ex, 200, codeReply(1, "success", texts));
    }

    private static Map<String, Object> codeReply(int code, String message, List<String> texts) {
        return obj("code", code, "message", message, "responseId", UUID.randomUUID().toString(),
                "data", texts.stream().map(t -> obj("text", t)).toList());
    }

    private void storeResponse(HttpExchange ex, List<Object> store) throws IOException {
        String user = user(ex);
        if (user == null) return;
        store.add(obj("userKey", user, "receivedAt", System.currentTimeMillis(), "body", body(ex)));
        send(ex, 200, obj("code", 1, "message", "success"));
    }

    private void welcome(HttpExchange ex) throws IOException {
        int hour = LocalTime.now().getHour();
        String greeting = hour >= 5 && hour < 12 ? "좋은 아침입니다" : hour >= 12 && hour < 18 ? "좋은 오후입니다" : "좋은 저녁입니다";
        String client = ex.getRequestHeaders().getFirst("Client-Type"), device = ex.getRequestHeaders().getFirst("Device-Info");
        String[] parts = device == null ? new String[0] : device.replaceAll("^\\s*\\[|]\\s*$", "").split(",");
        String host = parts.length > 1 && !parts[1].isBlank() ? parts[1].trim() : "개발자";
        String ide = client == null || client.isBlank() ? "IDE" : client.trim();
        send(ex, 200, obj("contents", "<div style='text-align: center;'><h3>" + greeting + ", " + html(host) + "님!</h3><p>"
                + html(ide) + " 환경에서 코딩 도우미를 사용할 준비가 되었습니다. (" + String.format("%02d", hour) + "시 기준)</p></div>"));
    }

    private void chat(HttpExchange ex, Replies store) throws IOException {
        String user = user(ex);
        if (user == null) return;
        JsonNode b = body(ex);
        String answer = store.reply(user, b);
        if (!b.path("stream").asBoolean(false)) {
            send(ex, 200, obj("id", UUID.randomUUID().toString(), "choices", List.of(obj("index", 0, "finish_reason", "stop",
                    "message", obj("role", "assistant", "content", answer)))));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String piece : Replies.pieces(answer))
            out.writeBytes(sse(obj("choices", List.of(obj("index", 0, "delta", obj("content", piece))))));
        out.writeBytes(sse(obj("choices", List.of(obj("index", 0, "finish_reason", "stop", "delta", Map.of())))));
        sendRaw(ex, 200, "text/event-stream", out.toByteArray());
    }

    private static byte[] sse(Object chunk) throws JsonProcessingException {
        return ("data: " + JSON.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8);
    }

    private void topic(HttpExchange ex, Replies store) throws IOException {
        String user = user(ex);
        if (user != null) send(ex, 200, obj("code", 1, "message", "success", "data", store.topics(user)));
    }

    // ---------------------------------------------------------------- helpers

    private static JsonNode body(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
    }

    private static String text(JsonNode b, String field) {
        return b.hasNonNull(field) ? b.get(field).asText() : "";
    }

    private static List<Object> snapshot(List<Object> list) {
        synchronized (list) { return new ArrayList<>(list); }
    }

    /** An ordered JSON object from key/value pairs. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        sendRaw(ex, status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(body));
    }

    private static void trySend(HttpExchange ex, int status, Object body) {
        try { send(ex, status, body); } catch (IOException ignored) { /* headers already sent or client gone */ }
    }

    private static void sendRaw(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
