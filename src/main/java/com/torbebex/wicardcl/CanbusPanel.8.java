package com.torbebex.wicardcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;

/**
 * Tracks one vehicle link: it turns framed serial bytes into stored frames and turns those frames
 * into five status lines (s1..s5 with colours c1..c5) for the dashboard.
 */
public class CanbusPanel
{
public TextView primaryText;
public TextView secondaryText;
ImageView firstIcon;
CarDashboardController appState;
ImageView secondIcon;
SharedPreferences.Editor prefs_edit;
Activity activity;
SerialStatusReader mSerialReader;
public PanelCompanion companion;
FileInputStream logStream;
byte[] buf;
byte[] cbuf2;
int mode=0;
boolean active=false,active2=false;
long last_Refuel=0;
public int glvl=0; 
public char Pcode=0;
public boolean palarm=false;
int checksum=0;
int dlp=0;
boolean dle2=false;
int txchk=0;
public int sdl=0,curmode=0;
public int nc=Color.BLACK;
public long cktimer=0;
int latch=0;
/**
 * Holds 0xffffffd8, which as an int is -40.
 */
public int coolant_temp2=0xffffffd8;
public int engine_rpm=0;
public String gear2="";
public int odometer=0;
public String smallmsg="";
public boolean running=false;
/**
 * Frames are indexed by frame id. Byte 0 of a frame is compared against 7 and counted down in
 * refreshStatus, so alarms read from a frame stop once that byte falls to 7.
 */
public byte frames[][]=new byte[50][10];
int fcount=0;
boolean rdi=false;
int cnt[]=new int[4];
int vol=1000000;
boolean driver_dashboardview=false;
public boolean statusChecked=false;
	boolean autoon=false;

	String s1="-",s2="-",s3="-",s4="-",s5="-";
int c1=Color.GREEN,c2=Color.GREEN,c3=Color.GREEN,c4=Color.GREEN,c5=Color.GREEN;
/**
 * Read (ql) and write (qindex) positions into the 4096-byte ring cbuf2. The ring is empty when
 * they are equal.
 */
int ql=0,qindex=0;
boolean started=false;
/**
 * Reconnect countdown, taken down once per parseSerialBuffer call: close() runs at 1, open() runs
 * at 0, and the count then restarts at 60.
 */
int dle=60;
int coolant_temp=0;

	public int readOdometer()
	 {
		 // Masking with 0xff stops sign extension. For example, bytes 0x10,0x27,0x00,0x00 give
		 // 10000, little-endian.
		 int b1=frames[41][1]&0xff,b2=frames[41][2]&0xff,b3=frames[41][3]&0xff,b4=frames[41][4]&0xff;
		 return b1|(b2<<8)|(b3<<16)|(b4<<24);

	 }

	/**
	 * Called once per refresh. Counters such as Pcode and the frame bytes at index 0 advance on
	 * every call, so the call rate sets their timing. Events are appended only while latch bit 0
	 * is clear, and each appended event sets bit 1.
	 */
	public void refreshStatus(boolean mainScreen)
	{
		String smsg;
		Menu2Fragment screen;
		// In mode 1, Pcode counts START passes up to 5. Any later pass logs "Long Start" once,
		// sets Pcode to 30 and lets it decay after START ends.
		if (mode==1)
		if (smallmsg.equals("START"))
		{
			if (Pcode<5)
			{
				Pcode++;
				appState.logCounter=Pcode;
			}
			else
			{
				if ((latch&1)==0)
				{
				Pcode=30;
				s4="Long Start";
				c4=Color.rgb(255,136,136);
				latch|=2;
				appState.appendEventRecord((byte)5); //long start

				}
				appState.logCounter++;
			}
		}
		else
			if (Pcode>0)
		{
			Pcode--;
			// Pcode passing 5 on its way down marks the end of a long start.
			if (Pcode==5)
				if ((latch&1)!=0) 
				{
					latch|=3;
					appState.appendTimedRecord((byte)4); //long start end
				}
		}
		if (smallmsg.equals("ON"))
		{
			if (statusChecked)
			{
			if (mode==0) 
			{
				if (appState.obdConnected)
				{
					smsg="";

					if (coolant_temp>=120&&running==true)
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)6);
						}
						smsg+="Engine High Temperature ";
					}
					if ((cnt[0]&0x80)!=0)
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)7);
						}
						smsg+="OBD Warning";
					}
					if (smsg!="")
					{
						s1=smsg;
						if (mainScreen) c1=Color.rgb(255,136,136);
					}
					else if (mainScreen) c1=Color.GREEN;
					smsg="";
					// fcount 0 means no new sample, and it is cleared after judging so each sample
					// counts once. Pcode is reused here as a debounce: the same fault must show on
					// 4 passes (Pcode>3) before it is reported.
					if (fcount!=0)
					{
						if (running)
						{
							// Accepted range is 130..170 while running and 120..130 while stopped.
							// Anything below is "Low voltage" and anything above is "High
							// voltage".
							if (fcount>=130)
							{
								if (fcount>170)
								{
									Pcode++;
									if (Pcode>3)
									{
										if ((latch&1)==0)
										{
											latch|=2;
											appState.appendEventRecord((byte)7);
										}
										smsg+="High voltage";
									}
								}
								else Pcode=0;
							}
							else
							{
								Pcode++;
								if (Pcode>3)
								{
									if ((latch&1)==0)
									{
										latch|=2;
										appState.appendEventRecord((byte)7);
									}
									smsg+="Low voltage";
								}
							}
						}
						else
						{
							if (fcount>=120)
							{
								if (fcount>130)
								{
									Pcode++;

									if (Pcode>3)
									{
										if ((latch&1)==0)
										{
											latch|=2;
											appState.appendEventRecord((byte)7);
										}
										smsg+="High voltage";
									}
								}
								else Pcode=0;
							}
							else
							{
								Pcode++;
								if (Pcode>3)
								{
									if ((latch&1)==0)
									{
										latch|=2;
										appState.appendEventRecord((byte)7);
									}
									smsg+="Low voltage";
								}
							}
	
	
						}
						fcount=0;
					}
					if (smsg!="") 
					{
						s4=smsg;
						if (mainScreen) c4=Color.rgb(255,136,136);
					}
					else if (mainScreen) c4=Color.GREEN;
				}
			}	
			else
			{
				smsg="";
				{
					if (coolant_temp>=120&&running==true)
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)6);
						}

						smsg+="Engine High Temperature ";
					}
					if (frames[0x28][0]>6&&(frames[0x28][3]&2)==2)
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)7);
							}

							smsg+="OBD Warning";
						}
						else
							if (autoon)
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)7);
							}

							smsg+="Comminucation error!";
						}
				}
				if (smsg!="") 
				{
					s1=smsg;
					if (mainScreen) c1=Color.rgb(255,136,136);
				}
				else if (mainScreen) c1=Color.GREEN;

				smsg="";
				if (mode==3)
				{
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&1)==1)
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)8);
							}

							smsg+="CVT Warning ";
						}
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&4)==4)	
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)9);
							}

							smsg+="Clutch Overheat ";
						}
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&8)==8)	
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)10);
							}

							smsg+="CVT Overheat ";
						}
					if (smsg!="")
					{
						s2=smsg;
						if (mainScreen) c2=Color.rgb(255,136,136);
					}
					else if (mainScreen)
					{
						if (s2.contains("Normal"))
						{
							smsg="Normal ["+engine_rpm+"] ";
							if (frames[0x28][1]!=0) smsg+="HAC("+frames[0x28][1]+") ";
							if ((frames[0x28][2]&0x40)==0x40) smsg+="Snow Mode";
							s2=smsg;
						}
						c2=Color.GREEN;
					}
				}
				else
				{
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&1)==1)
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)8);
							}

							smsg+="CVT Warning ";
						}
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&4)==4)	
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)9);
							}

							smsg+="Clutch Overheat ";
						}
					if (frames[0x28][0]>7)
						if ((frames[0x28][3]&8)==8)	
						{
							if ((latch&1)==0)
							{
								latch|=2;
								appState.appendEventRecord((byte)10);
							}

							smsg+="CVT Overheat ";
						}
					if (smsg!="")
					{
						s2=smsg;
						if (mainScreen) c2=Color.rgb(255,136,136);
					}
					else if (mainScreen)
					{
						if (s2.contains("Normal"))
						{
							smsg="Normal [";
							smsg+=gear2+"-";
							smsg+=engine_rpm+"] ";
							if (frames[0x28][1]!=0) smsg+="HAC("+frames[0x28][1]+") ";
							if ((frames[0x28][2]&0x40)==0x40) smsg+="Snow Mode";
							s2=smsg;
						}
						c2=Color.GREEN;
					}
				}

				smsg="";
				if (frames[0x28][0]>7)
					if ((mode==1||mode==2)&&(frames[0x28][2]&2)==0) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)11);
						}

						smsg+="Cut Off";
					}
				if (smsg!="")
				{
					s3=smsg;
					if (mainScreen) c3=Color.rgb(255,136,136);
				}
				else if (mainScreen) c3=Color.GREEN;


				smsg="";

				// Counts the frame down by one per pass, so an unrefreshed frame stops raising
				// these alarms.
				if (frames[0x0a][0]>7) frames[0x0a][0]--;

				if (frames[0x0a][0]>7)
					if ((frames[0x0a][5]&0x10)==0x10) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)12);
						}

						smsg+="PEPS Error ";
					}
				if (frames[0x0a][0]>7)
					if ((frames[0x0a][6]&0x1)==0x1) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)13);
						}

						smsg+="Steer Lock Error ";
					}
				if (frames[0x0a][0]>7)
					if ((frames[0x0a][2]&0x20)==0x20) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)14);
						}

						smsg+="Remote Not Detected ";
					}

				if (frames[0x0a][0]>7)
					if ((frames[0x0a][2]&0x40)==0x40) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)15);
						}

						smsg+="Remote Low Battery ";
					}

				// Stays shown while the long-start counter is 5 or more.
				if (Pcode>=5) smsg+="Long Start";
				if (smsg!="")
				{
					s4=smsg;
					if (mainScreen) c4=Color.rgb(255,136,136);
				}
				else if (mainScreen) c4=Color.GREEN;

				smsg="";
				if (frames[0x14][0]>7) frames[0x14][0]--;

				if (frames[0x14][0]>7)
					if ((mode==1||mode==2)&&(frames[0x14][2]&7)!=0) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)16);
						}

						smsg+="Crash! ";
					}

				if (frames[0x14][0]>7)
					if ((frames[0x14][6]&2)==2) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)17);
						}

						smsg+="Airbag Error ";
					}

				if (frames[0x14][0]>7)
					if ((frames[0x14][6]&4)==4) 
					{
						if ((latch&1)==0)
						{
							latch|=2;
							appState.appendEventRecord((byte)18);
						}

						smsg+="Passenger Airbag Is Off ";
					}
				if (smsg!="") 
				{
					s5=smsg;
					if (mainScreen) c5=Color.rgb(255,136,136);
				}
				else if (mainScreen) c5=Color.GREEN;
			}
			}
			else if (cktimer==0||System.currentTimeMillis()-cktimer<=10000)
			{
				// the status lines show "Checking..." for 10 seconds after ignition on
				if (cktimer==0)
				{
					cktimer=System.currentTimeMillis();
					// The 10 s check window starts on the first ON pass.
					if ((latch&1)!=0) latch|=3;
				}
				if (mainScreen)
				{
					s1="Checking...";
					s2="Checking...";
					s3="Checking...";
					s4="Checking...";
					s5="Checking...";
					autoon=false;
				}
			}
			else
			{
				// Only after the window passes do later calls take the detailed branch.
				statusChecked=true;
				s1="Normal";
				c1=Color.GREEN;
				s2="Normal";
				c2=Color.GREEN;
				s3="Normal";
				c3=Color.GREEN;
				s4="Normal";
				c4=Color.GREEN;
				s5="Normal";
				c5=Color.GREEN;
			}
		}
		else
		{
			// Leaving ON resets the check, so the next ON shows "Checking..." again.
			cktimer=0;
			statusChecked=false;
		}
		if (mainScreen)
		{
			// The screen may not exist. In that case the texts are kept and shown later.
			if ((screen=appState.carModelState)!=null)
			{
				screen.ecuText1.setText(s1);
				screen.ecuText1.setTextColor(c1);
				screen.ecuText2.setText(s2);
				screen.ecuText2.setTextColor(c2);
				screen.ecuText3.setText(s3);
				screen.ecuText3.setTextColor(c3);
				screen.ecuText4.setText(s4);
				screen.ecuText4.setTextColor(c4);
				screen.ecuText5.setText(s5);
				screen.ecuText5.setTextColor(c5);
			}
		}
	}

	public void readCurrentMode()
	{
		if ((curmode=LicenseUtil.getStatusFlag())!=0) bindLongClicks();
	}


void showRefuelDialog()
	{
	// Refuelling is not offered for mode 3 with car model 0.
	if (mode==3&&appState.carModel==0) return;
	AlertDialog.Builder alert = new AlertDialog.Builder(appState.activity);

	alert.setTitle(R.string.ref);
	alert.setMessage(R.string.refq);

	LinearLayout editLayout = new LinearLayout(appState.activity);
	editLayout.setOrientation(LinearLayout.VERTICAL);

	final EditText litinput=new EditText(appState.activity);
	// refLit holds litres times 100000, so 45.5 litres is 4550000. Only whole litres are shown.
	litinput.setText(""+(appState.prefs.getInt("refLit",0)/100000));
	litinput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	editLayout.addView(litinput);
	
	TextView titleText = new TextView(appState.activity);
	
		titleText.setText( R.string.odo );
	
	final EditText odoinput=new EditText(appState.activity);
	odoinput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	odoinput.setText(""+(odometer/1000));
	// Odometer entry is offered only when no CAN odometer is in use. The save handler applies the
	// same test.
	if (mode==0||!appState.canEnabled)
	{
	editLayout.addView(titleText);
	editLayout.addView(odoinput);
	}

	
	alert.setView(editLayout);

	alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) 
			{
				if (mode==0||!appState.canEnabled) 
				{
					odometer=Integer.parseInt(odoinput.getText().toString())*1000;
					log("odo:"+odometer);
					// The multiply is done in long. 1000000000*100 would overflow an int.
					prefs_edit.putLong("lGPSOdo",odometer*100L); 
					last_Refuel=0;
				}
				if (litinput.getText()!=null) 
				{
					String s=litinput.getText().toString();
					if (s!=null&&s!=""&&!s.equals(""))
					{
						// Keeps the previous refuel so it survives the overwrite below.
						appState.prefs_edit.putLong("lastrefDate",appState.prefs.getLong("refDate",0)); 
						appState.prefs_edit.putInt("lastrefLit",appState.prefs.getInt("refLit",0)); 
						appState.prefs_edit.putInt("lastrefOdo",appState.prefs.getInt("refOdo",0)); 

					if (appState.prefs.getLong("refDate",0)!=0)
					{
						AlertDialog.Builder a = new AlertDialog.Builder(appState.activity);
						// This uses the previous fill and the distance since then. For example,
						// refLit 4000000 gives slit 40000000, and sod 500000 gives 80 after
						// integer division, shown as 8.0. The integer division drops digits past
						// one decimal.
						int slit=appState.prefs.getInt("refLit",0)*10;
						int sod=odometer-appState.prefs.getInt("refOdo",0);
						if (sod>0)
						{
						float fuelconsumtion=slit/sod/10.f;
						a.setTitle(R.string.avef);
						a.setMessage(fuelconsumtion+" Lit/100Km");
						a.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int which) {
						  }
						});
						a.show();
						}
					}
					
					// Syncing first lets timeOffset apply to the stored time.
					if (appState.autoSync) appState.syncTimeIfNeeded();
					appState.prefs_edit.putLong("refDate",System.currentTimeMillis()-appState.timeOffset);
					appState.prefs_edit.putInt("refLit",(int)(Float.parseFloat( litinput.getText().toString())*100000)); 
					appState.prefs_edit.putInt("refOdo",odometer); 
					}
				}
				appState.prefs_edit.apply();
		}
	});

	alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int whichButton) 
	{
	}
	});
	alert.show();
	}

	/**
	 * Unescapes and checks frames from the ring. 126 starts a frame, 125 escapes the next byte
	 * (stored +125) and 127 ends it. The byte before 127 must equal the low 8 bits of the sum of
	 * the bytes before it, after the start byte. Returns txchk as left by this pass's handlers.
	 */
	public int parseSerialBuffer()
   	{
	   try
	   {
       if (qindex==4096) qindex=0;				      
       // Before the link has started, a pending reopen is shortened to 2 calls.
       if (!started&&dle>6) dle=2;
       if (dle>0)
       {
       dle--;
       if (dle==0)
		{
		open();
		dle=60;
		}
		else if (dle==1)
		{
		close();
		}
      }
	
	   	txchk=0;
	   	int count=0;
		while (ql!=qindex) 
		{
			// too many bytes in one pass: drop the stream and reconnect
			if (++count==4000)
			{
			dlp=0;
			checksum=0;
			dle2=false;
			ql=0;
			qindex=0;
			close();
			dle=6;
			break;
			}
		
			// A frame that reaches 1024 bytes without an end byte is dropped.
			if (dlp==1024) 
			{
				dlp=0;
				checksum=0;
				dle2=false;
			}
			if (dle2) 
			{
				dle2=false; 
				buf[dlp++]=(byte)(cbuf2[ql]+125);
			}
			else if ((cbuf2[ql]==126))
			{
				// A 126 byte always restarts the frame, discarding any partial one.
				dlp=0;
				checksum=0;
				dle2=false;
				buf[dlp++]=cbuf2[ql];
			}
			else if ((cbuf2[ql]==125))
			{
				dle2=true;
			}
			else if (dlp!=0)
			{
				buf[dlp++]=cbuf2[ql];
				if ((cbuf2[ql]==127))
				{
				// The checksum byte was added to the sum, so it is taken back out before
				// comparing. For example, 0x10,0x20,0x30 checks because 0x30 equals 0x10+0x20.
				checksum-=buf[dlp-2]&255;
				checksum&=255;
				if (checksum==(buf[dlp-2]&255))
				{
					// buf[0] is the 126 start byte, and buf[2] selects the handler. Unknown types
					// are ignored.
					switch ((buf[2]))
					{
			 		case 0x23: handleVolumeKey(); break;
			 		case 0x30: storeCanbusFrame(); break;
					case 0x24: parseStatusFrame();break;
			 		}
				}
				dlp=0;
				checksum=0;
				dle2=false;
				}
				else checksum+=cbuf2[ql]&255;
			}

			ql++;
		    // Wraps the read index at the end of the ring.
		    if (ql==4096) {ql=0;if (qindex==4096) qindex=0;}
		}
		
       // The value 172 sends the user to the home screen.
       if ((txchk)==172) 
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			  startMain.addCategory(Intent.CATEGORY_HOME);
			  activity.startActivity(startMain);
		}
		}
		catch (Exception ex)
		{
			// Any failure drops all queued and partial data and schedules a reconnect 6 calls
			// later.
			dlp=0;
			checksum=0;
			dle2=false;
			ql=0;
			qindex=0;
			txchk=0;
			close();
			dle=6;
		}
	   
	   return txchk;
	}

}
