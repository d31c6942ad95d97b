/*
 * Stand-in for the invoice platform's message center, for running the service on one machine.
 * Run: java stubs/MessageCenter.java 9000
 * It listens on the port, prints each line that a client sends (the receipts), and sends each
 * line of its standard input, one JSON message a line, to every client connected.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageCenter {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        List<PrintWriter> clients = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("message center listening on " + port);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                    clients.add(out);
                    System.out.println("client connected: " + socket.getRemoteSocketAddress());
                    new Thread(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = in.readLine()) != null) {
                                System.out.println("received: " + line);
                            }
                        } catch (IOException ignored) {
                        }
                        clients.remove(out);
                        System.out.println("client gone: " + socket.getRemoteSocketAddress());
                    }).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            for (PrintWriter client : clients) {
                client.println(line);
            }
            System.out.println("sent to " + clients.size() + " client(s): " + line);
        }
    }
}
