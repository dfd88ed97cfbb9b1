/*
 * Serves HTTP on a free loopback port: a daemon acceptor thread gives each connection its own
 * daemon thread. That thread reads the request line, skips the headers, and answers from pages,
 * with a 404, or with a radio stream. pages and icyTitle are shared with the test thread, hence
 * the concurrent map and the volatile field. Closing the socket makes accept throw, which ends the
 * acceptor loop.
 */
package elralor.joedevmedia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for one test: the pages it is given, and at any path that ends in
 * "stream" or "onair" an MP3 radio stream, with ICY titles when icyTitle is set.
 */
final class LoopbackServer implements AutoCloseable {
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    volatile String icyTitle;
    private final ServerSocket socket;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; the backlog of 50 queues
        // concurrent connects.
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    // One thread per client, so a long stream response doesn't block page
                    // requests.
                    Thread answering = new Thread(() -> answer(client));
                    answering.setDaemon(true);
                    answering.start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    void page(String path, String body) {
        pages.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    private void answer(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // Takes the second token of the request line, so "GET /cover.png HTTP/1.1" gives
            // "/cover.png"; an empty connection throws, and the catch below swallows it.
            String path = in.readLine().split(" ")[1];
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // request headers are not needed
            }
            OutputStream out = client.getOutputStream();
            byte[] body = pages.get(path);
            // Stream paths are checked first, so they win even over a page registered at the same
            // path.
            if (path.endsWith("stream") || path.endsWith("onair")) {
                stream(out);
            } else if (body == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away
        }
    }

    /**
     * 2 min of MP3 frames with an ICY block every 8000 bytes, empty while no title is set. (No MP3
     * decoder runs here: the ICY track is what the player plays the stream by.)
     */
    private void stream(OutputStream socketOut) throws IOException {
        OutputStream out = new java.io.BufferedOutputStream(socketOut);
        // The title is read once per connection, so changing icyTitle later only affects new
        // connections.
        String title = icyTitle;
        out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 8000\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        int sinceBlock = 0;
        // Sends 4600 * 417 = 1,918,200 audio bytes by repeating the frame byte by byte; the
        // buffered stream keeps this from being one socket write per byte.
        for (int sent = 0; sent < 4600 * 417; sent++) {
            out.write(frame[sent % 417]);
            // Every 8000 audio bytes comes a length byte counting 16-byte units, then the text
            // padded with zeros: title "Hi" gives "StreamTitle='Hi';", 17 bytes, so length 2 and
            // 32 bytes; with no title only a 0 byte is sent.
            if (++sinceBlock == 8000) {
                byte[] text = title == null ? new byte[0] : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                int blocks = (text.length + 15) / 16;
                out.write(blocks);
                out.write(java.util.Arrays.copyOf(text, blocks * 16));
                sinceBlock = 0;
            }
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
