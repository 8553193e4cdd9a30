package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Wi-Fi IP camera that the road screen's "add IP camera" reads (a device these
 * machines lack), test side only. It listens on 127.0.0.1 on a free port and answers each
 * "GET /9/" (or "GET /CODE/9/" when it was made with a secure code) with one JPEG frame that it
 * draws: a colour gradient shifted by the frame number, so every frame differs. A wrong code or
 * path gets 404. One answer per connection, as the camera does; the app reconnects for each frame.
 */
public final class IpCameraStandIn implements AutoCloseable {
    private final ServerSocket server;
    private final String code;
    /** The request paths received, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    private int frames;

    public IpCameraStandIn(String code) throws IOException {
        this.code = code;
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    answer(s);
                } catch (IOException e) {
                    // closed or the client went away: wait for the next one
                }
            }
        }, "ip-camera-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized int frames() {
        return frames;
    }

    private void answer(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        int c;
        while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) != -1) head.append((char) c);
        String line = head.toString().split("\r\n")[0]; // GET /path HTTP/1.1
        String path = line.split(" ").length > 1 ? line.split(" ")[1] : "";
        paths.add(path);
        OutputStream out = s.getOutputStream();
        String want = code.isEmpty() ? "/9/" : "/" + code + "/9/";
        if (!path.equals(want)) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] jpeg = frame(nextFrame());
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpeg);
        }
        out.flush();
        try {
            Thread.sleep(200); // let the app read before the socket closes
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized int nextFrame() {
        return frames++;
    }

    private static byte[] frame(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, (((x + 8 * n) & 0xff) << 16) | ((y & 0xff) << 8) | ((x * y + n) & 0xff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
