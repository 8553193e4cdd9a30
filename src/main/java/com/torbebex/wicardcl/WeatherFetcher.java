/*
 * Downloads an hourly forecast for the data logger's latitude and longitude, caches the raw JSON
 * in shared preferences under "sWData", and renders it into the menu. fetch() applies a throttle
 * and starts a background thread, which posts showWeather() to the main looper 3 seconds later on
 * a stored response and on each error path. Because showWeather() reads only the preferences, a
 * failed download still shows the last stored forecast. showWeather() finds the entry for the
 * current hour, feeds its temperature into the logger's frame data, picks a theme icon from its
 * weather code and lists that hour and the later ones grouped by day. The fetching flag and
 * lastFetchTime are shared between the caller and the download thread and space the downloads
 * apart.
 */
package com.torbebex.wicardcl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherFetcher
{
	/**
	 * Set by fetch() before the thread starts; cleared when the thread's run() ends or by its
	 * uncaught-exception handler.
	 */
	boolean fetching = false;
	
	/**
	 * Updated only when a response is stored, so a failed or rejected download leaves the throttle
	 * open for the next call.
	 */
	long lastFetchTime = 0;
	/**
	 * Cleared at the start of each download; the response itself goes to the preferences, not
	 * here.
	 */
	String weatherData;
	/**
	 * The leading digit tells which path recorded the error: "4" for an I/O failure, "3" for any
	 * other exception in run(), "2" for the uncaught-exception handler.
	 */
	String lastError;
	
	AppState mainActivity;
		
	/**
	 * Keeps the AppState, through which every later call reaches preferences, the data logger and
	 * the menu.
	 */
	public WeatherFetcher(final AppState v)
	{
	try{
		mainActivity = v;

		}
	catch(Exception ex)
		{
		}
	}	
	
	public void fetch()
		{
		mainActivity.logMessage("checkw");
		// Runs only when the weather feature flag is on, no download is pending, and more than
		// 1000 * 1000 ms (about 16.7 minutes) have passed since the last stored response.
		if(mainActivity.weatherData && ! fetching && System.currentTimeMillis() - lastFetchTime > 1000 * 1000)
			{
			fetching = true;

			// setting "weatherUrl": the forecast server's address
			String s = mainActivity.prefs.getString("weatherUrl", "https://api.open-meteo.com/v1/forecast") + "?latitude="+mainActivity.dataLogger.latitude+"&longitude="+mainActivity.dataLogger.longitude+"&hourly=temperature_2m,weather_code,wind_speed_10m";
			mainActivity.logMessage(s);
			try
				{
				final String url = s;
				
				Thread downloadThread = new Thread(
					new Runnable() 
						{
						public void run() 
							{
							try
								{
								weatherData = "";

								// Connect and read each give up after 8 seconds, throwing an
								// IOException that the catch below turns into lastError.
								URLConnection con = new URL(url).openConnection();
								con.setConnectTimeout(8000);
								con.setReadTimeout(8000);
								con.connect();
								
								InputStream is = con.getInputStream();
								InputStreamReader isr = new InputStreamReader(is);
								BufferedReader br = new BufferedReader(isr);		

								StringBuffer sb = new StringBuffer();
								String line = "";							
								try
									{
									// Lines are appended without separators; JSON parsing does not
									// need them.
									while ((line = br.readLine()) != null) 
										{
										sb.append(line);
										}
									}
								finally
									{
									br.close();
									}
								// Only a response between 1000 and 10000 characters is stored.
								// Outside that range nothing is saved, no redraw is posted and
								// lastFetchTime stays unchanged, so the next call may retry.
								if(sb.length() > 1000 && sb.length() < 10000)
									{
									mainActivity.prefsEditor.putString("sWData", sb.toString());
									// apply() commits asynchronously, but showWeather() reads
									// through the same preferences object, so the 3-second delayed
									// call sees the new value.
									mainActivity.prefsEditor.apply();									
									
									// this thread has no looper, so post to the main thread
									android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
									handler.postDelayed(new Runnable()
										{
										public void run() 
											{
											showWeather();
											}
										}, 3000);						
									lastFetchTime = System.currentTimeMillis();
									}
								}
							catch (IOException ex) 
								{
								
								// After an I/O failure the delayed redraw still runs, showing the
								// previously stored forecast if there is one.
								lastError = "4"+ex.toString();
								
								android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
								handler.postDelayed(new Runnable()
									{
									public void run() 
										{
										showWeather();
										}
									}, 3000);										
								
								}
							
							catch(Exception ex)
								{
								lastError = "3"+ex.toString();
								
								android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
								handler.postDelayed(new Runnable()
									{
									public void run() 
										{
										showWeather();
										}
									}, 3000);										
								
								}
							// Reached after either catch as well as after success, so the flag is
							// always cleared when run() returns normally.
							fetching = false;
							}
						}
					);
					
				downloadThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
					{
					@Override
					public void uncaughtException(Thread thread, Throwable ex) 
						{
						lastError = "2"+ex.toString();
						
						android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
						handler.postDelayed(new Runnable()
							{
							public void run() 
								{
								showWeather();
								}
							}, 3000);								
								
						// Clears the flag when run() ends by a throwable the two catches did not
						// take.
						fetching = false;
						}
					});
					
				downloadThread.start();
				// the download thread clears the flag when it finishes
				return;
				}
			catch(Exception ex)
				{
				// The thread was not started, so the flag is cleared here to let the next call try
				// again.
				fetching = false;
				String error = "1"+ex.toString();	
				
				android.os.Handler handler = new android.os.Handler();
				handler.postDelayed(new Runnable()
					{
					public void run() 
						{
						showWeather();
						}
					}, 3000);			
								
				}
			}
		// Reached when the guard fails or the thread could not be started. The started-thread path
		// returns above, leaving the flag set until the thread ends; the catch clears it otherwise.
		}

	/**
	 * Parsing, indexing and view errors all fall to the catch at the end, which only logs; an
	 * empty or missing "sWData" fails in the JSONObject constructor and ends there.
	 */
	public void showWeather()
		{
		try
			{	
			String s = mainActivity.prefs.getString("sWData", "");

			JSONObject j = new JSONObject(s);
			// A response without a "latitude" value is ignored and nothing on screen changes.
			if( ! j.isNull("latitude"))
					{
					JSONObject h = j.getJSONObject("hourly");

					JSONArray ta = h.getJSONArray("time");
					JSONArray te = h.getJSONArray("temperature_2m");
					JSONArray wc = h.getJSONArray("weather_code");
					JSONArray ws = h.getJSONArray("wind_speed_10m");

					// The clock is shifted back by timeOffset before the current hour is
					// formatted, so that offset decides which forecast row counts as now.
					Date d = new Date(System.currentTimeMillis()-mainActivity.timeOffset);
					SimpleDateFormat dfy = new SimpleDateFormat("yyyy");
					SimpleDateFormat dfd = new SimpleDateFormat("dd");
					SimpleDateFormat dfm = new SimpleDateFormat("MM");
					SimpleDateFormat dfh = new SimpleDateFormat("HH");
					
					int y = Integer.parseInt(dfy.format(d));
					int da = Integer.parseInt(dfd.format(d));
					int m = Integer.parseInt(dfm.format(d));
					int hr = Integer.parseInt(dfh.format(d));
					
					// Builds the forecast's time format with zero-padded fields; month 3, day 7,
					// hour 9 end the key with "-03-07T09:00".
					String compareT = "";
					compareT += "" + y + "-";
					if(m<10){compareT += "0";}
					compareT += "" + m + "-";
					if(da<10){compareT += "0";}
					compareT += "" + da + "T";
					if(hr<10){compareT += "0";}
					compareT += "" + hr + ":00";
					
					mainActivity.logMessage(compareT);
					
					// Only the first row whose time equals the key is used, because of the break
					// below; if none matches, the list is not cleared and nothing is drawn.
					for(int i = 0;i<ta.length();i++)
						{
						if(ta.getString(i).equals(compareT))
								{
								if(mainActivity.dataLogger.mode == 0 || mainActivity.dataLogger.mode == 2)
									{
									mainActivity.dataLogger.frameData[15][0] = 9;
									
									// The temperature is truncated toward zero, so 21.7 becomes 21
									// and -5.9 becomes -5.
									mainActivity.dataLogger.coolantTemp2 = (int)te.getDouble(i);
									// Encodes the temperature as 80 plus twice its value, so 21 is
									// stored as 122 and -5 as 70. Above 23 the sum passes 127 and
									// the byte cast wraps it: 30 gives 140, stored as -116.
									mainActivity.dataLogger.frameData[15][1] = (byte)(80 + (2*mainActivity.dataLogger.coolantTemp2));

									}

								// The frame data above is updated even when no menu list exists to
								// draw into.
								if(mainActivity.menuState == null || mainActivity.menuState.listLayout == null)
									{
									return;
									}
								
								mainActivity.menuState.listLayout.removeAllViews();												
										
								JSONObject hu = j.getJSONObject("hourly_units");
								
								String temperatureUnit = hu.getString("temperature_2m");
								String windspeedUnit = hu.getString("wind_speed_10m");
								
								int weathercode = wc.getInt(i);
								
									// Icon choice: code 0 is clear, with a moon at night and a
									// hot-day icon above 34 degrees; 1 to 3 are cloudy day or
									// night; up to 51 is plain cloudy; 71 to 79 and 85 to 86 are
									// snow; the rest up to 86 are rain; anything above is thunder.
									if(weathercode == 0)
										{
										// Characters 11 to 13 of the time string are the hour;
										// "night" means hour 5 or earlier, or 19 or later.
										int thisHour = Integer.parseInt(ta.getString(i).substring(11, 13));
										if(thisHour <= 5 || thisHour >= 19)
											{
											mainActivity.menuState.themeIcon.setImageResource(R.drawable.moonny);
											}
										else
											{
											// This compares the value stored above, which is
											// refreshed only in logger modes 0 and 2; in other
											// modes an earlier value is used.
											if(mainActivity.dataLogger.coolantTemp2 > 34)
												{
												mainActivity.menuState.themeIcon.setImageResource(R.drawable.hotday);
												}
											else
												{
												mainActivity.menuState.themeIcon.setImageResource(R.drawable.sunny);
												}
											}
										}
									else if(weathercode <= 3)
										{
										int thisHour = Integer.parseInt(ta.getString(i).substring(11, 13));
										if(thisHour <= 5 || thisHour >= 19)
											{
											mainActivity.menuState.themeIcon.setImageResource(R.drawable.cloudy_night);
											}
										else
											{
											mainActivity.menuState.themeIcon.setImageResource(R.drawable.cloudy_day);
											}
										}
									else if(weathercode <= 51)
										{
										mainActivity.menuState.themeIcon.setImageResource(R.drawable.cloudy);
										}
									else if(weathercode <= 86)
										{
										if((weathercode >= 71 && weathercode <= 79) || weathercode >= 85)
											{
											mainActivity.menuState.themeIcon.setImageResource(R.drawable.snow);
											}
										else
											{
											mainActivity.menuState.themeIcon.setImageResource(R.drawable.rainy);
											}
										}
									else
										{
										mainActivity.menuState.themeIcon.setImageResource(R.drawable.thunder);
										
										}
								// Gives at most one decimal place, so 21.74 becomes "21.7" and
								// 20.0 becomes "20".
								DecimalFormat df = new DecimalFormat("#.#");
					
								// Formats whole numbers without padding, so a parsed "09" prints
								// as "9".
								DecimalFormat pdff = new DecimalFormat("#");

								SimpleDateFormat dayOfYearf = new SimpleDateFormat("D");
								SimpleDateFormat weekdayf = new SimpleDateFormat("E");
								String themedate = "" + pdff.format(0000);
								themedate += "" + pdff.format(0000);
								
								String cc = "";
								// Walks from the current hour to the end of the forecast, emitting
								// a header only when the day characters change, then an hour line,
								// a temperature and wind line and a description line per row.
								for(int i2 = i; i2 < ta.length();i2++)
									{
									String dd = ta.getString(i2).substring(8,10);
									
									if(!dd.equals(cc))
										{
										Date date = new Date();
										// The day is set to 1 before the year and month so that a
										// current day of 31 cannot roll a 30-day target month into
										// the next month.
										date.setDate(1);
										date.setYear(Integer.parseInt(ta.getString(i2).substring(0,4)) - 1900);
										date.setMonth(Integer.parseInt(ta.getString(i2).substring(5,7)) - 1);
										date.setDate(Integer.parseInt(ta.getString(i2).substring(8,10)));
										// A fixed midday time is set; only the date fields feed
										// the formatters below.
										date.setHours(12);
										date.setMinutes(12);
										date.setSeconds(12);
										if(mainActivity.hijriCalendar)
											{
											// The returned string is read as year at characters 0
											// to 4, month at 5 to 7 and day at 8 to 10.
											String g = LicenseUtil.formatLocation(Integer.parseInt(dfy.format(date)),Integer.parseInt(dayOfYearf.format(date)));

											// For the "fa" and "ar" languages the parts are
											// written day first, the reverse of the other branch.
											if(mainActivity.activity.getResources().getString(R.string.lang).equals("fa") || mainActivity.activity.getResources().getString(R.string.lang).equals("ar"))
												{
												mainActivity.menuState.addHeaderLine(weekdayf.format(date)+" "+pdff.format(Integer.parseInt(g.substring(8,10)))+"-"+pdff.format(Integer.parseInt(g.substring(5,7)))+"-"+pdff.format(Integer.parseInt(g.substring(0,4))));
												}
											else
												{
												mainActivity.menuState.addHeaderLine(weekdayf.format(date)+" "+pdff.format(Integer.parseInt(g.substring(0,4)))+"-"+pdff.format(Integer.parseInt(g.substring(5,7)))+"-"+pdff.format(Integer.parseInt(g.substring(8,10))));

												}
											}
										else
											{
											mainActivity.menuState.addHeaderLine(weekdayf.format(date)+" "+pdff.format(Integer.parseInt(ta.getString(i2).substring(0,4)))+"-"+pdff.format(Integer.parseInt(ta.getString(i2).substring(5,7)))+"-"+pdff.format(Integer.parseInt(ta.getString(i2).substring(8,10))));
											}
										cc = dd;
										}
									mainActivity.menuState.addAlertLine(pdff.format(Integer.parseInt(ta.getString(i2).substring(11,13)))+":"+themedate );

									mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.weatem)+" "+temperatureUnit+": "+df.format(te.getDouble(i2))+"    "+mainActivity.activity.getResources().getString(R.string.weaws)+" "+windspeedUnit+": "+df.format(ws.getDouble(i2)));

									
									// Each row's own code picks a description string through
									// consecutive thresholds; the first matching test wins.
									int wcd = wc.getInt(i2);
									if(wcd == 0)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea0));	
										}
									else if(wcd == 1)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea1));	
										}
									else if(wcd == 2)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea2));	
										}
									else if(wcd == 3)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea3));	
										}
									else if(wcd <= 40)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea40));	
										}
									else if(wcd <= 45)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea45));	
										}
									else if(wcd <= 50)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea50));	
										}
									else if(wcd <= 51)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea51));	
										}
									else if(wcd <= 53)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea53));	
										}
									else if(wcd == 55)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea55));	
										}
									else if(wcd == 56)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea56));	
										}
									else if(wcd == 57)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea57));	
										}
									else if(wcd <= 61)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea61));	
										}
									else if(wcd <= 63)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea63));	
										}
									else if(wcd <= 65)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea65));	
										}
									else if(wcd == 66)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea66));	
										}
									else if(wcd == 67)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea67));	
										}
									else if(wcd <= 71)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea71));	
										}
									else if(wcd <= 73)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea73));	
										}
									else if(wcd <= 75)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea75));	
										}
									else if(wcd <= 79)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea79));	
										}
									else if(wcd == 80)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea80));	
										}
									else if(wcd <= 81)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea81));	
										}
									else if(wcd <= 82)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea82));	
										}
									else if(wcd <= 85)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea85));	
										}
									else if(wcd <= 86)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea86));	
										}
									else if(wcd <= 95)
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea95));	
										}
									else
										{
										mainActivity.menuState.addInfoLine(mainActivity.activity.getResources().getString(R.string.wea96));	
										}
									}
								break;
								}
						}	
					}
			}
		catch(Exception ex)
			{
			// The "l:" prefix marks display failures in the log, apart from the download errors
			// kept in lastError.
			mainActivity.logMessage("l:"+ex.toString());
			}
		}
	}
