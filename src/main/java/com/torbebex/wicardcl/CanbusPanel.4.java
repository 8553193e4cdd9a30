package com.torbebex.wicardcl;
import android.graphics.Color;
import android.widget.TextView;

import java.io.FileInputStream;

public class CanbusPanel {
    public TextView speedText;
    public TextView averageLabel;
    public TextView consumptionLabel;
    public TextView coolantTempView;
    public TextView infoLabel;
    AppState appState;
    SerialConnection connection;

    Thread canThread;
    FileInputStream canStream;
    byte[] canBuffer;
    byte[] canFrameBuffer;
    int channelMode = 0; // 2 = /dev/ttyS0, 3 = /dev/ttyS3
    boolean multiChannel = false;

    public int statusCode = 0;
    int prevSpeed = 0;
    public int coolantTemp = -40;
    public int speed = 0;
    public double averageSpeed = 0.0;

    public byte[][] frameData = new byte[50][10];
    int frameIndex = 0;
    int[] repeatCounter = new int[4];
    public boolean enabled = false;

    int okColor = Color.GREEN;

    // canFrameBuffer is a ring buffer: canFrameLen1 is the write position, canFrameId the read position
    int canFrameId = 0;
    int canFrameLen1 = 0;
    boolean readerRunning = false;

    /**
     * Resets both ring positions and stops any earlier reader and stream first, so a reopen never
     * leaves two threads filling the same buffer.
     */
    public void open() {
        try {
            canBuffer = new byte[1024];
            canFrameBuffer = new byte[4096];
            canFrameId = 0;
            canFrameLen1 = 0;
            if (canThread != null) {
                canThread.interrupt();
                canThread = null;
            }
            if (canStream != null) {
                canStream.close();
                canStream = null;
            }

            if (channelMode == 2) {
                canStream = new FileInputStream("/dev/ttyS0");
            } else if (channelMode == 3) {
                canStream = new FileInputStream("/dev/ttyS3");
            }

            canThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readerRunning = true;
                    while (!canThread.isInterrupted()) {
                        try {
                            if (canStream.available() > 0) {
                                // Write position at the end: wrap to 0 and fill only up to one
                                // byte before the read position, so write never lands on read.
                                // With canFrameId at 1 or 0 nothing is read and the writer stays
                                // at 4096.
                                if (canFrameLen1 == 4096) {
                                    int limit = canFrameId;
                                    if (limit > 1) {
                                        limit--;
                                        canFrameLen1 = 0;
                                        canFrameLen1 = canStream.read(canFrameBuffer, 0, limit);
                                    }
                                } else if (canFrameId > canFrameLen1) {
                                    canFrameLen1 += canStream.read(canFrameBuffer, canFrameLen1, canFrameId - canFrameLen1 - 1);
                                } else {
                                    canFrameLen1 += canStream.read(canFrameBuffer, canFrameLen1, 4096 - canFrameLen1);
                                }
                            }
                        } catch (Exception ex) {
                            break;
                        }
                        // Runs on every pass, whether or not bytes arrived.
                        connection.readAvailable();
                    }
                    readerRunning = false;
                }
            });

            // 10 is Thread.MAX_PRIORITY.
            canThread.setPriority(10);
            canThread.start();
        } catch (Exception e) {
            log("siherr:" + e.toString());
        }
    }

    public void close() {
        try {
            if (canThread != null) {
                canThread.interrupt();
                canThread = null;
            }
            if (canStream != null) {
                canStream.close();
                canStream = null;
            }
        } catch (Exception e) {
            log("siserr:" + e.toString());
        }
    }

    /**
     * Runs only when frame 35 is marked with 9, and clears that mark (and frame 36's) at the end
     * so each frame is remapped once.
     */
    void decodeFrame() {
        try {
            if (this.frameData[35][0] == 9) {
                // Snapshot of the original per-channel bytes, taken before any slot is
                // overwritten, so a channel mapped into several slots still reads its unmodified
                // source.
                byte[][] canRelayData = new byte[4][3];
                byte originalRelayMask = this.frameData[36][6];
                boolean hasSecondaryFrame = this.frameData[36][0] == 9;

                for (int channelIndex = 0; channelIndex < 4; channelIndex++) {
                    canRelayData[channelIndex][0] = this.frameData[35][channelIndex + 1];
                    canRelayData[channelIndex][1] = this.frameData[35][channelIndex + 5];
                    if (hasSecondaryFrame) {
                        canRelayData[channelIndex][2] = this.frameData[36][channelIndex + 1];
                    }
                }

                // channelMask holds one 2-bit source index per slot, at bits 0-1, 4-5, 8-9 and
                // 12-13. A slot is skipped when its field equals its own index (0, 1, 2, 3).
                int currentChannel = this.appState.channelMask & 3;
                if (currentChannel != 0) {
                    this.frameData[35][1] = canRelayData[currentChannel][0];
                    this.frameData[35][5] = canRelayData[currentChannel][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][1] = canRelayData[currentChannel][2];
                        int i = this.frameData[36][6];
                        // For slot 0, clear bit 2 of byte 6, then copy in the source channel's
                        // original bit (source + 2); slots 1-3 do the same with bits 3, 4 and 5.
                        this.frameData[36][6] = (byte) (i & 251);
                        this.frameData[36][6] = (byte) (((originalRelayMask >> (currentChannel + 2)) & 1) << 2 | this.frameData[36][6]);
                    }
                }
                int currentChannel2 = this.appState.channelMask & 48;
                if (currentChannel2 != 16) {
                    int channelIndex2 = currentChannel2 >> 4;
                    this.frameData[35][2] = canRelayData[channelIndex2][0];
                    this.frameData[35][6] = canRelayData[channelIndex2][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][2] = canRelayData[channelIndex2][2];
                        byte[] bArr = this.frameData[36];
                        bArr[6] = (byte) (bArr[6] & 247);
                        byte[] bArr2 = this.frameData[36];
                        bArr2[6] = (byte) ((((originalRelayMask >> (channelIndex2 + 2)) & 1) << 3) | bArr2[6]);
                    }
                }
                int i2 = this.appState.channelMask & 768;
                if (i2 != 512) {
                    int channelIndex3 = i2 >> 8;
                    this.frameData[35][3] = canRelayData[channelIndex3][0];
                    this.frameData[35][7] = canRelayData[channelIndex3][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][3] = canRelayData[channelIndex3][2];
                        byte[] bArr3 = this.frameData[36];
                        bArr3[6] = (byte) (bArr3[6] & 239);
                        byte[] bArr4 = this.frameData[36];
                        bArr4[6] = (byte) ((((originalRelayMask >> (channelIndex3 + 2)) & 1) << 4) | bArr4[6]);
                    }
                }
                int i3 = this.appState.channelMask & 12288;
                if (i3 != 12288) {
                    int channelIndex4 = i3 >> 12;
                    this.frameData[35][4] = canRelayData[channelIndex4][0];
                    this.frameData[35][8] = canRelayData[channelIndex4][1];
                    if (hasSecondaryFrame) {
                        this.frameData[36][4] = canRelayData[channelIndex4][2];
                        byte[] bArr5 = this.frameData[36];
                        bArr5[6] = (byte) (bArr5[6] & 223);
                        byte[] bArr6 = this.frameData[36];
                        bArr6[6] = (byte) ((((originalRelayMask >> (channelIndex4 + 2)) & 1) << 5) | bArr6[6]);
                    }
                }
                this.frameData[35][0] = 0;
                this.frameData[36][0] = 0;
            }
        } catch (Exception e) {
            log("tr:" + e.toString());
        }
    }

    public void updateDisplay() {
        if (this.frameData[15][0] == 9) {
            // Offset 80, half-degree steps: raw 160 gives 40, raw 0 gives -40, the initial value.
            this.coolantTemp = ((this.frameData[15][1] & 255) - 80) / 2;
            this.frameData[15][0] = 8;
        }

        int rawSpeed = this.frameData[40][6] & 255;
        // Adds 3% and truncates: raw 100 shows 103.
        this.speed = (int) (rawSpeed + rawSpeed * 0.03d);

        // frameData[40][0] acts as a countdown. At 7 or more the speed stands. Below 7, speeds
        // under 20 read 0 without counting down, and below 4 every speed reads 0.
        if (this.frameData[40][0] >= 7) {
            byte[] bArr = this.frameData[40];
            bArr[0] = (byte) (bArr[0] - 1);
        } else if (this.speed < 20) {
            this.speed = 0;
        } else {
            if (this.frameData[40][0] < 4) {
                this.speed = 0;
            }
            byte[] bArr2 = this.frameData[40];
            bArr2[0] = (byte) (bArr2[0] - 1);
        }

        this.speedText.setText(this.speed + "");

        // The average is cut, not rounded, to two decimals (57.468 becomes 57.46), and shows only
        // when within 7 of the current speed.
        if (Math.abs(this.speed - this.averageSpeed) < 7.0d) {
            this.averageSpeed *= 100.0d;
            this.averageSpeed = (int) this.averageSpeed;
            this.averageSpeed /= 100.0d;
            this.averageLabel.setText(this.averageSpeed + "");
        } else {
            this.averageLabel.setText("--");
        }

        if (this.appState.displayMode == 1 || this.appState.displayMode >= 3) {
            this.appState.speedGauge.setSpeed(this.speed);
        }
    }
}
