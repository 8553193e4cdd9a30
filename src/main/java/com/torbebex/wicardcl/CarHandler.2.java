/*
 * Turns raw vehicle frames held in frameData into dashboard state and, when asked, into on-screen
 * values. Each call to updateDashboard reads frame rows for coolant, speed, engine speed,
 * odometer, lock flags and key signals. It then derives a gear estimate, the ignition state and
 * whether the engine runs, and keeps refuel and consumption records in carState's preferences.
 * When the call is marked remote it also writes the results into the TextViews and the status
 * background. Fields carry state between calls, so the method relies on being called repeatedly:
 * countdowns, latches and the saved volume only make sense across a sequence of calls.
 */
package com.torbebex.wicardcl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import platform.settings.proxy.SettingsProxy;
import car.host.core.HostActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CarHandler {

	/**
	 * Preference keys for the last refuel record; the refuel logic also uses the plain keys
	 * refDate, refLit and refOdo as a second, pending record.
	 */
	private static final String KEY_LAST_REF_DATE = "lastrefDate";
	private static final String KEY_LAST_REF_LIT  = "lastrefLit";

	public  int displayMode = 0;
	public boolean dirty = false;
	public boolean active = false;
	public int lastFuelLevel = 0;
	public int consumptionCountdown = 0;
	public int lastFuelOdometer = 0;
	public int counter = 0;
	public boolean keySignalSeen = false;
	public int accStableCount = 0;
	public int  authorized = 0;
	public int  onCounter = 0;
	public int  statusColor = 0xff000000;
	public int  coolantTemp = -40;
	public int  speed = 0;
	public int  engineRpm = 0;
	public int  gearPosition = 0;
	public String gear = "";
	public int  odometer = 0;
	public String ignitionState = "";
	public boolean brakeApplied = false;
	public boolean engineRunning = false;
	public double  averageSpeed = 0.0;
	/**
	 * Fifty frame slots of ten bytes; byte 0 of a row acts as a freshness counter that the code
	 * checks against thresholds such as 4, 7 and 8, and later bytes hold the signal data.
	 */
	public byte[][] frameData = new byte[50][10];
	public String[] serviceNames = new String[50];
	public int[] commandCodes = new int[50];
	public int[] commandDelays = new int[50];
	public double avgSpeed  = 0.0;
	/**
	 * Doubles as the saved system volume while reversing; 1000000 means no volume is saved.
	 */
	public int timeoutMicros = 1000000;
	public boolean refuelCheckPending = false;
	public boolean commError = false;
	public int timeoutSeconds = 60;
	/**
	 * Input to the gear and engine estimates in display modes other than 1 and 2, and recomputed
	 * from rpm, speed and gear in modes 1 and 2.
	 */
	public int eventSeq = 0;
	public int coolantRaw = 0;
	public  int fuelLevel = 0;
	public int pendingBytes = 0;
	public Activity activity;
	public HostActivity carState;
	public int channelCount;
	public int errorCount;
	public int appState;
	public TextView statusView;
	public TextView fuelView;
	public TextView gearView;
	public TextView rangeView;
	public TextView avgConsumptionView;
	public TextView coolantView;
	public TextView speedText;
	public TextView averageView;

	/**
	 * Must run with activity, carState and, when remote is true, every TextView set; with remote
	 * false it updates the state fields and returns before touching any view.
	 */
	public void updateDashboard(boolean remote){
		if(frameData[15][0] == 9){

			// Row 15 is read only when its byte 0 is 9, then marked 8 so the same value is not
			// read twice; raw 200 gives (200 - 80) / 2 = 60.
			coolantTemp = (frameData[15][1]&255);

			coolantTemp = coolantTemp - 80;
			coolantTemp = coolantTemp / 2;
			frameData[15][0] = 8;

			if (authorized > 1) {
				if (coolantTemp > carState.maxCoolantTemp)
					carState.maxCoolantTemp = coolantTemp;
				else if (coolantTemp < carState.minCoolantTemp)
					carState.minCoolantTemp = coolantTemp;
			}
		}
		// Speed gets a 3% lift truncated to int, so raw 100 becomes 103.
		speed = frameData[40][6]&255;
		speed = (int)(0.03 * speed + speed);
		// A fading frame counter below 7 drops speeds under 20 to zero and below 4 drops every
		// speed; the counter is decremented each call but never past Byte.MIN_VALUE, to avoid
		// wrapping.
		if (frameData[40][0] < 7) {
			if (speed < 20) {
				speed = 0;
			} else {
				if (frameData[40][0] < 4) {
					speed = 0;
				}
				if (frameData[40][0] > Byte.MIN_VALUE) {
					frameData[40][0]--;
				}
			}
		} else {
			frameData[40][0]--;
		}

		byte b = frameData[40][1];

		if (displayMode != 1 && displayMode != 2) {
				// gear is estimated from the ratio between engine speed and vehicle speed
				switch (carState.vehicleType) {
					case 0:
					case 2:
					case 4:
						if(speed > 0 && eventSeq > 500) {
							// Engine speed here is estimated from eventSeq per unit of speed;
							// eventSeq 15000 at speed 50 gives 375000 / 300 = 1250 and engineRpm
							// 15750.
							engineRpm = (int)(17000 - 375000 / ((double)eventSeq / speed));
						}else if(engineRpm < 16000) {
							// Without a usable ratio a value between 16000 and 17000 is filled in,
							// but only if the current one is below 16000.
							engineRpm = (int) (16000 + 1000 * Math.random());
						}

						if (engineRpm > 2900) {
							if (engineRpm >= 18000) {
								gearPosition = 0;
							} else if (engineRpm >= 17500) {
								gearPosition = 1;
							} else if(engineRpm > 17000){
								gearPosition = 2;
							} else {
								// With engineRpm 15750 this gives 1250 * 98 / 14100 = 8, plus 3,
								// so gearPosition 11; values at or below 2900 map to 105.
								gearPosition = (17000 - engineRpm) * 98/14100 + 2+1;
							}
						}else{
							gearPosition = 105;
						}

						break;
					case 1:
					case 3:
						if(speed > 0) {
							// Each gear owns a band of this ratio, and 9 marks reverse; eventSeq
							// 3400 at speed 100 gives 22916, which falls in gear 4. A ratio
							// outside every band, or zero speed, yields 0.
							double r = (double)(674 * eventSeq) / speed;
							int rX =  (int)r;
							if ((double) rX > 82000.0 && (double) rX < 84000.0) {
								gearPosition = 9;
							} else if ((double) rX > 80000.0 && (double) rX < 81000.0) {
								gearPosition = 1;
							} else if ((double) rX > 44000.0 && (double) rX < 46000.0) {
								gearPosition = 2;
							} else if ((double) rX > 29000.0 && (double) rX < 31000.0) {
								gearPosition = 3;
							} else if ((double) rX > 22000.0 && (double) rX < 24000.0) {
								gearPosition = 4;
							} else if ((double) rX > 17000.0 && (double) rX < 19000.0) {
								gearPosition = 5;
							} else {
								gearPosition = 0;
							}
						}else{
							gearPosition = 0;
						}
						break;
					case 5:
						if(speed > 0) {
							// Same scheme with factor 703 and a sixth gear band; note that the
							// gear 1 band lies above the reverse band here.
							double r = (double)(703 * eventSeq) / speed;
							int rX =  (int)r;
							if ((double) rX > 80000.0 && (double) rX < 85000.0) {
								gearPosition = 9;
							} else if ((double) rX > 100000.0 && (double) rX < 110000.0) {
								gearPosition = 1;
							} else if ((double) rX > 60000.0 && (double) rX < 65000.0) {
								gearPosition = 2;
							} else if ((double) rX > 38000.0 && (double) rX < 42000.0) {
								gearPosition = 3;
							} else if ((double) rX > 28000.0 && (double) rX < 32000.0) {
								gearPosition = 4;
							} else if ((double) rX > 20000.0 && (double) rX < 23000.0) {
								gearPosition = 5;
							} else if ((double) rX > 16000.0 && (double) rX < 19000.0) {
								gearPosition = 6;
							}else {
								gearPosition = 0;
							}
						}else{
							gearPosition = 0;
						}
						break;
					default:
						// Any other vehicle type uses the type 5 bands without gear 6.
						if(speed > 0) {
							double r = (double)(703 * eventSeq) / speed;
							int rX =  (int)r;
							if ((double) rX > 80000.0 && (double) rX < 85000.0) {
								gearPosition = 9;
							} else if ((double) rX > 100000.0 && (double) rX < 110000.0) {
								gearPosition = 1;
							} else if ((double) rX > 60000.0 && (double) rX < 65000.0) {
								gearPosition = 2;
							} else if ((double) rX > 38000.0 && (double) rX < 42000.0) {
								gearPosition = 3;
							} else if ((double) rX > 28000.0 && (double) rX < 32000.0) {
								gearPosition = 4;
							} else if ((double) rX > 20000.0 && (double) rX < 23000.0) {
								gearPosition = 5;
							} else {
								gearPosition = 0;
							}
						}else{
							gearPosition = 0;
						}
						break;
			}

		} else {
			// In modes 1 and 2 engine speed comes directly from bytes 4 and 5 as a little-endian
			// 16-bit value.
			engineRpm = (int)(frameData[40][4]&255);
			engineRpm |= (((int)frameData[40][5]&255) << 8);

			// dirty records whether the door lock indicator is shown, so the view is changed only
			// on a transition of bit 0x10 and only while row 5 is fresher than 4.
			if (dirty) {
				if (frameData[5][0] > 4 && (frameData[5][6] & 0x10) == 16) {
					activity.findViewById(R.id.tv_menu1_doorlock).setVisibility(View.INVISIBLE);
					dirty = false;
				}
			} else if (frameData[5][0] > 4 && (frameData[5][6] & 0x10) == 0) {
				activity.findViewById(R.id.tv_menu1_doorlock).setVisibility(View.VISIBLE);
				dirty = true;
			}

			// active plays the same role for the window lock indicator, driven by row 30.
			if (active) {
				if (frameData[30][0] > 4 && (frameData[30][6] & 0x10) == 16) {
					activity.findViewById(R.id.tv_menu1_windowlock).setVisibility(View.INVISIBLE);
					active = false;
				}
			} else if (frameData[30][0] > 4 && (frameData[30][6] & 0x10) == 0) {
				activity.findViewById(R.id.tv_menu1_windowlock).setVisibility(View.VISIBLE);
				active = true;
			}

			// The gear mapping here matches the estimate used for vehicle types 0, 2 and 4.
			if (engineRpm > 2900) {
				if (engineRpm >= 18000) {
					gearPosition = 0;
				} else if (engineRpm >= 17500) {
					gearPosition = 1;
				} else if(engineRpm > 17000){
					gearPosition = 2;
				} else {
					gearPosition = (17000 - engineRpm) * 98/14100 + 2+1;
				}
			}else{
				gearPosition = 105;
			}

		}
		// The process is terminated whenever authorized is 0.
		if (authorized == 0) {
			System.exit(0);
		}

		// The odometer is rebuilt each call from four little-endian bytes; checkSensorTimes runs
		// only when the previous value was 0 and row 41 is fresh.
		if (odometer == 0 && frameData[41][0]>=7) {
			odometer = 0;
			odometer |= ((int)frameData[41][1] & 255);
			odometer |= ((int)frameData[41][2] & 255) << 8;
			odometer |= ((int)frameData[41][3] & 255) << 16;
			odometer |= ((int)frameData[41][4] & 255) << 24;
			checkSensorTimes();
		} else {
			odometer = 0;
			odometer |= ((int)frameData[41][1] & 255);
			odometer |= ((int)frameData[41][2] & 255) << 8;
			odometer |= ((int)frameData[41][3] & 255) << 16;
			odometer |= ((int)frameData[41][4] & 255) << 24;
		}

		// The gear letter comes from bits 2 to 5 of byte 2; the volume logic and the status colour
		// both compare it with "R", "P" and "N".
		gear = gearName(frameData[40][2] & 0x3c);
		// lower the system volume while reversing and restore it afterwards
		if (displayMode == 1 && engineRunning) {
			try {
				if (gear.equals("R")) {
					// On entering reverse the current SYS_VOL is saved in timeoutMicros and
					// lowered to 4; if it is already 4 or less the sentinel is restored, so
					// nothing is changed or restored later.
					if (timeoutMicros == 1000000) {
						SettingsProxy settings = SettingsProxy.getInstance();
						timeoutMicros = settings.getInt(2, 1, "SYS_VOL", -1);
						if (timeoutMicros > 4) {
							Log.i("SettingsProxy", "setVol 4");
							JSONObject fields = new JSONObject();
							try {
								fields.put("SYS_VOL", 4);
								settings.setData(2, fields.toString().getBytes());
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						} else {
							timeoutMicros = 1000000;
						}
					}
				} else if (timeoutMicros != 1000000) {
					// Leaving reverse writes the saved volume back through its low byte and resets
					// the sentinel so the restore happens once. Any exception in this block is
					// caught and ignored.
					SettingsProxy settings = SettingsProxy.getInstance();
					byte volume = (byte) timeoutMicros;
					Log.i("SettingsProxy", "setVol " + volume);
					JSONObject fields = new JSONObject();
					try {
						fields.put("SYS_VOL", volume);
						settings.setData(2, fields.toString().getBytes());
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					timeoutMicros = 1000000;
				}
			} catch (Exception ex) {
				ex.toString();
			}
		}

		if (displayMode != 1 && displayMode != 2) {
				// Outside modes 1 and 2 the engine counts as running once eventSeq exceeds 700 and
				// as stopped when an ON state sees it fall below 700.
				if (!engineRunning && eventSeq > 700) {
					engineRunning = true;
					carState.setEngineState((byte)1);
					ignitionState = "ON";
					refuelCheckPending = true;

				} else if (ignitionState != "") {
					if (ignitionState.equals("ON") && eventSeq < 700) {
						engineRunning = false;
						ignitionState = "OFF";
					}
				}else{
					engineRunning = false;
                    ignitionState = "ACC";
				}

		} else {

			// Bit 0 of row 10 byte 8 is the key signal and bits 1 and 2 mean ON. Once the signal
			// has been seen, keySignalSeen latches, so a later missing bit means OFF instead of
			// falling back to the row 30 checks.
			if ((frameData[10][8] & 1) == 1) {
				if((frameData[10][8] & 6) != 0){
					ignitionState = "ON";
				}else{
					if (engineRunning) {
						ignitionState = "OFF";
					} else {
						ignitionState = "ACC";
					}
				}
				keySignalSeen = true;
			} else if (keySignalSeen) {
				ignitionState = "OFF";
			} else if ((frameData[10][8] & 6) != 0 || (frameData[30][2] & 0x40) == 64 || engineRunning || (frameData[30][8] & 8) != 0 || (frameData[30][6] & 0x10) == 16) {
				ignitionState = "ON";
				// accStableCount climbs to 5 and stops there; it resets to 0 when none of the ON
				// indicators hold.
				if (accStableCount != 5) {
					accStableCount++;
				}
				if ((frameData[30][6] & 0x10) == 0 && (frameData[30][8] & 8) == 0 && (frameData[30][2] & 0x40) == 0 && (frameData[30][1] & 0x40) == 0 && (frameData[30][2] & 1) == 0) {
					engineRunning = false;
					ignitionState = "OFF";
				}
			} else {
				if (ignitionState.equals("ON")) {
					ignitionState = "OFF";
				} else if (ignitionState == "") {
					ignitionState = "ACC";
				} else if (ignitionState.equals("START")) {
					ignitionState = "ON";
				} else if ((frameData[30][2] & 0x40) == 64 || speed > 0 || (frameData[30][1] & 0x40) == 64 || (frameData[30][2] & 1) == 1) {
					engineRunning = true;
					carState.setEngineState((byte)1);
					ignitionState = "ON";
				}
				accStableCount = 0;
			}

			// Bit 3 forces START, which the next call without the bit turns into ON; a fresh frame
			// showing movement while not ON forces ON and sets commError.
			if ((frameData[10][8] & 8) == 8) {
				ignitionState = "START";
			} else if (frameData[40][0] > 7 && speed > 0 && !ignitionState.equals("ON")) {
				ignitionState = "ON";
				commError = true;
			}

		}
		brakeApplied = (frameData[5][5] & 2) == 2;

		// A running engine is dropped as soon as the state is anything other than ON.
		if (engineRunning) {
			if (!ignitionState.equals("ON")) {
				engineRunning = false;
			}
			if (displayMode == 3 && carState.vehicleType == 0 && fuelLevel != 0 && odometer != 0) {
				String prefsRefDate;
				String prefsRefOdo;
				int prefsLastRefLit;
				int prefsRefLit;
				if (refuelCheckPending) {
					refuelCheckPending = false;
					if (0 == carState.prefs.getLong(KEY_LAST_REF_DATE, 0)) {
						carState.prefsEditor.putLong(KEY_LAST_REF_DATE, System.currentTimeMillis());
						// Fuel level 0 to 255 is stored scaled to 0 to 4200000, so a full reading
						// of 255 stores 4200000.
						carState.prefsEditor.putInt(KEY_LAST_REF_LIT, (int) (fuelLevel * 4200000 / 255));
						carState.prefsEditor.putInt("lastrefOdo", odometer);
						carState.prefsEditor.putInt("lastfuel", fuelLevel);
						carState.prefsEditor.apply();
					} else if (fuelLevel > 32 && (carState.prefs.getInt("lastfuel", 0) *15) < (fuelLevel*10)) {
						// fuel level rose by more than half since the last reading: treat it as a refuel
						prefsRefDate = KEY_LAST_REF_DATE;
						prefsRefOdo = KEY_LAST_REF_LIT;
						prefsLastRefLit = (int) (fuelLevel * 4200000 / 255);
						prefsRefLit = carState.prefs.getInt(prefsRefOdo, 0);
						int savedLastFuel = carState.prefs.getInt("lastfuel", 0);
						int additionRef = carState.prefs.getInt("refLit", 0);
						// If the stored refuel amount still exceeds the scaled last reading, the
						// new fill goes into the refDate, refLit and refOdo record. A pending
						// record is promoted to lastref first, otherwise lastrefLit is reduced by
						// the scaled last reading. When the check fails, lastref is overwritten
						// and the pending record is cleared.
						if (prefsRefLit > (int) (savedLastFuel * 4200000 / 255)) {
							if (additionRef > 0) {
								carState.prefsEditor.putLong(KEY_LAST_REF_DATE, carState.prefs.getLong("refDate", 0));
								carState.prefsEditor.putInt(KEY_LAST_REF_LIT, (int) additionRef);
								carState.prefsEditor.putInt("lastrefOdo", carState.prefs.getInt("refOdo", 0));
							} else {
								carState.prefsEditor.putInt(KEY_LAST_REF_LIT, prefsRefLit - (int) (savedLastFuel * 4200000 / 255));
							}

							carState.prefsEditor.putLong("refDate", System.currentTimeMillis());
							carState.prefsEditor.putInt("refLit", (prefsLastRefLit - (int) (savedLastFuel * 4200000 / 255)));
							prefsRefOdo = "refOdo";
							carState.prefsEditor.putInt(prefsRefOdo, odometer);
						} else {
							carState.prefsEditor.putLong(prefsRefDate, System.currentTimeMillis());
							carState.prefsEditor.putInt(prefsRefOdo, prefsLastRefLit);
							carState.prefsEditor.putInt("lastrefOdo", odometer);
							carState.prefsEditor.putLong("refDate", 0);
							carState.prefsEditor.putInt("refLit", 0);
							carState.prefsEditor.putInt("refOdo", 0);

						}
						carState.prefsEditor.putInt("lastfuel", fuelLevel);
						carState.prefsEditor.apply();
					}
				}
				// The fuel view is refreshed on every eighth countdown value, giving 42 units at
				// full.
				if (remote && (consumptionCountdown & 7) == 0)
					fuelView.setText("" + (fuelLevel * 42 / 255));
				// Consumption is evaluated once per 1200 calls and only when the fuel has not
				// risen. A drop of 10 over 10000 odometer units gives 1610000 / 10000 = 161, then
				// 16.1; results over 17, or under 5000 units, show "High".
				if(consumptionCountdown == 0){
					if(fuelLevel <= lastFuelLevel){
						if(lastFuelOdometer == 0){
							averageView.setText("--");
						}else {
							int mileage = odometer - lastFuelOdometer;
							if (mileage >= 5000){
								double averageFuel = (lastFuelLevel - fuelLevel) * 161000 / mileage / 10.0;
								if(averageFuel > 17.0){
									averageView.setText("High");
								}else {
									averageView.setText(averageFuel + "");
								}
							}else {
								averageView.setText("High");
							}
						}
						lastFuelOdometer = odometer;
					}
					lastFuelLevel = fuelLevel;
					// The countdown restarts only once an odometer reference exists; otherwise the
					// next call evaluates again.
					if(lastFuelOdometer != 0)
						consumptionCountdown = 1200;
				}else {
					consumptionCountdown--;
				}
			}
		} else if (ignitionState.equals("ON") && !engineRunning && ((frameData[30][2] & 0x40) == 64 ||speed > 0)) {
			engineRunning = true;
			carState.setEngineState((byte)1);
		}

		if (remote) {
			speedText.setText(speed+"");
			if(carState.speedReportMode!=0){
				carState.speedReceiver.setSpeed(speed);
			}
			if (displayMode != 2) {
				// The average speed is shown only while within 7 of the current speed, truncated
				// to two decimals.
				if(Math.abs(speed - averageSpeed) < 7) {
					averageSpeed = (int) (averageSpeed * 100);
					averageSpeed /= 100.;
					avgConsumptionView.setText(averageSpeed + "");
				} else {
					avgConsumptionView.setText("--");
				}
			}
			if (ignitionState.equals("ON")) {
				// Gear and range stay hidden until five consecutive calls have seen ON.
				if (onCounter >= 5) {
					String rangeText;

					if (displayMode == 1 || displayMode == 2) {
						fuelView.setText(gear);
						gearView.setText(gearPosition+"");
						if(engineRunning && !gear.equals("P") && !gear.equals("N") && !gear.equals("R") && speed!=0 && gearPosition != 0) {
							// This value feeds the mode 0 estimates on later calls; values under
							// 800 display as "--".
							eventSeq = (engineRpm * speed / gearPosition);
							if(eventSeq < 800){
								rangeText  = "--";
							}else{
								rangeText = eventSeq + "";
							}
						}else{
							rangeText  = "--";
						}
						rangeView.setText(rangeText);
					} else if (displayMode == 3) {
						if (gearPosition == 9) {
							rangeText = "R";
						} else if(gearPosition == 0) {
							if(speed == 0 && carState.vehicleType == 5) {
								rangeText = "NP";
							} else {
								rangeText = "N";
							}
						}else {
							rangeText = gearPosition + "";
						}
						gearView.setText(rangeText);

						if(carState.vehicleType == 0) {
							rangeText = eventSeq + "";
							rangeView.setText(rangeText);
						} else {
							// Integer division runs first, so 12345 becomes 123 and then 12.3.
							float t = eventSeq/100/10f;
							rangeText = t + "";
							fuelView.setText(rangeText);
						}

						rangeText = (coolantRaw - 40) + "";
						coolantView.setText(rangeText);

					}
				} else {
					onCounter++;
				}
			} else {
				fuelView.setText("-");
				gearView.setText("-");
				rangeView.setText("--");
				onCounter = 0;
			}

			statusView.setText(ignitionState);

		} else {
			return;
		}

		if (engineRunning || ignitionState.equals("OFF")) {
			// statusColor caches the last background, so each branch returns early when the colour
			// would not change. Black means a transparent background while running or OFF, orange
			// means the brake is released or a gear other than P or N outside ACC, and green
			// covers the rest.
			if (statusColor == 0xff000000) {
				return;
			}
			statusColor = 0xff000000;
			statusView.setBackgroundColor(0x00000000);
		} else if (!brakeApplied || (!gear.equals("P") && !gear.equals("N") && !ignitionState.equals("ACC"))) {
			if (statusColor == 0x80ff3d00) {
				return;
			}
			statusColor = 0x80ff3d00;
			statusView.setBackgroundColor(0x80ff3d00);
		} else {
			if (statusColor == 0x8000ff00) {
				return;
			}
			statusColor = 0x8000ff00;
			statusView.setBackgroundColor(0x8000ff00);
		}
		}

}
