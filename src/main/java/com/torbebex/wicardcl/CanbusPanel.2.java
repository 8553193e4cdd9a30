package com.torbebex.wicardcl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.logic.LogicHelper;
import app.settings.SettingsProxy;

/**
 * Main display panel: service schedule and warning alerts with sound.
 */
public class CanbusPanel {
	
	Activity activity;
	public TextView infoText, hintText, cvtText, speedText;
	public VehicleData carState;
	SerialStatusReader connection;
	ImageView doorFrontLeft, doorFrontRight;
	AppState appState;
	public ImageView alarmImage;
	Handler uiHandler;
    MediaPlayer alertPlayer;
    Handler soundHandler;
    SharedPreferences.Editor prefsEditor;
    byte[] buffer;
	int mode = 0;
	boolean active = false;
	boolean ready = false;
    public int eventCount = 0;
    public int activeMode = 0;
    public int lastCode = 0;
    public int lastValue = 0;
    public int textColor = 0xFF000000;

    public int speed = 0;
    public int gear = 0;
    
    public int odometer = 0;
    public byte [][]frameData = new byte[50][10];
    public int serviceCount;
    public String[] serviceNames = new String[50];
    public int[] serviceKm = new int[50];
    public int[] serviceDays = new int[50];
    int[] counters=new int[4];

	int volumeLevel = 1000000;
	int maxValue = 1000000; // volume saved while an alert plays, 1000000 when none
    String placeholder = "-";
    
    public boolean enabled=false;
    boolean waiting = false;

    public int counter;
    public int level;

    // Values checked against 105 for the temperature warning
    public int engineTemp;
    public int intakeTemp;
    public int gearValue;
    public int coolantTemp3;

    
    public void loadServiceSchedule()
    {
		int km = odometer / 1000;
		// Rounds km down to a multiple of the interval, so the next due point is the following
		// multiple. Example: odometer 25300000 gives km 25300, map 24000 and due 26000. Anything
		// below the interval gives 0, so the first due point is the interval itself.
		int map = km < 2000 ? 0 : (km - km%2000);
		
		// Rebuilds all 26 entries from index 0 on every call. The order of entries fixes each
		// name's index, and the arrays hold up to 50.
		serviceCount=0;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser1);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser2);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser3);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser4);
		serviceDays[serviceCount] = 30;
		serviceKm[serviceCount] = (map + 2000);
		serviceCount++;
		
		// The mileage base is recomputed before each group with a different interval. Entries in
		// one group share the same due mileage but may differ in days.
		map = km < 10000 ? 0 : (km - km%10000);

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser5);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser6);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser7);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser8);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser9);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser10);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser11);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser12);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser13);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser14);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser15);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser16);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser17);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser18);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 10000);
		serviceCount++;
		
		map = km < 20000 ? 0 : (km - km%20000);

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser19);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 20000);
		serviceCount++;

		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser20);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 20000);
		serviceCount++;
		
		map = km < 30000 ? 0 : (km - km%30000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser21);
		serviceDays[serviceCount] = 365;
		serviceKm[serviceCount] = (map + 30000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser22);
		serviceDays[serviceCount] = 365 * 3;
		serviceKm[serviceCount] = (map + 30000);
		serviceCount++;
		
		map = km < 40000 ? 0 : (km - km%40000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser23);
		serviceDays[serviceCount] = 365 * 5;
		serviceKm[serviceCount] = (map + 40000);
		serviceCount++;
	
		map = km < 60000 ? 0 : (km - km%60000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser24);
		serviceDays[serviceCount] = 365 * 6;
		serviceKm[serviceCount] = (map + 60000);
		serviceCount++;
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser25);
		serviceDays[serviceCount] = 365 * 2;
		serviceKm[serviceCount] = (map + 60000);
		serviceCount++;

		map = km < 160000 ? 0 : (km - km%160000);
		
		serviceNames[serviceCount]=activity.getResources().getString(R.string.ser26);
		serviceDays[serviceCount] = 3650;
		serviceKm[serviceCount] = (map + 160000);
		serviceCount++;

		// Sync runs first so the stored "today" uses the current timeOffset.
		if(appState.autoSync)appState.syncTimeIfNeeded();
		
		// Stored as epoch milliseconds minus appState.timeOffset.
		prefsEditor.putLong("today", (System.currentTimeMillis() - appState.timeOffset));
    	counter=0;
    }

    /**
     * Lifecycle hooks do nothing here.
     */
    public void onStart(){}
    public void onStop(){}
    public void onPause(){}
    public void onDestroy(){}
    public void onResume(){}

	// Shows a warning icon and plays its sound alert
	public void showWarning(final int imageResId) {

	    try {
	        alarmImage.setImageResource(imageResId);

	        // The hide timer is posted only when the icon becomes visible. Repeat calls while it
	        // is shown only swap the image and do not extend the 10 s.
	        if (alarmImage.getVisibility() == View.GONE) {
	            alarmImage.setVisibility(View.VISIBLE);

	            Runnable hideRunnable = new Runnable() {
					public void run() {
						alarmImage.setVisibility(View.GONE);
						log("clr");
					}
				};
	            uiHandler.postDelayed(hideRunnable, 10000);
	        }

	        // Handling sounds
	        if (alertPlayer == null && appState.alsEnabled) {
	        	boolean resumeMusic = false;
	            // With mode 0 or any value outside 1 to 3, the source is taken as 0x1003 and
	            // nothing is switched or restored.
	            int originalSource = 0x1003;
	            
	            if (mode == 1) {
                    originalSource = LogicHelper.getInstance().getSourceId();
	            } else if (mode == 2) {
	                originalSource = carState.sourceId;
	            } else if (mode == 3) {
	                originalSource = appState.settings.mainMode;
	            }
	            
	            // Music from the app's own player is paused only if it is the current source and
	            // actually playing. Only then is it resumed after the alert.
	            if (originalSource == 0x1003 && appState.settings.musicPlayer != null) {
                    if (appState.settings.musicPlayer.isPlaying()) {
                    	appState.settings.musicPaused = true;
                        appState.settings.musicPlayer.pause();
                        resumeMusic = true;
    	            }
                }

	            if (mode == 1) {
                    if (LogicHelper.getInstance().getSourceId() != 0x1003) {
                        LogicHelper.getInstance().setSourceId(0x1003);
                    }
	            } else if (mode == 2) {
	                carState.setSource(0x1003);
	            } else if (mode == 3) {
	                appState.settings.setSource(0x1003);
	            }
	            
	            if(mode == 1) {

			        // Raise a low volume, remembering the old one
		            try {
				        // 1000000 is the "nothing saved" marker. The check keeps a second alert
				        // from saving the already raised 12 as the volume to restore.
				        if(maxValue == 1000000) {
							SettingsProxy ss= new SettingsProxy();
				        	// Saves the current volume and raises it to 12 only when it is lower.
				        	// Otherwise the marker is put back so cleanup leaves the volume alone.
				        	if((maxValue = ss.getVol()) < 12) {
								ss.setVol((byte)12);
				        	}
				        	else {
					        	maxValue = 1000000;
				        	}
				        }
				    }
				    catch (Exception e) {
				    	log("vol" + e.toString());
				    }
	            }
			    
	            // Play sound
	            final int finalOriginalSource = originalSource;
	            final boolean finalResumeMusic = resumeMusic;
	            // new Handler() binds to the calling thread's Looper, so this method must run on a
	            // Looper thread. If it does not, the constructor throws and the outer catch drops
	            // the alert sound.
	            new Handler().postDelayed(new Runnable() {
			        public void run() {
			            try {
			            	if (alertPlayer == null) {
			            		if(appState.speechEnabled == false) {
			            			// With speech off, every icon uses the same tone.
			            			alertPlayer = MediaPlayer.create(activity, R.raw.pling);
			            		}
			            		else {

			    					// Only the "fa" language gets the _fa clips; every other
			    					// language uses the _en set. An icon not listed leaves
			    					// alertPlayer null, so nothing plays, but the restore below
			    					// still runs.
			    					if(activity.getResources().getString(R.string.lang).equals("fa")){
					            		if(imageResId == R.drawable.icon_belt)alertPlayer = MediaPlayer.create(activity, R.raw.sp_stb_fa);
					            		else if(imageResId == R.drawable.icon_speed)alertPlayer = MediaPlayer.create(activity, R.raw.sp_spe_fa);
					            		else if(imageResId == R.drawable.icon_wrench)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ser_fa);
					            		else if(imageResId == R.drawable.icon_lever)alertPlayer = MediaPlayer.create(activity, R.raw.sp_lev_fa);
					            		else if(imageResId == R.drawable.icon_pedal)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ped_fa);
					            		else if(imageResId == R.drawable.icon_tra)alertPlayer = MediaPlayer.create(activity, R.raw.sp_cre_fa);
					            		else if(imageResId == R.drawable.icon_fuel)alertPlayer = MediaPlayer.create(activity, R.raw.sp_fue_fa);
					            		else if(imageResId == R.drawable.icon_handbrakedown)alertPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_fa);
					            		else if(imageResId == R.drawable.icon_ecuwarn)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_fa);
					            		else if(imageResId == R.drawable.icon_bcmwarn) {
					            			// The frame check, requiring that the low five bits of
					            			// frameData[5][2] are not all set and that the speed
					            			// is nonzero, takes priority over the temperature
					            			// check. Any temperature above 105 picks the next
					            			// clip, and otherwise the last one plays.
					            			if((frameData[5][2] & 0x1F) != 0x1F && speed > 0)alertPlayer = MediaPlayer.create(activity, R.raw.sp_doo_fa);
					            			else if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
					            		} 
					            		else if(imageResId == R.drawable.icon_hotwheel) {
					            			if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_fa);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_fa);
					            		}
			    					}else {
					            		if(imageResId == R.drawable.icon_belt)alertPlayer = MediaPlayer.create(activity, R.raw.sp_stb_en);
					            		else if(imageResId == R.drawable.icon_speed)alertPlayer = MediaPlayer.create(activity, R.raw.sp_spe_en);
					            		else if(imageResId == R.drawable.icon_wrench)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ser_en);
					            		else if(imageResId == R.drawable.icon_lever)alertPlayer = MediaPlayer.create(activity, R.raw.sp_lev_en);
					            		else if(imageResId == R.drawable.icon_pedal)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ped_en);
					            		else if(imageResId == R.drawable.icon_tra)alertPlayer = MediaPlayer.create(activity, R.raw.sp_cre_en);
					            		else if(imageResId == R.drawable.icon_fuel)alertPlayer = MediaPlayer.create(activity, R.raw.sp_fue_en);
					            		else if(imageResId == R.drawable.icon_handbrakedown)alertPlayer = MediaPlayer.create(activity, R.raw.sp_hbr_en);
					            		else if(imageResId == R.drawable.icon_ecuwarn)alertPlayer = MediaPlayer.create(activity, R.raw.sp_ecu_en);
					            		else if(imageResId == R.drawable.icon_bcmwarn) {
					            			if((frameData[5][2] & 0x1F) != 0x1F && speed > 0)alertPlayer = MediaPlayer.create(activity, R.raw.sp_doo_en);
					            			else if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
					            		} 
					            		else if(imageResId == R.drawable.icon_hotwheel) {
					            			if(coolantTemp3 > 105 || engineTemp > 105 || gearValue > 105 || intakeTemp > 105)alertPlayer = MediaPlayer.create(activity, R.raw.sp_tte_en);
					            			else alertPlayer = MediaPlayer.create(activity, R.raw.sp_tpr_en);
					            		}
					            	}
			            		}
		
				            	// MediaPlayer.create returns null when the resource cannot be
				            	// prepared.
				            	if (alertPlayer != null) {
				            	    alertPlayer.start();
				            	}
				            
				            	// Cleanup runs a fixed time after start: 2.5 s for speech and 1 s
				            	// for the tone. A clip longer than that is cut off by stop().
				            	int voiceDelay = appState.speechEnabled ? 2500 : 1000;
	
				            	soundHandler.postDelayed(new Runnable() {
			            			public void run() {
				            			try {
				                        	// First restore the volume
					                    	if(mode == 1) {
				            		        	try {
						                        	if(maxValue != 1000000) {
						                        		new SettingsProxy().setVol((byte)maxValue);
						                        		// Resetting the marker lets the next alert save the
						                        		// volume again.
						                        		maxValue = 1000000;
						                        	}
						                    	}
						                    	catch (Exception e) {
							        				log("vol" + e.toString());
						                    	}
					            	        
					            	        	// Then restore the main sound source
						                    	if (LogicHelper.getInstance().getSourceId() != finalOriginalSource) {
			                                    	LogicHelper.getInstance().setSourceId(finalOriginalSource);
				                            	}
				                        	} else if (mode == 2) {
				                            	carState.setSource(finalOriginalSource);
				                        	} else if (mode == 3) {
				                            	appState.settings.setSource(finalOriginalSource);
				                        	}
				
				                        	// Release sound resources
				                        	if (alertPlayer != null) {
				                            	alertPlayer.stop();
				                            	alertPlayer.release();
				                            	// Clearing the field allows the next warning to play
				                            	// a sound.
				                            	alertPlayer = null;
				                        	}
				
				                        	// Resume music
				                        	if (finalResumeMusic) {
				        	            		appState.settings.musicPaused = false;
				        	                	appState.settings.musicPlayer.start();
				        	            	}
				                    	} catch (Exception e) { }
	
				            		}
				            	}, voiceDelay);
			                }
				            
			            } catch (Exception e) { }
			        }
				}, 1000);
	        }
	        
	        log("trig");
	    } catch (Exception e) { }
	}

}
