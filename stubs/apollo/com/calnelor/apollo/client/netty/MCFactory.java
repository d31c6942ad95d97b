/*
 * Stand-in for the platform's client library (com.calnelor.apollo), which no registry serves:
 * the message center client. It keeps one TCP connection, exchanging one JSON message a line.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.JacksonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MCFactory {

    private static MCFactory instance;

    private final String userId;
    private final Writer writer;
    private final List<IMessageListener> listeners = new CopyOnWriteArrayList<>();

    private MCFactory(String userId, Socket socket) throws IOException {
        this.userId = userId;
        this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(() -> read(reader), "mc-reader-" + userId);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The shared instance; the first call connects to host:port and throws when that fails.
     */
    public static synchronized MCFactory getInstance(String userId, String host, int port) {
        if (instance == null) {
            try {
                instance = new MCFactory(userId, new Socket(host, port));
            } catch (IOException e) {
                throw new UncheckedIOException("cannot connect to message center " + host + ":" + port, e);
            }
        }
        return instance;
    }

    public void registerListener(IMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void sendMessage(SealedMessage message) {
        try {
            writer.write(JacksonUtil.getInstance().toJson(message) + "\n");
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                try {
                    SealedMessage message = JacksonUtil.getInstance().fromJson(line, SealedMessage.class);
                    for (IMessageListener listener : listeners) {
                        listener.onMessage(message);
                    }
                } catch (RuntimeException e) {
                    System.err.println("message center: cannot handle " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            System.err.println("message center connection of " + userId + " lost: " + e);
        }
    }
}
