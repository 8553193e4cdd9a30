package com.torbebex.wicardcl;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.FileInputStream;

public class CanbusPanel {
	public TextView speedText;
	public TextView averageLabel;
	public TextView hintText;
	public TextView infoText;
	public TextView cvtText;
	public TextView engineSpeedText;
	public TextView coolantTempView;
	AppState appState;
	SharedPreferences prefs;
	PanelController controller;
	FileInputStream inputFile;
	boolean gpsActive = false;
	int gpsCount = 0;
	float flashEngineRpm = 2000.0F;
	long lastRefuelMillis = 0L;
	int stepCount = 0;
	public int activeMode = 0;
	public int infoColor = -16777216;
	public int speed = 0;
	public int odometer = 0;
	public String ignitionState = "";
	public boolean active3 = false;
	public double accumulator = 0.0;
	public long lastTransmissionSpeedTime = 0L;
	boolean enabled = false;
	int pollCounter = 0;
	String hexData = "";
	boolean awaitingResponse = false;
	int commandTimeout = 0;
	int errorCount = 0;
	int batteryVoltage = 0;
	boolean clearCodesRequested = false;
	boolean rawLogging = false;
	int[] counters = new int[4];
	int maxCount = 1000000;
	boolean holdUpdate = false;
	public boolean showPanel = false;
	String statusText = "-";
	int activeColor = -16711936;
	int engineSpeed = 0;
	int coolantTemp = 0;
	int fuelLevel = 0;

	public void updateReadings(boolean inForeground) {
		if(appState.btConnected){
			//read response from adapter
			int receivedCount;
			String rawLine;
			// A pending command is given up after commandTimeout calls with no reply, so polling
			// resumes even if the adapter never answers.
			if(awaitingResponse&&commandTimeout==0)awaitingResponse=false;
			else if(awaitingResponse)commandTimeout--;
			try {
				// Characters collect in hexData until a '>' prompt, CR or LF ends the line; only
				// then is the line decoded.
				while (appState.btInputStream.available() > 0 ) {
					char currentByte=(char)appState.btInputStream.read();
					if(currentByte!='>'&&currentByte!='\r'&&currentByte!='\n'){
						hexData=hexData+currentByte;
						continue;
					}
					// Lines of four characters or fewer, such as the empty text between CR and LF,
					// are not decoded, but the buffer is still cleared below.
					if (hexData.length() > 4) {
						try {
							// In a "41 " reply, +3 and +4 are the two PID characters, +6..+8 is
							// data byte A and +9..+11 is byte B; e.g. "41 0D 3C" gives A=0x3C=60.
							if ((receivedCount = hexData.indexOf("41 " )) >= 0) {
								awaitingResponse=false;errorCount=0;
								if (hexData.charAt(receivedCount + 3) == '0') {
									// mode 01 PIDs 0x00..0x0F
									if (hexData.charAt(receivedCount + 4) == 'D') {
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										speed = Integer.decode("0x" + rawLine).intValue();
										// Speed is raised by 3% and truncated: 60 becomes 61.
										speed = (int) (speed + speed * 0.03);
										if(activeMode<=0){
											speedText.setAlpha(1.0f);
											speedText.setText("" + speed);
											if (inForeground&&(appState.mainType == 1 ||appState.mainType>2))
												appState.avgSpeed.setSpeed(speed);
										}else{
											ignitionState = "ON";
											if(speed>0 && !active3){
												active3 = true;
												infoColor = 0x8000ff00;
												infoText.setBackgroundColor(0x8000ff00);
												appState.appendRecord((byte) 1);
											}
											if (inForeground) {
												infoText.setText(ignitionState);

												speedText.setAlpha(1.0f);
												speedText.setText("" + speed);
												if (appState.mainType == 1 ||appState.mainType>2)
													appState.avgSpeed.setSpeed(speed);

												if (!gpsActive){
													averageLabel.setText("--");
												}else {
													// Keeps two decimals by truncation: 12.347 becomes
													// 12.34.
													accumulator = (int) (accumulator * 100);
													accumulator /= 100;
													averageLabel.setText("" + accumulator);
												}
											}
										}
										if (lastRefuelMillis != 0) {
											// km/h times milliseconds divided by 36 gives
											// centimetres: 60 km/h for 1000 ms adds 1666, and
											// odometer is in metres. The first call only loads the
											// saved "lGPSOdo" value and starts the clock.
											lastTransmissionSpeedTime += speed * (System.currentTimeMillis() - lastRefuelMillis) / 36;
											odometer = (int) (lastTransmissionSpeedTime / 100);
										} else lastTransmissionSpeedTime = prefs.getLong("lGPSOdo", 0);
										lastRefuelMillis = System.currentTimeMillis();
									}else if(hexData.charAt(receivedCount + 4) == '1'){
										if(activeMode>0){
											counters[0] = Integer.decode("0x" + hexData.substring(receivedCount + 6, receivedCount + 8)).intValue();
											counters[1] = Integer.decode("0x" + hexData.substring(receivedCount + 9, receivedCount + 11)).intValue();
											counters[2] = Integer.decode("0x" + hexData.substring(receivedCount + 12, receivedCount + 14)).intValue();
											counters[3] = Integer.decode("0x" + hexData.substring(receivedCount + 15, receivedCount + 17)).intValue();
										}
									}else if(hexData.charAt(receivedCount + 4) == '5'){
										if(activeMode>0){
											rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
											coolantTemp = Integer.decode("0x" + rawLine).intValue();
											// Temperature is A minus 40: 0x5A (90) shows 50.
											coolantTemp -= 40;
											coolantTempView.setText(""+coolantTemp);
										}
									}else if(hexData.charAt(receivedCount + 4) == 'F'){
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										hintText.setText(""+(Integer.decode("0x" + rawLine).intValue()-40));
									}else if(hexData.charAt(receivedCount + 4) == 'C'&&activeMode>0){
										rawLine = hexData.substring(receivedCount + 6, receivedCount + 8);
										engineSpeed = Integer.decode("0x" + rawLine).intValue();
										engineSpeed <<= 8;
										rawLine = hexData.substring(receivedCount + 9, receivedCount + 11);
										// RPM is ((A<<8)|B)/4: "1A F8" is 6904, which gives 1726.
										engineSpeed = (engineSpeed | Integer.decode("0x" + rawLine).intValue()) / 4;
										// Below 200 rpm the ignition flag clears and above 300 it
										// sets. Between the two it keeps its state, so the display
										// does not flicker.
										if(engineSpeed<200&&active3){
											infoColor=-16777216;
											infoText.setBackgroundColor(0);
											active3=false;
										}else if(engineSpeed>300){
											if(!active3){
												ignitionState="ON";
												infoText.setText("ON");
												active3=true;
												infoColor=0x8000ff00;
												infoText.setBackgroundColor(0x8000ff00);
												appState.appendRecord((byte) 1);
											}
										}
										if (inForeground) {
											if(appState.mainType!=6&&appState.mainType!=5)
												engineSpeedText.setText(""+engineSpeed);
											else{
												// Integer division first, so 1726 shows as 1.7, and
												// the gauge gets 1726/80 = 21.
												float value = engineSpeed/100/10.0f;
												appState.topSpeedView.setSpeed(engineSpeed/80);
												engineSpeedText.setText(""+value);
											}
										}
									}
								} else if (hexData.charAt(receivedCount + 2) == '2'
										&& hexData.charAt(receivedCount + 3) == 'F') {
									rawLine = hexData.substring(
											receivedCount + 6,
											receivedCount + 8);
									fuelLevel = Integer.decode("0x"
											+ rawLine).intValue();
									hintText.setText(""
											+ fuelLevel * 100 / 255);
								} else if (hexData.charAt(receivedCount + 2) == 'A'
										&& hexData.charAt(receivedCount + 3) == '6') {
									// four odometer bytes, most significant first
									rawLine = hexData.substring(
											receivedCount + 6,
											receivedCount + 8);
									odometer = Integer.decode("0x" + rawLine)
											.intValue() << 24;
									rawLine = hexData.substring(
											receivedCount + 9,
											receivedCount + 11);
									odometer = odometer
											| Integer.decode("0x" + rawLine)
													.intValue() << 16;
									rawLine = hexData.substring(
											receivedCount + 12,
											receivedCount + 14);
									odometer = odometer
											| Integer.decode("0x" + rawLine)
													.intValue() << 8;
									rawLine = hexData.substring(
											receivedCount + 15,
											receivedCount + 17);
									odometer = (odometer
											| Integer.decode("0x" + rawLine)
													.intValue()) * 100;
									lastTransmissionSpeedTime = odometer;
									lastTransmissionSpeedTime *= 100;
								}
							}else if ((receivedCount = hexData
									.indexOf("43 " )) >= 0) {
								// stored trouble codes
								awaitingResponse=false;errorCount=0;
								if(activeMode>0){
									// Skips "43 " so that parseFaultCodes starts at the first code
									// byte.
									receivedCount+=3;
									parseFaultCodes(receivedCount);
								}
							}else if (hexData.contains("V")&&hexData.length()==5) {
								awaitingResponse=false;
								if(activeMode>0){
									//reply battery voltage
									float f6,f7;
									// An ATRV reply such as "12.6V" gives 100+20+6 = 126, which is
									// kept in tenths of a volt and shown as 12.6. On the second
									// gauge it shows as 12.6/16*100 = 78.75.
									f6=(float)(100*(hexData.charAt(0)-48));
									f6+=(float)(10*(hexData.charAt(1)-48));
									if(hexData.charAt(2)=='.')
									f6+=(float)(hexData.charAt(3)-48);
									batteryVoltage=(int)f6;
									f7=(float)f6/(float)10;
									cvtText.setText(""+f7);
									if(appState.mainType==6)appState.avgSpeedCounter.setSpeed(f7/16*100);
								}
							}else if(hexData.contains("NO ")||hexData.contains("UNABLE")){
								awaitingResponse=false;
								// After three failed replies in a row the engine is shown as off.
								// Beyond five, each NO DATA also resets the adapter. Any "41 " or
								// "43 " reply resets the count.
								if(++errorCount>2){
									if(hexData.contains("NO DATA")&&errorCount>5){
										appState.sendCommand("ATZ");
									}
									if(activeMode>0){
										if(active3){
											infoColor=-16777216;
											infoText.setBackgroundColor(0);
											active3=false;
										}
										// An ACC state is kept, so ignition is not forced to OFF.
										if(!ignitionState.equals("ACC")){
											ignitionState="OFF";
											infoText.setText("OFF");
											coolantTempView.setText("--");
											engineSpeedText.setText("--");
											cvtText.setText("-");hintText.setText("-");
										}
									}
								}
							}else if(hexData.contains("SEARCH")){
							}else {
								log(hexData);
								log("Not supported: " +pollCounter);
								awaitingResponse=false;
							}
						} catch (Exception e) {
							// A malformed or short reply clears the wait, so the next poll still
							// goes out.
							awaitingResponse=false;
							log("decode:"+e.toString());
						}
					}
					if(rawLogging){
						AppLog.write(hexData);
					}
					hexData = "";
				}
				// Polling only runs when no reply is pending and raw logging is off. Even counts
				// ask for speed. Odd counts pick by pollCounter & 0x7f, so each other request runs
				// once per 128 calls, and 010C fills the remaining odd slots.
				if (!awaitingResponse&&!rawLogging) {
					if(clearCodesRequested) {
						clearCodesRequested=false;
						// After the increment this becomes 81, so the next odd slot is the one
						// that reads codes back.
						pollCounter=80;
						appState.sendCommand("04");
					}
					else if ((pollCounter & 1) == 0)
						appState.sendCommand("010D");
					else if ((pollCounter & 0x7f) == 1)
						appState.sendCommand("01A6");
					else if ((pollCounter & 0x7f) == 0x11)
						appState.sendCommand("ATRV");
					else if ((pollCounter & 0x7f) == 33)
						appState.sendCommand("0105");
					else if ((pollCounter & 0x7f) == 49)
						appState.sendCommand("010F");
					else if ((pollCounter & 0x7f) == 65)
						appState.sendCommand("0101");
					else if((pollCounter & 0x7f) == 81&&(appState.protocolFlags & 0xF)==2&&(appState.protocolFlags & 0xF0)==32&&activeMode>1){
						appState.sendCommand("03");
					}else{
						appState.sendCommand("010C");}
					pollCounter++;
					commandTimeout=8;
					awaitingResponse=true;
				}
			} catch (Exception e) {
				log("bt:"+e.toString());
				// Any stream error drops the connection, and later calls take the non-Bluetooth
				// path.
				appState.btConnected=false;
			}
			return;
		}

		int gaugeValue;
		// Readings step down through three slopes: 1150 gives 0, 166 gives 19, 165 gives 20, 16
		// gives 49, 15 gives 55 and 1 gives 97.
		if(flashEngineRpm>1165||flashEngineRpm==0){
			engineSpeedText.setText("0");
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(0.0);
			}
		}else if(flashEngineRpm>165){
			gaugeValue=(1150-(int)flashEngineRpm)/50;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}else if(flashEngineRpm>15){
			gaugeValue=(165-(int)flashEngineRpm)/5+20;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}else {
			gaugeValue=(15-(int)flashEngineRpm)*3+55;
			engineSpeedText.setText(""+gaugeValue);
			if(appState.mainType==5||appState.mainType==6){
				appState.topSpeedView.setSpeed(gaugeValue);
			}
		}

		if (gpsActive) {
			// Starting from 0, three further calls step through 100, 200 and 300, and the next
			// call turns GPS off. Any other positive value resets to 0.
			if(gpsCount==100)
				gpsCount=200;
			else if(gpsCount==200){gpsCount=300;log("no gps data");}
			else if(gpsCount==300)
				gpsActive=false;
			else gpsCount=gpsCount>0?0:100;
			speed = (int) accumulator;
			if (inForeground) {
				speedText.setAlpha(1.0f);
				speedText.setText("" + speed);

				if (appState.mainType == 1 ||appState.mainType>2)
					appState.avgSpeed.setSpeed(speed);
			}

			if (lastRefuelMillis != 0){
				lastTransmissionSpeedTime += speed * (System.currentTimeMillis() - lastRefuelMillis) / 36;
				odometer = (int) (lastTransmissionSpeedTime / 100);
			} else {
				lastTransmissionSpeedTime = prefs.getLong("lGPSOdo", 0 );
			}
			lastRefuelMillis = System.currentTimeMillis();
		}else{
			if (inForeground) {
				speedText.setAlpha(0.6f);
			}
		}

		// The ON record is appended only on a change from off to on. At 5 km/h or less the state
		// stays ACC or OFF.
		if(activeMode>0){
			boolean turnOn=false;
			if(appState.accChange){
				if(active3){
					if(enabled==false){
						active3=false;ignitionState="OFF";
						infoColor=-16777216;
						infoText.setBackgroundColor(0);
					}
				}else if(enabled==false){
					ignitionState="OFF";
					if(infoColor!=-16777216){
						infoColor=-16777216;
						infoText.setBackgroundColor(0);
					}
				}else if(speed<=5){
					ignitionState="ACC";
				}else turnOn=true;
			}else if(!active3){
				if(speed<=5){
					ignitionState="OFF";
				}else turnOn=true;
			}
			if(turnOn){
				active3=true;
				appState.appendRecord((byte) 1);
				ignitionState="ON";
				infoColor=0x8000ff00;
				infoText.setBackgroundColor(0x8000ff00);
			}
			if (inForeground)infoText.setText(ignitionState);
		}
	}

	}
