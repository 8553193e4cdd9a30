/*
 * Tracks a serial-attached device's connection, battery and signal state and shows it in three
 * status icons and an incoming-call bar, or, in mode 0, shows the phone's own battery and signal
 * instead. init chooses the source: mode 0 registers system listeners and leaves serialReady
 * false, so every serial method returns at once, while other modes check the port file and open
 * it. A reader thread or readAvailable fills the ring buffer rxBuffer, and the periodic onTick
 * drains it through a line-framing state machine into parseFrame, which updates btState,
 * signalLevel, deviceName and playing before onTick redraws the icons. onTick, readAvailable and
 * the reader's fill step all lock this object, so the buffer indices only change under that one
 * lock.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class SerialStatusReader {
	Activity activity;

	FileInputStream serialStream;

	// serial
	String logText = "";
	boolean playing = false; // MB/MA frames; Menu3's aux play button sets it too
	boolean serialReady = false;
	String deviceName = "";
	/**
	 * Bytes of the frame being gathered, one per char; openSerial allocates it with 1000 slots.
	 */
	char[] frameChars;
	/**
	 * Ring buffer of 1000 bytes: rxStart is the next byte to parse and rxEnd the next slot to
	 * fill. Equal indices mean empty, so writers stop one byte short of rxStart. rxEnd may sit at
	 * 1000, which means the fill side hit the end and wraps to the front on its next fill.
	 */
	byte[] rxBuffer;
	int rxStart = 0;
	int rxEnd = 0;
	int mode = 0; // 0: phone status, otherwise serial port; 3: serial stream is not opened
	// read states
	boolean lineStarted = false;
	boolean inFrame = false;
	/**
	 * Counts down once per onTick: at 10 the reader stops, and at 0 the buffers are reset, the
	 * reader restarts and the count reloads 40. stopReader also sets it to 10, so a restart
	 * follows ten ticks later.
	 */
	int timeoutCounter = 40;
	int frameLength = 0;
	Thread readerThread;
	boolean readerRunning;

	int btState = 0; // 0: not connected, 1-5: battery level, 6: connected without status

	// signal level, 1-5
	int signalLevel = 0;
	ImageView btIcon;
	ImageView batteryIcon;
	ImageView signalIcon;

	/**
	 * Last btState drawn; onTick only touches the icons when btState differs from it.
	 */
	int lastState = 0;

	LinearLayout incomingCallLayout;
	TextView incomingCallText;
	/**
	 * Ticks left before the incoming-call bar is hidden; 0 means no countdown is running.
	 */
	int callTimer = 0;


	/**
	 * Runs one periodic step: timeout bookkeeping, the call-bar countdown, draining rxBuffer
	 * through the framing state machine, then redrawing the icons if btState changed.
	 * restorePosition decides whether a timeout also restarts the reader thread.
	 */
	public synchronized void onTick(boolean restorePosition){
		if(!serialReady)
			return;//serial failed - ignore other
		try{

			// Starting from 40, the reader stops on tick 30, when the counter is 10, and the port
			// is reset on tick 40, when it is 0. stopReader sets the counter to 10 itself, and the
			// assignment below keeps that value.
			if(timeoutCounter>0){
				timeoutCounter--;
				if(timeoutCounter==0){
					// openSerial discards any unparsed bytes but keeps an already open stream.
					openSerial();
					if(restorePosition){
						startReader();
					}
					timeoutCounter = 40;
				}else if(timeoutCounter==10){
					// stop reader
					stopReader();
					timeoutCounter = 10;
				}
			}
			// A callTimer of 80 counts down one per tick, and the bar is hidden on the tick that
			// finds it at 1, after which it stays 0.
			if(callTimer==1){
				callTimer = 0;
				incomingCallLayout.setVisibility(View.GONE);
			}else if(callTimer!=0){
				callTimer--;
			}
			// Wrapping rxEnd to 0 here lets the loop below drain up to the end of the buffer and
			// stop when rxStart wraps too.
			if(rxEnd==1000)
				rxEnd = 0;
			//check buffer
			int dataCounter = 0;
			while(rxStart!=rxEnd){

				dataCounter++;
				// Caps the work done per tick. Reaching 998 bytes also empties the ring and stops
				// the reader, which the timeout restarts ten ticks later.
				if(dataCounter==998){
					// too much data in one tick, drop the buffer
					rxStart = 0;
					rxEnd = 0;
					stopReader();
					break;
				}

				char dataByte = (char) rxBuffer[rxStart];
				//process data (state machine)
				if(inFrame){
					frameChars[frameLength] = dataByte;
					if(dataByte=='\r'){
						// end of frame
						lineStarted = true;
						inFrame = false;
						parseFrame();
						frameLength = 0;
					}else if(dataByte=='\n'){
						// line feed inside a frame: parse what we have and keep collecting
						lineStarted = true;
						inFrame = true;
						// frameLength is not advanced for the '\n', so the next byte overwrites
						// it.
						parseFrame();
					}else{
						//byte frame
						if(frameLength>=999){
							lineStarted = false;
							inFrame = false;
							frameLength = 0;
						}else{
							frameLength++;
						}
					}
				}else{
					//out of frame
					if(!lineStarted){
						if(dataByte=='\r')
							lineStarted = true;
					}else{
						// After a '\r', a '\n' opens a frame, further '\r' keep waiting, and any
						// other byte disarms the line start.
						if(dataByte=='\n'){
							//line started, begin frame
							inFrame = true;
							frameLength = 0;
						}else if(dataByte!='\r'){
							lineStarted = false;
						}
					}
				}
				// move indices
				rxStart++;
				// Wrapping rxStart to 0 also wraps an rxEnd left at 1000, so both indices point
				// into the buffer again.
				if(rxStart==1000){
					rxStart = 0;
					if(rxEnd==1000)
						rxEnd = 0;
				}

			}
			// finished reader
			parseFrame();

			// check state
			if(lastState!=btState){
				// Icons are redrawn only when btState changes; a new signalLevel alone waits for
				// the next btState change.
				lastState = btState;
				if(btState==0){
					// not connected
					batteryIcon.setVisibility(View.GONE);
					signalIcon.setVisibility(View.GONE);

					// change bt icon
					btIcon.setVisibility(View.VISIBLE);
					btIcon.setImageResource(R.drawable.bt_connecting);
				}else if(btState==6){
					// connected, no battery or signal status
					batteryIcon.setVisibility(View.GONE);
					signalIcon.setVisibility(View.GONE);

					// change bt icon
					btIcon.setVisibility(View.VISIBLE);
					btIcon.setImageResource(R.drawable.bt);
				}else{
					// change bt icon
					btIcon.setImageResource(R.drawable.bt);

					// btState 1..5 picks a battery icon, and any other value, such as 7, shows
					// level 0. signalLevel uses the same mapping below.
					switch (btState){
						case 1:
							batteryIcon.setImageResource(R.drawable.status_battery_1);
							break;
						case 2:
							batteryIcon.setImageResource(R.drawable.status_battery_2);
							break;
						case 3:
							batteryIcon.setImageResource(R.drawable.status_battery_3);
							break;
						case 4:
							batteryIcon.setImageResource(R.drawable.status_battery_4);
							break;
						case 5:
							batteryIcon.setImageResource(R.drawable.status_battery_5);
							break;
						default:
							batteryIcon.setImageResource(R.drawable.status_battery_0);
							break;
					}
					switch (signalLevel){
						case 1:
							signalIcon.setImageResource(R.drawable.status_signal_1);
							break;
						case 2:
							signalIcon.setImageResource(R.drawable.status_signal_2);
							break;
						case 3:
							signalIcon.setImageResource(R.drawable.status_signal_3);
							break;
						case 4:
							signalIcon.setImageResource(R.drawable.status_signal_4);
							break;
						case 5:
							signalIcon.setImageResource(R.drawable.status_signal_5);
							break;
						default:
							signalIcon.setImageResource(R.drawable.status_signal_0);
							break;
					}
					batteryIcon.setVisibility(View.VISIBLE);
					signalIcon.setVisibility(View.VISIBLE);
					btIcon.setVisibility(View.VISIBLE);
				}
			}

		}catch (Exception e){
			log(""+ logText.toString());
		}
	}

	/**
	 * Decodes frameChars[0..frameLength) by its first two letters. Frames that set the name,
	 * report a disconnect or are not recognised return early. The rest fall through to the end,
	 * where a btState still at 0 becomes 6, so any such frame counts as the device answering.
	 * Frames shorter than two bytes are only logged.
	 */
	public void parseFrame(){
		if(frameLength>0){
			String s = "";
			for(int q = 0; q<frameLength; q++){
				s += ((char)(frameChars[q]&0xff));
			}
			log(""+frameLength+"]:"+s);
		}
		if(frameLength<2)
			return;
		if(frameChars[0]=='M'){
			//mode control
			if(frameChars[1]=='B'){
				// bt connected
				playing = true;
			}else if(frameChars[1]=='A'){
				// bt disconnected
				playing = false;
				return;
			}else if(frameChars[1]=='I'){
				//device name, ends at 0xff, 0 or end of frame
				int nameEnd = frameLength;
				// Example: frame "MIabc" with frameLength 5 has no 0xff or 0 byte, so nameEnd
				// stays 5 and bytes 2..4 become "abc". A frame of just "MI" leaves deviceName
				// unchanged.
				for(int r = 2; r<frameLength; r++){
					if((frameChars[r]&0xff)==0xff){
						nameEnd = r;
						break;
					}else if(frameChars[r]==0){
						nameEnd = r;
						break;
					}
				}
				if(nameEnd>2){
					//name found
					byte[] da = new byte[nameEnd-2];
					for(int u = 0;u<da.length;u++){
						// Each char holds one raw byte from the port, so casting back rebuilds the
						// original bytes and multi-byte UTF-8 names decode correctly.
						da[u] = (byte) frameChars[u+2];
					}
					try {
						deviceName = new String(da, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						log("");
						deviceName = "";
					}
				}
				return;
			}else if(frameLength>1&&frameChars[1]=='X'&&frameChars[2]=='0'){
				// MX0: only marks the device as present
			}else if(frameLength>1&&frameChars[1]=='G'){
				//MG1 - disconnected
				if(frameChars[2]=='1'){
					btState = 0;
					signalLevel = 0;
					return;
				}else if(frameChars[2]!='3'){
					stopReader();
				}
			}else{
				return;
			}
		}else if(frameChars[0]=='P'){
			// PS frame: signal level at index 3, state at index 5
			if(frameChars[1]=='S'&&frameLength>4){

				// Digits become numbers by subtracting '0'; for example, "PS,3,4" gives
				// signalLevel 3 and btState 4.
				signalLevel = (((int)frameChars[3])-(int)('0'));
				btState = (((int)frameChars[5])-(int)('0'));
				return;
			}else if(frameChars[1]=='0'){
				btState = 0;
				signalLevel = 0;
				return;
			}
		}else if(frameChars[0]=='I'){
			if(frameChars[1]=='I'){
				// only marks the device as present
			}else if(frameChars[1]=='B'){
				// only marks the device as present
			}else if(frameChars[1]=='R'){
				// IR and IG mark a device that is not yet connected as connected without status
				// (6) and stop the reader; a known battery level is kept.
				if(btState==0){
					btState = 6; // nocon
					signalLevel = 6;
				}
				stopReader();
				return;
			}else if(frameChars[1]=='G'){
				if(btState==0){
					btState = 6; // nocon
					signalLevel = 6;
				}
				stopReader();
				return;
			}else if(frameChars[1]=='A'||frameChars[1]=='J'){
				// bt disconnected
				btState = 0;
				signalLevel = 0;
				return;
			}else if(frameChars[1]=='C'||frameChars[1]=='D'||frameChars[1]=='E'||frameChars[1]=='G'||frameChars[1]=='Q'){
				// IC only stops the reader. ID, IE and IQ also take chars from index 2 up to a
				// 0xff or 0 byte as the caller number, show the call bar and start an 80-tick
				// countdown.
				String incomingNum = "";
				if(frameChars[1]=='D'||frameChars[1]=='E'||frameChars[1]=='Q'){
					// show the number carried in the frame
					for(int r = 2; r<frameLength; r++){
						if((frameChars[r]&0xff)==0xff){
							break;
						}
						else if(frameChars[r]==0){
							break;
						}
						incomingNum += frameChars[r];
					}
					incomingCallLayout.setVisibility(View.VISIBLE);
					incomingCallText.setText(incomingNum);
					callTimer = 80;
				}
				stopReader();
			}else{
				return;
			}
		}else if(frameChars[0]=='V'){
			stopReader();
		}else if(frameChars[0]=='C'){
			if(frameChars[1]=='L'){
				// CL14 carries the number from index 4, ended by the same 0xff or 0 rule.
				if(frameChars[2]=='1'&&frameChars[3]=='4'){
					// show the number carried in the frame
					String incomingNum = "";
					for(int r = 4; r<frameLength; r++){
						if((frameChars[r]&0xff)==0xff){
							break;
						}
						else if(frameChars[r]==0){
							break;
						}
						incomingNum += frameChars[r];
					}
					incomingCallLayout.setVisibility(View.VISIBLE);
					incomingCallText.setText(incomingNum);
					callTimer = 80;
				}
				stopReader();
			}
		}else{
			return;
		}
		// device answered but no status yet: connected without details
		if(btState==0){
			btState = 6;
			signalLevel = 6;
		}
	}

	public void reset(){

	}

	/**
	 * Allocates fresh frame and ring buffers, which drops any bytes not yet parsed. It opens the
	 * port only when no stream is open and mode is not 3.
	 */
	public void openSerial(){
		if(!serialReady)
			return;
		try {
			frameChars = new char[1000];
			rxBuffer = new byte[1000];
			rxStart = 0;
			rxEnd = 0;
			if(serialStream==null&&mode!=3)
				serialStream = new FileInputStream(LauncherDetector.btPort);

		} catch (Exception e) {
			log(""+logText.toString());
		}
	}

	/**
	 * Opens a separate output stream to the port for each write and closes it afterwards; failures
	 * are only logged.
	 */
	public void writeSerial(byte[] data){
		if(!serialReady)
			return;
		try{
			FileOutputStream nxtOutput = new FileOutputStream(LauncherDetector.btPort);
			nxtOutput.write(data);
			nxtOutput.close();
		}catch (Exception e){
			log(""+e.toString());
		}
	}

	/**
	 * Interrupts and forgets the reader thread and sets timeoutCounter to 10, so onTick reopens
	 * the port ten ticks later and, when asked, restarts the reader.
	 */
	public void stopReader(){
		if(!serialReady)
			return;
		try {
			if (readerThread!=null){
				readerThread.interrupt();
				readerThread = null;
			}
			timeoutCounter = 10;

		} catch (Exception e) {
			log("siserr:"+e.toString());
		}
	}

	/**
	 * Replaces any running reader with a new thread that polls serialStream.available() and copies
	 * bytes into the ring under this object's lock. It follows the same wrap rules as
	 * readAvailable but does not cap reads at the available count. In mode 3 no thread is started.
	 */
	public void startReader(){
		if(!serialReady)
			return;
		try {
			if (readerThread!=null){
				readerThread.interrupt();
				readerThread = null;
			}
			if(mode!=3){
				readerThread = new Thread(new Runnable() {
					@Override
					public void run() {
						readerRunning = true;
						try{
							while(!readerThread.isInterrupted()){
								//read state
								if(serialStream.available()>0) synchronized (SerialStatusReader.this){
									// rxEnd at 1000 wraps to the front and fills at most rxStart-1
									// bytes. With rxStart at 0 or 1, nothing is read until the
									// parser moves on.
									if(rxEnd==1000){
										if(rxStart>1){
											rxEnd = 0;
											rxEnd = serialStream.read(rxBuffer, 0, rxStart-1);
										}
									}else{
										if(rxStart>rxEnd){
											rxEnd += serialStream.read(rxBuffer, rxEnd, rxStart-rxEnd-1);
										}else{
											rxEnd += serialStream.read(rxBuffer, rxEnd, 1000-rxEnd);
										}
									}
								}
							}
						}catch (Exception e){

						}
						readerRunning = false;
					}
				});
				readerThread.start();
			}
		} catch (Exception e) {
			log(""+logText.toString());
		}
	}

	/**
	 * Non-threaded fill: reads at most what available() reports into the ring and keeps one free
	 * slot before rxStart.
	 */
	public synchronized void readAvailable(){
		if(!serialReady)
			return;
		try {
			if(serialStream!=null){
				int avCounter = serialStream.available();
				if(avCounter>0){
					// read rx buffer
					if(rxEnd==1000){
						// buffer end reached, continue from the beginning up to the unread bytes
						if(rxStart>1){
							rxEnd = 0;
							rxEnd = serialStream.read(rxBuffer, 0, Math.min(avCounter, rxStart-1));
						}
					}else{
						// Example: with rxStart 200, rxEnd 995 and 10 bytes available, the read
						// would pass the end, so only 5 are read and rxEnd becomes 1000. The rest
						// wait for the wrap on a later call.
						if(rxStart>rxEnd){
							//read buffer up to the unread bytes
							rxEnd += serialStream.read(rxBuffer, rxEnd, Math.min(avCounter, rxStart-rxEnd-1));
						}else if(rxEnd+avCounter>1000){
							//read buffer to end
							rxEnd += serialStream.read(rxBuffer, rxEnd, 1000-rxEnd);
						}else{
							//read buffer normaly
							rxEnd += serialStream.read(rxBuffer, rxEnd, avCounter);
						}
					}
				}
			}

		} catch (Exception e) {
			log("chterr:"+e.toString());
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Reports the playing flag, not btState.
	 */
	public boolean isBtConnected() {
		return playing;
	}

	/**
	 * Binds the activity's icons and call bar and picks the status source by m. It must run before
	 * onTick or any send method, because only it sets serialReady.
	 */
	public void init(Activity reader, int m) {
		activity = reader;
		mode = m;
		incomingCallLayout = (LinearLayout) reader.findViewById(R.id.ll_incomming_call);
		incomingCallText = (TextView) activity.findViewById(R.id.tv_incomming_call);

		try {
			btIcon = (ImageView) activity.findViewById(R.id.iv_not_bt);
			batteryIcon = (ImageView) activity.findViewById(R.id.iv_not_bat);
			signalIcon = (ImageView) activity.findViewById(R.id.iv_not_signal);
			if(mode==0){
				// use the phone's own battery and signal state
				reader.registerReceiver(
						new BroadcastReceiver() {
							@Override
							public void onReceive(Context arg0, Intent arg1) {
								// In mode 0, btState holds the phone battery scaled to 0..5. For
								// example, level 73 of scale 100 gives 365/100 = 3, and only a
								// full 100 reaches 5.
								int level = arg1.getIntExtra("level", -1);
								int scale = arg1.getIntExtra("scale", -1);
								btState = level*5/scale;
								switch (btState){
									case 1:
										batteryIcon.setImageResource(R.drawable.status_battery_1);
										break;
									case 2:
										batteryIcon.setImageResource(R.drawable.status_battery_2);
										break;
									case 3:
										batteryIcon.setImageResource(R.drawable.status_battery_3);
										break;
									case 4:
										batteryIcon.setImageResource(R.drawable.status_battery_4);
										break;
									case 5:
										batteryIcon.setImageResource(R.drawable.status_battery_5);
										break;
									default:
										batteryIcon.setImageResource(R.drawable.status_battery_0);
										break;
								}
							}
						},
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

				PhoneStateListener listener=new PhoneStateListener(){
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						// From API 23, getLevel returns 0..4, which becomes 1..5. Older builds
						// scale the GSM value 0..31 by 4/31, so 20 gives 80/31 = 2 and then 3. The
						// value 99 means unknown and shows level 1.
						if(Build.VERSION.SDK_INT>=23){
							signalLevel = signalStrength.getLevel()+1;
						}else{
							signalLevel = (signalStrength.getGsmSignalStrength()==99 ? 0 : signalStrength.getGsmSignalStrength()*4/31)+1;
						}
						// Keeps the value inside the 1..5 icon range.
						if(signalLevel==6)
							signalLevel = 5;
						// 0-4 -> 1-5
						log("signal:"+signalLevel);
						switch (signalLevel){
							case 1:
								signalIcon.setImageResource(R.drawable.status_signal_1);
								break;
							case 2:
								signalIcon.setImageResource(R.drawable.status_signal_2);
								break;
							case 3:
								signalIcon.setImageResource(R.drawable.status_signal_3);
								break;
							case 4:
								signalIcon.setImageResource(R.drawable.status_signal_4);
								break;
							case 5:
								signalIcon.setImageResource(R.drawable.status_signal_5);
								break;
							default:
								signalIcon.setImageResource(R.drawable.status_signal_0);
								break;
						}
					}
				};
/**Register listener*/
				TelephonyManager mTelephonyManager=(TelephonyManager) reader.getSystemService(activity.TELEPHONY_SERVICE);
				mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

				batteryIcon.setVisibility(View.VISIBLE);
				signalIcon.setVisibility(View.VISIBLE);

			}else{
				// The port file must exist and be made readable and writable. If any step fails,
				// serialReady stays false and every serial method does nothing.
				File prtFl = new File(LauncherDetector.btPort);
				if(!prtFl.exists())
					return;
				if(!prtFl.canRead()){
					if(!prtFl.setReadable(true))
						return;
				}
				if(!prtFl.canWrite()){
					if(!prtFl.setWritable(true))
						return;
				}
				// allow connection, no status
				serialReady = true;
				openSerial();
			}
		}catch (Exception e){
			log("err"+e.toString());
		}
	}

	public void log(String line){
		LicenseUtil.logMessage(line);
	}

	public void sendPing() {
		reset();
		writeSerial(new byte[] {});
	}

	public void sendStatusQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	public void clearNameAndQuery() {
		deviceName = "";
		reset();
		writeSerial(new byte[] {});
	}

	public void sendHeartbeat() {
		reset();
		writeSerial(new byte[] {});
	}

	public void clearNameAndHeartbeat() {
		deviceName = "";
		reset();
		writeSerial(new byte[] {});
	}

	public void sendVolumeQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	public void sendModeQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	public void sendDialQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	public void sendMuteQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	public void sendReleaseQuery() {
		reset();
		writeSerial(new byte[] {});
	}

	// Call bar keys; the caller hides the bar.
	public void answerCall() {
		// Clearing callTimer stops onTick's countdown, so it won't hide the bar again later.
		callTimer = 0;
		reset();
		writeSerial(new byte[] {});
	}

	public void rejectCall() {
		callTimer = 0;
		reset();
		writeSerial(new byte[] {});
	}

	// Activity paused: stop reading and close the port; onTick reopens it.
	public void release() {
		// Nulling serialStream after closing it lets openSerial create a new stream, since
		// openSerial never replaces a non-null one.
		stopReader();
		try {
			if (serialStream != null)
				serialStream.close();
		} catch (Exception e) {
			log("relerr:" + e.toString());
		}
		serialStream = null;
	}

	// Aux tab transport buttons: the same commands as the media keys 20/19/100/99/15 in MediaPlaybackController.handleBluetoothKey.
	public void next() {
		sendStatusQuery();
	}

	public void previous() {
		sendModeQuery();
	}

	public void fastNext() {
		sendHeartbeat();
	}

	public void fastPrevious() {
		sendVolumeQuery();
	}

	public void play() {
		sendPing();
	}

	/**
	 * Returns the same value as getDeviceName.
	 */
	public String getTitle() {
		return deviceName;
	}
}
