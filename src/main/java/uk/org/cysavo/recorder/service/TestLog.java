package uk.org.cysavo.recorder.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.org.cysavo.recorder.RecorderDefs;

public class TestLog implements RecorderDefs, EventReader.EventReaderListener
{
	// Private members:
	private Context mContext;
	private PrintWriter mLog;
	private ZipOutputStream mZip;
	private ZipEntry mEntry;
	private String mFilename;
	/**
	 * mDelim is printed before the next item. It is empty right after an opening brace, so the
	 * first item has no leading comma, and becomes mComma after any item.
	 */
	private String mComma = ",";
	private String mDelim;
	private String mIndent;
	private long mOriginTime;
	private long mPauseStart;
	private long mPauseTotal;
	private boolean mPaused;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private int mEventId;
	private boolean mCaptureEvents;
	private int mTouches;
	private int mSwipes;
	private int mMultis;
	private long mMovement;
	/**
	 * -1 until the first touch, whose id then becomes the origin, so logged ids start at 0. E.g.
	 * first id 7, later id 9 is logged as 2.
	 */
	private int mTouchOrigin = -1;
	/**
	 * -1 matches no rotation value (0-3), so the first updateOrientation always logs an event.
	 */
	private int mPrevOrientation = -1;

	private class Task
	{
		long started;
		long time;
		int touches;
		int multis;
		int swipes;
		long movement;
	};
	/**
	 * Indexed by task number and grown by selectTask, so skipped lower indices remain as all-zero
	 * entries.
	 */
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	/**
	 * -1 only until the constructor's selectTask(0). Counters, pause() and cont() index mTasks
	 * with it, so it must be valid before any event arrives.
	 */
	private int mCurrentTask;

	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Touch> mTouchMap = new HashMap<Integer, Touch>();

	// Constructor
	public TestLog(Context context, String id, String filename, EventReader reader, String postName, InputStream post) throws FileNotFoundException 
	{
		// Defaults
		mCurrentTask = -1;
		// Writes the optional post entry, then opens the log entry and leaves it open for the life
		// of the object. ZipOutputStream holds one open entry at a time, so the post entry has to
		// be finished first.
		mContext = context;
		mFilename = filename;

		// Remove old file
		File oldFile = new File(filename);
		oldFile.delete();

		// Open new zip
		mZip = new ZipOutputStream(new FileOutputStream(filename));
		// post is read to its end whenever postName is non-null and must then be non-null. It is
		// not closed here.
		if (postName != null)
		{
		    ZipEntry entry = new ZipEntry(postName);
		    try
		    {
		    	mZip.putNextEntry(entry);
		    	byte[] buf = new byte[1024];
		    	int len;
		    	while ((len = post.read(buf)) > -1)
		    	{
		    		mZip.write(buf, 0, len);
		    	}
		    	mZip.closeEntry();    			
		    }
		    catch (IOException e)
		    {
		    	// report an error
		    	Log.e("Recorder", "Can't create zip entry!");
		    }
		}

		// Open a zip entry to write to
		mEntry = new ZipEntry(id + ".log");
		try
		{
			mZip.putNextEntry(mEntry);
		}
		catch (IOException e)
		{
			// report an error
			Log.e("Recorder", "Can't create zip entry!");
		}
		
		mLog = new PrintWriter(mZip);
		
		if (!new File(filename).setReadable(true, true))
		{
	        // FIXME; Dodgy
	        try
			{
				Runtime.getRuntime().exec("chmod 644 " + filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		mDelim = "";
		mIndent = "  ";
		// Opens the top-level object; close() prints the matching brace.
		mLog.print("{");
		
		mIndent = "  ";		
		// outputHeader leaves the "events" section open; outputFooter's first endSection closes
		// it.
		outputHeader(id, reader);
		// Must come before selectTask(0), which does nothing while capture is off and would leave
		// mCurrentTask at -1.
		mCaptureEvents = true;
		selectTask(0);
		mLog.flush();
	}
	
	// Close the log
	public synchronized void close()
	{
		// Re-selecting the current task banks its elapsed time (unless paused) and logs a final
		// "k" event before totals are written. mLog is null afterwards, so no logging call may
		// follow close().
		selectTask(mCurrentTask);
		outputFooter();
		mLog.println("");
		mLog.println("}");
		mLog.flush();
		mLog.close();
		try
		{
			mZip.close();
		}
		catch (IOException e)
		{
			// report an error
			Log.e("Recorder", "Error closing zip file");
		}
		mLog = null;
	}

	private void outputFooter()
	{
		endSection();
		
		startSection("event_summary"); // messy!
		o("touches", mTouches);
		o("multis", mMultis);
		o("swipes", mSwipes);
		o("movement", mMovement);
		
		// Output the per-task details
		startArray("tasks");
		// One object per task in index order, so the array position is the task number.
		for (Task t : mTasks)
		{
			mLog.println(mDelim);
			mLog.print(mIndent);
			mLog.print("{ \"touches\":");
			mLog.print(t.touches);
			mLog.print(", \"multis\":");
			mLog.print(t.multis);
			mLog.print(", \"swipes\":");
			mLog.print(t.swipes);
			mLog.print(", \"movement\":");
			mLog.print(t.movement);
			mLog.print(", \"time\":");
			mLog.print(t.time);
			mLog.print(" }"); // No newline
			mDelim = mComma;
		}
		endArray();
		endSection();

		// End stats
		startSection("stats_end");
		outputStats();
		endSection();
		o("end", getDate());
	}
	
	private String getDate()
	{
	    Date now = new Date();
	    return mFormat.format(now);
	}

	/**
	 * registerReceiver with a null receiver returns the sticky battery intent. It counts as
	 * charging when the status says charging or power comes from USB or AC.
	 */
	private boolean isCharging()
	{
		boolean result = false;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

		// How are we charging?
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		
		result = isCharging || usbCharge || acCharge;
		
		return result;
	}

	/**
	 * Result is in kB, 0 if the file can't be read. Only 40 bytes are read, enough for the
	 * MemTotal line that comes first.
	 */
	private long totalRamKB()
	{
        long result = 0;

        // Read the MemTotal value from the first line of /proc/meminfo
        try
		{
			byte[] buf = new byte[40];
			FileInputStream meminfo = new FileInputStream("/proc/meminfo");
			try
			{
				meminfo.read(buf);
			}
			finally
			{
				meminfo.close();
			}
			String line = new String(buf);
			String[] fields = line.split("  *"); // one or more spaces
			// MemTotal: 416516 kB
			// fields[0]:  fields[1]: fields[2]
			String temp = fields[1];
			result = Long.parseLong(temp);
		}
		catch (IOException e)
		{
			Log.e("Recorder", "Error reading /proc/meminfo");
		}
		
		return result;
	}
	
	/**
	 * Writes top-level keys and sections in a fixed order and ends with the "events" section left
	 * open.
	 */
	@SuppressLint("NewApi") 
	private void outputHeader(String id, EventReader reader)
	{
	    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int x, y;
        // getSize needs API 13; older releases only have the deprecated getters.
        if (Build.VERSION.SDK_INT >= 13)
        {
        	Point size = new Point();
        	display.getSize(size);
        	x = size.x;
        	y = size.y;
        }
        else
        {
        	// Deprecated
        	x = display.getWidth();
        	y = display.getHeight();
        }

        // Newer versions of android have a getRadioVersion() method, older
        // releases only provide the value in RADIO.
        final String radio =
	        Build.VERSION.SDK_INT >= 14 ? Build.getRadioVersion() : Build.RADIO;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        PackageManager manager = mContext.getPackageManager();
        String appVersion = "unknown";
        try
		{
	        PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
	        appVersion = info.versionName; 
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Won't get here
		}

        // Active network
        String activeNetwork = "none";
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null)
        {
        	activeNetwork = network.getTypeName().toLowerCase(Locale.getDefault()); 
        }
        
        // Phone data state
		String dataState = "unknown";
		String networkType = "unknown";
        if (tm != null)
        {
        	switch (tm.getDataState())
        	{
			  case TelephonyManager.DATA_DISCONNECTED:
				  dataState = "disconnected";
				  break;
			  case TelephonyManager.DATA_CONNECTING:
        	      dataState = "connecting";
        	      break;
			  case TelephonyManager.DATA_CONNECTED:
        	      dataState = "connected";
        	      break;
			  case TelephonyManager.DATA_SUSPENDED:
        	      dataState = "suspended";
        	      break;
			  default:
				  break;
        	}
        	
        	switch (tm.getNetworkType())
        	{
			  case TelephonyManager.NETWORK_TYPE_GPRS:
				  networkType = "gprs";
				  break;
        	  case TelephonyManager.NETWORK_TYPE_EDGE:
            	  networkType = "egde";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_UMTS:
            	  networkType = "umts";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_CDMA:
            	  networkType = "cdma";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_EVDO_0:
            	  networkType = "evdo0";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_EVDO_A:
            	  networkType = "evdoa";
            	  break;
			  case TelephonyManager.NETWORK_TYPE_HSDPA:
            	  networkType = "hsdpa";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_HSUPA:
            	  networkType = "hsupa";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_HSPA:
            	  networkType = "hspa";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_IDEN:
            	  networkType = "iden";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_EVDO_B:
            	  networkType = "evdob";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_LTE:
            	  networkType = "lte";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_EHRPD:
            	  networkType = "ehrpd";
            	  break;
        	  case TelephonyManager.NETWORK_TYPE_HSPAP:
            	  networkType = "hspap";
            	  break;
        	  default:
        		  break;      	  
        	}
        }
	    
		o("schema_version", 3);
	    o("capture_id", id);
	    o("app_version", appVersion);
	    o("start", getDate());
	    o("os", "android");
	    
	    startSection("system_info");
	    o("manufacturer", Build.MANUFACTURER);
	    o("model", Build.MODEL);
	    o("version", Build.VERSION.RELEASE);
	    o("api", Build.VERSION.SDK_INT);
	    o("baseband", radio);
	    o("build", Build.ID);
	    o("charging", isCharging());
	    o("display_0_width", x);
	    o("display_0_height", y);
	    o("display_0_fps", display.getRefreshRate());
	    o("display_0_density", metrics.densityDpi);
	    o("active_network", activeNetwork);
	    o("phone_operator", tm.getNetworkOperatorName());
	    o("phone_data_state", dataState);
	    o("phone_data_type", networkType);
	    o("ram", totalRamKB());
	    endSection();
	    
	    startSection("packages");
	    outputPackages();
	    endSection();
	    
	    startSection("stats_start");
	    outputStats();
	    endSection();

	    o("event_max_x", reader.getLimitX());
	    o("event_max_y", reader.getLimitY());
		// All event "t" values are measured from this instant (see vt).
		setZero(now());

	    // Start events
	    startSection("events");
		// Sniff the orientation at the beginning of the test
		updateOrientation();
	}
	
	private void outputPackages()
	{
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo i : packages)
		{
			// System packages are skipped
			if ((i.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
			{
				mLog.println(mDelim);
				mLog.print(mIndent);
				mLog.print("\"");
				mLog.print(i.packageName);
				mLog.print("\": { \"version\":\"");
				mLog.print(i.versionName);
				mLog.print("\", \"code\":");
				mLog.print(i.versionCode);
				mLog.print(" }"); // No newline
				mDelim = mComma;
			}
		}
	}

	private void outputStats()
	{
		o("net_total_rx_bytes", TrafficStats.getTotalRxBytes());
		o("net_total_rx_packets", TrafficStats.getTotalRxPackets());
		o("net_total_tx_bytes", TrafficStats.getTotalTxBytes());
		o("net_total_tx_packets", TrafficStats.getTotalTxPackets());
		o("net_mobile_rx_bytes", TrafficStats.getMobileRxBytes());
		o("net_mobile_rx_packets", TrafficStats.getMobileRxPackets());
		o("net_mobile_tx_bytes", TrafficStats.getMobileTxBytes());
		o("net_mobile_tx_packets", TrafficStats.getMobileTxPackets());
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = mContext.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		o("battery_level", level);
		o("battery_scale", scale);

		try
		{
			// StatFs on the log path reports the filesystem that holds the log.
			StatFs stats = new StatFs(mFilename);
			// The cast to long comes before multiplying so large volumes don't overflow int. E.g.
			// 4096-byte blocks × 1,000,000 = 4,096,000,000 bytes, /1024 = 4,000,000 kB.
			o("storage_data_free", (((long) stats.getBlockSize()) * stats.getAvailableBlocks()) / 1024L);
			o("storage_data_total", (((long) stats.getBlockSize()) * stats.getBlockCount()) / 1024L);
		}
		catch (IllegalArgumentException e)
		{
			// Something broke
			Log.e("Recorder", "Can't statfs");
		}
	}

	/**
	 * Indentation is fixed per level: top 2 spaces, section 4, array 6. Sections don't nest, and
	 * an array belongs inside a section because endArray restores the section indent.
	 */
	private void startSection(String name)
	{
		outputRaw(name, "{");
		mIndent = "    ";
		mDelim = "";
	}

	private void startArray(String name)
	{
		outputRaw(name, "[");
		mIndent = "      ";
		mDelim = "";
	}
	
	private void endSection()
	{
		mLog.println("");
		mIndent = "  ";
		mLog.print(mIndent);
		mLog.print("}"); // No newline
		mDelim = mComma;
	}

	private void endArray()
	{
		mLog.println("");
		mIndent = "    ";
		mLog.print(mIndent);
		mLog.print("]"); // No newline
		mDelim = mComma;
	}
	
	private void o(String name, int v)
	{
		outputRaw(name, "" + v);
	}
	
	private void o(String name, long v)
	{
		outputRaw(name, "" + v);
	}

	private void o(String name, float v)
	{
		outputRaw(name, "" + v);
	}

	private void o(String name, boolean v)
	{
		outputRaw(name, "" + v);
	}

	private void o(String name, String s)
	{
		outputRaw(name, "\"" + s + "\"");
	}

	private void outputRaw(String name, String v)
	{
		// The separator for the previous item is printed first, so commas end the previous line
		// and none is left before a closing brace.
		mLog.println(mDelim);
		mLog.print(mIndent);
		mLog.print("\"");
		mLog.print(name);
		mLog.print("\": ");
		mLog.print(v);
		mDelim = mComma;
	}
	
	// Log an event
	private void startEvent(long time, String code)
	{
		// Opens an event object keyed by a six-digit zero-padded sequence number, e.g. the 43rd
		// event gets "000042". The caller adds fields and must finish with endEvent.
		mLog.println(mDelim);
		mLog.print(mIndent);
		mLog.print(String.format("\"%06d\":{\"t\":", mEventId++));
		mLog.print(vt(time));
		mLog.print(", \"e\":\"");
		mLog.print(code);
		mLog.print("\""); // No newline
		mDelim = mComma;
	}

	private void endEvent()
	{
		mLog.print("}");
	}
	
	// EventReaderListener interface functions
	@Override
	public synchronized void newTouch(Touch t)
	{
		// Events are dropped while paused. A down touch counts toward touches, and a down while
		// another finger is held also counts as a multi. An up is a swipe when either axis moved
		// more than 40 px since its down, e.g. (100,200) to (150,210) gives dx 50.
		if (!mPaused && mCaptureEvents)
		{
			// Offset event ids, if required
			if (mTouchOrigin == -1)
			{
				mTouchOrigin = t.id;
			}
			startEvent(t.when, t.up ? "u" : "t");
			mLog.print(", \"i\":");
			mLog.print(t.id - mTouchOrigin);
			mLog.print(", \"x\":");
			mLog.print(t.x);
			mLog.print(", \"y\":");
			mLog.print(t.y);
			endEvent();
			Integer id = (t.id - mTouchOrigin);
			
			if (!t.up)
			{
				// Counters
				mTouches++;
				mTasks.get(mCurrentTask).touches++;
				if (!mTouchMap.isEmpty())
				{
					// We're already touching the screen, this touch is a multi
					mMultis++;
					mTasks.get(mCurrentTask).multis++;
				}
				mTouchMap.put(id, t);
			}
			else
			{
				// An up with no stored down, such as one whose down came before pause() cleared
				// the map, is logged but not counted.
				if (mTouchMap.containsKey(id))
				{
					// See whether the two points are more than a threshold number of pixels apart
					Touch start = mTouchMap.get(id);
					if ((Math.abs(start.x - t.x) > 40) || (Math.abs(start.y - t.y) > 40))
					{
						mSwipes++;
						mTasks.get(mCurrentTask).swipes++;
					}
					mTouchMap.remove(id);
				}
			}
		}
	}

	@Override
	public synchronized void newMove(Touch t0, Touch t1)
	{
		// Movement is the Manhattan distance between consecutive points, e.g. (10,10) to (13,14)
		// adds 7. Ids use the same origin as newTouch.
		if (!mPaused && mCaptureEvents)
		{
			startEvent(t1.when, "m");
			mLog.print(", \"i\":");
			mLog.print(t1.id - mTouchOrigin);
			mLog.print(", \"x\":");
			mLog.print(t1.x);
			mLog.print(", \"y\":");
			mLog.print(t1.y);
			endEvent();
			long move = Math.abs(t0.x - t1.x) + Math.abs(t0.y - t1.y);
			mMovement += move;
			mTasks.get(mCurrentTask).movement += move;
		}
	}

	@Override
	public synchronized void newEvent(EventReader.Event e)
	{
		// Log button presses
		String detail = null;
		// Unlike touches, button events are logged even while paused. Ids not listed are ignored.
		if (mCaptureEvents)
		{
			switch (e.id)
			{
			  case EVENT_POWER:
				detail = "power";
				break;
			  case EVENT_VOLUME_UP:
				detail = "volume up";
				break;
			  case EVENT_VOLUME_DOWN:
					detail = "volume down";
				break;
			  case EVENT_HOME:
				detail = "home";
				break;
			  case EVENT_MENU:
				detail = "menu";
				break;
			  case EVENT_CAMERA:
				detail = "camera";
				break;
			  default:
				break;
			}
			if (detail != null)
			{
				startEvent(e.when, "b");
				mLog.print(", \"d\": \"" + detail + "\"");
				endEvent();
			}
		}
	}

	@Override
	public synchronized void updateOrientation()
	{
		// When we detect an orientation change, we generate an event
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int orientation = display.getRotation();

		if (orientation != mPrevOrientation)
		{
			mPrevOrientation = orientation;
			startEvent(now(), "o");
			mLog.print(", \"v\":");
			mLog.print(orientation * 90); // rotation 0-3 logged in degrees
			endEvent();
		}
	}
	
	// Return path to generated log
	public String getPath()
	{
		return mFilename;
	}

	// Helpers
	private long now()
	{
		return System.currentTimeMillis();
	}
	
	private void setZero(long time)
	{
		mOriginTime = time;
	}
	
	// Calculate a virtual time offset - this is the logged time in UNIX milliseconds
	// relative to the start, less any pause time suffered
	private long vt(long time)
	{
		// While paused the argument is ignored and time stays frozen at the pause start. E.g.
		// origin 1000, 2000 ms of earlier pauses and time 10000 give 10000 - 2000 - 1000 = 7000.
		return mPaused ? (mPauseStart - mPauseTotal) - mOriginTime : (time - mPauseTotal) - mOriginTime;
	}
	
	public synchronized void pause()
	{
		// Repeated calls do nothing. Task time is banked here, which is why selectTask skips
		// banking while paused. Clearing touches means a release after resuming isn't counted as a
		// swipe, and new downs aren't taken as multis.
		if (!mPaused)
		{
			mPaused = true;
			mPauseStart = System.currentTimeMillis();
			// Account for test time
			Task t = mTasks.get(mCurrentTask);
			t.time += (now() - t.started);
			mTouchMap.clear();
		}
	}
	
	public synchronized void cont()
	{
		if (mPaused)
		{
			// The "p" event must be written while mPaused is still set and before d is added to
			// mPauseTotal, so its timestamp is the offset at which the pause began. Its value is
			// the pause length in ms.
			long d = System.currentTimeMillis() - mPauseStart;
			startEvent(mPauseStart, "p");
			mLog.print(", \"v\":");
			mLog.print(d);
			endEvent();			
			mPaused = false;
			mPauseTotal += d;
			Task t = mTasks.get(mCurrentTask);
			// Restarts the current task's running time so the pause is excluded.
			t.started = now();
		}
	}

	public synchronized void selectTask(int i)
	{
		// Does nothing while capture is off. Otherwise it logs a "k" event, banks the outgoing
		// task's time unless paused, and starts timing the new one. Reselecting the same index
		// banks and restarts it. A negative i throws from mTasks.get.
		if (mCaptureEvents)
		{
			long now = now();
			startEvent(now(), "k");
			mLog.print(", \"i\":");
			mLog.print(i);
			endEvent();

			// Account for current task's time
			if ((mCurrentTask >= 0) && !mPaused)
			{
				Task t = mTasks.get(mCurrentTask);
				t.time += (now - t.started);
			}

			// Grow task array if necessary
			while (i >= mTasks.size())
			{
				mTasks.add(new Task());
			}
			Task t = mTasks.get(i);
			t.started = now;
			mCurrentTask = i;
		}
	}
	
	public synchronized void testResponse(int v)
	{
		// Responses are logged even while paused or with capture off, tagged with the current task
		// index.
		startEvent(now(), "r");
		mLog.print(", \"i\":");
		mLog.print(mCurrentTask);
		mLog.print(", \"v\":");
		mLog.print(v);
		endEvent();
	}
	
	public synchronized void testResponse(String d)
	{
		startEvent(now(), "r");
		mLog.print(", \"i\":");
		mLog.print(mCurrentTask);
		mLog.print(", \"d\":\"");
		mLog.print(d);
		mLog.print("\"");
		endEvent();
	}
	
	@SuppressLint("DefaultLocale")
	public synchronized String getVTC()
	{
		// Return string representation of test elapsed time
		String result = "";
		// E.g. vt 125000 ms is 125 s, giving "02:05". Minutes don't wrap at 60, so 61 minutes
		// shows as "61:xx".
		long vt = vt(now());
		long sec = vt / 1000;
		long min = sec / 60;
		sec = sec % 60;
		result = String.format("%02d:%02d", min, sec);
		return result;
	}
};
