/*
 * Stand-in for the cloud document server that DocumentActivity talks to through ApiService
 * (retrofit): a plain HTTP server on a loopback port. Every call is a multipart POST with the
 * document in the part "file" and text parts; "token" must be one the server was started with.
 * <ul>
 * <li>POST /doc/upload: stores the file under a new id; answers {"code":0,"msg":"ok","data":{"id":..}}.</li>
 * <li>POST /doc/replace (part "id"): replaces the stored file; an unknown id gives 404.</li>
 * <li>POST /doc/convert (part "convertType", Pdf2Ofd or Ofd2Pdf): records the conversion with its
 * direction; a file that is not of the source format (PDF header / OFD zip) gives 415.</li>
 * </ul>
 * A bad token gives 401, a missing part 400; error answers carry {"code":status,"msg":..}.
 * Run alone: {@code java cloudserver.CloudDocServer PORT TOKEN...}.
 */
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudDocServer {
    private final Set<String> tokens;
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> conversions = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;

    public CloudDocServer(String... tokens) {
        this.tokens = new HashSet<>(Arrays.asList(tokens));
    }

    /** Binds 127.0.0.1 on the given port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/doc/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a document under a new id and returns the id. */
    public synchronized String store(byte[] data) {
        String id = String.valueOf(nextId++);
        files.put(id, data);
        return id;
    }

    public synchronized byte[] getFile(String id) {
        return files.get(id);
    }

    /** One entry per conversion: "direction fileName". */
    public synchronized List<String> getConversions() {
        return new ArrayList<>(conversions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            Map<String, Part> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            String[] result = dispatch(exchange.getRequestURI().getPath(), parts);
            status = Integer.parseInt(result[0]);
            answer = result[1];
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = error(status, e.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String[] dispatch(String path, Map<String, Part> parts) {
        Part token = parts.get("token");
        if (token == null || !tokens.contains(token.text())) {
            return new String[]{"401", error(401, "invalid token")};
        }
        Part file = parts.get("file");
        if (file == null || file.filename == null) {
            return new String[]{"400", error(400, "no file part")};
        }
        switch (path) {
            case "/doc/upload": {
                String id = store(file.data);
                return new String[]{"200", "{\"code\":0,\"msg\":\"ok\",\"data\":{\"id\":\"" + id + "\"}}"};
            }
            case "/doc/replace": {
                Part id = parts.get("id");
                if (id == null || !files.containsKey(id.text())) {
                    return new String[]{"404", error(404, "no such document")};
                }
                files.put(id.text(), file.data);
                return new String[]{"200", "{\"code\":0,\"msg\":\"ok\"}"};
            }
            case "/doc/convert": {
                Part type = parts.get("convertType");
                String direction = type == null ? "" : type.text();
                boolean pdf = startsWith(file.data, "%PDF");
                boolean ofd = startsWith(file.data, "PK");
                if (!direction.equals("Pdf2Ofd") && !direction.equals("Ofd2Pdf")) {
                    return new String[]{"400", error(400, "unknown convertType")};
                }
                if (direction.equals("Pdf2Ofd") ? !pdf : !ofd) {
                    return new String[]{"415", error(415, "file is not of the source format")};
                }
                conversions.add(direction + " " + file.filename);
                return new String[]{"200", "{\"code\":0,\"msg\":\"ok\"}"};
            }
            default:
                return new String[]{"404", error(404, "unknown call")};
        }
    }

    private static String error(int status, String msg) {
        return "{\"code\":" + status + ",\"msg\":\"" + msg.replace("\"", "'") + "\"}";
    }

    private static boolean startsWith(byte[] data, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.ISO_8859_1);
        return data.length >= p.length && Arrays.equals(Arrays.copyOf(data, p.length), p);
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Splits a multipart/form-data body into its parts by name (bytes kept as ISO-8859-1 chars). */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
        if (m == null || !contentType.startsWith("multipart/form-data") || !m.find()) {
            throw new IllegalArgumentException("multipart/form-data expected");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(1);
        Map<String, Part> parts = new HashMap<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            int next = text.indexOf("\r\n" + delimiter, start);
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                throw new IllegalArgumentException("malformed multipart body");
            }
            String headers = text.substring(start, headerEnd);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                Part part = new Part();
                Matcher filename = FILENAME.matcher(headers);
                part.filename = filename.find() ? filename.group(1) : null;
                part.data = text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name.group(1), part);
            }
            pos = next + 2;
        }
        return parts;
    }

    public static void main(String[] args) throws IOException {
        CloudDocServer server = new CloudDocServer(Arrays.copyOfRange(args, 1, args.length));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("cloud document server on http://127.0.0.1:" + port + "/");
    }
}
