/*
 * Stand-in for the app's three servers: the portal API (FitchService), the video playback API
 * (PlayBackService) and the connectivity check (GoogleService). Used by the tests and the local
 * start command; not part of the app.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on 127.0.0.1 with three prefixes: /api/ (portal), /playback/v1/ (playback) and
 * / (generate_204), plus /files/ for the files the data links to. Answers are built from the JSON
 * files in the data directory (system property cfa.stub.data, default stubs/server/data); issued
 * tokens and the atom statuses users report live in memory. "${base}" in the data is replaced by
 * this server's https://localhost:PORT when answering.
 */
public final class StubServer {

    private static final String BASE_PLACEHOLDER = "${base}";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssZ", Locale.ROOT);

    private final Path filesDir;
    private final String base;
    private final JsonObject client, courses, questions, downloads, schedules, videos;
    private final JsonArray users;

    private final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    /** User token to username. */
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    /** App token to the user last seen with it; getCourseForId sends no user token. */
    private final Map<String, String> appTokenUsers = new ConcurrentHashMap<>();
    /** Username to atom id to the status last reported by updateAtom or updateAtoms. */
    private final Map<String, Map<String, Integer>> statuses = new ConcurrentHashMap<>();

    private StubServer(Path dataDir, String base) throws IOException {
        this.filesDir = dataDir.resolve("files");
        this.base = base;
        client = read(dataDir, "client.json").getAsJsonObject();
        users = read(dataDir, "users.json").getAsJsonArray();
        courses = read(dataDir, "courses.json").getAsJsonObject();
        questions = read(dataDir, "questions.json").getAsJsonObject();
        downloads = read(dataDir, "downloads.json").getAsJsonObject();
        schedules = read(dataDir, "schedules.json").getAsJsonObject();
        videos = read(dataDir, "videos.json").getAsJsonObject();
    }

    /**
     * Binds 127.0.0.1 on a free port and points cfa.portal.url, cfa.playback.url and
     * cfa.connectivity.url at it. Does nothing if cfa.portal.url already names localhost, so it can
     * be called once per test class. The server's threads are daemons.
     */
    public static synchronized void start() {
        if (System.getProperty("cfa.portal.url", "").startsWith("https://localhost:")) {
            return;
        }
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            String base = "https://localhost:" + server.getAddress().getPort();
            StubServer stub = new StubServer(Paths.get(System.getProperty("cfa.stub.data", "stubs/server/data")).toAbsolutePath(), base);
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty("cfa.portal.url", base + "/api/");
            System.setProperty("cfa.playback.url", base + "/playback/v1/");
            System.setProperty("cfa.connectivity.url", base + "/");
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start: " + e, e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("cfa.stub.keystore");
        if (path == null) {
            throw new IllegalStateException("system property cfa.stub.keystore (PKCS12 keystore) is not set");
        }
        char[] password = System.getProperty("cfa.stub.keystore.password", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** An answer with {"error": message}. */
    private static final class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            // Test switch: system property cfa.stub.fail, "PREFIX CODE", answers each request whose
            // path starts with PREFIX with CODE and no body, or with CODE 0 drops it unanswered.
            String[] fail = System.getProperty("cfa.stub.fail", "").split(" ");
            if (fail.length == 2 && path.startsWith(fail[0])) {
                if (!fail[1].equals("0")) {
                    ex.sendResponseHeaders(Integer.parseInt(fail[1]), -1);
                }
                return;
            }
            try {
                if (path.startsWith("/api/")) {
                    portal(ex, path.substring("/api/".length()));
                } else if (path.startsWith("/playback/v1/")) {
                    playback(ex, path.substring("/playback/v1/".length()));
                } else if (path.startsWith("/files/")) {
                    file(ex, path.substring("/files/".length()));
                } else if (path.equals("/generate_204")) {
                    expect(ex, "GET");
                    ex.sendResponseHeaders(204, -1);
                } else {
                    throw new HttpError(404, "Not found: " + path);
                }
            } catch (HttpError e) {
                send(ex, e.code, error(e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, error("Internal error: " + e));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Portal (FitchService)
    // ---------------------------------------------------------------------------------------

    private void portal(HttpExchange ex, String path) throws IOException {
        if (path.equals("oauth/token")) {
            expect(ex, "POST");
            Map<String, String> form = form(ex);
            if (!"client_credentials".equals(form.get("grant_type"))
                    || !string(client, "client_id").equals(form.get("client_id"))
                    || !string(client, "client_secret").equals(form.get("client_secret"))) {
                throw new HttpError(401, "invalid_client");
            }
            String token = newToken();
            appTokens.add(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            send(ex, 200, answer);
            return;
        }
        // The app's login reads 401 as wrong credentials and 403 as a token to refresh.
        String appToken = appToken(ex, path.equals("login") ? 403 : 401);
        switch (path) {
            case "login":
                expect(ex, "POST");
                login(ex, appToken);
                return;
            case "password/reset":
                expect(ex, "POST");
                String email = form(ex).get("email");
                for (JsonElement user : users) {
                    if (email != null && email.equalsIgnoreCase(string(user.getAsJsonObject(), "email"))) {
                        send(ex, 200, message("A password reset e-mail has been sent to " + email));
                        return;
                    }
                }
                throw new HttpError(400, "No account is registered with that e-mail address");
            case "logout":
                expect(ex, "POST");
                String username = user(ex, appToken);
                userTokens.remove(ex.getRequestHeaders().getFirst("User-Token"));
                appTokenUsers.remove(appToken, username);
                send(ex, 200, message("Logged out"));
                return;
            case "user":
                expect(ex, "GET");
                JsonObject user = findUser(user(ex, appToken)).deepCopy();
                user.remove("password");
                send(ex, 200, user);
                return;
            default:
                break;
        }
        String[] p = path.split("/");
        if (p[0].equals("courses") && p.length >= 2) {
            JsonObject course = member(courses, p[1], "course");
            if (p.length == 2) {
                expect(ex, "GET");
                String userToken = ex.getRequestHeaders().getFirst("User-Token");
                String username = userToken != null && userTokens.containsKey(userToken)
                        ? user(ex, appToken) : appTokenUsers.get(appToken);
                send(ex, 200, courseFor(course, username));
                return;
            }
            String username = user(ex, appToken);
            if (p.length == 3 && p[2].equals("schedule")) {
                expect(ex, "GET");
                send(ex, 200, schedule(member(schedules, p[1], "schedule for course")));
                return;
            }
            if (p.length == 3 && p[2].equals("atoms")) {
                expect(ex, "POST");
                updateAtoms(ex, course, username);
                return;
            }
            if (p.length >= 9 && p[2].equals("topics") && p[4].equals("study_sessions") && p[6].equals("readings")) {
                JsonObject reading = reading(course, p[3], p[5], p[7]);
                if (p.length == 9 && p[8].equals("downloads")) {
                    expect(ex, "GET");
                    JsonElement pdfs = downloads.get(p[7]);
                    send(ex, 200, pdfs != null ? pdfs : new JsonArray());
                    return;
                }
                if (p.length == 9 && p[8].equals("questions")) {
                    expect(ex, "GET");
                    send(ex, 200, questionsFor(reading, username));
                    return;
                }
                if (p.length == 11 && p[8].equals("concepts") && p[10].equals("progress")) {
                    expect(ex, "GET");
                    send(ex, 200, progress(concept(reading, p[9]), username));
                    return;
                }
                if (p.length == 12 && p[8].equals("concepts") && p[10].equals("atoms")) {
                    expect(ex, "POST");
                    JsonObject atom = find(array(concept(reading, p[9]), "atoms"), p[11], "atom");
                    Map<String, String> form = form(ex);
                    setStatus(username, atom, form.get("type"), form.get("status"));
                    JsonObject answer = new JsonObject();
                    answer.addProperty("id", p[11]);
                    answer.addProperty("status", status(username, p[11]));
                    send(ex, 200, answer);
                    return;
                }
            }
        }
        throw new HttpError(404, "Not found: " + path);
    }

    private void login(HttpExchange ex, String appToken) throws IOException {
        Map<String, String> form = form(ex);
        String username = form.get("username");
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (string(user, "username").equals(username) && string(user, "password").equals(form.get("password"))) {
                String userToken = newToken();
                userTokens.put(userToken, username);
                appTokenUsers.put(appToken, username);
                JsonObject answer = new JsonObject();
                answer.addProperty("new_user", false);
                answer.addProperty("user_token", userToken);
                send(ex, 200, answer);
                return;
            }
        }
        throw new HttpError(401, "Unknown username, or wrong password");
    }

    /** The token of "Authorization: Bearer X" if this server issued X, else an error with failCode. */
    private String appToken(HttpExchange ex, int failCode) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        if (token == null || !appTokens.contains(token)) {
            throw new HttpError(failCode, "invalid_token");
        }
        return token;
    }

    /** The username behind the User-Token header, else 401. */
    private String user(HttpExchange ex, String appToken) {
        String token = ex.getRequestHeaders().getFirst("User-Token");
        String username = token != null ? userTokens.get(token) : null;
        if (username == null) {
            throw new HttpError(401, "Invalid user token");
        }
        appTokenUsers.put(appToken, username);
        return username;
    }

    private JsonObject findUser(String username) {
        for (JsonElement user : users) {
            if (string(user.getAsJsonObject(), "username").equals(username)) {
                return user.getAsJsonObject();
            }
        }
        throw new HttpError(404, "Unknown user " + username);
    }

    /**
     * The course with the user's atom statuses and each reading's question counts filled in. A demo
     * user gets the readings of every topic that is not a demo topic locked.
     */
    private JsonObject courseFor(JsonObject data, String username) {
        JsonObject course = data.deepCopy();
        boolean demo = username != null && findUser(username).get("is_demo_user").getAsBoolean();
        for (JsonElement topic : array(course, "topics")) {
            boolean locked = demo && !"yes".equals(string(topic.getAsJsonObject(), "demo_topic"));
            for (JsonElement session : array(topic.getAsJsonObject(), "study_sessions")) {
                for (JsonElement r : array(session.getAsJsonObject(), "readings")) {
                    JsonObject reading = r.getAsJsonObject();
                    if (locked) {
                        reading.addProperty("locked", "yes");
                    }
                    int total = 0, completed = 0, correct = 0;
                    for (JsonElement band : array(reading, "bands")) {
                        for (JsonElement concept : array(band.getAsJsonObject(), "concepts")) {
                            for (JsonElement a : array(concept.getAsJsonObject(), "atoms")) {
                                JsonObject atom = a.getAsJsonObject();
                                int status = status(username, string(atom, "id"));
                                atom.addProperty("status", status);
                                if ("question".equals(string(atom, "type"))) {
                                    total++;
                                    completed += status > 1 ? 1 : 0;
                                    correct += status == 2 ? 1 : 0;
                                }
                            }
                        }
                    }
                    reading.addProperty("totalQuesCount", total);
                    reading.addProperty("quesCompleted", completed);
                    reading.addProperty("quesCorrect", correct);
                }
            }
        }
        return course;
    }

    /** {"bands": [{"concepts": [{"id", "additional_questions": [...]}]}]} for the question atoms of a reading. */
    private JsonObject questionsFor(JsonObject reading, String username) {
        JsonArray bands = new JsonArray();
        for (JsonElement b : array(reading, "bands")) {
            JsonObject band = copy(b.getAsJsonObject(), "id", "name", "short_name");
            JsonArray concepts = new JsonArray();
            for (JsonElement c : array(b.getAsJsonObject(), "concepts")) {
                JsonObject concept = copy(c.getAsJsonObject(), "id", "name", "short_name");
                JsonArray list = new JsonArray();
                for (JsonElement a : array(c.getAsJsonObject(), "atoms")) {
                    String id = string(a.getAsJsonObject(), "id");
                    if ("question".equals(string(a.getAsJsonObject(), "type")) && questions.has(id)) {
                        JsonObject question = questions.getAsJsonObject(id).deepCopy();
                        question.addProperty("status", status(username, id));
                        list.add(question);
                    }
                }
                concept.add("additional_questions", list);
                concepts.add(concept);
            }
            band.add("concepts", concepts);
            bands.add(band);
        }
        JsonObject answer = new JsonObject();
        answer.add("bands", bands);
        return answer;
    }

    /** The concept's atoms with the user's statuses. */
    private JsonObject progress(JsonObject concept, String username) {
        JsonObject answer = new JsonObject();
        JsonArray atoms = new JsonArray();
        for (JsonElement a : array(concept, "atoms")) {
            JsonObject atom = copy(a.getAsJsonObject(), "id", "type", "name", "short_name", "module_id", "locked");
            int status = status(username, string(atom, "id"));
            atom.addProperty("status", status);
            atoms.add(atom);
        }
        answer.add("atoms", atoms);
        return answer;
    }

    /** Body: [{"id","topic_id","study_session_id","reading_id","concept_id","status","type"}]. Unknown atoms are skipped. */
    private void updateAtoms(HttpExchange ex, JsonObject course, String username) throws IOException {
        JsonElement body;
        try {
            body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new HttpError(400, "Body is not JSON");
        }
        if (!body.isJsonArray()) {
            throw new HttpError(400, "Body must be a JSON array of atoms");
        }
        int updated = 0;
        for (JsonElement e : body.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject item = e.getAsJsonObject();
            try {
                JsonObject reading = reading(course, string(item, "topic_id"), string(item, "study_session_id"), string(item, "reading_id"));
                JsonObject atom = find(array(concept(reading, string(item, "concept_id")), "atoms"), string(item, "id"), "atom");
                setStatus(username, atom, string(item, "type"), string(item, "status"));
                updated++;
            } catch (HttpError skipped) {
                // not an atom of this course, or a wrong type or status
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("updated", updated);
        send(ex, 200, answer);
    }

    /** Video atoms take status 0 or 1, question atoms 0 (unanswered), 2 (correct) or 3 (incorrect). */
    private void setStatus(String username, JsonObject atom, String type, String statusText) {
        if (type == null || !type.equals(string(atom, "type"))) {
            throw new HttpError(400, "type must be \"" + string(atom, "type") + "\" for atom " + string(atom, "id"));
        }
        int status;
        try {
            status = Integer.parseInt(statusText);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "status must be a number");
        }
        if (type.equals("video") ? status != 0 && status != 1 : status != 0 && status != 2 && status != 3) {
            throw new HttpError(400, "status " + status + " is not valid for a " + type + " atom");
        }
        statuses.computeIfAbsent(username, k -> new ConcurrentHashMap<>()).put(string(atom, "id"), status);
    }

    private int status(String username, String atomId) {
        Map<String, Integer> map = username != null ? statuses.get(username) : null;
        return map != null ? map.getOrDefault(atomId, 0) : 0;
    }

    /** Turns the day offsets of the data into dates counted from today, in this machine's time zone. */
    private static JsonObject schedule(JsonObject data) {
        LocalDate today = LocalDate.now();
        JsonObject answer = new JsonObject();
        answer.addProperty("course_start", today.plusDays(data.get("course_start_offset_days").getAsLong()).toString());
        answer.addProperty("course_end", today.plusDays(data.get("course_end_offset_days").getAsLong()).toString());
        JsonArray events = new JsonArray();
        for (JsonElement e : array(data, "events")) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            LocalDate start = today.plusDays(event.remove("start_offset_days").getAsLong());
            JsonElement endOffset = event.remove("end_offset_days");
            LocalDate end = endOffset != null ? today.plusDays(endOffset.getAsLong()) : start;
            event.addProperty("start_date", timestamp(start, string(event, "start_time")));
            event.addProperty("end_date", timestamp(end, string(event, "end_time")));
            events.add(event);
        }
        answer.add("events", events);
        return answer;
    }

    private static String timestamp(LocalDate day, String time) {
        LocalTime t = time != null ? LocalTime.parse(time) : LocalTime.MIDNIGHT;
        return day.atTime(t).atZone(ZoneId.systemDefault()).format(TIMESTAMP);
    }

    private static JsonObject reading(JsonObject course, String topicId, String sessionId, String readingId) {
        JsonObject topic = find(array(course, "topics"), topicId, "topic");
        JsonObject session = find(array(topic, "study_sessions"), sessionId, "study session");
        return find(array(session, "readings"), readingId, "reading");
    }

    private static JsonObject concept(JsonObject reading, String conceptId) {
        for (JsonElement band : array(reading, "bands")) {
            for (JsonElement concept : array(band.getAsJsonObject(), "concepts")) {
                if (concept.getAsJsonObject().get("id").getAsString().equals(conceptId)) {
                    return concept.getAsJsonObject();
                }
            }
        }
        throw new HttpError(404, "Unknown concept " + conceptId);
    }

    // ---------------------------------------------------------------------------------------
    // Playback (PlayBackService) and files
    // ---------------------------------------------------------------------------------------

    private void playback(HttpExchange ex, String path) throws IOException {
        // Unlike the Brightcove Playback API, which rejects a request that carries no valid policy
        // key, this stub reads no request headers. It answers any GET whose remaining path starts
        // with videos/ref: from videos.json, keyed by the text after that prefix.
        expect(ex, "GET");
        JsonElement video = path.startsWith("videos/ref:") ? videos.get(path.substring("videos/ref:".length())) : null;
        if (video == null) {
            // A missing video gives 404 with one object {"error": "VIDEO_NOT_FOUND: ..."} here,
            // whereas the Brightcove Playback API reports errors as a JSON array of objects with
            // error_code and message fields.
            throw new HttpError(404, "VIDEO_NOT_FOUND: " + path);
        }
        send(ex, 200, video);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        expect(ex, "GET");
        Path file = filesDir.resolve(name).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            throw new HttpError(404, "No such file: " + name);
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".vtt") ? "text/vtt" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    private void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8",
                GSON.toJson(body).replace(BASE_PLACEHOLDER, base).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void expect(HttpExchange ex, String method) {
        if (!ex.getRequestMethod().equals(method)) {
            throw new HttpError(405, ex.getRequestMethod() + " is not allowed here");
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static JsonElement read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name)));
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static JsonObject find(JsonArray array, String id, String what) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new HttpError(404, "Unknown " + what + " " + id);
    }

    private static JsonObject member(JsonObject object, String key, String what) {
        if (!object.has(key)) {
            throw new HttpError(404, "Unknown " + what + " " + key);
        }
        return object.getAsJsonObject(key);
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
        return to;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static JsonObject message(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return body;
    }
}
