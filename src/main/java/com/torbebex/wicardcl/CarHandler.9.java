/*
 * Polls an OBD adapter one request at a time and turns its text replies into speed, coolant, fuel,
 * engine-speed, voltage and status values shown in TextViews, deriving an ignition state along the
 * way. Each refreshDisplay call drains the reply characters waiting on carState.obdInput. It
 * updates fields and views from complete lines, then sends the next command once the last one was
 * answered or timed out. Without an adapter it animates speed from averageSpeed and infers
 * ignition from the ACC signal and speed. Both paths add distance into lastUpdateMillis from speed
 * and elapsed time. startReader runs a separate background thread that fills rxBuffer from a
 * serial device and copies auxReader's input into auxReader's own buffer.
 */
package com.torbebex.wicardcl;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.TextView;

import app.device.core.HostActivity;
import app.device.core.MediaController;

import java.io.FileInputStream;

/**
 * Holds the views, counters and buffers shared between the polling code on the caller's thread and
 * the reader thread started by startReader.
 */
public class CarHandler {
    public TextView rangeView;
    public TextView coolantView;
    public TextView fuelView;
    public TextView gearView;
    public TextView avgConsumptionView;
    public TextView statusView;
    /**
     * Source of the stored distance "lGPSOdo", read only when distance integration starts.
     */
    public SharedPreferences preferences;
    public MediaController auxReader;
    public HostActivity carState;
    public TextView speedText;

    public boolean animating = false;
    public int animationStep = 0;
    public int displayMode = 0;
    public long lastUpdateTime = 0L;
    public int tickCount = 0;
    public int stepCount = 0;
    public int counter = 0;
    public int headerCount = 0;
    public int accStableCount = 0;
    /**
     * Gates most state and view updates: with 0, replies are parsed but ignition, coolant, status
     * bytes and voltage are left untouched, and the trouble-code request also needs a value above
     * 1.
     */
    public int obdLevel = 0;
    /**
     * Tracks the background already applied to statusView, so a repeated "off" is not redrawn.
     */
    public int statusColor = Color.BLACK;
    public int speed = 0;
    public int odometer = 0;
    public String ignitionState = "";
    public boolean engineRunning = false;
    public double averageSpeed = 0.0;
    public String[] serviceNames = new String[50];
    public int[] commandCodes = new int[50];
    public int[] commandDelays = new int[50];
    /**
     * Accumulated distance in units where odometer = lastUpdateMillis / 100; both distance paths
     * and the 01A6 reply keep this ratio.
     */
    public long lastUpdateMillis = 0L;
    public boolean accOn = false;
    /**
     * Poll counter whose parity and low 7 bits pick the next command; it may wrap freely, since
     * only these bits are read.
     */
    public int pidIndex = 0;
    /**
     * Accumulates characters of the current reply line until a '>', CR or LF ends it, then is
     * cleared.
     */
    public String dtcRaw = "";
    /**
     * True while a request is outstanding; no new command is sent until a reply, an error or the
     * timeout clears it.
     */
    public boolean awaitingResponse = false;
    /**
     * Number of further refreshDisplay calls to wait for a reply before giving up on the current
     * request.
     */
    public int responseTimeout = 0;
    /**
     * Consecutive "NO ..." or "UNABLE" replies; reset by any "41 " or "43 " reply.
     */
    public int noDataCount = 0;
    /**
     * Battery voltage in tenths of a volt, e.g. 123 for "12.3V".
     */
    public int voltageTenths = 0;
    /**
     * When set, the next poll sends "04" instead of the normal rotation.
     */
    public boolean clearCodesRequested = false;
    public boolean pollingPaused = false;
    public int[] obdStatusBytes = new int[4];
    public byte[] canData;
    public byte[] rxBuffer;
    /**
     * Frame length the reader thread fills up to; with 0, reads simply fill rxBuffer to its
     * 4096-byte end.
     */
    public int expectedFrameSize = 0;
    /**
     * Write position in rxBuffer, advanced only by the reader thread.
     */
    public int bytesReceived = 0;
    public boolean readerRunning = false;
    public Thread readerThread;
    public FileInputStream inputStream;
    public int lastKey;
    public int appState;
    public int eventSeq = 0;
    /**
     * Coolant temperature after subtracting 40 from the raw byte.
     */
    public int coolantRaw = 0;
    public int fuelLevel = 0;
    public int channelCount;
    public int modeIndex;

    /**
     * Returns immediately after the OBD branch, so the animation and ACC-based ignition logic
     * below run only while no adapter is connected. refresh_display controls only view text and
     * alpha updates; fields are updated either way.
     */
    public void refreshDisplay(boolean refresh_display) {
        if (this.carState.obdConnected) {
            if (this.awaitingResponse) {
                // A timeout of 8 counts down over 8 calls, and the ninth call clears the wait so
                // that the poll at the end of that same call can send a new command.
                if (this.responseTimeout == 0) {
                    this.awaitingResponse = false;
                } else {
                    this.responseTimeout--;
                }
            }
            try {
                // Reads one byte at a time while bytes are available, so a reply split across
                // calls is joined in dtcRaw and finished on a later call.
                while (carState.obdInput.available() > 0) {
                    char c = (char) carState.obdInput.read();
                    if (c != '>' && c != '\r' && c != '\n') {
                        dtcRaw = dtcRaw + c;
                        continue;
                    }
                    // a complete response line was received
                    if (this.dtcRaw.length() > 4) {
                        try {
                            // Every field below is read at a fixed offset after "41 ": the two PID
                            // hex digits sit at +3 and +4, and data bytes start at +6, +9, +12 and
                            // +15. A line too short for its offsets throws and lands in the catch,
                            // which ends the wait.
                            if (this.dtcRaw.indexOf("41 ") >= 0) {
                                this.awaitingResponse = false;
                                this.noDataCount = 0;
                                if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 3) == '0') {
                                    if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == 'D') {
                                        // Vehicle speed is one hex byte that is then raised by 3
                                        // percent and truncated, e.g. "41 0D 3C" gives 60, 61.8
                                        // and then 61.
                                        this.speed = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue();
                                        double alignedValue = (double) this.speed;
                                        double coefficient = (double) this.speed;
                                        alignedValue += coefficient * 0.03;
                                        this.speed = (int) alignedValue;
                                        if (this.obdLevel > 0) {
                                            ignitionState = "ON";
                                            // The first nonzero speed while the engine is not
                                            // marked running switches the state to running and
                                            // notifies carState once; later nonzero speeds skip
                                            // this block.
                                            if (this.speed > 0 && !engineRunning) {
                                                engineRunning = true;
                                                statusColor = -2147418368;
                                                statusView.setBackgroundColor(-2147418368);
                                                carState.setIgnitionState((byte) 1);
                                            }
                                            if (refresh_display) {
                                                statusView.setText(ignitionState);
                                                speedText.setAlpha(1.0f);
                                                speedText.setText("" + speed);
                                                if (carState.speedGaugeMode != 0) {
                                                    carState.speedGauge.setSpeed(speed);
                                                }
                                                if (animating) {
                                                    // Truncates averageSpeed to two decimals, e.g.
                                                    // 12.345 becomes 1234 and then 12.34.
                                                    averageSpeed = (int) (averageSpeed * 100.0);
                                                    averageSpeed /= 100.0;
                                                    avgConsumptionView.setText("" + averageSpeed);
                                                } else {
                                                    avgConsumptionView.setText("--");
                                                }
                                            }
                                        } else {
                                            speedText.setAlpha(1.0f);
                                            speedText.setText("" + speed);
                                        }
                                        if (this.lastUpdateTime != 0L) {
                                            // Adds elapsed milliseconds times speed divided by 36.
                                            // For example, 1000 ms at 36 gives 1000 units, so
                                            // odometer grows by 10.
                                            lastUpdateMillis += ((System.currentTimeMillis() - this.lastUpdateTime) * ((long) speed)) / 36L;
                                            this.odometer = (int) (lastUpdateMillis / 100L);
                                        } else {
                                            // The first reading after lastUpdateTime is 0 only
                                            // seeds the accumulator from preferences, so the
                                            // unknown interval before it is not counted.
                                            lastUpdateMillis = this.preferences.getLong("lGPSOdo", 0L);
                                        }
                                        this.lastUpdateTime = System.currentTimeMillis();
                                    } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == '1') {
                                        if (obdLevel > 0) {
                                            // Stores the four data bytes of a 0101 reply in order;
                                            // a shorter reply throws before all four are set.
                                            obdStatusBytes[0] = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue();
                                            obdStatusBytes[1] = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 9, dtcRaw.indexOf("41 ") + 11)).intValue();
                                            obdStatusBytes[2] = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 12, dtcRaw.indexOf("41 ") + 14)).intValue();
                                            obdStatusBytes[3] = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 15, dtcRaw.indexOf("41 ") + 17)).intValue();
                                        }
                                    } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == '5') {
                                        if (this.obdLevel > 0) {
                                            this.coolantRaw = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue();
                                            // A raw byte of 0x5A (90) is displayed as 50.
                                            this.coolantRaw -= 40;
                                            this.coolantView.setText("" + this.coolantRaw);
                                        }
                                    } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == 'F') {
                                        fuelView.setText("" + (Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue() - 40));
                                    } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == 'C') {
                                        if (this.obdLevel > 0) {
                                            // Engine speed is (A*256+B)/4, e.g. "41 0C 1A F8"
                                            // gives 6904/4 = 1726. Below 200 a running engine is
                                            // marked stopped; above 300 a stopped one is marked
                                            // running. Values between 200 and 300 keep the current
                                            // state, so the state does not flicker near a
                                            // threshold.
                                            this.eventSeq = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue() << 8;
                                            this.eventSeq |= Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 9, dtcRaw.indexOf("41 ") + 11)).intValue();
                                            this.eventSeq /= 4;
                                            if ((this.eventSeq < 200) && this.engineRunning) {
                                                this.statusColor = Color.BLACK;
                                                statusView.setBackgroundColor(0);
                                                this.engineRunning = false;
                                            } else if ((this.eventSeq > 300) && !this.engineRunning) {
                                                this.ignitionState = "ON";
                                                statusView.setText("ON");
                                                engineRunning = true;
                                                statusColor = -2147418368;
                                                statusView.setBackgroundColor(-2147418368);
                                                carState.setIgnitionState((byte) 1);
                                            }
                                            if (refresh_display) {
                                                rangeView.setText("" + eventSeq);
                                            }
                                        }
                                    }
                                } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 3) == '2' && dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == 'F') {
                                    // Fuel percentage is the byte scaled over 255, e.g. 0x80 gives
                                    // 12800/255 = 50.
                                    fuelLevel = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue();
                                    fuelView.setText("" + fuelLevel * 100 / 255);
                                } else if (dtcRaw.charAt(dtcRaw.indexOf("41 ") + 3) == 'A' && dtcRaw.charAt(dtcRaw.indexOf("41 ") + 4) == '6') {
                                    // Builds a 32-bit big-endian value from four bytes.
                                    // Multiplying by 100 and then 100 again keeps lastUpdateMillis
                                    // / 100 equal to odometer, so later speed integration
                                    // continues from this reading.
                                    odometer = Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 6, dtcRaw.indexOf("41 ") + 8)).intValue() << 24;
                                    odometer |= Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 9, dtcRaw.indexOf("41 ") + 11)).intValue() << 16;
                                    odometer |= Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 12, dtcRaw.indexOf("41 ") + 14)).intValue() << 8;
                                    odometer |= Integer.decode("0x" + dtcRaw.substring(dtcRaw.indexOf("41 ") + 15, dtcRaw.indexOf("41 ") + 17)).intValue();
                                    odometer *= 100;
                                    lastUpdateMillis = odometer;
                                    lastUpdateMillis *= 100L;
                                }
                            } else if (dtcRaw.indexOf("43 ") >= 0) {
                                this.awaitingResponse = false;
                                this.noDataCount = 0;
                                if (this.obdLevel > 0) {
                                    // Passes the index just past "43 ", where the fault data
                                    // starts.
                                    buildFaultText(dtcRaw.indexOf("43 ") + 3);
                                }
                            } else if (dtcRaw.contains("V") && dtcRaw.length() == 5) {
                                // battery voltage reply, e.g. "12.3V"
                                this.awaitingResponse = false;
                                if (this.obdLevel > 0) {
                                    // Decodes a reply of the form "DD.DV" from ASCII digits.
                                    // "12.3V" gives 100 + 20 + 3 = 123 tenths and is displayed as
                                    // 12.3.
                                    float voltage = (float) ((dtcRaw.charAt(0) - 48) * 100) + (dtcRaw.charAt(1) - 48) * 10;
                                    if (dtcRaw.charAt(2) == '.') {
                                        voltage += (float) (dtcRaw.charAt(3) - 48);
                                    }
                                    this.voltageTenths = (int) voltage;
                                    gearView.setText("" + voltage / 10.0F);
                                }
                            } else if (dtcRaw.contains("NO ") || dtcRaw.contains("UNABLE")) {
                                this.awaitingResponse = false;
                                this.noDataCount++;
                                // Counts failures without reacting until the third. "NO DATA" also
                                // sends "ATZ" from the sixth on, and every further failure repeats
                                // it until a "41 " or "43 " reply resets the count.
                                if (this.noDataCount > 2) {
                                    if (this.dtcRaw.contains("NO DATA") && this.noDataCount > 5) {
                                        this.carState.sendCommand("ATZ");
                                    }
                                    if (this.obdLevel > 0) {
                                        if (this.engineRunning) {
                                            this.statusColor = Color.BLACK;
                                            statusView.setBackgroundColor(0);
                                            this.engineRunning = false;
                                        }
                                        // In the ACC state the last readings stay on screen;
                                        // otherwise they are replaced with dashes.
                                        if (!this.ignitionState.equals("ACC")) {
                                            this.ignitionState = "OFF";
                                            statusView.setText("OFF");
                                            coolantView.setText("--");
                                            rangeView.setText("--");
                                            gearView.setText("-");
                                            fuelView.setText("-");
                                        }
                                    }
                                }
                            } else if (!dtcRaw.contains("SEARCH")) {
                                awaitingResponse = false;
                            }
                        } catch (Exception e) {
                            this.awaitingResponse = false;
                            e.toString();
                        }
                    }
                    // Clears the buffer at every terminator, including after dropped short lines
                    // and failed parses, so each line is parsed on its own.
                    this.dtcRaw = "";
                }

                // poll the next PID once the previous request was answered
                if (!(awaitingResponse || pollingPaused)) {
                    if (clearCodesRequested) {
                        clearCodesRequested = false;
                        // Setting 80 makes the increment below leave 81, so the next poll reaches
                        // the "03" branch when carState.obdOptions and obdLevel allow it.
                        pidIndex = 80;
                        carState.sendCommand("04");
                    } else {
                        // Even counts always request speed, so it is sampled every second poll.
                        // Odd counts at 1, 17, 33, 49 and 65 within each 128 request their own
                        // items, 81 may request "03", and every other odd count requests "010C".
                        if ((pidIndex & 1) == 0) {
                            carState.sendCommand("010D");
                        } else if ((pidIndex & 127) == 1) {
                            carState.sendCommand("01A6");
                        } else if ((pidIndex & 127) == 17) {
                            carState.sendCommand("ATRV");
                        } else if ((pidIndex & 127) == 33) {
                            carState.sendCommand("0105");
                        } else if ((pidIndex & 127) == 49) {
                            carState.sendCommand("010F");
                        } else if ((pidIndex & 127) == 65) {
                            carState.sendCommand("0101");
                        } else if ((pidIndex & 127) != 81
                                || (carState.obdOptions & 15) != 2
                                || (carState.obdOptions & 240) != 32
                                || obdLevel <= 1) {
                            carState.sendCommand("010C");
                        } else {
                            carState.sendCommand("03");
                        }
                    }
                    pidIndex++;
                    // Each request sent waits for a reply for up to 8 further calls.
                    responseTimeout = 8;
                    awaitingResponse = true;
                }
            } catch (Exception e) {
                e.toString();
                // Any I/O failure on the adapter stream marks it disconnected, so following calls
                // take the non-OBD path.
                this.carState.obdConnected = false;
            }
            return;
        }
        if (this.animating) {
            // Steps run 0, 100, 200 and 300, and the step after 300 ends the animation. Any other
            // positive value restarts the sequence at 0.
            int step = this.animationStep;
            if (step == 100) {
                this.animationStep = 200;
            } else if (step == 200) {
                this.animationStep = 300;
            } else if (step == 300) {
                this.animating = false;
            } else if (step > 0) {
                this.animationStep = 0;
            } else {
                this.animationStep = 100;
            }
            this.speed = (int) this.averageSpeed;
            if (refresh_display) {
                speedText.setAlpha(1.0f);
                speedText.setText("" + this.speed);
                if (this.carState.speedGaugeMode != 0) {
                    this.carState.speedGauge.setSpeed(this.speed);
                }
            }
            if (this.lastUpdateTime != 0L) {
                // Same integration as the OBD path, using the speed taken from averageSpeed.
                lastUpdateMillis += ((System.currentTimeMillis() - this.lastUpdateTime) * ((long) this.speed)) / 36L;
                this.odometer = (int) (lastUpdateMillis / 100L);
            } else {
                lastUpdateMillis = this.preferences.getLong("lGPSOdo", 0L);
            }
            this.lastUpdateTime = System.currentTimeMillis();
        } else if (refresh_display) {
            // Without OBD data or an animation, the last speed stays visible but dimmed.
            speedText.setAlpha(0.6f);
        }
        if (this.obdLevel > 0) {
            HostActivity mainActivity = this.carState;
            // With an ACC signal: ACC off always gives "OFF" and stops a running engine; ACC on
            // with speed above 5 gives "ON"; ACC on otherwise gives "ACC". A running engine with
            // ACC on is left unchanged.
            if (mainActivity.accSignalEnabled) {
                if (this.engineRunning) {
                    if (!this.accOn) {
                        this.engineRunning = false;
                        this.ignitionState = "OFF";
                        this.statusColor = Color.BLACK;
                        statusView.setBackgroundColor(0);
                    }
                } else if (!this.accOn) {
                    this.ignitionState = "OFF";
                    if (this.statusColor != Color.BLACK) {
                        this.statusColor = Color.BLACK;
                        statusView.setBackgroundColor(0);
                    }
                } else if (this.speed > 5) {
                    this.engineRunning = true;
                    mainActivity.setIgnitionState((byte) 1);
                    this.ignitionState = "ON";
                    this.statusColor = -2147418368;
                    statusView.setBackgroundColor(-2147418368);
                } else {
                    this.ignitionState = "ACC";
                }
            } else if (!this.engineRunning) {
                if (this.speed > 5) {
                    this.engineRunning = true;
                    mainActivity.setIgnitionState((byte) 1);
                    this.ignitionState = "ON";
                    this.statusColor = -2147418368;
                    statusView.setBackgroundColor(-2147418368);
                } else {
                    this.ignitionState = "OFF";
                }
            }
            if (refresh_display) {
                statusView.setText(this.ignitionState);
            }
        }
    }

    /**
     * Restarts the reader so that only one reader thread uses the buffers at a time. Exceptions
     * thrown here are swallowed, so on failure no new thread is started.
     */
    public void startReader() {
        try {
            if (this.readerThread != null) {
                this.readerThread.interrupt();
                // Waits for the old thread to leave its loop before its buffers and stream are
                // replaced.
                this.readerThread.join();
                this.readerThread = null;
            }
            // New buffers with counters reset to 0 mean no bytes from a previous run are kept.
            this.canData = new byte[1024];
            this.rxBuffer = new byte[4096];
            this.expectedFrameSize = 0;
            this.bytesReceived = 0;
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            // Only display modes 2 and 3 open a serial device. In any other mode inputStream stays
            // null, the first available() call throws and the loop ends at once.
            if (this.displayMode == 2) {
                this.inputStream = new FileInputStream("/dev/ttyS0");
            } else if (this.displayMode == 3) {
                this.inputStream = new FileInputStream("/dev/ttyS3");
            }
            this.readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readerRunning = true;
                    while (!readerThread.isInterrupted()) {
                        try {
                            if (inputStream.available() > 0) {
                                // When rxBuffer is full, writing restarts at 0 and reads up to
                                // expectedFrameSize - 1 bytes; with expectedFrameSize 1 or less, a
                                // full buffer is not read at all.
                                if (bytesReceived == 4096) {
                                    int readEnd = expectedFrameSize;
                                    if (readEnd > 1) {
                                        bytesReceived = 0;
                                        bytesReceived += inputStream.read(rxBuffer, bytesReceived, readEnd - 1);
                                    }
                                } else if (expectedFrameSize > bytesReceived) {
                                    // Reads no further than one byte short of expectedFrameSize.
                                    // For example, with expectedFrameSize 20 and 5 bytes already
                                    // held, up to 14 more are read.
                                    bytesReceived += inputStream.read(rxBuffer, bytesReceived, (expectedFrameSize - bytesReceived) - 1);
                                } else {
                                    // With no frame size pending, fills whatever room is left in
                                    // the 4096-byte buffer.
                                    bytesReceived += inputStream.read(rxBuffer, bytesReceived, 4096 - bytesReceived);
                                }
                            }
                        } catch (Exception e) {
                            // A read failure on the main stream ends the thread and sets
                            // readerRunning to false.
                            break;
                        }
                        if (auxReader.active) {
                            try {
                                if (auxReader.input != null) {
                                    int available = auxReader.input.available();
                                    if (available > 0) {
                                        // auxReader's buffer holds 1000 bytes. When it is full,
                                        // writing restarts at 0; when a read would overflow, only
                                        // the remaining room is read. For example, at length 900
                                        // with 150 available, 100 bytes are read and the length
                                        // reaches 1000.
                                        if (auxReader.length == 1000) {
                                            auxReader.length = 0;
                                            auxReader.length += auxReader.input.read(auxReader.buffer, auxReader.length, available);
                                        } else if (auxReader.length + available > 1000) {
                                            auxReader.length += auxReader.input.read(auxReader.buffer, auxReader.length, 1000 - auxReader.length);
                                        } else {
                                            auxReader.length += auxReader.input.read(auxReader.buffer, auxReader.length, available);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Failures on the auxiliary input are ignored and the loop keeps
                                // running.
                                e.toString();
                            }
                        }
                    }
                    readerRunning = false;
                }
            });
            // Runs the reader at Thread.MAX_PRIORITY.
            this.readerThread.setPriority(10);
            this.readerThread.start();
        } catch (Exception e) {
            e.toString();
        }
    }
}
