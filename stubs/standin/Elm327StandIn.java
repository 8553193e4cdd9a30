package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for an ELM327 OBD-II adapter paired over Bluetooth (a device these machines lack),
 * test side only. It is a bonded device of Robolectric's Bluetooth adapter; on the socket that the
 * program opens (Robolectric's ShadowBluetoothSocket) it reads the commands the program writes
 * (each ended by CR), echoes them as the adapter does by default, and answers from the car state
 * it is given: AT commands (ATZ, ATSP n, ATRV), mode 01 PIDs, stored codes (03) and clear (04).
 * With the engine off, PIDs answer NO DATA; an unknown command answers "?".
 */
public class Elm327StandIn {
    public int speed, rpm, coolant, intake, odometerKm;
    public double volts = 12.6;
    public boolean engineOn = true;
    public String protocol = "0";
    public final List<String> codes = new ArrayList<>(); // e.g. "P0133"
    public final List<String> received = new ArrayList<>();
    private final StringBuilder line = new StringBuilder();
    private BluetoothSocket socket;

    /** Pairs an adapter of the given name with this machine's Bluetooth adapter. */
    public static Elm327StandIn pair(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return new Elm327StandIn();
    }

    /** Answers every complete command the program has written on its socket so far. */
    public void serve(BluetoothSocket programSocket) throws IOException {
        if (programSocket == null) {
            return;
        }
        if (programSocket != socket) {
            socket = programSocket;
            line.setLength(0);
        }
        ShadowBluetoothSocket shadow = shadowOf(socket);
        InputStream sink = shadow.getOutputStreamSink();
        while (sink.available() > 0) {
            char c = (char) sink.read();
            if (c != '\r') {
                line.append(c);
                continue;
            }
            String command = line.toString().trim().toUpperCase();
            line.setLength(0);
            received.add(command);
            String reply = command + "\r" + answer(command.replace(" ", "")) + "\r\r>";
            shadow.getInputStreamFeeder().write(reply.getBytes());
        }
    }

    private String answer(String cmd) {
        if (cmd.equals("ATZ")) {
            protocol = "0";
            return "ELM327 v1.5";
        }
        if (cmd.startsWith("ATSP") && cmd.length() == 5) {
            protocol = cmd.substring(4);
            return "OK";
        }
        if (cmd.equals("ATRV")) {
            return String.format(java.util.Locale.ROOT, "%.1fV", volts);
        }
        if (cmd.equals("04")) {
            codes.clear();
            return "44";
        }
        if (!engineOn && (cmd.startsWith("01") || cmd.equals("03"))) {
            return "NO DATA";
        }
        if (cmd.equals("03")) {
            return storedCodes();
        }
        if (cmd.length() != 4 || !cmd.startsWith("01")) {
            return "?";
        }
        String pid = cmd.substring(2);
        switch (pid) {
            case "0D":
                return reply(pid, Math.min(speed, 255));
            case "0C":
                return reply(pid, (rpm * 4) >> 8, (rpm * 4) & 0xff);
            case "05":
                return reply(pid, coolant + 40);
            case "0F":
                return reply(pid, intake + 40);
            case "01": // MIL in bit 7 of A, stored code count below it
                return reply(pid, (codes.isEmpty() ? 0 : 0x80) | codes.size(), 0x07, 0x65, 0x00);
            case "A6": // odometer in 0.1 km, four bytes
                long tenths = odometerKm * 10L;
                return reply(pid, (int) (tenths >> 24) & 0xff, (int) (tenths >> 16) & 0xff, (int) (tenths >> 8) & 0xff, (int) tenths & 0xff);
            default:
                return "NO DATA";
        }
    }

    private static String reply(String pid, int... bytes) {
        StringBuilder out = new StringBuilder("41 " + pid);
        for (int b : bytes) {
            out.append(String.format(" %02X", b));
        }
        return out.append(' ').toString();
    }

    /** Mode 03 as a non-CAN ECU answers: "43" and three codes of two bytes a line, 00 padded. */
    private String storedCodes() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i == 0 || i < codes.size(); i += 3) {
            if (i > 0) {
                out.append('\r');
            }
            out.append("43");
            for (int k = i; k < i + 3; k++) {
                int value = k < codes.size() ? encode(codes.get(k)) : 0;
                out.append(String.format(" %02X %02X", value >> 8, value & 0xff));
            }
            out.append(' ');
        }
        return out.toString();
    }

    private static int encode(String code) {
        int letter = "PCBU".indexOf(code.charAt(0));
        return (letter << 14) | Integer.parseInt(code.substring(1), 16);
    }
}
