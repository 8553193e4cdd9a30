/*
 * Builds byte frames and writes each one to the port held in LauncherDetector.serialPort.
 * sendCommand and selectChannel put a type byte before the payload. sendFrame then adds the
 * escaped length, the escaped payload and a one-byte sum, so every sending method ends in
 * sendFrame. The running, channel and readed fields record what was last sent, for callers to
 * read.
 */
package com.torbebex.wicardcl;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SerialSender {
    public boolean flagC;
    public boolean flagD;
    public boolean flagE;
    public boolean flagF;
    public boolean flagG;
    public boolean flagH;
    public boolean flagI;
    public boolean flagJ;
    public boolean flagK;
    public boolean flagL;
    public boolean flagM;
    public boolean flagN;
    public boolean flagO;
    public boolean flagP;
    public boolean running = false;
    public int timeout = 1000;
    public int channel = 0;
    public int pendingQ;
    public int pendingR;


    public String readed = "";


    // Frame: 126, escaped length, escaped payload, escaped checksum, 127; bytes 125..127 are escaped as 125, value - 125
    private void sendFrame(byte[] data) {
        int length;
        byte[] buffer = new byte[200];
        int b = 0;


        int j = 0;
        buffer[0] = 126;
        // Starts as the payload length plus one for each byte that gets escaped, so it equals the
        // length byte. It then seeds the sum. Only 125..127 can match here, because bytes above
        // 127 are negative in Java.
        int checksum = data.length;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == 125 || data[i] == 126 || data[i] == Byte.MAX_VALUE) {
                checksum++;
            }
        }
        if (checksum == 126 || checksum == Byte.MAX_VALUE || checksum == 125) {
            buffer[1] = 125;
            buffer[2] = (byte) (checksum - 125);
            j = 3;
        } else {
            buffer[1] = (byte) checksum;
            j = 2;
        }
        for (int i = 0; i < data.length; i++) {
            // The sum modulo 256 of the length byte and every raw payload byte. For
            // sendCommand(1), the payload -87, 1 gives 2+169+1 = 172, so the frame is 126, 2, -87,
            // 1, 172, 127.
            int checksum2 = ((checksum & 255) + (data[i] & 255)) & 255;
            if (data[i] == 126 || data[i] == Byte.MAX_VALUE || data[i] == 125) {
                length = j + 1;
                buffer[j] = 125;
                buffer[length] = (byte) (data[i] - 125);
                length++;
                checksum = checksum2;
            } else {
                length = j + 1;
                buffer[j] = data[i];
                checksum = checksum2;
            }
            j = length;
        }
        if (checksum == 126 || checksum == Byte.MAX_VALUE || checksum == 125) {
            buffer[j] = 125;
            buffer[j + 1] = (byte) (checksum - 125);
            b = j + 2;
        } else {
            buffer[j] = (byte) checksum;
            b = j + 1;
        }
        int index = b + 1;
        buffer[b] = Byte.MAX_VALUE;
        // A stream is opened and closed for each frame, and write errors are only printed, so
        // callers get no sign of failure.
        try (FileOutputStream fileOutputStream = new FileOutputStream(LauncherDetector.serialPort)) {
            fileOutputStream.write(buffer, 0, index);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
    }

    public void setTimeout(int duration) {
        timeout = duration;
    }

    public void sendCommand(byte command) {
        sendFrame(new byte[]{-87, command});
    }

    public void sendStart() {
        // Every command clears readed. Only start, scan and exit change running.
        readed = "";
        running = true;
        sendCommand((byte) 1);
    }

    public void sendPause() {
        readed = "";
        sendCommand((byte) 2);
    }

    // Scan is command 2, the one between seek up (1, radioNext) and seek down (3, radioPrevious);
    // like start it runs until sendExit, so radioScan can toggle it on running.
    public void startScan() {
        sendPause();
        running = true;
    }

    public void sendStop() {
        readed = "";
        sendCommand((byte) 3);
    }

    public void sendExit() {
        readed = "";
        // running is cleared before the exit command is framed, so it reads false even if the
        // write fails.
        running = false;
        sendCommand((byte) 6);
    }



    public void selectChannel(int number) {
        readed = "";
        channel = number;
        // Sends type byte -88 and then the number as two bytes, high byte first. Only the low 16
        // bits go out; for example, 300 is sent as 1, 44.
        sendFrame(new byte[]{-88, (byte)((number>>8)&0xff), (byte)(number&0xff)});
    }
}
