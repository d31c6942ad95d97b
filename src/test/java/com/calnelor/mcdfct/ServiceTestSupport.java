/*
 * The static initializer brings up both fakes on free loopback ports before Spring reads
 * properties, and properties then points the service's settings at them. The fake platform records
 * every request into requests and answers from replies, falling back to DEFAULT_REPLY. An acceptor
 * thread takes the service's socket connection and collects each line the service writes into
 * received. The queues are static and shared by every test, so each test starts by emptying them.
 * Tests read the queues with waits because the service answers on its own threads.
 */
package com.calnelor.mcdfct;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the application once for all tests, with the test playing the message center on a
 * socket and the invoice platform (also the two FCT targets) over HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ServiceTestSupport {

    record Request(String method, String path, Map<String, String> headers, String body) {
        /**
         * Headers are stored under lowercased names, so lookups lowercase the name too and any
         * case works.
         */
        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    record Reply(int status, String body) {
    }

    static final String DEFAULT_REPLY = "{\"code\":\"1\",\"message\":\"ok\"}";
    static final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    static final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static final ServerSocket messageCenter;
    static final HttpServer platform;
    static final Path filePath;
    static volatile Socket client;

    static {
        try {
            filePath = Files.createTempDirectory("mcdfct-test");
            // Port 0 lets the system choose a free port, which is read later through getLocalPort.
            messageCenter = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Thread acceptor = new Thread(ServiceTestSupport::acceptClient);
            // The thread is a daemon, so the blocked reader never keeps the JVM alive after the
            // tests.
            acceptor.setDaemon(true);
            acceptor.start();
            platform = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            platform.createContext("/", exchange -> {
                Map<String, String> headers = new java.util.HashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
                requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers,
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                // An empty queue is answered with status 200 and DEFAULT_REPLY.
                Reply reply = replies.isEmpty() ? new Reply(200, DEFAULT_REPLY) : replies.poll();
                byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(reply.status(), bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            platform.start();
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Accepts a single connection, the service's, and reads lines until the stream ends or fails,
     * after which the thread ends quietly.
     */
    private static void acceptClient() {
        try {
            // client is volatile because this thread sets it and the test threads read it.
            client = messageCenter.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received.add(line);
            }
        } catch (IOException ignored) {
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        String base = "http://127.0.0.1:" + platform.getAddress().getPort();
        // The suppliers are read when the context starts, after the static initializer has bound
        // both ports.
        registry.add("calnelor.apollo.port", messageCenter::getLocalPort);
        registry.add("calnelor.apollo-api.url", () -> base + "/gateway");
        registry.add("calnelor.apollo-api.fct_url", () -> base + "/fct");
        registry.add("calnelor.apollo-api.sit_fct_url", () -> base + "/fct-sit");
        registry.add("calnelor.apollo-api.file-path", filePath::toString);
    }

    @BeforeEach
    void clear() {
        // Leftover replies or late receipts from an earlier test would otherwise be taken by this
        // one.
        requests.clear();
        replies.clear();
        received.clear();
    }

    /** Sends one line from the message center to the service. */
    static void push(String line) throws IOException {
        // Auto-flush makes println send at once; the writer is not closed, because that would
        // close the socket.
        PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
        out.println(line);
    }

    static Request nextRequest() throws InterruptedException {
        // Returns null when nothing arrives within 10 seconds.
        return requests.poll(10, TimeUnit.SECONDS);
    }
}
