/*
 * Stand-in for the invoice platform's gateway, and for the two FCT receivers, for running the
 * service on one machine. It does no OCR and no tax check.
 * Run: java stubs/Platform.java 8089
 * Every call gets code "1", a message naming the action header (the path where there is none)
 * and a result computed from the request: for a POST the serialNo header, and for an OCR upload
 * (a body with "file") a taskId and the file's size after base64-decoding and gunzipping it; for
 * a GET with a taskIds header, one entry per task id with nothing recognised.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class Platform {

    private static final Pattern FILE = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Platform::handle);
        server.start();
        System.out.println("platform listening on " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = exchange.getRequestHeaders().getFirst("action");
        String name = action != null ? action : exchange.getRequestURI().getPath();
        String serialNo = exchange.getRequestHeaders().getFirst("serialNo");
        String result;
        if ("GET".equals(exchange.getRequestMethod()) && exchange.getRequestHeaders().containsKey("taskIds")) {
            List<String> entries = new ArrayList<>();
            Matcher ids = QUOTED.matcher(exchange.getRequestHeaders().getFirst("taskIds"));
            while (ids.find()) {
                entries.add("{\"taskId\":\"" + ids.group(1) + "\",\"discernStatus\":\"1\",\"discernResult\":\"{}\"}");
            }
            result = "[" + String.join(",", entries) + "]";
        } else {
            result = "{\"serialNo\":" + (serialNo == null ? "null" : "\"" + serialNo + "\"");
            Matcher file = FILE.matcher(body);
            if (file.find()) {
                byte[] gzipped = Base64.getDecoder().decode(file.group(1));
                int size = new GZIPInputStream(new ByteArrayInputStream(gzipped)).readAllBytes().length;
                result += ",\"taskId\":\"" + UUID.randomUUID() + "\",\"fileSize\":" + size;
            }
            result += "}";
        }
        String reply = "{\"code\":\"1\",\"message\":\"" + name + " received\",\"result\":" + result + "}";
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " action=" + action
                + " serialNo=" + serialNo + " body=" + abbreviate(body)
                + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String abbreviate(String text) {
        return text.length() > 300 ? text.substring(0, 300) + "...(" + text.length() + " chars)" : text;
    }
}
