// Stand-in for the print-management app server: the REST routes that RemoteService calls
// (under /gespage/rest/mobile) and the /gespage/FlowUpload servlet that the folder uploads post to.
// It answers only from its data folder (see README): work mode and parameters from JSON files,
// pending print jobs from printjobs/<site>/<id>.json beside their files; it stores what is posted.
package appserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {

    static final String REST = "/gespage/rest/mobile";
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path data;
    private final AtomicLong seq = new AtomicLong();

    /** args: port, data folder */
    public static void main(String[] args) throws IOException {
        AppServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("App-server stand-in on port " + s.port() + ", data folder " + s.data.toAbsolutePath());
    }

    /** Starts the stand-in on port (0: a free port) over the data folder. */
    public static AppServer start(int port, Path dataDir) throws IOException {
        return new AppServer(port, dataDir);
    }

    private AppServer(int port, Path dataDir) throws IOException {
        data = dataDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(REST, this::rest);
        server.createContext("/gespage/FlowUpload", this::upload);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void rest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(REST.length());
        String key = ex.getRequestMethod() + " " + path;
        String[] p = path.split("/");
        System.out.println("[app-server] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try {
            if (key.equals("GET /workmode")) {
                sendFile(ex, data.resolve("workmode.json"), "application/json");
            } else if (key.matches("GET /param/[a-z]+")) {
                sendFile(ex, data.resolve(p[2] + ".json"), "application/json");
            } else if (key.equals("GET /printjobs")) {
                send(ex, 200, pending(query(ex).getOrDefault("site", "")));
            } else if (key.matches("GET /printjobs/\\d+/file")) {
                Path job = job(p[2]);
                sendFile(ex, job == null ? null : job.resolveSibling(fileName(job)), "application/octet-stream");
            } else if (key.equals("POST /printjobs/status")) {
                JsonNode st = JSON.readTree(ex.getRequestBody());
                send(ex, 200, retCode(setStage(st.path("job_id").asText(), st.path("job_status").asInt())));
            } else if (key.matches("PUT /printjobs/\\d+/delete")) {
                send(ex, 200, retCode(delete(p[2])));
            } else if (key.matches("POST /jobs/(smtp|email|folder)")) {
                JsonNode job = JSON.readTree(ex.getRequestBody());
                Path dir = Files.createDirectories(data.resolve("jobs").resolve(p[2]));
                JSON.writerWithDefaultPrettyPrinter().writeValue(
                        dir.resolve(System.currentTimeMillis() + "-" + seq.incrementAndGet() + ".json").toFile(), job);
                send(ex, 200, retCode(200));
            } else {
                send(ex, 404, "No route " + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "App-server stand-in error: " + e);
        }
    }

    /** The pending jobs of a site; ret_code 204 when there are none. */
    private ObjectNode pending(String site) throws IOException {
        ArrayNode jobs = JSON.createArrayNode();
        Path dir = data.resolve("printjobs").resolve(Paths.get(site).getFileName().toString());
        if (!site.isEmpty() && Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                    jobs.add(JSON.readTree(f.toFile()));
                }
            }
        }
        ObjectNode r = retCode(jobs.size() > 0 ? 200 : 204);
        r.set("pendingJobs", jobs);
        return r;
    }

    /** The JSON file of job id in any site folder, or null. */
    private Path job(String id) throws IOException {
        Path dir = data.resolve("printjobs");
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> s = Files.walk(dir, 2)) {
            return s.filter(f -> f.getFileName().toString().equals(id + ".json")).findFirst().orElse(null);
        }
    }

    /** The last part of the job's "filename" (the job's file lies beside its JSON file). */
    private String fileName(Path job) throws IOException {
        String name = JSON.readTree(job.toFile()).path("filename").asText();
        return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
    }

    /** Rewrites the job's printStage and appends "id stage" to printjobs/status.log; 507: no such job. */
    private synchronized int setStage(String id, int stage) throws IOException {
        Path job = job(id);
        if (job == null) {
            return 507;
        }
        ObjectNode node = (ObjectNode) JSON.readTree(job.toFile());
        node.put("printStage", stage);
        JSON.writerWithDefaultPrettyPrinter().writeValue(job.toFile(), node);
        statusLog(id + " " + stage);
        return 200;
    }

    /** Deletes the job and its file, logs "id deleted"; 404: no such job. */
    private synchronized int delete(String id) throws IOException {
        Path job = job(id);
        if (job == null) {
            return 404;
        }
        String name = fileName(job);
        if (!name.isEmpty()) {
            Files.deleteIfExists(job.resolveSibling(name));
        }
        Files.delete(job);
        statusLog(id + " deleted");
        return 200;
    }

    private void statusLog(String line) throws IOException {
        Files.writeString(data.resolve("printjobs").resolve("status.log"), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Multipart upload of one file (part "upload" with its filename), stored in uploads/. */
    private void upload(HttpExchange ex) throws IOException {
        System.out.println("[app-server] " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try (InputStream in = ex.getRequestBody()) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = in.readAllBytes();
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
            String head = new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1);
            int start = head.indexOf("\r\n\r\n") + 4;
            int end = lastIndexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1));
            int fn = head.indexOf("filename=\"");
            if (!type.startsWith("multipart/form-data") || fn < 0 || start < 4 || end < start) {
                send(ex, 400, "UPLOAD FAILED: not a file upload");
                return;
            }
            String name = Paths.get(head.substring(fn + 10, head.indexOf('"', fn + 10))).getFileName().toString();
            Path dir = Files.createDirectories(data.resolve("uploads"));
            Files.write(dir.resolve(name), java.util.Arrays.copyOfRange(body, start, end));
            send(ex, 200, "UPLOAD OK");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "UPLOAD FAILED: " + e);
        }
    }

    private static int lastIndexOf(byte[] hay, byte[] needle) {
        for (int i = hay.length - needle.length; i >= 0; i--) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    private static ObjectNode retCode(int code) {
        return JSON.createObjectNode().put("ret_code", code);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Sends the file, or 404 when it is missing. */
    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "Not in the data folder: " + (file == null ? "job" : file.getFileName()));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (var out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange ex, int status, Object reply) throws IOException {
        boolean json = reply instanceof JsonNode;
        byte[] b = json ? JSON.writeValueAsBytes(reply) : (reply + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", json ? "application/json" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (var out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
