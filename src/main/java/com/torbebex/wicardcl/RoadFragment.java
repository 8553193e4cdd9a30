/*
 * Displays vehicle trip data on a screen with five tabs (info, detail, history, camera, record).
 * It also runs a device camera preview, records frames as back-to-back JPEGs and plays them back,
 * and polls a network camera over HTTP. The active tab is kept in two nibbles of
 * mainState.mainMode: the show…Tab methods write it, onViewCreated restores it, and refreshValues
 * reads it to choose between filling the info fields, decoding the live log buffer and loading a
 * history record. parseFrame decodes the same type-tagged records for the live buffer and for
 * 1024-byte history records that loadHistoryChunk reads backwards from the log file. Camera work
 * goes through mainState's shared camera handles, which resetTabs closes whenever a different tab
 * is shown. The network camera shares its parse-state fields between a worker thread and a
 * main-thread poll.
 */
package com.torbebex.wicardcl;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RoadFragment extends Fragment
{

    /**
     * Shared with the network-camera worker threads. While the HTTP header is read, it tracks
     * progress through the CR LF CR LF terminator (0 to 3). Once inBody is set, it counts the body
     * bytes stored in ipFrameBuffer, and the poll runnable then uses that count as the decode
     * length.
     */
    int parseState=0;
    /**
     * Body length taken from the Content-Length header of the latest network-camera response; the
     * worker stops reading the body when parseState reaches it.
     */
    int contentLength=0;
    /**
     * Set once the header's blank line has been seen, so the worker then reads raw body bytes
     * instead of header characters; set back to false after a frame of acceptable size has been
     * read.
     */
    boolean inBody=false;
    /**
     * Set by the worker when a frame of more than 1000 and less than 140000 bytes has been read;
     * the main-thread poll clears it, decodes the frame and starts the next request.
     */
    boolean frameReady=false;
    /**
     * Collects the raw header characters of the current response so the Content-Length value can
     * be found in them; the poll empties it after each frame.
     */
    String headerText="";
    /**
     * Host and optional path prefix for the network camera, copied from the add-camera dialog
     * before the first request thread starts and reused by every later request.
     */
    String ipAddress="";
    String secureCode="";
    /**
     * Byte distance from the end of the log file to the end of the history record on screen. 0
     * shows the newest 1024-byte record, and each step to an older record adds 1024.
     */
    int playbackOffset=0;
    /**
     * Flips on every detail-tab refresh, so the detail values are rewritten only on every second
     * call.
     */
    boolean refreshToggle=false;
    /**
     * Becomes true only at the end of onViewCreated; refreshValues does nothing before that,
     * because the views it writes are looked up there.
     */
    boolean viewReady=false;
    /**
     * Set once loadHistoryChunk has shown a record, so the history tab reads the file and wires
     * its arrow buttons only once per fragment.
     */
    boolean historyLoaded=false;
    /**
     * While true, the capture runnable keeps re-posting itself. resetTabs and the record toggle
     * clear it. The snapshot button does nothing while it is set.
     */
    boolean recording=false;

    /**
     * Preview size in pixels. It is used for the layout size of the texture and playback views and
     * for the camera2 buffer size.
     */
    int previewWidth=640;
    int previewHeight=480;

    /**
     * View fields bound in onViewCreated. They stay null until then, which is why refreshValues
     * waits for viewReady.
     */
    public Button tripResetButton,detailTabButton,infoTabButton,historyTabButton,cameraTabButton,recordTabButton;
    public TextView speedText,avgSpeedText,speedValueText,avgSpeedValueText,fuelValueText,fuelAvgValueText,tripText,timeText;
    ImageButton historyUpButton,historyDownButton;
    TextView historyDateText,detailDateText;
    ImageButton recordToggleButton,captureButton,addCameraButton;
    FrameLayout infoLayout;
    LinearLayout detailLayout,historyLayout,cameraLayout,recordLayout;
    ImageView lockButton,recordImageView,addCameraImageView;
    /**
     * Indexed by the number in the det_val_ resource names. Entries 0 to 25 hold decoded record
     * fields, and 26 to 119 hold the alert rows that parseFrame fills in order.
     */
    TextView[] detailValueViews;
    View rootView;
    /**
     * Open output for the current .mjpg recording or single .jpg snapshot; Bitmap.compress writes
     * each JPEG straight into it.
     */
    FileOutputStream recordStream;
    TextureView textureView;

    FileInputStream playbackStream;
    /**
     * Holds the body of the latest network-camera response. It is allocated at 140000 bytes when
     * the header ends and dropped by the poll after decoding.
     */
    byte[] ipFrameBuffer;

    /**
     * playbackReady is true when a stream recording (not a single .jpg) is open for playback;
     * playbackRunning is true while the timed playback loop should keep advancing.
     */
    boolean playbackReady=false;
    boolean playbackRunning=false;
    /**
     * Guards the one-time display of the stored fuel reference values on the detail tab.
     */
    boolean referenceLoaded=false;
    /**
     * Shared application state: mode flags, settings, preferences, the data logger, the activity
     * and the camera handles. Every view and camera method here reads it.
     */
    AppState mainState;
    /**
     * captureHandler and playbackHandler are created inside click listeners on the main thread, so
     * their tasks touch views there. backgroundHandler is recreated on each camera2 open.
     */
    Handler captureHandler,playbackHandler,backgroundHandler;
    CameraManager cameraManager;
    /**
     * Self-reposting tasks: recording frames every 200 ms, playback frames every 150 ms and the
     * network-camera poll every 100 ms.
     */
    Runnable captureRunnable,playbackRunnable,ipPollRunnable;
    /**
     * Current network-camera worker. Its loop reads this field to check for interruption, and the
     * poll replaces it after each frame.
     */
    Thread ipThread;
    CameraDevice.StateCallback cameraStateCallback;
    CameraCharacteristics cameraCharacteristics;
    Size previewSize;
    HandlerThread backgroundThread;

    /**
     * Keeps the shared state passed in by the host. Nearly every method dereferences mainState, so
     * it has to be set before the view is created.
     */
    public RoadFragment(AppState mste)
    {
        mainState=mste;
    }

    /**
     * Writes a millisecond time into detail view index as a yyyy/MM/dd date, a dash and HH:mm:ss.
     * When index is 0, the history header also gets the same text with the abbreviated weekday in
     * front.
     */
    private void updateDateText(long time, int index)
    {
        Date date = new Date(time);
        SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
        // With mainState.hijriCalendar set, the year and day-of-year numbers go to
        // LicenseUtil.formatLocation. Characters 0–3, 5–6 and 8–9 of its result are parsed and
        // reprinted with pattern #, which drops leading zeros, so 07 in the month position prints
        // as 7.
        if (mainState.hijriCalendar)
        {
            try
            {
                SimpleDateFormat y = new SimpleDateFormat("yyyy");
                SimpleDateFormat n = new SimpleDateFormat("D");
                int yr = Integer.parseInt(y.format(date));
                int dy = Integer.parseInt(n.format(date));
                String hijri = LicenseUtil.formatLocation(yr, dy);
                DecimalFormat f = new DecimalFormat("#");
                detailValueViews[index].setText(f.format(Integer.parseInt(hijri.substring(0, 4))) + "/" + f.format(Integer.parseInt(hijri.substring(5, 7))) + "/" + f.format(Integer.parseInt(hijri.substring(8, 10))) + "-" + d.format(date));
            }
            catch (Exception ex)
            {
                // A parse or substring failure is only logged and leaves the view's earlier text
                // in place.
                logDebug("calerr"+ex.toString());
            }
        }
        else
        {
            SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
            detailValueViews[index].setText(f.format(date) + "-" + d.format(date));
        }
        if(index==0)
        {
            SimpleDateFormat f = new SimpleDateFormat("E");
            historyDateText.setText(f.format(date)+" "+detailValueViews[index].getText());
        }
    }

    /**
     * Fills a detail view with a tappable map link when both coordinates are non-zero. Each long
     * carries raw double bits, decoded with Double.longBitsToDouble, and the second argument is
     * placed first in the query. A zero in either leaves the view unchanged.
     */
    private void setLocationText(long longlat, long latlat, int index)
    {
        if(longlat!=0&&latlat!=0)
        {
            detailValueViews[index].setText(Html.fromHtml("<a href=\"http://maps.google.com/maps?q=loc:" + Double.longBitsToDouble(latlat) + "," + Double.longBitsToDouble(longlat) + "\">LOCATION</a>"));
            detailValueViews[index].setClickable(true);
            // LinkMovementMethod is what makes the anchor in the HTML text respond to taps.
            detailValueViews[index].setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Formats a pressure byte and a temperature byte into one detail view. A zero in either byte,
     * or 255 for pressure, counts as no reading and leaves the view as it was.
     */
    private void setPressureText(byte pr,byte pt,int index)
    {
        double pressure;
        if(pr!=0&&pt!=0&&pr!=(byte)255) {
            // The unsigned byte is scaled by 1.378, offset by 100, divided by 100 and truncated to
            // one decimal. For example, 100 gives 237.8, then 2.378, then 23.78 truncated to 23,
            // so the view shows 2.3 bar.
            pressure = (double)(pr & 0xFF);
            pressure *= 1.378;
            pressure += 100;
            pressure /= 100;
            pressure *= 10;
            pressure = (int)pressure;
            pressure /= 10;
            String result = pressure + " bar";
            // The psi figure is truncated: 2.3 × 14.5038 = 33.36, shown as 33 psi. The temperature
            // is the unsigned byte minus 40, so 60 shows 20 ˚C.
            result = result + " (" + (int)(pressure * 14.5038) + " psi)";
            result = result + " " + ((pt & 0xFF) - 40) + " ˚C";
            detailValueViews[index].setText(result);
        }
    }

    /**
     * Shows one temperature byte as its unsigned value minus 40; for example, 90 gives 50 ˚C. The
     * values 0 and 255 are treated as empty and skipped.
     */
    private void setTemperatureText(byte bt,int index)
    {
        int temperature;
        if(bt!=0&&bt!=(byte)255)
        {
            temperature = (bt & 0xFF) - 40;
            detailValueViews[index].setText(temperature + " ˚C");
        }
    }

    /**
     * Switches the pre-API-23 camera to index nCamID using two delayed main-thread tasks: the
     * camera is opened after 1 s and bound to the texture view after 6 s. The old camera is
     * stopped and released at once, and the loading view stays visible, with mainState.scanning
     * set, until the preview task runs.
     */
    public void switchCamera(final int nCamID)
    {
        try
        {
            logDebug("0000");
            mainState.scanning = true;
            mainState.loadingView.setVisibility(View.VISIBLE);
            // Posted first but runs last: the 6000 ms delay leaves time for the 1000 ms open task
            // below to assign cameraHandle. If that open failed, the calls here throw on the
            // missing handle and the exception is only logged.
            Handler handler = new Handler();
            Runnable runnable = new Runnable()
            {
                public void run()
                {
                    logDebug("prw");
                    mainState.scanning=false;
                    mainState.loadingView.setVisibility(View.GONE);
                    try
                    {
                        logDebug("1");
                        mainState.cameraHandle.setPreviewTexture(textureView.getSurfaceTexture());
                        logDebug("2");
                        mainState.cameraHandle.startPreview();
                        logDebug("3");
                        textureView.setRotation((float)(0));
                        logDebug("4");
                    }
                    catch (Exception ex)
                    {
                        logDebug("prerr:" + ex.toString());
                    }
                }
            };
            handler.postDelayed(runnable, 6000);
            // The previous handle is released immediately, while both tasks are still pending, so
            // the device is free when the delayed Camera.open runs.
            if (mainState.cameraHandle != null)
            {
                mainState.cameraHandle.stopPreview();
                mainState.cameraHandle.release();
                mainState.cameraHandle = null;
            }
            handler = new Handler();
            runnable = new Runnable()
            {
                public void run()
                {
                    try
                    {
                        logDebug("h2");
                        // Stores the handle that the preview task, resetTabs and the add-camera
                        // dialog later stop and release.
                        mainState.cameraHandle = Camera.open(nCamID);
                    }
                    catch (Exception ex)
                    {
                        logDebug("prerr:" + ex.toString());
                    }
                }
            };
            handler.postDelayed(runnable, 1000);
        }
        catch (Exception ex)
        {
            logDebug("err cam:" + ex.toString());
        }
    }

    /**
     * Opens a camera2 device and streams it to the texture view. It does nothing below API 23 or
     * unless dataLogger.activeMode is above 1. Each call starts a new background HandlerThread for
     * session callbacks and the repeating request.
     */
    public void openCamera(final String cameraId)
    {
        logDebug("ch:"+cameraId);
        if (mainState.dataLogger.activeMode >1
                && Build.VERSION.SDK_INT>=23)
        {
            try
            {
                cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                final StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The buffer size comes from the preview fields rather than from the stream
                // configuration map.
                previewSize = new Size(previewWidth, previewHeight);
                backgroundThread = new HandlerThread("CameraBackground");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());
                // onOpened publishes the device in mainState.cameraDevice, so tab changes and
                // camera switches can close it, and then builds the preview session.
                cameraStateCallback = new CameraDevice.StateCallback()
                {
                    @Override
                    public void onOpened(@NonNull final CameraDevice cameraDevice)
                    {
                        logDebug("open ");
                        try
                        {
                            String res = "";
                            mainState.cameraDevice = cameraDevice;
                            SurfaceTexture texture = textureView.getSurfaceTexture();
                            // Sizing the texture's buffer before wrapping it in a Surface sets the
                            // frame size the camera delivers to that surface.
                            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                            Surface surface;

                            // The record template is used for the preview request. Its only target
                            // is the texture surface, which is also the single surface passed to
                            // the session.
                            final CaptureRequest.Builder requestBuilder =
                                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                            res = res + " done: ";
                            List<Surface> surfaces = new ArrayList<>();
                            // Preview surface on the texture view
                            surface = new Surface(texture);
                            surfaces.add(surface);
                            requestBuilder.addTarget(surface);
                            // Session setup is asynchronous, so the repeating request can only be
                            // started in onConfigured, after the auto control mode has been set on
                            // the builder.
                            cameraDevice.createCaptureSession(surfaces,
                                    new CameraCaptureSession.StateCallback()
                                    {
                                        @Override
                                        public void onConfigured(@NonNull final CameraCaptureSession session)
                                        {
                                            try
                                            {
                                                int controlMode = CaptureRequest.CONTROL_MODE_AUTO;
                                                requestBuilder.set(CaptureRequest.CONTROL_MODE, controlMode);
                                                logDebug("confok ");
                                                HandlerThread handlerThread = new HandlerThread("CameraPreview");
                                                handlerThread.start();
                                                // A null capture callback means no per-frame results
                                                // are reported; frames still flow to the texture.
                                                session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                                            }
                                            catch (Exception ex)
                                            {
                                                logDebug("err3 " + ex.toString());
                                            }
                                        }

                                        @Override
                                        public void onConfigureFailed(@NonNull CameraCaptureSession session)
                                        {
                                            logDebug("conf err2 ");
                                        }
                                    }, backgroundHandler);

                            logDebug("O:" + res);
                        }
                        catch (Exception ex)
                        {
                            logDebug("err2 "+ex.toString());
                        }
                        // Rotation is (display rotation − 2) × 90 degrees. Surface.ROTATION_0
                        // gives −180, ROTATION_90 gives −90 and ROTATION_270 gives 90.
                        if(textureView!=null && previewSize!=null)
                        {
                            int rt = mainState.activity.getWindowManager().getDefaultDisplay().getRotation() - 2;
                            textureView.setRotation((float) (rt * 90));
                        }
                    }

                    @Override
                    public void onError(@NonNull CameraDevice device, int i) {

                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                        // On disconnect the device is closed here, but mainState.cameraDevice
                        // still holds the reference.
                        cameraDevice.close();
                        logDebug("closed ");

                    }
                };

                if (ContextCompat.checkSelfPermission(mainState.activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Ask for the camera permission; the camera is opened anyway
                    ActivityCompat.requestPermissions(mainState.activity,new String[]{ Manifest.permission.CAMERA}, 0);
                }
                // With a null handler, the state callbacks run on the calling thread's looper; the
                // callers here are click listeners and tab setup.
                cameraManager.openCamera(cameraId,cameraStateCallback, null);
            }
            catch (Exception ex)
            {
                logDebug("err cam"+ex.toString());
            }
        }
    }

    /**
     * Every diagnostic in this class goes through LicenseUtil.logMessage. Most failures are caught
     * and only logged, so this log is their only trace.
     */
    public void logDebug(String message)
    {
        LicenseUtil.logMessage(message);
    }

    // Each record starts with a type byte followed by its payload; a zero type byte ends the buffer
    public void parseFrame(byte[] buf)
    {
        // Decodes type-tagged records into detailValueViews. Most types use the type byte minus 1
        // as the view index (type 1 goes to view 0, type 12 to view 11). Multi-byte values are
        // little-endian. Unknown type bytes are passed over one at a time. It is used both for the
        // live mainState.logBuffer and for 1024-byte history records.
        byte k = 0;
        long dataL=0;

        // Alert records take slots from 26 upward, one per record, in the order they appear in the
        // buffer.
        int dID=26;
        for(int i=0;i< buf.length;++i)
        {
            if(buf[i]==(byte)0)
                break;
            // Types 1 and 26 carry an 8-byte millisecond time. After the eight pre-increments, i
            // sits on the time's last byte, so buf[i-8] is the type byte again, giving view 0 or
            // 25.
            if(buf[i]==1||buf[i]==26)
            {
                dataL= (long)(buf[++i] & 0xff) |
                        (long)(buf[++i] & 0xff) << 8 |
                        (long)(buf[++i] & 0xff) << 16 |
                        (long)(buf[++i] & 0xff) << 24|
                        (long)(buf[++i] & 0xff) << 32|
                        (long)(buf[++i] & 0xff) << 40|
                        (long)(buf[++i] & 0xff) << 48|
                        (long)(buf[++i] & 0xff) << 56;
                updateDateText(dataL,((byte)(buf[i-8]))-1);
            }
            else if(buf[i]==2||buf[i]==25)
            {
                // Types 2 and 25 carry two 8-byte values, 16 bytes in all, so buf[i-16] recovers
                // the type byte; the target views are 1 and 24.
                long longlat,latlat;
                longlat= (long)(buf[++i] & 0xff) |
                        (long)(buf[++i] & 0xff) << 8 |
                        (long)(buf[++i] & 0xff) << 16 |
                        (long)(buf[++i] & 0xff) << 24|
                        (long)(buf[++i] & 0xff) << 32|
                        (long)(buf[++i] & 0xff) << 40|
                        (long)(buf[++i] & 0xff) << 48|
                        (long)(buf[++i] & 0xff) << 56;
                latlat= (long)(buf[++i] & 0xff) |
                        (long)(buf[++i] & 0xff) << 8 |
                        (long)(buf[++i] & 0xff) << 16 |
                        (long)(buf[++i] & 0xff) << 24|
                        (long)(buf[++i] & 0xff) << 32|
                        (long)(buf[++i] & 0xff) << 40|
                        (long)(buf[++i] & 0xff) << 48|
                        (long)(buf[++i] & 0xff) << 56;
                setLocationText(longlat,latlat,((byte)(buf[i-16]))-1);
            }
            else if(buf[i]>=4&&buf[i]<=11)
            {
                // Types 4 to 11 carry a pressure byte and then a temperature byte, shown in views
                // 3 to 10. After the two increments, buf[i-2] is the type byte.
                byte bt = buf[++i];
                byte tp = buf[++i];
                k = (byte) (((byte)buf[i-2])-1);
                setPressureText(bt,tp,k);

            }
            else if(buf[i]==13||(buf[i]==12))
            {
                // Types 12 and 13 carry one temperature byte for views 11 and 12. The byte is read
                // at i+1 before i is stepped past it.
                setTemperatureText(buf[i+1],((byte)buf[i])-1);
                ++i;
            }
            else if(buf[i]==3)
            {
                // Type 3 carries one byte, shown in view 2 as that value times 500; for example, 4
                // shows 2000 mS. A 0 leaves the view unchanged.
                ++i;
                if (buf[i] != 0) {
                    detailValueViews[2].setText((buf[i]*500) + " mS");
                }
            }
            else if(buf[i]==14)
            {
                // Type 14 has 12 payload bytes: an 8-byte time, two volume bytes and two
                // consumption bytes. The volume is read by absolute offset before i moves, with
                // buf[i+10] before the dot and buf[i+9] after it, so 12 and 5 show 12.5 Lit.
                detailValueViews[13].setText(buf[(i+10)]+"."+buf[(i+9)]+" Lit");
                dataL= (long)(buf[++i] & 0xff)
                        | (long)(buf[++i] & 0xff) << 8 |
                        (long)(buf[++i] & 0xff) << 16|
                        (long)(buf[++i] & 0xff) << 24|
                        (long)(buf[++i] & 0xff) << 32|
                        (long)(buf[++i] & 0xff) << 40|
                        (long)(buf[++i] & 0xff) << 48|
                        (long)(buf[++i] & 0xff) << 56;
                detailDateText.setText(formatDateTime(dataL));
                // i now sits on the time's last byte, so i+3 and i+4 are the 11th and 12th payload
                // bytes. i+=4 leaves i on the last byte, and the loop's ++i reaches the next type
                // byte.
                detailValueViews[14].setText(buf[(i+4)]+"."+buf[(i+3)]+" Lit/100Km");
                i+=4;
            }
            else if(buf[i]==16)
            {
                // Type 16 has 15 payload bytes, all read by absolute offset: two speeds, two
                // accelerations scaled by tenths, two 16-bit durations and their sum, a 24-bit
                // trip distance and a 32-bit total. Both distances are divided by 1000, so trip
                // bytes 0x10 0x27 0x00 give 10000, shown as 10.0 Km.
                detailValueViews[15].setText((buf[i+1]&0xff)+" Km/h");
                detailValueViews[16].setText(((buf[i+2]&0xff)/10.0f)+" Kmph/s");
                detailValueViews[17].setText((buf[i+3]&0xff)+" Km/h");
                detailValueViews[18].setText(((buf[i+4]&0xff)/10.0f)+" Kmph/s");

                int runTime= (buf[i+5] &0xff) |
                    (buf[i+6] & 0xff)<< 8;
                detailValueViews[19].setText(LicenseUtil.formatDuration(runTime));
                int runTimeSlow= (buf[i+7] &0xff) |
                    (buf[i+8] & 0xff)<< 8;
                detailValueViews[20].setText(LicenseUtil.formatDuration(runTimeSlow));
                detailValueViews[21].setText(LicenseUtil.formatDuration(runTime+runTimeSlow));
                int tripDistance= (buf[i+9] &0xff) |
                        (buf[i+10] & 0xff)<< 8|
                        (buf[i+11] & 0xff)<< 16;
                detailValueViews[22].setText((tripDistance/1000.0)+" Km");
                int totalDistance=(buf[i+12] &0xff) |
                        (buf[i+13] & 0xff)<< 8|
                        (buf[i+14] & 0xff)<< 16|(buf[i+15] & 0xff)<< 24;
                detailValueViews[23].setText((totalDistance/1000.0)+" Km");
                // Skips the 15 payload bytes so the loop increment lands on the next type byte.
                i+=15;
            }
            else if(buf[i]==30||buf[i]==31)
            {
                // Types 30 and 31 are alerts: an 8-byte time at i+1, then a code byte at i+9. The
                // time goes into view dID, and the code's label goes into det_txt_<dID>, red for
                // type 30 and green for 31. The det_<dID> row is then made visible.
                dataL= (long)(buf[i+1] & 0xff) |
                        (long)(buf[i+2] & 0xff) << 8 |
                        (long)(buf[i+3] & 0xff) << 16 |
                        (long)(buf[i+4] & 0xff) << 24|
                        (long)(buf[i+5] & 0xff) << 32|
                        (long)(buf[i+6] & 0xff) << 40|
                        (long)(buf[i+7] & 0xff) << 48|
                        (long)(buf[i+8] & 0xff) << 56;
                updateDateText(dataL,dID);
                TextView tw = (TextView)rootView.findViewById(rootView.getResources().getIdentifier("det_txt_" + dID, "id", mainState.activity.getPackageName()));
                tw.setTextColor((buf[i]==30)?0xffff0000:0xff00ff00);
                if(buf[i+9]==0)
                    tw.setText("Service");
                else if(buf[i+9]==1)
                    tw.setText("Speed");
                else if(buf[i + 9] == 2)
                    tw.setText("Hand break");
                else if(buf[i+9]==4)
                    tw.setText("ECU");
                else if(buf[i+9]==5)
                    tw.setText("Start");
                else if(buf[i+9]==6)
                    tw.setText("Engine overheat");
                else if(buf[i+9]==7)
                    tw.setText("OBD error");
                else if(buf[i + 9] == 8)
                    tw.setText("CVT warning");
                else if(buf[i+9]==9)
                    tw.setText("CVT clutch overheat");
                else if(buf[i+9]==10)
                    tw.setText("CVT overheat");
                else if(buf[i+9]==11)
                    tw.setText("Fuel cut off");
                else if(buf[i+9]==12)
                    tw.setText("PEPS");
                else if(buf[i+9]==13)
                    tw.setText("Steer lock");
                else if(buf[i+9]==14)
                    tw.setText("Remote not detected");
                else if(buf[i+9]==15)
                    tw.setText("Remote battery");
                else if(buf[i+9]==16)
                    tw.setText("Crash");
                else if(buf[i+9]==17)
                    tw.setText("Airbag");
                else if(buf[i+9]==18)
                    tw.setText("Passenger airbag");
                else if(buf[i+9]==50)
                    tw.setText("BCM");
                else if(buf[i+9]==51)
                    tw.setText("FL Tire");
                else if(buf[i+9]==52)
                    tw.setText("FR Tire");
                else if(buf[i+9]==53)
                    tw.setText("RL Tire");
                else if(buf[i+9]==54)
                    tw.setText("RR Tire");
                else if(buf[i+9]==55)
                    tw.setText("Doors");
                else if(buf[i+9]==70)
                    tw.setText("Pedal");
                else if(buf[i+9]==76)
                    tw.setText("Torque reserve request");
                else if(buf[i+9]==71)
                    tw.setText("Gearbox lever mode");
                else if(buf[i+9]==72)
                    tw.setText("FUEL");
                else if(buf[i+9]==73)
                    tw.setText("Wheels");
                else if(buf[i+9]==74)
                    tw.setText("Wheels overheat");
                else if(buf[i+9]==75)
                    tw.setText("Wheels pressure");
                else if(buf[i+9]==3)
                    tw.setText("Driver seat belt");
                else
                {
                    // A code with no label is only logged; the label text stays as it was, and the
                    // row is still shown with its time.
                    logDebug("al?:" +buf[i+9]);
                }

                LinearLayout ll = (LinearLayout)rootView.findViewById(rootView.getResources().getIdentifier("det_"+dID, "id", mainState.activity.getPackageName()));
                ll.setVisibility(View.VISIBLE);
                // Moves to the next alert slot and past the 9 payload bytes. detailValueViews has
                // 120 entries, so slots run from 26 up to 119.
                ++dID;
                i+=9;
            }
        }
    }

    /**
     * Advances a stream of concatenated JPEGs by one frame. Bytes are copied into a 100000-byte
     * buffer until a 0xFF byte is followed by 0xD9. The buffer, from its start through that byte,
     * is then decoded and scaled to recordImageView. The next call continues from the stream's
     * position, which fits the .mjpg files the record toggle writes as back-to-back JPEGs.
     */
    public void readNextJpegFrame()
    {
        try
        {
            int c = playbackStream.read();
            byte[] buf = new byte[100000];
            int i = 0;
            boolean marker = false;
            // Reads up to the next JPEG end marker (FF D9) and shows that frame
            while (c != -1) {
                buf[i] = (byte)c;
                // A frame that fills the buffer is handled like end of input: nothing is decoded
                // and playback stops.
                if(++i==100000)
                {
                    c = -1;
                    break;
                }
                // marker remembers that the previous byte was 0xFF; any following byte other than
                // 0xD9 clears it.
                if (marker) {
                    if (c == 217) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, i);
                        recordImageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, recordImageView.getWidth(), recordImageView.getHeight(), false));
                        break;
                    }
                    marker = false;
                }
                else if (c == 255) {
                    marker = true;
                }
                c=playbackStream.read();
            }
            // At end of input, or on a full buffer, playbackRunning is cleared so the timed loop
            // stops posting, and reset is called on the stream.
            if (c == -1) {
                playbackRunning=false;
                playbackStream.reset();
            }
        }
        catch (Exception ex)
        {
            logDebug("mj:" + ex.toString());
        }
    }

    /**
     * Screen refresh. It does nothing until viewReady, then branches on the tab number in bits
     * 16–19 of mainState.mainMode: 1 for info, 2 for detail, 3 for history. The camera and record
     * tabs have no branch here.
     */
    public void refreshValues()
    {
        if(viewReady)
        {
            if ((mainState.mainMode & 0xf0000) == 0x10000) {
                if (mainState.dataLogger.activeMode<=0)
                    return;
                // Averages are truncated to one decimal through an int. A sum of 1234 over 10
                // samples gives 123.4, times 10 is 1234, shown as 123.4 Km/h. A zero count shows 0
                // instead of dividing.
                if (mainState.dataLogger.averageSpeedCount != 0) {
                    double d = (int) (((double) mainState.dataLogger.averageSpeed) / ((double) mainState.dataLogger.averageSpeedCount) * 10.0);
                    speedText.setText((d / 10.0) + " Km/h");
                }
                else
                    speedText.setText("0 Km/h");
                if (mainState.dataLogger.averageAccelCount != 0) {
                    double d = (int) ((10.0 * mainState.dataLogger.averageAccel) / ((double) mainState.dataLogger.averageAccelCount));
                    avgSpeedText.setText((d / 10.0) + " Kmph/s");
                }
                else
                    avgSpeedText.setText("0.0 Kmph/s");
                speedValueText.setText((mainState.dataLogger.maxSpeed2) + " Km/h");
                avgSpeedValueText.setText(((int)(10.0*mainState.dataLogger.fuelValue)/10.0) + " Kmph/s");
                // Duration counters are halved before formatting, both here and in the detail
                // branch.
                fuelValueText.setText(LicenseUtil.formatDuration(mainState.dataLogger.boostValue/2));
                fuelAvgValueText.setText(LicenseUtil.formatDuration(mainState.dataLogger.errorCounter/2));
                // Trip distance is the odometer minus rawValue. At 1e6 or more it is truncated to
                // two decimals of a kilometre: 2345678 becomes 234567 / 100.0 = 2345.67 Km.
                // Smaller values are divided by 1000, so 5432 shows 5.432 Km.
                double distance=(mainState.dataLogger.odometer-mainState.dataLogger.rawValue);
                if ((distance) >= 1e6)
                    distance=(int)(distance/10.0)/100.0;
                else if ((distance) >= 1e7)
                    distance=(int)(distance/100.0)/10.0;
                else
                    distance/=1000;
                tripText.setText( distance+ " Km");
                timeText.setText(LicenseUtil.formatDuration((mainState.dataLogger.boostValue+mainState.dataLogger.errorCounter)/2));
            }
            else if ((mainState.mainMode & 0xf0000) == 0x20000)
            {
                // The detail tab needs activeMode above 1. The live log buffer is then decoded
                // into the detail views before the trip and toggle checks.
                if (mainState.dataLogger.activeMode<=1)
                    return;
                // The log buffer is parsed on every call, before the active3 (trip running) and
                // toggle checks.
                parseFrame(mainState.logBuffer);
                // Without a running trip (active3), only the log-buffer decode above reaches the
                // screen.
                if (!mainState.dataLogger.active3)
                    return;
                // Only every second call updates the detail values
                if (refreshToggle) {
                    refreshToggle = false;
                    return;
                } else
                    refreshToggle = true;
                // The stored fuel reference values from preferences are shown once per fragment,
                // and only when all five are non-zero and the odometer difference is positive.
                if (!referenceLoaded)
                {
                    referenceLoaded = true;
                    int litl, litr, odol, odor;
                    litl = mainState.prefs.getInt("lastrefLit",0);
                    odol = mainState.prefs.getInt("lastrefOdo",0);
                    long dt = mainState.prefs.getLong("refDate",0);
                    litr = mainState.prefs.getInt("refLit",0);
                    odor = mainState.prefs.getInt("refOdo",0);
                    if(litl!=0&&odol!=0&&dt!=0&&litr!=0&&odor!=0)
                    {
                        litl=litl * 10;
                        int odoDiff = odor - odol;
                        if (odoDiff > 0)
                        {
                            // The ratio uses int division before the float step: lastrefLit 4000
                            // becomes 40000, an odometer gap of 500 gives 80, and that shows as
                            // 8.0. Values outside 3 to 30 are not shown. refLit 452000 gives 45,
                            // shown as 4.5 Lit.
                            float av = litl / odoDiff / 10.0f;
                            if (av > 3 && av < 30)
                            {
                                detailValueViews[14].setText(av + " Lit/100Km");
                                detailDateText.setText(formatDateTime(dt));
                                av = (litr / 10000) / 10.0f;
                                detailValueViews[13].setText(av + " Lit");
                            }
                        }
                    }
                }
                // These lines overwrite views 15 to 23 from mainState's running totals, replacing
                // what parseFrame wrote from the log buffer earlier in this call.
                detailValueViews[15].setText(((mainState.fuelTotal/mainState.fuelSamples))+" Km/h");
                detailValueViews[16].setText(((int)((mainState.avgFuel*10.0)/(double)(mainState.gpsOdo)))/10.0f+" Kmph/s");
                detailValueViews[17].setText(mainState.speedMax+" Km/h");
                detailValueViews[18].setText(mainState.accelTop+" Kmph/s");

                detailValueViews[19].setText(LicenseUtil.formatDuration(mainState.runTime/2));
                detailValueViews[20].setText(LicenseUtil.formatDuration(mainState.runTimeSlow/2));
                detailValueViews[21].setText(LicenseUtil.formatDuration((mainState.runTime+mainState.runTimeSlow)/2));

                // Uses the same scaling as the info tab, with lastOdo as the trip start. The total
                // in view 23 is the odometer divided by 1000.
                double distance=(mainState.dataLogger.odometer-mainState.lastOdo);
                if ((distance) >= 1e6)
                    distance=(((int)(distance/10.0))/100.0);
                else if ((distance) >= 1e7)
                    distance=(((int)(distance/100.0))/10.0);
                else
                    distance/=1000;
                detailValueViews[22].setText(distance+" Km");
                distance=mainState.dataLogger.odometer/1000.0;
                detailValueViews[23].setText(distance + " Km");
            }
            else if ((mainState.mainMode & 0xf0000) == 0x30000) {
                // History loads only once per fragment. Each refresh retries until
                // loadHistoryChunk succeeds, and the arrow listeners set here all refer to the
                // same file.
                if (!historyLoaded) {
                    if (mainState.dataLogger.activeMode<=1)
                        return;
                    String rawFile="";
                    try {
                        File f;
                        if (mainState.settings.legacyStorage)
                        {
                            // legacyRoot is concatenated directly, so it must end with a
                            // separator.
                            rawFile = mainState.settings.legacyRoot + "qsdlogs.qsd";
                            f = new File(rawFile);
                            logDebug(mainState.settings.legacyRoot + "qsdlogs.qsd");
                        }
                        else
                        {
                            f = new File(Environment.getExternalStorageDirectory() + "/qsdlogs.qsd");
                        }

                        // Shows the record at the current playbackOffset, which is the newest
                        // record when the offset is 0.
                        loadHistoryChunk(f, 1024);
                        final File finalF = f;
                        historyUpButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v) {
                                // Up steps one record older. If no full record exists there, the
                                // offset is restored, so it stays on the record last shown.
                                playbackOffset+=1024;
                                if (!loadHistoryChunk(finalF, 1024))
                                    playbackOffset-=1024;
                            }
                        });
                        historyDownButton.setOnClickListener(new View.OnClickListener()
                        {
                            public void onClick(View v) {
                                // Down steps one record newer and is undone the same way on
                                // failure; loadHistoryChunk hides this button at offset 0.
                                playbackOffset-=1024;
                                if (!loadHistoryChunk(finalF, 1024))
                                    playbackOffset+=1024;
                            }
                        });
                    } catch (Exception ex) {
                        logDebug("fis:" + ex.toString());
                    }
                }
            }
        }
    }

    public void showToast(String message)
    {
        Toast.makeText(mainState.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Inflates without attaching to container; the fragment framework attaches the returned view,
     * and onViewCreated then binds the view fields.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    )
    {
        return inflater.inflate(R.layout.fragment_scrolling_road, container, false);
    }

    /**
     * Each show…Tab method compares bits 4–7 of mainMode with its tab number and does nothing if
     * that tab is already selected. Otherwise it resets all tabs, highlights its button, shows its
     * layout and writes its number into both bits 4–7 and bits 16–19. Mask 0xfff0ff0f clears both
     * nibbles, so here 0x00020020 becomes 0x00010010.
     */
    public void showInfoTab()
    {
        if((mainState.mainMode&0x000000f0)!=0x00000010) {
            resetTabs();
            infoTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            infoTabButton.setTextColor(0xffaaaaaa);
            infoLayout.setVisibility(View.VISIBLE);
            mainState.mainMode = (mainState.mainMode & 0xfff0ff0f) | 0x00010010;
        }
    }

    public void showDetailTab()
    {
        if((mainState.mainMode&0x000000f0)!=0x00000020) {
            resetTabs();
            detailTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            detailTabButton.setTextColor(0xffaaaaaa);
            detailLayout.setVisibility(View.VISIBLE);
            mainState.mainMode = (mainState.mainMode & 0xfff0ff0f) | 0x00020020;
        }
    }

    /**
     * The history tab also shows the detail layout, because history records are decoded into the
     * same detail views.
     */
    public void showHistoryTab()
    {
        if((mainState.mainMode&0x000000f0)!=0x00000030) {
            resetTabs();
            historyTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            historyTabButton.setTextColor(0xffaaaaaa);
            detailLayout.setVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.VISIBLE);
            mainState.mainMode = (mainState.mainMode & 0xfff0ff0f) | 0x00030030;
        }
    }

    /**
     * Shows the camera tab, builds a tappable list of cameras and starts the first one. Below API
     * 23 it uses legacy Camera indices through switchCamera; from API 23 it uses camera2 ids
     * through openCamera. A dataLogger.mode other than 0 gets a toast and no camera.
     */
    public void showCameraTab()
    {
        if((mainState.mainMode&0x000000f0)!=0x00000040) {
            resetTabs();
            cameraTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            cameraTabButton.setTextColor(0xffaaaaaa);
            cameraLayout.setVisibility(View.VISIBLE);
            mainState.mainMode = (mainState.mainMode & 0xfff0ff0f) | 0x00040040;
        if(Build.VERSION.SDK_INT<23){

            if(mainState.dataLogger.mode!=0)
                showToast("This section is not supported by your head-unit structure! [2]");
            else
            {
                try
                {
                    int numberOfCameras = Camera.getNumberOfCameras();
                    logDebug("cams:"+ numberOfCameras);
                    if (numberOfCameras > 0)
                    {
                        // The list is built and a camera started only when activeMode is above 1.
                        if(mainState.dataLogger.activeMode>1)
                        {
                                LinearLayout camInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_cams);
                                camInfoLayout.removeAllViews();
                                for (int i = 0; i < numberOfCameras; i++) {
                                    TextView tw = new TextView(mainState.activity);
                                    tw.setTextColor(0xff000000);
                                    tw.setTextSize(15f);
                                    tw.setText("CAM " + i);
                                    final int nCam = i;
                                    logDebug("add " + i);
                                    tw.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            switchCamera(nCam);
                                        }
                                    });
                                    camInfoLayout.addView(tw);
                                }
                                // Starts index 0; each list entry's listener calls switchCamera
                                // with the index it captured.
                                switchCamera(0);
                        }
                    }
                    else
                    {
                        showToast("This section is not supported by your android revision! [0]");
                    }
                } catch (Exception ex) {
                    logDebug("err cam2" + ex.toString());
                }
            }
        }
        else
        {
            if(mainState.dataLogger.mode!=0)
                showToast("This section is not supported by your head-unit structure! [1]");
            else
            {
                // getSystemService can return null here, and that case is reported as unsupported.
                cameraManager = (CameraManager) mainState.activity.getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager == null)
                {
                    showToast("This section is not supported by your android revision! [1]");
                }
                else
                {
                    try
                    {
                        String[] rcameraId = cameraManager.getCameraIdList();
                        int numberOfCameras = 0;
                        // With a null id list, numberOfCameras stays 0, so the no-camera toast
                        // below appears as well.
                        if (rcameraId != null) {
                            numberOfCameras = rcameraId.length;
                        } else {
                            showToast("This section is not supported by your android revision! [2]");
                        }
                        if (numberOfCameras==0)
                        {
                            showToast("This section is not supported by your android revision! [3]");
                        }
                        else {
                            if (mainState.dataLogger.activeMode>1)
                            {
                                    LinearLayout camInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_cams);
                                    camInfoLayout.removeAllViews();
                                    for (int i = 0; i < rcameraId.length; i++) {
                                        TextView tw = new TextView(mainState.activity);
                                        tw.setTextColor(0xff000000);
                                        tw.setTextSize(15f);
                                        tw.setText("CAM " + (rcameraId[i]));
                                        final String cameraId = rcameraId[i];
                                        logDebug("add " + (rcameraId[i]));
                                        tw.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The device opened earlier is closed before the
                                                // chosen id is opened, because openCamera replaces
                                                // mainState.cameraDevice without closing it.
                                                if(mainState.cameraDevice!=null)
                                                mainState.cameraDevice.close();
                                                openCamera(cameraId);
                                            }
                                        });
                                        camInfoLayout.addView(tw);
                                    }
                                    openCamera(rcameraId[0]);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        logDebug("err " + ex.toString());
                    }
                }
            }
        }
        }
    }

    /**
     * Shows the record tab and, when activeMode is above 1, lists the files in the qsdrecord
     * folder. Tapping a .jpg shows it directly and turns stream playback off. Any other file is
     * opened as a JPEG stream, its first frame is shown and playbackReady is set, so a later tap
     * on the image view starts playback.
     */
    public void showRecordTab()
    {
        if((mainState.mainMode&0x000000f0)!=0x00000050) {
            resetTabs();
            recordTabButton.setBackgroundResource(R.drawable.btn_side_selected);
            recordTabButton.setTextColor(0xffaaaaaa);
            recordLayout.setVisibility(View.VISIBLE);
            mainState.mainMode = (mainState.mainMode & 0xfff0ff0f) | 0x00050050;
            if(mainState.dataLogger.activeMode>1) {
            try
            {
                File folder;
                // In legacy storage mode, the first existing path of three fixed sdcard paths
                // becomes the root.
                if (mainState.settings.legacyStorage) {
                    String rootPath = "";
                    if (new File("/storage/sdcard0/").exists())
                        rootPath = "/storage/sdcard0/";
                    else if (new File("/mnt/sdcard/").exists())
                        rootPath = "/mnt/sdcard/";
                    else if (new File("/sdcard/").exists())
                        rootPath = "/sdcard/";

                    if (rootPath == "")
                    {
                        showToast("Your Device is not supported by this MediaPlayer!");
                        // Falls back to the first path
                        rootPath = "/storage/sdcard0/";
                    }
                    folder = new File(rootPath + "qsdrecord/");
                }
                else
                {
                    folder = new File(Environment.getExternalStorageDirectory() + "/qsdrecord/");
                }
                // Creates the record folder on first use, so the listing below works on a fresh
                // device.
                if (!folder.exists()) {
                    folder.mkdir();
                }
                LinearLayout camInfoLayout = (LinearLayout) rootView.findViewById(R.id.ll_camsrec);
                camInfoLayout.removeAllViews();

                File[] files = folder.listFiles();
                logDebug("len:"+files.length);
                if (files != null)
                    for (int i = 0; i < files.length; i++) {
                        TextView tw = new TextView(mainState.activity);
                        tw.setTextColor(0xff000000);
                        tw.setTextSize(12f);
                        tw.setText(""+files[i].getName());
                        final String path=files[i].getPath();

                        tw.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Any running playback loop is stopped before the selection
                                // changes, because its runnable checks playbackRunning before each
                                // frame.
                                playbackRunning=false;
                                if (path.contains(".jpg")) {
                                    playbackReady=false;
                                    recordImageView.setImageURI(Uri.parse(path));
                                }
                                else
                                    try
                                    {
                                        playbackStream=new FileInputStream(path);
                                        readNextJpegFrame();
                                        playbackReady=true;
                                    }
                                catch (Exception ex) {
                                    logDebug("mj:" + ex.toString());
                                }
                            }
                        });
                        camInfoLayout.addView(tw);
                    }
            } catch (Exception ex) {
                logDebug("caperr:" + ex.toString());
            }
            }
        }
    }

    /**
     * Binds the view fields, restores the saved tab from mainMode, and installs the click handlers
     * for history deletion, recording, snapshots, the network camera, the lock image and playback.
     * Everything runs inside one try, so a missing view stops setup at that point and leaves
     * viewReady false.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        rootView=view;

        textureView = (TextureView) view.findViewById(R.id.textureView);
        logDebug("road");
        try
        {
            // Each det_val_<i> id is looked up by name; a name with no matching id leaves a null
            // entry in the array.
            detailValueViews = new TextView[120];
            for (int i = 0; i < 120; ++i)
                detailValueViews[i] = (TextView) rootView.findViewById(rootView.getResources().getIdentifier("det_val_" + i, "id", mainState.activity.getPackageName()));
            tripResetButton = (Button) rootView.findViewById(R.id.btn_menu1_trip_reset);
            speedText = (TextView) rootView.findViewById(R.id.tv_menu4_val1);
            avgSpeedText = (TextView) rootView.findViewById(R.id.tv_menu4_val2);
            speedValueText = (TextView) rootView.findViewById(R.id.tv_menu4_val3);
            avgSpeedValueText = (TextView) rootView.findViewById(R.id.tv_menu4_val4);
            fuelValueText = (TextView) rootView.findViewById(R.id.tv_menu4_val5);
            fuelAvgValueText = (TextView) rootView.findViewById(R.id.tv_menu4_val6);
            tripText = (TextView) rootView.findViewById(R.id.tv_menu1_trip);
            timeText = (TextView) rootView.findViewById(R.id.tv_menu1_time);
            recordImageView=(ImageView) rootView.findViewById(R.id.iv_rec);
            historyUpButton=(ImageButton)rootView.findViewById(R.id.tv_his_up);
            historyDownButton=(ImageButton)rootView.findViewById(R.id.tv_his_down);
            historyDateText=(TextView)rootView.findViewById(R.id.tv_his_date);
            detailDateText=(TextView)rootView.findViewById(R.id.det_val_13_date);
            infoTabButton = (Button) rootView.findViewById(R.id.btn_menu4_info);
            detailTabButton = (Button) rootView.findViewById(R.id.btn_menu4_detail);
            historyTabButton = (Button) rootView.findViewById(R.id.btn_menu4_history);
            cameraTabButton = (Button) rootView.findViewById(R.id.btn_menu4_camera);
            recordTabButton = (Button) rootView.findViewById(R.id.btn_menu4_record);

            // Tab and arrow buttons take the background held in mainState.sideButtonBackground.
            infoTabButton.setBackgroundResource(mainState.sideButtonBackground);
            detailTabButton.setBackgroundResource(mainState.sideButtonBackground);
            historyTabButton.setBackgroundResource(mainState.sideButtonBackground);
            cameraTabButton.setBackgroundResource(mainState.sideButtonBackground);
            recordTabButton.setBackgroundResource(mainState.sideButtonBackground);

            historyUpButton.setBackgroundResource(mainState.sideButtonBackground);
            historyDownButton.setBackgroundResource(mainState.sideButtonBackground);
            recordToggleButton=(ImageButton)rootView.findViewById(R.id.ib_rec);
            captureButton=(ImageButton)rootView.findViewById(R.id.ib_cap);
            addCameraButton=(ImageButton)rootView.findViewById(R.id.ib_addcam);
            infoLayout = (FrameLayout) rootView.findViewById(R.id.con_menu4_inf);
            detailLayout = (LinearLayout) rootView.findViewById(R.id.con_menu4_det);
            historyLayout = (LinearLayout) rootView.findViewById(R.id.ll_his);
            cameraLayout = (LinearLayout) rootView.findViewById(R.id.con_menu4_cam);
            recordLayout = (LinearLayout) rootView.findViewById(R.id.con_menu4_rec);
            lockButton = (ImageView) rootView.findViewById(R.id.lock_road);
            addCameraImageView=(ImageView)rootView.findViewById(R.id.iv_addcam);

            // Bits 4–7 are cleared before calling the matching show method; otherwise its
            // already-selected check would skip setting up the freshly inflated view.
            if ((mainState.mainMode & 0xf0000) == 0x20000)
            {
                mainState.mainMode=(mainState.mainMode&0xffffff0f);
                showDetailTab();
            }
            else if ((mainState.mainMode & 0xf0000) == 0x30000)
            {
                mainState.mainMode=(mainState.mainMode&0xffffff0f);
                showHistoryTab();
            }
            else if ((mainState.mainMode & 0xf0000) == 0x40000)
            {
                mainState.mainMode=(mainState.mainMode&0xffffff0f);
                showCameraTab();
            }
            else if ((mainState.mainMode & 0xf0000) == 0x50000)
            {
                mainState.mainMode=(mainState.mainMode&0xffffff0f);
                showRecordTab();
            }
            else {
                mainState.mainMode=(mainState.mainMode&0xffffff0f);
                showInfoTab();
            }

            tripResetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mainState.dataLogger.resetTrip();
                }
            });
            infoTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showInfoTab();
                }
            });
            detailTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDetailTab();
                }
            });
            historyTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showHistoryTab();
                }
            });
            // Deleting one record or the whole history is offered only when sourceMode is
            // above 1.
            if(mainState.settings.sourceMode>1)
            {
                // A tap removes the history record on screen from the log file after confirmation.
                historyDateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainState.activity);
                        alertDialogBuilder.setTitle("Delete this item");
                        alertDialogBuilder.setMessage(mainState.activity.getResources().getString(R.string.delitem));
                        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                try {
                                    File source;
                                    if (mainState.settings.legacyStorage) {
                                        source = new File(mainState.settings.legacyRoot + "qsdlogs.qsd");
                                    } else {
                                        source = new File(Environment.getExternalStorageDirectory() + "/qsdlogs.qsd");
                                    }
                                    FileInputStream dis2 = new FileInputStream(source);
                                    // A file holding at most one record is simply deleted, and the
                                    // detail views, header text and arrows are cleared.
                                    if(source.length()<=1024) {
                                        source.delete();
                                        clearDetailValues();
                                        historyDateText.setText("");
                                        historyUpButton.setVisibility(View.INVISIBLE);
                                        historyDownButton.setVisibility(View.INVISIBLE);
                                    }
                                    else {
                                        // Copies everything except the shown 1024-byte record into a second file
                                        File target;
                                        if (mainState.settings.legacyStorage) {
                                            target = new File(mainState.settings.legacyRoot + "qsdlogs2.qsd");
                                        } else {
                                            target = new File(Environment.getExternalStorageDirectory() + "/qsdlogs2.qsd");
                                        }
                                        FileOutputStream dos = new FileOutputStream(target);
                                        // When the offset points at the oldest record (the file's
                                        // first 1024 bytes), the rest is copied after skipping it.
                                        // The offset then drops by 1024, so the new oldest record
                                        // is shown.
                                        if(playbackOffset==(source.length()-1024))
                                        {
                                            int n = (int)(source.length()-1024);
                                            byte[] b2 = new byte[n];
                                            dis2.skip(1024);
                                            dis2.read(b2, 0, n);
                                            dis2.close();
                                            dos.write(b2);
                                            dos.close();
                                            source.delete();
                                            target.renameTo(source);
                                            playbackOffset-=1024;
                                            loadHistoryChunk(source, 1024);
                                        }
                                        else
                                        {
                                            // Otherwise n is the new file length. At offset 0 the
                                            // newest record is the last 1024 bytes, so copying the
                                            // first n bytes drops it.
                                            int n = (int)(source.length()-1024);
                                            byte[] b2 = new byte[n];
                                            if(playbackOffset==0) {
                                                dis2.read(b2, 0, n);
                                                dis2.close();
                                                dos.write(b2);
                                            }
                                            else
                                            {
                                                // For a record in the middle, the n − offset bytes
                                                // before it and the offset bytes after it are
                                                // copied. With a 4096-byte file at offset 1024, n =
                                                // 3072: bytes 0–2047 are kept, 2048–3071 are skipped
                                                // and 3072–4095 are appended.
                                                dis2.read(b2, 0, n-playbackOffset);
                                                dos.write(b2, 0, n-playbackOffset);
                                                dis2.skip(1024);
                                                dis2.read(b2,n-playbackOffset,playbackOffset);
                                                dis2.close();
                                                dos.write(b2,n-playbackOffset,playbackOffset);
                                            }
                                            dos.close();
                                            // The copy replaces the original by delete then
                                            // rename. The unchanged offset now shows the record
                                            // that was just older than the deleted one.
                                            source.delete();
                                            target.renameTo(source);
                                            loadHistoryChunk(source, 1024);
                                        }
                                    }
                                    // One completion toast follows each of the three paths; any
                                    // exception is only logged, and the toast is skipped.
                                    showToast(mainState.activity.getResources().getString(R.string.done));
                                }
                                catch (Exception ex)
                                {
                                    logDebug("e:"+ex.toString());
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder.show();
                    }
                });
                // A long press deletes the whole log file after confirmation and clears the detail
                // views and arrows.
                historyDateText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainState.activity);
                        alertDialogBuilder.setTitle("Delete the whole history");
                        alertDialogBuilder.setMessage(mainState.activity.getResources().getString(R.string.delhis));
                        alertDialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                try {
                                    File source;
                                    if (mainState.settings.legacyStorage) {
                                        source = new File(mainState.settings.legacyRoot + "qsdlogs.qsd");
                                    } else {
                                        source = new File(Environment.getExternalStorageDirectory() + "/qsdlogs.qsd");
                                    }
                                    source.delete();
                                    clearDetailValues();
                                    historyDateText.setText("");
                                    historyUpButton.setVisibility(View.INVISIBLE);
                                    historyDownButton.setVisibility(View.INVISIBLE);
                                    showToast(mainState.activity.getResources().getString(R.string.done));
                                }
                                catch (Exception ex)
                                {
                                    logDebug("e:"+ex.toString());
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder.show();
                        return true;
                    }
                });
            }
            cameraTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showCameraTab();
                }
            });
            recordTabButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showRecordTab();
                }
            });
            // Toggles recording into a new .mjpg file named from the current time minus
            // mainState.timeOffset. The first frame is written at JPEG quality 50, then
            // captureRunnable appends one at quality 30 every 200 ms until recording is cleared.
            recordToggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    try {
                        if(recording)
                        {
                            // Stopping only clears the flag: the pending runnable writes one more
                            // frame and then stops re-posting.
                            recording=false;
                            recordToggleButton.setImageResource(android.R.drawable.presence_video_busy);
                        }
                        else {
                            File folder;
                            String rootPath = "";
                            if (mainState.settings.legacyStorage) {
                                if (new File("/storage/sdcard0/").exists())
                                    rootPath = "/storage/sdcard0/";
                                else if (new File("/mnt/sdcard/").exists())
                                    rootPath = "/mnt/sdcard/";
                                else if (new File("/sdcard/").exists())
                                    rootPath = "/sdcard/";

                                if (rootPath == "") {
                                    showToast("Your Device is not supported by this MediaPlayer!");
                                    // Falls back to the first path
                                    rootPath = "/storage/sdcard0/";
                                }
                                folder = new File(rootPath + "qsdrecord/");
                            } else {
                                folder = new File(Environment.getExternalStorageDirectory() + "/qsdrecord/");
                            }
                            if (!folder.exists()) {
                                folder.mkdir();
                            }
                            // With auto sync on, the time is synced first, so the file name uses
                            // the adjusted clock.
                            if(mainState.autoSync) mainState.syncTimeIfNeeded();
                            Date date = new Date(System.currentTimeMillis()- mainState.timeOffset);
                            SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd_HHmmss");
                            File statusFile = new File(folder.getPath() + "/" + format.format(date) + ".mjpg");
                            if (!statusFile.exists()) {
                                statusFile.createNewFile();
                            }
                            // In append mode, a second start within the same second adds to the
                            // existing file instead of replacing it, because names have one-second
                            // resolution.
                            recordStream = new FileOutputStream(statusFile, true);
                            captureHandler = new Handler();
                            captureRunnable = new Runnable() {
                                // Appends a frame every 200 ms while recording
                                public void run() {
                                    // getBitmap copies the texture view's current content. Frames
                                    // are concatenated JPEGs, the layout that readNextJpegFrame
                                    // splits on the end marker.
                                    Bitmap bitmap = textureView.getBitmap();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, recordStream);
                                    if (recording)
                                        captureHandler.postDelayed(captureRunnable, 200);
                                }
                            };
                            Bitmap bitmap = textureView.getBitmap();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, recordStream);
                            captureHandler.postDelayed(captureRunnable, 200);
                            logDebug("saved!");
                            recording = true;
                            recordToggleButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                        }
                    }
                    catch (Exception ex)
                    {
                        logDebug("caperr:" + ex.toString());
                    }
                }
            });
            // Saves one .jpg snapshot of the texture view at quality 50, and only when recording
            // is not set.
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!recording)
                    {
                        try
                        {
                            File folder;
                            String rootPath = "";
                            if (mainState.settings.legacyStorage) {
                                if (new File("/storage/sdcard0/").exists())
                                    rootPath = "/storage/sdcard0/";
                                else if (new File("/mnt/sdcard/").exists())
                                    rootPath = "/mnt/sdcard/";
                                else if (new File("/sdcard/").exists())
                                    rootPath = "/sdcard/";

                                if (rootPath == "") {
                                    showToast("Your Device is not supported by this MediaPlayer!");
                                    // Falls back to the first path
                                    rootPath = "/storage/sdcard0/";
                                }
                                folder = new File(rootPath + "qsdrecord/");
                            } else {
                                folder = new File(Environment.getExternalStorageDirectory() + "/qsdrecord/");
                            }
                            if (!folder.exists()) {
                                folder.mkdir();
                            }
                            if(mainState.autoSync) mainState.syncTimeIfNeeded();
                            Date date = new Date(System.currentTimeMillis()- mainState.timeOffset);
                            SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd_HHmmss");
                            File statusFile = new File(folder.getPath() + "/" + format.format(date) + ".jpg");
                            if (!statusFile.exists()) {
                                statusFile.createNewFile();
                            }
                            recordStream = new FileOutputStream(statusFile, true);
                            Bitmap bitmap = textureView.getBitmap();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, recordStream);
                            logDebug("saved!");
                            recording=true;
                        }
                        catch (Exception ex)
                        {
                            logDebug("caperr:" + ex.toString());
                        }
                    }
                }
            });
            // The add-camera dialog collects a host and an optional secure code. Saving hides the
            // local preview and closes any open camera. It then starts a worker thread for one
            // HTTP frame request and a main-thread poll that shows each frame and starts the next
            // request.
            addCameraButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    try
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainState.activity);
                        alertDialogBuilder.setTitle("Add IP Camera");
                        alertDialogBuilder.setMessage("IP:");
                        LinearLayout ll = new LinearLayout(mainState.activity);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        final EditText tv = new EditText(mainState.activity);
                        final EditText tvs;
                        tv.setText("192.168.4.1");
                        ll.addView(tv);
                        TextView sc=new TextView(mainState.activity);
                        sc.setText("Secure Code:");
                        ll.addView(sc);
                        tvs=new EditText(mainState.activity);
                        ll.addView(tvs);
                        alertDialogBuilder.setView(ll);
                        alertDialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                textureView.setVisibility(View.GONE);
                                addCameraImageView.setVisibility(View.VISIBLE);
                                logDebug("addcam");
                                try
                                {
                                    // camera2 devices exist only from API 23; otherwise the legacy
                                    // handle is stopped, released and nulled.
                                    if(Build.VERSION.SDK_INT>=23&&mainState.cameraDevice!=null)
                                        mainState.cameraDevice.close();
                                    else if (mainState.cameraHandle != null)
                                    {
                                        mainState.cameraHandle.stopPreview();
                                        mainState.cameraHandle.release();
                                        mainState.cameraHandle = null;
                                    }
                                }
                                catch (Exception ex)
                                {
                                    logDebug("camcl:" + ex.toString());
                                }
                                // Host and code are read when Save is pressed and stay in fields
                                // for every later request.
                                ipAddress=tv.getText().toString();
                                secureCode=tvs.getText().toString();
                                try
                                {
                                    // Fetches one JPEG frame from the camera over HTTP
                                    ipThread=new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Plain HTTP on port 80 (setting "camPort"). The path is /9/, prefixed
                                                // by the secure code when one was entered.
                                                Socket s = new Socket(ipAddress, mainState.prefs.getInt("camPort", 80));

                                                // The receive buffer is sized like ipFrameBuffer,
                                                // 140000 bytes.
                                                s.setReceiveBufferSize(140000);
                                                OutputStream out = s.getOutputStream();

                                                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                                                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                                                // The two requests differ only in the optional
                                                // secure-code path segment. Keep-alive is requested,
                                                // but each frame still uses a new socket.
                                                if (!secureCode.isEmpty()) {
                                                    bufferedWriter.write("GET /" + secureCode + "/9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n");
                                                    String msg="GET /" + secureCode + "/9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n";
                                                    bufferedWriter.flush();
                                                    System.out.println("Message sent to the server : " + msg);
                                                }
                                                else {
                                                    String msg="GET /9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n";
                                                    bufferedWriter.write(msg);
                                                    bufferedWriter.flush();
                                                    System.out.println("Message sent to the server : " + msg);
                                                }
                                                InputStream in = s.getInputStream();
                                                logDebug("go" + in.available());
                                                // Polls available() instead of blocking on read, so
                                                // the loop can notice interruption and a closed
                                                // connection between reads.
                                                while (!ipThread.isInterrupted())
                                                {
                                                    if (in.available() != 0)
                                                    {

                                                        if (!inBody) {
                                                            // Header bytes are read one at a time and kept in
                                                            // headerText. Trace of the terminator: CR moves
                                                            // state 0 to 1, LF moves 1 to 2, CR moves 2 to 3,
                                                            // and LF in state 3 enters the body. A CR in state 3
                                                            // goes back to 1; any other unexpected byte goes
                                                            // back to 0.
                                                            int buff = in.read();
                                                            headerText+=(char)buff;
                                                            // Looks for the blank line (CR LF CR LF) that ends the header
                                                            if (parseState == 0) {
                                                                if (buff == 0x0d)
                                                                    ++parseState;
                                                            } else if (parseState == 1) {
                                                                // Repeated CRs in state 1 leave the state unchanged.
                                                                if (buff == 0x0d)
                                                                    continue;
                                                                if (buff != 0x0a)
                                                                    parseState = 0;
                                                                else
                                                                    ++parseState;
                                                            } else if (parseState == 2) {
                                                                if (buff == 0x0d)
                                                                    ++parseState;
                                                                else
                                                                    parseState = 0;
                                                            } else if (parseState == 3) {
                                                                if (buff == 0x0a) {
                                                                    // parseState restarts at 0 here because from now on
                                                                    // it counts body bytes.
                                                                    parseState = 0;
                                                                    inBody = true;
                                                                    ipFrameBuffer = new byte[140000];
                                                                    // 16 is the length of the "Content-Length: " prefix,
                                                                    // and the value runs to the next CR LF. If the
                                                                    // header or the line end is missing, the loop ends
                                                                    // with no frame, and frameReady stays false.
                                                                    int indc = headerText.indexOf("Content-Length: ");
                                                                    if (indc > 0) {
                                                                        String val="";
                                                                        int indc2=0;
                                                                        indc+=16;
                                                                        indc2 = headerText.indexOf("\r\n",indc);
                                                                        if(indc2>indc) {
                                                                            val = headerText.substring(indc, indc2);
                                                                            contentLength = Integer.parseInt(val);
                                                                        }
                                                                        else
                                                                            break;
                                                                    }
                                                                    else
                                                                    {
                                                                        break;
                                                                    }
                                                                }
                                                                else if(buff == 0x0d)
                                                                    parseState=1;
                                                                else
                                                                    parseState=0;
                                                            }
                                                            continue;
                                                        }

                                                        // Reads whatever is available into the rest of the
                                                        // buffer and adds the count to parseState. The body
                                                        // ends at Content-Length or when the 140000-byte
                                                        // buffer is full.
                                                        parseState += in.read(ipFrameBuffer, parseState, 140000 - parseState);

                                                        if(parseState==140000||parseState==contentLength)
                                                        {
                                                            break;
                                                        }
                                                    }
                                                    else if (!s.isConnected())
                                                    {
                                                        break;
                                                    }
                                                }
                                                logDebug("ind:"+parseState);
                                                // Only bodies of more than 1000 and less than 140000
                                                // bytes count as a frame; otherwise frameReady stays
                                                // false and the poll keeps waiting.
                                                if(parseState>1000&&parseState<140000)
                                                {
                                                    frameReady=true;
                                                    inBody=false;
                                                }
                                                in.close();
                                                s.close();
                                                ipThread.interrupt();
                                            } catch (IOException e) {
                                                logDebug("Error!" + e.toString());
                                            }
                                            catch (Exception ex)
                                            {
                                                logDebug("Error!" + ex.toString());
                                            }
                                        }
                                    });
                                    // Exceptions that escape the worker are only logged.
                                    Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
                                        @Override
                                        public void uncaughtException(final Thread th, final Throwable ex) {
                                            logDebug("un:" + ex.getMessage()+"*"+ex.toString());
                                        }
                                    };
                                    ipThread.setUncaughtExceptionHandler(h);
                                    ipThread.start();

                                    final Handler handler = new Handler();
                                    // Shows a received frame and starts the next request
                                    ipPollRunnable = new Runnable() {
                                        public void run() {
                                            try {
                                                // Runs on the main thread every 100 ms. A ready
                                                // frame is decoded from the first parseState bytes
                                                // of ipFrameBuffer and scaled to the image view. The
                                                // shared fields are then reset before a new worker
                                                // starts, because that worker reuses them from state
                                                // 0.
                                                if(frameReady) {
                                                    if (parseState > 1000 && parseState < 140000) {
                                                        logDebug("img - ind: "+parseState);
                                                        frameReady=false;
                                                        final byte[] bf = ipFrameBuffer;
                                                        Bitmap bmp = BitmapFactory.decodeByteArray(bf, 0, parseState);
                                                        final Bitmap finalBmp = bmp;
                                                        addCameraImageView.setImageBitmap(Bitmap.createScaledBitmap(finalBmp, addCameraImageView.getWidth(), addCameraImageView.getHeight(), false));
                                                        ipFrameBuffer = null;
                                                        parseState = 0;
                                                        headerText = "";
                                                        try
                                                        {
                                                            // The finished worker is interrupted and dropped
                                                            // before its replacement is stored in ipThread, the
                                                            // field the new worker's loop reads.
                                                            ipThread.interrupt();
                                                            ipThread.stop();
                                                        }
                                                        catch (Exception ex){}
                                                        ipThread = null;
                                                        // Repeats the first worker's request and header/body
                                                        // parsing for the next frame.
                                                        ipThread = new Thread(new Runnable() {
                                                            public void run() {
                                                                try {
                                                                    Socket s = new Socket(ipAddress, mainState.prefs.getInt("camPort", 80));

                                                                    s.setReceiveBufferSize(140000);
                                                                    OutputStream out = s.getOutputStream();

                                                                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
                                                                    BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                                                                    if (!secureCode.isEmpty()) {
                                                                        bufferedWriter.write("GET /" + secureCode + "/9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n");
                                                                        String msg="GET /" + secureCode + "/9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n";
                                                                        bufferedWriter.flush();
                                                                        System.out.println("Message sent to the server : " + msg);
                                                                    }
                                                                    else {
                                                                        String msg="GET /9/ HTTP/1.1\r\nHost: " + ipAddress + "\r\nConnection: keep-alive\r\n\r\n";
                                                                        bufferedWriter.write(msg);
                                                                        bufferedWriter.flush();
                                                                        System.out.println("Message sent to the server : " + msg);
                                                                    }
                                                                    InputStream in = s.getInputStream();
                                                                    logDebug("go" + in.available());
                                                                    while (!ipThread.isInterrupted()) {
                                                                        if (in.available() != 0) {

                                                                            if (!inBody) {
                                                                                int buff = in.read();
                                                                                headerText += (char) buff;
                                                                                if (parseState == 0) {
                                                                                    if (buff == 0x0d)
                                                                                        ++parseState;
                                                                                } else if (parseState == 1) {
                                                                                    if (buff == 0x0d)
                                                                                        continue;
                                                                                    if (buff != 0x0a)
                                                                                        parseState = 0;
                                                                                    else
                                                                                        ++parseState;
                                                                                } else if (parseState == 2) {
                                                                                    if (buff == 0x0d)
                                                                                        ++parseState;
                                                                                    else
                                                                                        parseState = 0;
                                                                                } else if (parseState == 3) {
                                                                                    if (buff == 0x0a) {
                                                                                        parseState = 0;
                                                                                        inBody = true;
                                                                                        ipFrameBuffer = new byte[140000];
                                                                                        int indc = headerText.indexOf("Content-Length: ");
                                                                                        if (indc > 0) {
                                                                                            String val = "";
                                                                                            int indc2 = 0;
                                                                                            indc += 16;
                                                                                            indc2 = headerText.indexOf("\r\n", indc);
                                                                                            if (indc2 > indc) {
                                                                                                val = headerText.substring(indc, indc2);
                                                                                                contentLength = Integer.parseInt(val);
                                                                                            } else
                                                                                                break;
                                                                                        } else {
                                                                                            break;
                                                                                        }
                                                                                    } else if (buff == 0x0d)
                                                                                        parseState = 1;
                                                                                    else
                                                                                        parseState = 0;
                                                                                }
                                                                                continue;
                                                                            }

                                                                            parseState += in.read(ipFrameBuffer, parseState, 140000 - parseState);

                                                                            if (parseState == 140000 || parseState == contentLength) {
                                                                                break;
                                                                            }
                                                                        } else if (!s.isConnected()) {
                                                                            break;
                                                                        }
                                                                    }
                                                                    logDebug("ind:" + parseState);
                                                                    if (parseState > 1000 && parseState < 140000) {
                                                                        frameReady = true;
                                                                        inBody = false;
                                                                    }
                                                                    in.close();
                                                                    s.close();
                                                                    ipThread.interrupt();
                                                                } catch (IOException e) {
                                                                    logDebug("Error!" + e.toString());
                                                                } catch (Exception ex) {
                                                                    logDebug("Error!" + ex.toString());
                                                                }
                                                            }
                                                        });
                                                        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
                                                            @Override
                                                            public void uncaughtException(final Thread th, final Throwable ex) {
                                                                logDebug("un:" + ex.getMessage() + "*" + ex.toString());
                                                            }
                                                        };
                                                        ipThread.setUncaughtExceptionHandler(h);
                                                        ipThread.start();
                                                    }
                                                    else
                                                    {
                                                        // A frame flagged ready but outside the size range
                                                        // ends polling, because the runnable returns without
                                                        // re-posting itself.
                                                        logDebug("errind:" + parseState);
                                                        return;
                                                    }
                                                }
                                                // Re-posts only when no exception occurs; an
                                                // exception also ends polling.
                                                handler.postDelayed(this, 100);
                                            }
                                            catch (Exception ex)
                                            {
                                                logDebug("errr:"+ex);
                                            }
                                        }
                                    };
                                    handler.postDelayed(ipPollRunnable, 100);
                                }
                                catch (Exception ex)
                                {
                                    logDebug("addcam:" + ex.toString());
                                    showToast("Error!");
                                }
                            }
                        });
                        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder.show();
                    }
                    catch (Exception ex)
                    {
                        logDebug("addcamerr:"+ex.toString());
                    }
                }
            });
            lockButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mainState.checkConnection();
                }
            });
            // The lock image is hidden once dataLogger.activeMode is above 0; until then, tapping
            // it asks mainState to check the connection.
            if (mainState.dataLogger.activeMode>0)
                lockButton.setVisibility(View.GONE);
            viewReady=true;
            // The texture and playback views get the fixed preview size and the same display-based
            // rotation as openCamera; the playback view is rotated only from API 23.
            FrameLayout.LayoutParams pr=(FrameLayout.LayoutParams)textureView.getLayoutParams();
            pr.width=previewWidth;
            pr.height=previewHeight;
            int rt=mainState.activity.getWindowManager().getDefaultDisplay().getRotation()-2;
            textureView.setRotation((float)(rt*90));
            if(Build.VERSION.SDK_INT>=23)
                recordImageView.setRotation((float)(rt*90));
            ViewGroup.LayoutParams ll=recordImageView.getLayoutParams();
            ll.width=previewWidth;
            ll.height=previewHeight;
            // When a stream is loaded, tapping the playback image toggles playback. Starting shows
            // the next frame at once and then one every 150 ms while playbackReady and
            // playbackRunning stay true. Each start creates a new handler and runnable.
            recordImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        if(playbackReady) {
                            if(playbackRunning)
                                playbackRunning=false;
                            else {
                                playbackRunning = true;
                                readNextJpegFrame();
                                playbackRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (playbackReady) {
                                            if (playbackRunning) {
                                                readNextJpegFrame();
                                                playbackHandler.postDelayed(playbackRunnable, 150);
                                            }
                                        }
                                    }
                                };
                                // playbackHandler is assigned before the first post; the runnable
                                // reads the field each time it re-posts.
                                playbackHandler = new Handler();

                                playbackHandler.postDelayed(playbackRunnable, 150);
                                logDebug("mjpg");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        logDebug("mj:" + ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            logDebug("roaderr:" + ex.toString());
        }
    }

    /**
     * Hides every tab layout, restores all tab button colours, stops the recording loop and closes
     * whichever camera API is open. Each show…Tab method calls it before showing its own layout.
     */
    public void resetTabs()
    {
        infoLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        historyLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        recording=false;
        recordToggleButton.setImageResource(android.R.drawable.presence_video_busy);

        infoTabButton.setBackgroundResource(mainState.sideButtonBackground);
        infoTabButton.setTextColor(0xffffffff);
        detailTabButton.setBackgroundResource(mainState.sideButtonBackground);
        detailTabButton.setTextColor(0xffffffff);
        historyTabButton.setBackgroundResource(mainState.sideButtonBackground);
        historyTabButton.setTextColor(0xffffffff);
        cameraTabButton.setBackgroundResource(mainState.sideButtonBackground);
        cameraTabButton.setTextColor(0xffffffff);
        recordTabButton.setBackgroundResource(mainState.sideButtonBackground);
        recordTabButton.setTextColor(0xffffffff);

        try
        {
            // From API 23 only the camera2 device is closed. Otherwise the legacy handle is
            // released and nulled, so switchCamera and later closes see it as gone.
            if(Build.VERSION.SDK_INT>=23&&mainState.cameraDevice!=null)
                mainState.cameraDevice.close();
            else if (mainState.cameraHandle != null)
            {
                mainState.cameraHandle.stopPreview();
                mainState.cameraHandle.release();
                mainState.cameraHandle = null;
            }
        }
        catch (Exception ex)
        {
            logDebug("camcl:" + ex.toString());
        }
    }

    /**
     * Resets views 0–25 to "-" and hides alert rows 26–119, so a newly decoded record shows only
     * its own fields and alerts.
     */
    public void clearDetailValues()
    {
        int n;
        for(n=0;n<26;++n) {
            detailValueViews[n].setText("-");
        }
        for(n=26;n<120;++n) {
            ((LinearLayout)rootView.findViewById(rootView.getResources().getIdentifier("det_"+n,"id",mainState.activity.getPackageName()))).setVisibility(View.GONE);
        }
    }

    /**
     * Same formatting as updateDateText, but returned as a string. A zero time, or any failure on
     * the LicenseUtil.formatLocation path, returns "-".
     */
    public String formatDateTime(long tap)
    {
        if(tap!=0) {
            Date date = new Date(tap);
            SimpleDateFormat d = new SimpleDateFormat("HH:mm:ss");
            if (mainState.hijriCalendar) {
                try {
                    SimpleDateFormat y = new SimpleDateFormat("yyyy");
                    SimpleDateFormat n = new SimpleDateFormat("D");
                    int yr = Integer.parseInt(y.format(date));
                    int dy = Integer.parseInt(n.format(date));
                    String hijri = LicenseUtil.formatLocation(yr, dy);
                    DecimalFormat f = new DecimalFormat("#");
                    return f.format(Integer.parseInt(hijri.substring(0, 4))) + "/" + f.format(Integer.parseInt(hijri.substring(5, 7))) + "/" + f.format(Integer.parseInt(hijri.substring(8, 10))) + "-" + d.format(date);
                } catch (Exception ex) {
                    logDebug("calerr" + ex.toString());
                }
            }
            else
            {
                SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
                return f.format(date) + "-" + d.format(date);
            }
            return "-";
        }
        else
        {
            return "-";
        }
    }

    /**
     * Reads the record that ends playbackOffset bytes before the end of f and decodes it into the
     * detail views. Down is hidden at offset 0, and up is shown only while older bytes remain.
     * Returns true only when a full record fits; a missing file hides both arrows. With 3072
     * bytes, offset 0 reads bytes 2048–3071, offset 2048 reads 0–1023 and hides up, and offset
     * 3072 fails.
     */
    public boolean loadHistoryChunk(File f,int size)
    {
        try {
            if(f.exists())
            {
                if(playbackOffset==0)
                    historyDownButton.setVisibility(View.INVISIBLE);
                else
                    historyDownButton.setVisibility(View.VISIBLE);
                if (f.length() > playbackOffset+size)
                    historyUpButton.setVisibility(View.VISIBLE);
                else
                    historyUpButton.setVisibility(View.INVISIBLE);
                if(f.length() >= playbackOffset+size)
                {
                    // Records are read backwards from the end of the file
                    FileInputStream finputStream = new FileInputStream(f);
                    // The skip distance uses 1024 directly; it matches size because every call
                    // here passes 1024.
                    finputStream.skip(f.length()-playbackOffset-1024);
                    byte[] buffer = new byte[1024];
                    finputStream.read(buffer, 0, size);
                    finputStream.close();
                    logDebug("0:"+buffer[0]+" 1:"+buffer[1]+" 2:"+buffer[2]);
                    // Views are cleared before decoding so that fields missing from this record do
                    // not keep the previous record's values.
                    clearDetailValues();
                    parseFrame(buffer);
                    historyLoaded = true;
                    return true;
                }
            }
            else
            {
                historyUpButton.setVisibility(View.INVISIBLE);
                historyDownButton.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            logDebug("hl:" + ex.toString());
        }
        return false;
    }

}
