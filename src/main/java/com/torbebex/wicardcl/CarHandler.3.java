/*
 * Turns the vehicle status fields into dashboard warnings, then shows those warnings on icons and
 * a side menu. updateWarnings works in two passes over the shared alarmFlags bitmask. First, each
 * check compares speed, gear, brake, engine and ignition state and bytes of frameData with its
 * thresholds, sets a request bit and calls carState.raiseAlarm or clearAlarm. Second, each request
 * is applied to its icon and becomes a steady state. Debounce counters persist across calls, so
 * the method has to be called repeatedly with fresh field values, and a zero authorized ends the
 * process between the two passes.
 */
package com.torbebex.wicardcl;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import app.core.ui.HostActivity;

public class CarHandler {
	/**
	 * displayMode picks which checks run: 1 enables the seat belt check and lets the handbrake
	 * check skip the frameData > 7 test, 1 or 2 enable the gear lever check, and 3 adds the fuel
	 * level thresholds.
	 */
	public int displayMode = 0;
	public ImageView hideTarget;
	public ImageView speedIcon, wrenchIcon, traIcon, hotWheelIcon, alertIconView, ecuWarnIcon, bcmWarnIcon;
	public ImageView leverIcon, centerIcon, handbrakeIcon, beltIcon;
	public ImageButton menuButton;
	public Button alarmsButton, bcmButton, ecuButton, bottomSideButton;
	public int brakeCounter = 0, counter = 0, canCommand = 0, headerCount = 0;
	/**
	 * alarmFlags holds two bits per warning: a lower shown bit and, just above it, a request bit.
	 * A raise sets only the request bit (speed 0x80) and a clear sets both (0xc0). Speed uses
	 * 0x40/0x80, belt 0x100/0x200, handbrake 0x400/0x800, brake pedal 0x1000/0x2000, lever
	 * 0x4000/0x8000, fuel 0x10000/0x20000, tire 0x40000/0x80000, tra 0x100000/0x200000, ECU
	 * 0x1/0x2, BCM 0x4/0x8 and wrench 0x10/0x20.
	 */
	public int authorized = 0, alarmFlags = 0, speed = 0;
	public String gear = "", ignitionState = "";
	public boolean brakeApplied = false, engineRunning = false;
	/**
	 * Byte 0 of rows 5 and 40 is compared with 7 to gate most checks, and bytes [5][5], [40][1]
	 * and [41][6] carry the status bits that are tested.
	 */
	public byte[][] frameData = new byte[50][10];
	public int[] commandCodes = new int[50];
	public int[] commandDelays = new int[50];
	public boolean menuAlertShown = false, backgroundApplied = false;
	public int fuelLevel = 0;
	public HostActivity carState;

	/**
	 * powerState bits 0xF00 name the selected side button, which only gets grey text, while any
	 * other button gets the default side background. Example: powerState 0x202 with selected 0x200
	 * greys the text of bcmButton.
	 */
	private void resetSideButton(Button button, int selected, int powerState) {
		if ((powerState & 0xF00) == selected) {
			button.setTextColor(0xffaaaaaa);
		} else {
			button.setBackgroundResource(carState.sideButtonBackground);
		}
	}
	
	/**
	 * The brake, tra and lever debounce counters count consecutive calls, not time. The low nibble
	 * of powerState picks how the side menu is tinted, and its 0xF00 bits name the selected side
	 * button.
	 */
	public void updateWarnings(int powerState) {
		
		//Basic alarms
		
		//check speed limit
		if ((alarmFlags & 0x40) == 0) {
			// The alarm is raised at 120 or more and cleared below 120, so the speed warning has
			// no hysteresis band.
			if (speed > 119) {
				alarmFlags |= 0x80;
				carState.raiseAlarm((byte) 1);	
			}			
		} else {
			if (speed < 120) {
				alarmFlags |= 0xc0;
				carState.clearAlarm((byte) 1);			
			}			
		}
		
		//check brake pedal alarm
		if ((alarmFlags & 0x1000) == 0) {
			if (frameData[40][0] > 7 && speed == 0 && !gear.equals("R") && !gear.equals("P") && !gear.equals("N") && 
					!brakeApplied && engineRunning) {
				// brakeCounter counts qualifying calls, so the alarm fires on the third one in a
				// row (0 to 1 to 2, then raise); any call that does not qualify resets it.
				if (brakeCounter >= 2) {
					alarmFlags |= 0x2000;
					carState.raiseAlarm((byte) 70); 
				} else {
					++brakeCounter;
				}
			} else {
				brakeCounter = 0;
			}
		} else {
			// The alarm clears as soon as any single raise condition stops holding, so pressing
			// the brake is enough on its own.
			if(speed > 0 || gear.equals("R") || gear.equals("P") || gear.equals("N") || brakeApplied || !engineRunning) {
				alarmFlags |= 0x3000;
				brakeCounter = 0;
				carState.clearAlarm((byte) 70); 
			}			
		}
		
		//check tra alarm
		if ((alarmFlags & 0x100000) == 0) {
			if (frameData[40][0] > 7 && speed > 0 && frameData[40][1] != 0 && engineRunning) {
				// Same debounce as the brake pedal but longer: with counter at 0, the alarm is
				// raised on the 21st consecutive qualifying call.
				if (counter >= 20) {
					alarmFlags |= 0x200000;
					carState.raiseAlarm((byte) 76); 
				} else {
					++counter;
				}
			} else {
				counter = 0;
			}
		} else {
			if (speed == 0 || frameData[40][1] == 0 || !engineRunning) {
				alarmFlags |= 0x300000;
				carState.clearAlarm((byte) 76); 
				counter = 0;
			}
		}
			
		if (displayMode == 1 || displayMode == 2) {
			//gear lever warnings
			if ((alarmFlags & 0x4000) == 0) {
				// The lever warning is raised in one of two ways: at once when moving in P or N
				// with frameData[40][0] > 7, or after more than 120 consecutive calls stopped with
				// the engine running in another gear.
				if (speed > 0 && (gear.equals("P") || gear.equals("N"))) {
					if (frameData[40][0] > 7) {
						alarmFlags |= 0x8000;
						carState.raiseAlarm((byte) 71); 			
					}
				} else {
					if (engineRunning && speed == 0 && !gear.equals("P") && !gear.equals("N")) {
						if (frameData[40][0] > 7 && headerCount >= 2 * 60) {
							alarmFlags |= 0x8000;
							carState.raiseAlarm((byte) 71); 									
						}
						// The raise does not reset headerCount, and the clear branch uses its
						// value to choose the clear rule.
						++headerCount;
					} else {
						headerCount = 0;
					}					
				}
			} else {
				// At 120 or more, the warning is treated as raised by the stopped path and clears
				// once the car moves or goes to P or N; below that, it clears once the car stops
				// or leaves P and N.
				if (headerCount >= 2 * 60) {
					if (speed > 0 || gear.equals("P") || gear.equals("N")) {
						alarmFlags |= 0xc000;
						carState.clearAlarm((byte) 71);							
					}
				} else {
					if (speed == 0 || (!gear.equals("P") && !gear.equals("N"))) {
						alarmFlags |= 0xc000;
						carState.clearAlarm((byte) 71);										
					}					
				}
			}	
		}
		
		//seat belt and handbrake warnings
		if (frameData[5][0] > 5) {
			// Example: starting at 9, successive calls leave 8, 7, 6, 5, and then it stays at 5,
			// so the block below keeps running.
			--frameData[5][0]; //count the frame age down to 5
		}
		
		if (frameData[5][0] != 0) {
			if (displayMode == 1) {
				if ((alarmFlags & 0x100) == 0) {
					// The belt alarm is raised above 30 and cleared below 30; at exactly 30 the
					// current state is kept.
					if (speed > 30 && (frameData[5][5] & 0x10) != 0) {
						alarmFlags |= 0x200;
						carState.raiseAlarm((byte) 3); 
					}
				} else {
					if (speed < 30 || (frameData[5][5] & 0x10) == 0) {
						alarmFlags |= 0x300;	
						carState.clearAlarm((byte) 3); 
					}
				}
			}
		
			//handbrake warning
			if ((alarmFlags & 0x400) == 0) {
				// Bit 0x04 of frameData[5][5] is the handbrake bit. When it is set, the warning is
				// raised if the car is moving or in D without the brake pedal. When it is clear,
				// it is raised only with ignition ON, gear P and no brake pedal.
				if ((frameData[40][0] > 7 && frameData[5][0] > 7) || displayMode == 1) {
					if ((frameData[5][5] & 0x04) != 0) {
						if (speed > 0 || (gear.equals("D") && !brakeApplied)) {
							alarmFlags |= 0x800;
							carState.raiseAlarm((byte) 2);						
						}						
					} else {
						if (ignitionState.equals("ON")) {
							if ((gear.equals("P")) && (frameData[5][5] & 0x04) == 0 && !brakeApplied) {
								alarmFlags |= 0x800;
								carState.raiseAlarm((byte) 2);	
							}
						}						
					}
				}			
			} else {
				// With ignition not ON the handbrake warning always clears. In P it clears when
				// bit 0x04 is set or the brake is pressed. In other gears it clears when the car
				// is stopped and either not in D or braking, or when the bit is clear.
				if (ignitionState.equals("ON")) {
					if (gear.equals("P")) {
						if ((frameData[5][5] & 0x04) ==  0x04 || brakeApplied) {
							alarmFlags |= 0xc00;
							carState.clearAlarm((byte) 2);						
						}
					} else {
						if ((speed == 0 && (!gear.equals("D") || brakeApplied)) || (frameData[5][5] & 0x04) == 0) {
							alarmFlags |= 0xc00;
							carState.clearAlarm((byte) 2);						
						}						
					}					
				} else {
					alarmFlags |= 0xc00;
					carState.clearAlarm((byte) 2);					
				}
			}			
		}
		
		//check fuel warning
		if ((alarmFlags & 0x10000) == 0) {
			if ((frameData[41][6] & 0x3) != 0 || (displayMode == 3 && ignitionState.equals("ON") && fuelLevel < 40)) {
				alarmFlags |= 0x20000;
				carState.raiseAlarm((byte) 72);
			}
		} else {
			// The alarm clears only when the frame bits are zero; in mode 3 fuel must also be above 60.
			// The 40/60 split gives hysteresis.
			if ((frameData[41][6] & 0x3) == 0 && (displayMode != 3 || fuelLevel > 60)) {
				alarmFlags |= 0x30000;
				carState.clearAlarm((byte) 72);			
			}
		}
		
		// This runs after every check has already called carState but before any icon is updated.
		if (authorized == 0) {
			System.exit(0);
		}
		
		//check if any alarm conditions entered warning state
		if (alarmFlags != 0) {
				
			//change wrench 
			if ((alarmFlags & 0x30) == 0x30) {
				alarmFlags &= ~0x30;
				wrenchIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);
				// Unlike most icons, the wrench also passes its raise and clear to carState here,
				// with code 0.
				carState.clearAlarm((byte) 0);			
			} else if ((alarmFlags & 0x20) != 0) {
				alarmFlags = (alarmFlags & ~0x20) | 0x10;
				wrenchIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_wrench);
				carState.raiseAlarm((byte) 0);						
			}
				
			//change speed limit indicator 
			if ((alarmFlags & 0xc0) == 0xc0) {
				alarmFlags &= ~0xc0;
				speedIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);
			} else if ((alarmFlags & 0x80) != 0) {
				alarmFlags = (alarmFlags & ~0x80) | 0x40;
				speedIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_speed);				
			}

			//change brake icon 
			if ((alarmFlags & 0x3000) == 0x3000) {
				alarmFlags &= ~0x3000;
				centerIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);
			} else if ((alarmFlags & 0x2000) != 0) {
				alarmFlags = (alarmFlags & ~0x2000) | 0x1000;
				centerIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_pedal);								
			}				
				
			//change tra icon 
			if ((alarmFlags & 0x300000) == 0x300000) {
				alarmFlags &= ~0x300000;
				traIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);
			} else if ((alarmFlags & 0x200000) != 0) {
				alarmFlags = (alarmFlags & ~0x200000) | 0x100000;
				traIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_tra);
					
			}				

			//change lever icon 
			if ((alarmFlags & 0xc000) == 0xc000) {
				alarmFlags &= ~0xc000;
				leverIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);				
			} else if ((alarmFlags & 0x8000) != 0) {
				alarmFlags = (alarmFlags & ~0x8000) | 0x4000;
				leverIcon.setAlpha(1.0f);		
				showWarningIcon(R.drawable.icon_lever);
			}
	
			//change ebrake icon 
			if ((alarmFlags & 0xc00) == 0xc00) {
				alarmFlags &= ~0xc00;
				handbrakeIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);				
			} else if ((alarmFlags & 0x800) != 0) {
				alarmFlags = (alarmFlags & ~0x800) | 0x400;
				handbrakeIcon.setAlpha(1.0f);	
				showWarningIcon(R.drawable.icon_handbrakedown);			
			}
	
			//change belt icon 
			if ((alarmFlags & 0x300) == 0x300) {
				alarmFlags &= ~0x300;
				beltIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);	
			} else if ((alarmFlags & 0x200) != 0) {
				alarmFlags = (alarmFlags & ~0x200) | 0x100;
				beltIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_belt);					
			}
				
			//change fuel icon 
			if ((alarmFlags & 0x30000) == 0x30000) {
				alarmFlags &= ~0x30000;
				alertIconView.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);	
			} else if ((alarmFlags & 0x20000) != 0) {
				alarmFlags = (alarmFlags & ~0x20000) | 0x10000;
				alertIconView.setAlpha(1.0f);		
				showWarningIcon(R.drawable.icon_fuel);						
			}
			
				
			//change tire icon 
			if ((alarmFlags & 0xc0000) == 0xc0000) {
				alarmFlags &= ~0xc0000;
				hotWheelIcon.setAlpha(0.2f);	
				hideTarget.setVisibility(View.GONE);		
			} else if ((alarmFlags & 0x80000) != 0) {
				alarmFlags = (alarmFlags & ~0x80000) | 0x40000;		
				hotWheelIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_hotwheel);							
			}					

			//change ecu warning
			if ((alarmFlags & 0x3) == 0x3) {				
				alarmFlags &= ~0x3;
				// ECU and BCM clears are reported to carState here, with codes 4 and 50, in the
				// display pass rather than in a check.
				carState.clearAlarm((byte) 4);			
				ecuWarnIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);									
			} else if ((alarmFlags & 0x2) != 0) {
				alarmFlags = (alarmFlags & ~0x2) | 0x1;
				ecuWarnIcon.setAlpha(1.0f);	
				showWarningIcon(R.drawable.icon_ecuwarn);
			}
				
			//change bcm warning
			if ((alarmFlags & 0xc) == 0xc) {
				alarmFlags &= ~0xc;
				carState.clearAlarm((byte) 50);			
				bcmWarnIcon.setAlpha(0.2f);
				hideTarget.setVisibility(View.GONE);							
			} else if ((alarmFlags & 0x8) != 0) {
				alarmFlags = (alarmFlags & ~0x8) | 0x4;
				bcmWarnIcon.setAlpha(1.0f);
				showWarningIcon(R.drawable.icon_bcmwarn);
			}

			//reset side menu colors
			if (alarmFlags == 0) { //all alarm regions have been cleared
				menuAlertShown = false; 
				if (backgroundApplied == false) {
					backgroundApplied = true;
					// A low nibble of 2 is tinting mode: the menu icon gets a colour filter and
					// each side button goes through resetSideButton. In other modes only the menu
					// button background is reset.
					if ((powerState & 0xF) == 2) {
						menuButton.setColorFilter(0xffaaaaaa);
						resetSideButton(alarmsButton, 0x100, powerState);
						resetSideButton(bcmButton, 0x200, powerState);
						resetSideButton(ecuButton, 0x300, powerState);
						resetSideButton(bottomSideButton, 0x400, powerState);
					} else {
						menuButton.setBackgroundResource(carState.sideButtonBackground);
					}					
				}
			} else {
				// In tinting mode, each side button is recoloured on every call that leaves bits
				// set: red when its group has a shown bit, default otherwise. The selected button
				// changes its text colour and the others change their background.
				if ((powerState & 0xF) == 2) {
					if (menuAlertShown == false) {
						menuAlertShown = true;
						menuButton.setColorFilter(0xffff0000);
					}
					
					// The alarms button covers the shown bits of speed, belt, handbrake, brake
					// pedal, lever, fuel, tire and tra. The bcm button maps to 0x4, ecu to 0x1 and
					// the bottom button to the wrench bit 0x10.
					if ((alarmFlags & (0x40 | 0x100 | 0x400 | 0x1000 | 0x4000 | 0x10000 | 0x40000 | 0x100000)) != 0) {
						if ((powerState & 0xF00) == 0x100) { 
							alarmsButton.setTextColor(0xffff0000);
						} else {
							alarmsButton.setBackgroundResource(R.drawable.btn_side_red);
						}
					}	else {
						if ((powerState & 0xF00) == 0x100) { 
							alarmsButton.setTextColor(0xffaaaaaa);
						} else {
							alarmsButton.setBackgroundResource(carState.sideButtonBackground);
						}					
					}
					
					if ((alarmFlags & 0x4) != 0) {
						if ((powerState & 0xF00) == 0x200) { 
							bcmButton.setTextColor(0xffff0000);
						} else {
							bcmButton.setBackgroundResource(R.drawable.btn_side_red);
						}
					}	else {
						if ((powerState & 0xF00) == 0x200) { 
							bcmButton.setTextColor(0xffaaaaaa);
						} else {
							bcmButton.setBackgroundResource(carState.sideButtonBackground);
						}					
					}
					
					if ((alarmFlags & 0x1) != 0) {
						if ((powerState & 0xF00) == 0x300) { 
							ecuButton.setTextColor(0xffff0000);
						} else {
							ecuButton.setBackgroundResource(R.drawable.btn_side_red);
						}
					}	else {
						if ((powerState & 0xF00) == 0x300) { 
							ecuButton.setTextColor(0xffaaaaaa);
						} else {
							ecuButton.setBackgroundResource(carState.sideButtonBackground);
						}					
					}
					
					if ((alarmFlags & 0x10) != 0) {
						if ((powerState & 0xF00) == 0x400) { 
							bottomSideButton.setTextColor(0xffff0000);
						} else {
							bottomSideButton.setBackgroundResource(R.drawable.btn_side_red);
						}
					}	else {
						if ((powerState & 0xF00) == 0x400) { 
							bottomSideButton.setTextColor(0xffaaaaaa);
						} else {
							bottomSideButton.setBackgroundResource(carState.sideButtonBackground);
						}					
					}
				} else {
					// Outside tinting mode the menu button turns red once and stays red until all
					// bits clear.
					if (menuAlertShown != true) {
						menuAlertShown = true; //mark the menu button as flagged
						menuButton.setBackgroundResource(R.drawable.btn_side_red);						
					}
				}
				backgroundApplied = false;		
			}
		}
	}

}
