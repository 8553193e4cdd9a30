package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the head unit's Bluetooth phone module on /dev/goc_serial (a device these machines
 * lack), test side only. It serves a pseudo-terminal (SerialMcuStandIn's line) that the program is
 * pointed at through LauncherDetector.btPort, and reports in the module's text lines as
 * SerialStatusReader reads them: CR LF, two letters and their data, CR.
 */
public class BtModuleStandIn implements AutoCloseable {
    private final SerialMcuStandIn line = new SerialMcuStandIn();

    public BtModuleStandIn() throws IOException {
    }

    /** The terminal the program opens as the module's port. */
    public String path() {
        return line.path();
    }

    /** An incoming call: "ID" and the caller's number. */
    public void incomingCall(String number) throws IOException {
        report("ID" + number);
    }

    /** The phone's state line: "PS", then the signal (0-5) and the battery (0-5) digits. */
    public void status(int signal, int battery) throws IOException {
        report("PS:" + signal + ":" + battery);
    }

    /** One report line as the module sends it. */
    public void report(String text) throws IOException {
        raw("\r\n" + text + "\r");
    }

    /** Characters as they come, with no line around them. */
    public void raw(String text) throws IOException {
        line.raw(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public void close() {
        line.close();
    }
}
