package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the car's serial MCU on /dev/ttyS0 (carMode 2; a device these machines lack), test
 * side only. It opens a pseudo-terminal pair in raw mode (through python3's pty module) and leaves
 * the terminal's path in path(): the program is pointed at it through LauncherDetector.serialPort
 * and reads and writes it as it would the serial port. Frames both ways are 126, length, payload,
 * checksum, 127 with 125..127 escaped as 125, value - 125, and the checksum the low byte of the
 * length plus the payload (SerialSender's framing). The MCU sends the car state (type 0x30 CAN
 * frames), its buttons (0x23) and its tuner status (0x24); sent() holds the payloads the program
 * wrote, decoded, in order. The BT module's line (/dev/goc_serial) is served the same way.
 */
public class SerialMcuStandIn implements AutoCloseable {
    private static final String PTY = "import os,pty,tty,select,sys\n"
            + "m,s=pty.openpty();tty.setraw(s);tty.setraw(m)\n"
            + "sys.stdout.buffer.write((os.ttyname(s)+'\\n').encode());sys.stdout.flush()\n"
            + "while True:\n"
            + " r=select.select([m,0],[],[])[0]\n"
            + " if m in r: os.write(1,os.read(m,4096))\n"
            + " if 0 in r:\n"
            + "  d=os.read(0,4096)\n"
            + "  if not d: break\n"
            + "  os.write(m,d)\n";
    private final Process process;
    private final String path;
    private final List<byte[]> sent = new ArrayList<>();

    public SerialMcuStandIn() throws IOException {
        process = new ProcessBuilder("python3", "-c", PTY).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("no pseudo-terminal");
            }
            line.write(c);
        }
        path = line.toString(StandardCharsets.UTF_8.name());
        Thread reader = new Thread(this::readFrames, "serial-mcu");
        reader.setDaemon(true);
        reader.start();
    }

    /** The terminal the program opens as its serial port. */
    public String path() {
        return path;
    }

    /** A CAN frame of the bus: type 0x30, data length, the two id bytes, the data. */
    public void canFrame(int id, int... data) throws IOException {
        int[] payload = new int[data.length + 4];
        payload[0] = 0x30;
        payload[1] = data.length;
        payload[2] = id >> 8;
        payload[3] = id & 0xff;
        System.arraycopy(data, 0, payload, 4, data.length);
        send(payload);
    }

    /** A button of the steering wheel or panel: type 0x23 and its code. */
    public void key(int code) throws IOException {
        send(0x23, code);
    }

    /**
     * The tuner and pedal status: type 0x24, the flag bits, the frequency (high byte first), the
     * cruise/assist bits, the pedal, the station name in 8 bytes and the alarm byte.
     */
    public void status(int flags, int frequency, int assist, int pedal, String station, int alarm) throws IOException {
        int[] payload = new int[15];
        payload[0] = 0x24;
        payload[1] = flags;
        payload[2] = frequency >> 8;
        payload[3] = frequency & 0xff;
        payload[4] = assist;
        payload[5] = pedal;
        for (int i = 0; i < station.length() && i < 8; i++) {
            payload[6 + i] = station.charAt(i);
        }
        payload[14] = alarm;
        send(payload);
    }

    /** Frames a payload as the line carries it and sends it. */
    public void send(int... payload) throws IOException {
        raw(frame(payload));
    }

    /** A payload framed as the line carries it. */
    public static byte[] frame(int... payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int length = payload.length;
        for (int b : payload) {
            length += (b & 0xff) >= 125 && (b & 0xff) <= 127 ? 1 : 0;
        }
        int checksum = length;
        frame.write(126);
        escape(frame, length);
        for (int b : payload) {
            escape(frame, b);
            checksum += b & 0xff;
        }
        escape(frame, checksum & 0xff);
        frame.write(127);
        return frame.toByteArray();
    }

    /** Bytes as they are, for a broken frame. */
    public void raw(byte[] bytes) throws IOException {
        OutputStream out = process.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /** The payloads the program wrote, decoded, in order. */
    public synchronized List<byte[]> sent() {
        return new ArrayList<>(sent);
    }

    private static void escape(ByteArrayOutputStream out, int b) {
        b &= 0xff;
        if (b >= 125 && b <= 127) {
            out.write(125);
            out.write(b - 125);
        } else {
            out.write(b);
        }
    }

    private void readFrames() {
        InputStream in = process.getInputStream();
        ByteArrayOutputStream frame = null;
        boolean escaped = false;
        try {
            for (int c = in.read(); c >= 0; c = in.read()) {
                if (c == 126) {
                    frame = new ByteArrayOutputStream();
                } else if (frame == null) {
                    continue;
                } else if (c == 125) {
                    escaped = true;
                } else if (c == 127) {
                    byte[] bytes = frame.toByteArray();
                    int sum = 0;
                    for (int i = 0; i < bytes.length - 1; i++) {
                        sum += bytes[i] & 0xff;
                    }
                    if (bytes.length > 2 && (sum & 0xff) == (bytes[bytes.length - 1] & 0xff)) {
                        byte[] payload = new byte[bytes.length - 2];
                        System.arraycopy(bytes, 1, payload, 0, payload.length);
                        synchronized (this) {
                            sent.add(payload);
                        }
                    }
                    frame = null;
                } else {
                    frame.write(escaped ? c + 125 : c);
                    escaped = false;
                }
            }
        } catch (IOException e) {
            // the line is closed
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
