/*
 * Shows a six-row summary of a mail account: the message count, the unread count, the day's
 * appointment, task and note counts, and one message row. The rows come from the mailboxItems and
 * calendarItems lists, which LiteListAdapter recounts on every getView call. loadMailListData
 * starts loadMailListDataTask, which gets a session context, fetches and parses the mail list
 * page, rebuilds the adapter and then starts loadCalendarDataTask, which does the same for the
 * calendar page; each task writes its shared list from a background thread and reports progress
 * through the one managed loading dialog. The parsers walk server HTML with NSScanner marker by
 * marker, and most requests choose the older or newer page layout from the "GWVersion" preference.
 */
package com.cyvivo.gwlite;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Extends ListActivity so the LiteListAdapter rows fill the screen's list, and implements
 * LifeCycleDelegate so the lifecycle handler, configured with this instance in onCreate, can reach
 * onAppBackgrounded and onAppForegrounded.
 */
public class LiteActivity extends ListActivity implements LifeCycleDelegate  {

	private static final String TAG = "LiteActivity";

	/**
	 * Limit, in characters, on the logcat text put into a support e-mail body; the support action
	 * keeps only the last 100000 characters of the dump.
	 */
	private static final int MAX_LOG_MESSAGE_LENGTH = 100000;
	/**
	 * Appended after each logcat line in getDeviceLog, because readLine strips the line
	 * terminator.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Width in dp of the shorter screen side at or above which isTabletSize reports a tablet.
	 */
	public static final int TABLET_MIN_DP_WIDTH = 450;
	/**
	 * Id of the managed progress dialog: showDialog with this id builds the dialog through
	 * onCreateDialog, and the loading tasks dismiss it with the same id.
	 */
	private static final int DIALOG_LOADING_KEY = 0;
	/**
	 * Request codes let onActivityResult tell the preferences screen, the folder picker and the
	 * compose screen apart; the menu ids below are a separate set and may reuse the same numbers.
	 */
	private static final int REQUEST_CODE_COMPOSE = 6;
	private static final int REQUEST_CODE_PREFERENCES = 7;
	private static final int REQUEST_CODE_FOLDER = 5;
	private static final int MENU_EDIT_ID = 3;
	private static final int MENU_About_ID = 4;
	private static final int MENU_Support_ID = 5;

	private static final int MENU_Compose_ID = 6;
	private static final int MENU_Refresh_ID = 7;
	
    /**
     * The calendar mode picks which stored day stamp getCalendarData sends as Calendar.startDate
     * and which durationType goes with it; the parsers also use the mode to decide which stamp the
     * server's reply overwrites.
     */
    private static final int kCalendarModeDay = 0;
    private static final int kCalendarModeWeek = 1;
    private static final int kCalendarModeMonth = 2;

    /**
     * Parsed rows of the current mail list page. Null means nothing is loaded; a loaded list can
     * end with a "more" sentinel when the server offers a next page, or hold only a "zero"
     * sentinel when the folder is empty.
     */
    private ArrayList<MailListItem> mailboxItems = null;
    /**
     * Calendar rows for the shown range. Each non-empty section starts with a header item whose
     * drn is null, followed by its appointments, notes or tasks; a range with nothing in it holds
     * a single "zero" sentinel.
     */
    private ArrayList<MailListItem> calendarItems = null;
    
    /**
     * Set by onCreateDialog and cleared by the loading tasks after they dismiss it; every
     * onProgressUpdate checks it for null before changing the message.
     */
    ProgressDialog loadingDialog;
    
    /**
     * Day described by the last parsed calendar page; the parsers use it as the fallback dateValue
     * and as the year for parsed item dates.
     */
    private Calendar selectedDate = null;
    /**
     * Raw text of the calendar page's hidden Calendar.startDate input, kept as the parser found
     * it.
     */
    private String selectedDateNumber = null;
    private String selectedDateString = null;
    /**
     * Day stamps stored as decimal millisecond strings built by dateSinceRef. The "current" values
     * are what getCalendarData sends; the "today" values are set in onCreate and are otherwise
     * only saved and restored.
     */
    String todayDayValue;
    String todayFirstDayofweekValue;
    String currentMonthValue;
    String currentDayValue;
    String currentFirstDayofweekValue;
    /**
     * Starts in day mode; onCreate restores it from the bundle, where a missing key also yields 0,
     * which is day mode.
     */
    int calendarMode = kCalendarModeDay;
    /**
     * drn of the message shown in row 5. The adapter writes it whenever it renders that row and
     * prefers the matching item on later renders, and onListItemClick passes it to MailitemView.
     */
    String selectedItemDrn = null;
    
    /**
     * Six placeholder strings that only give the ArrayAdapter its count of six rows; getView
     * inflates its own views and never displays these strings.
     */
    private ArrayList<String> liteListItems;
    /**
     * Kept so onDestroy can unregister the same object that onCreate registered.
     */
    private AppLifecycleHandler lifecycleHandler;
    
    /**
     * The unchecked warning comes from casting the bundle's serialized values back to
     * ArrayList<MailListItem>.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {

    	// The theme is set before super.onCreate and setContentView so that the inflated views and
    	// the action bar pick it up.
    	setTheme(android.R.style.Theme_Holo_Light);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The action bar can be null when the theme provides none, so it is checked before use.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(R.string.app_name);
        }

		StrictMode.VmPolicy vmp = new StrictMode.VmPolicy.Builder().build();
		StrictMode.setVmPolicy(vmp);
		
		// The handler is configured with this activity before it is registered, so its callbacks
		// can reach the LifeCycleDelegate methods below.
		lifecycleHandler = new AppLifecycleHandler();
		lifecycleHandler.configure(this);
		// The application keeps both registrations beyond this activity's lifetime, which is why
		// onDestroy removes them.
		getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
		registerComponentCallbacks(lifecycleHandler);
		
    	loadingDialog = null;
    	// The empty default keeps the length test below safe when no URL has ever been saved.
    	String gwUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("gwURL", "");

        liteListItems = new ArrayList<String>(6);
        liteListItems.add("a");
        liteListItems.add("b");
        liteListItems.add("c");
        liteListItems.add("d");
        liteListItems.add("e");
        liteListItems.add("f");
        // Computed before any restore, so a saved bundle overwrites these values; on a fresh start
        // they hold today's stamps.
        setTodayValues();

    	// With no server URL, the preferences screen opens and a toast tells the user;
    	// onActivityResult for REQUEST_CODE_PREFERENCES starts loading once a URL is saved.
    	if (gwUrl.length() == 0) {
            startActivityForResult(new Intent(this, EditPreferences.class), REQUEST_CODE_PREFERENCES);    
            Toast.makeText(this, getString(R.string.prompt_to_configure), Toast.LENGTH_LONG).show();
    	} else /*configured*/ {
        	// A restored instance reuses its lists and stamps and makes no network request; a
        	// fresh start loads from the server instead.
        	if (savedInstanceState != null) {
        		GPLog.d(TAG, "loading saved instance state");

        		ArrayList<MailListItem> cals = (ArrayList<MailListItem>) savedInstanceState.get("calendarItems");
        		if (cals != null) {
            		calendarItems = cals;
        		}
        		
        		ArrayList<MailListItem> boxItems = (ArrayList<MailListItem>) savedInstanceState.get("mailboxItems");
        		if (boxItems != null) {
        			mailboxItems = boxItems;
        			// The adapter is built only when mail rows came back. getView reads
        			// calendarItems when it runs, so the restored calendar list is picked up as
        			// well.
        			setListAdapter(new LiteListAdapter());
        		}
        		
        		// getSerializable and getString return null for keys that onSaveInstanceState
        		// skipped because the value was null.
        		selectedDate = (Calendar) savedInstanceState.getSerializable("selectedDate");
        		selectedDateNumber = savedInstanceState.getString("selectedDateNumber");
        		selectedDateString = savedInstanceState.getString("selectedDateString");
        		currentDayValue = savedInstanceState.getString("currentDayValue");
        		currentFirstDayofweekValue = savedInstanceState.getString("currentFirstDayofweekValue");
        		currentMonthValue = savedInstanceState.getString("currentMonthValue");
        		todayDayValue = savedInstanceState.getString("todayDayValue");
        		todayFirstDayofweekValue = savedInstanceState.getString("todayFirstDayofweekValue");
        		calendarMode = savedInstanceState.getInt("calendarMode");
        		selectedItemDrn = savedInstanceState.getString("selectedItemDrn");
        	} else {
        		// On a fresh start with a configured URL, the mail list is fetched, and that load
        		// then starts the calendar fetch.
        		loadMailListData();
        	}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// a recreated screen registers its own handler
    	getApplication().unregisterActivityLifecycleCallbacks(lifecycleHandler);
    	// Component callbacks are removed as well, matching the two registrations made in
    	// onCreate.
    	unregisterComponentCallbacks(lifecycleHandler);
    	super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // Only non-null values are stored, so onCreate reads absent keys back as null. The lists
        // are stored as Serializable, which requires their MailListItem elements to be
        // serializable too.
        if (mailboxItems != null) {
          savedInstanceState.putSerializable("mailboxItems", mailboxItems);
        }

        if (calendarItems != null) {
          savedInstanceState.putSerializable("calendarItems", calendarItems);
        }

        if (selectedDate != null) {
        	savedInstanceState.putSerializable("selectedDate", selectedDate);
        }
        if (selectedDateNumber != null) {
        	savedInstanceState.putString("selectedDateNumber", selectedDateNumber);
        }
        if (selectedDateString != null) {
        	savedInstanceState.putString("selectedDateString", selectedDateString);
        }
        if (currentDayValue != null) {
        	savedInstanceState.putString("currentDayValue", currentDayValue);
        }
        if (currentFirstDayofweekValue != null) {
        	savedInstanceState.putString("currentFirstDayofweekValue", currentFirstDayofweekValue);
        }
        if (currentMonthValue != null) {
        	savedInstanceState.putString("currentMonthValue", currentMonthValue);
        }
        if (todayDayValue != null) {
        	savedInstanceState.putString("todayDayValue", todayDayValue);
        }
        if (todayFirstDayofweekValue != null) {
        	savedInstanceState.putString("todayFirstDayofweekValue", todayFirstDayofweekValue);
        }
        if (selectedItemDrn != null) {
        	savedInstanceState.putString("selectedItemDrn", selectedItemDrn);
        }
        // Stored unconditionally because it is a primitive whose zero is a real value, day mode.
        savedInstanceState.putInt("calendarMode", calendarMode);
    }

    /**
     * Measures the shorter screen side so the answer is the same in portrait and landscape.
     * Example: 1080 x 1920 pixels at density 3.0 gives 360 dp, not a tablet; 1600 x 2560 at
     * density 2.0 gives 800 dp, a tablet.
     */
    protected static boolean isTabletSize(Activity activity) {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    	// Width of the shorter screen side in dp.
    	float dpWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels/dm.density : dm.heightPixels/dm.density;
 
    	// The cast truncates before the comparison, so 449.9 dp counts as 449 and fails the 450 dp
    	// test.
    	return (int)dpWidth >= TABLET_MIN_DP_WIDTH;

    }

    /**
     * Changes fromDate: dateSinceRef zeroes its hour, minute and second, then the date is moved
     * back to the start of its week. The month stamp is the same value as the day stamp.
     */
    private void setCurrentDayValuesFromDate(Calendar fromDate) {
    	
    	GPLog.d(TAG, "setting current date " + fromDate.get(Calendar.DATE));
    	
        currentDayValue = dateSinceRef(fromDate);
        currentMonthValue = currentDayValue;
        int dayOfWeek = fromDate.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting it and adding 1
        // lands on that week's Sunday. Example: a Wednesday on the 10th has DAY_OF_WEEK 4, giving
        // 10 - 4 + 1 = 7; a Tuesday on the 2nd gives 0, which a lenient Calendar rolls back to the
        // last day of the previous month.
        fromDate.set(Calendar.DATE, fromDate.get(Calendar.DATE) - dayOfWeek+1);
        currentFirstDayofweekValue = dateSinceRef(fromDate);
    }
    
    /**
     * Today's day stamp is taken before setCurrentDayValuesFromDate moves the shared calendar back
     * to Sunday, so the two "today" values name different days unless today is a Sunday.
     */
    private void setTodayValues() {
        GregorianCalendar current = new GregorianCalendar();
        todayDayValue = dateSinceRef(current);
        setCurrentDayValuesFromDate(current);
        todayFirstDayofweekValue = currentFirstDayofweekValue;
    }
    
    /**
     * Turns a calendar day into a millisecond string that reads local midnight as if it were UTC,
     * and changes the passed calendar along the way. MILLISECOND is not zeroed, so the stamp can
     * carry the current sub-second part; for some server versions getCalendarData replaces the
     * last three digits with zeros.
     */
    private String dateSinceRef(Calendar fromDate) {
        long millis;
        long dayInfo;
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.set(Calendar.MINUTE, 0);
        fromDate.set(Calendar.SECOND, 0);
        dayInfo = fromDate.getTimeInMillis();  // This is in UTC so we compensate
        // getTimeInMillis gives the UTC instant of local midnight; adding the zone and daylight
        // offsets moves it to midnight UTC of the same local date. Example: in a zone two hours
        // ahead with no daylight saving, local midnight is 22:00 UTC of the previous day, and
        // adding 7200000 ms brings it to 00:00 UTC of the local date.
        millis = dayInfo + fromDate.get(Calendar.ZONE_OFFSET) + fromDate.get(Calendar.DST_OFFSET);
        return Long.toString(millis);
   }
    
	/**
	 * A load starts only when the active network is connected; otherwise a toast appears and the
	 * list stays as it is.
	 */
	private void loadMailListData() {
    	// Gather data using AsyncTask
    	
    	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

    	if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
    		// The dialog is shown before the task starts so that progress messages have somewhere
    		// to go; the first showDialog call builds it through onCreateDialog.
    		showDialog(DIALOG_LOADING_KEY);
    		// The activity is passed as params[0], and doInBackground returns it so onPostExecute
    		// can read preferences with it.
    		new loadMailListDataTask().execute(this);    		
    	} else {
    		Toast.makeText(this, getString(R.string.error_internet_required), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Converts the "&#36;" entity to "$". Null passes through.
     */
    private String fixUpStringData(String input) {

        // Null passes through. Only the "&#36;" entity is decoded, so "Price &#36;5 &amp; tax"
        // becomes "Price $5 &amp; tax".
        if (input == null) {
            return null;
        }
        
        input = input.replace("&#36;", "$");
        return input;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	Dialog dialog;

    	switch (id) {
    	case DIALOG_LOADING_KEY:
    		// Kept in loadingDialog so that the tasks' onProgressUpdate can change its message.
    		loadingDialog = new ProgressDialog(this);
    		dialog = loadingDialog;
    		loadingDialog.setMessage(getString(R.string.loading_dialog));
    		loadingDialog.setIndeterminate(true);
    		loadingDialog.setCancelable(true);
    		break;
    	default:
    		dialog = null;
    	}
    	return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	
        // Q: why is this onPrepare when we call clear at the start?
    	menu.clear();
        
    	// API 10 and lower get the legacy icon set; later platforms get the action bar icons.
    	Boolean old = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
        // Increases with each item added, giving menu orders 0 to 3, or 0 to 2 when Refresh is
        // left out.
        int order = 0;
        
		String gwUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("gwURL", "");
		
		// Refresh appears only once a server URL is saved. Because the menu is cleared first, each
		// rebuild, such as the one foregroundAuthTask triggers through invalidateOptionsMenu,
		// starts empty instead of adding duplicate items.
		if (gwUrl != null && gwUrl.length() > 0) {
		    menu.add(Menu.NONE, MENU_Refresh_ID, order++, getString(R.string.menu_item_refresh))
		    	.setIcon(old ? R.drawable.menu_refresh_old : R.drawable.menu_refresh)
		   		.setAlphabeticShortcut('R')
		   		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		menu.add(Menu.NONE, MENU_EDIT_ID, order++, getString(R.string.menu_general_settings))
			.setIcon(old ? R.drawable.menu_settings_old : R.drawable.menu_settings)
			.setAlphabeticShortcut('S')
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(Menu.NONE, MENU_Support_ID, order++, getString(R.string.support_button))
			.setIcon(old ? R.drawable.menu_support_old : R.drawable.menu_support)
			.setAlphabeticShortcut('U')
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add(Menu.NONE, MENU_About_ID, order++, getString(R.string.menu_general_about))
			.setIcon(old ? R.drawable.menu_about_old : R.drawable.menu_about)
			.setAlphabeticShortcut('A')
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Returning true lets the prepared menu be shown.
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
		case MENU_EDIT_ID:
	        // When the preferences screen returns, the stored context is cleared, the URL is
	        // normalised and the data is refreshed.
	        startActivityForResult(new Intent(this, EditPreferences.class), REQUEST_CODE_PREFERENCES);
			return true;
			
		case MENU_Refresh_ID:
	        doRefresh();
			return true;
			
		case MENU_About_ID:
			// Failures while building the About dialog are logged and swallowed, and the item
			// still counts as handled.
			try {
				AboutDialogBuilder aboutBuilder = new AboutDialogBuilder();
				aboutBuilder.create(this, this).show();
			} catch (PackageManager.NameNotFoundException ex) {
				// Just a log just in case something actually goes wrong (which it shouldn't as we should be able to get the PackageInfo for this app.)
				GPLog.d(TAG, "failed to create about dialog - name not found exception"); 
			} catch (VerifyError ex) {
				GPLog.d(TAG, "failed to create about dialog - java.lang.VerifyError"); 
			}
			
	        return true;

		case MENU_Support_ID: {
        	
        	// When log files exist, the message goes out as ACTION_SEND_MULTIPLE with every file
        	// attached and a logcat tail in the body; otherwise it goes out as a plain ACTION_SEND
        	// carrying only the debug summary.
        	File logSavePath = getLogSavePath(this);
            // files stays null when no path came back, the folder is missing or the listing fails,
            // and that picks the branch without attachments.
            File[] files = (logSavePath != null && logSavePath.exists()) ? logSavePath.listFiles() : null; 

            if (files != null && files.length != 0) {
        		// Keep only the tail of the device log for the message body.
        		StringBuilder debugLog = getDeviceLog(new ArrayList<String>());
        		if (debugLog != null) {
        			// Keeps the last MAX_LOG_MESSAGE_LENGTH characters. Example: a
        			// 250000-character dump gives a start of 150000, so the first 150000 are
        			// deleted and 100000 remain; an 80000-character dump gives max(-20000, 0) = 0
        			// and stays whole.
        			int startPosition = Math.max(debugLog.length() - MAX_LOG_MESSAGE_LENGTH, 0);
        			if (startPosition > 0) {
        				debugLog.delete(0, startPosition);
        			}
        		}
        		
        		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        		sendIntent.setType("plain/text");
        		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@helpdesk.example"});
        		// The subject is the localized request subject, the word Android and the app name,
        		// separated by spaces.
        		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Android %s", getString(R.string.support_request_subject), getString(R.string.app_name)));
        		// Body layout: the request text, a blank line, the collectDebugInfo summary, two
        		// blank lines, then the trimmed log.
        		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s\n\n\n%s", getString(R.string.support_request_body), collectDebugInfo(this), debugLog.toString()));
        		ArrayList<Uri> uris = new ArrayList<Uri>();
        		for (File file : files) {
        			GPLog.d(TAG, String.format("attaching log file: %s", file.getAbsolutePath()));                
        			uris.add(Uri.fromFile(file));
        		}
        		
        		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        		// A chooser is shown so the user can pick the mail app.
        		startActivity(Intent.createChooser(sendIntent, getString(R.string.email_chooser_header))); 
            } else {
        		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        		sendIntent.setType("plain/text");
        		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        		sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Android %s", getString(R.string.support_request_subject), getString(R.string.app_name)));
        		// Uses the same subject and debug summary as the attachment branch, without any
        		// log text.
        		sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s", getString(R.string.support_request_body), collectDebugInfo(this)));
        		startActivity(Intent.createChooser(sendIntent, getString(R.string.email_chooser_header))); 
            }
			
			return true;
		}
		
		default:
	        // Unknown ids are passed to the framework's default handling.
	        return super.onOptionsItemSelected(item);
	     }

    }

    /**
     * Builds <external storage>/Android/data/<package>/files/logs/ and returns it whenever
     * external storage is mounted read-write, even if the folder could not be created; the caller
     * checks exists(). Otherwise it shows a no-storage toast and returns null.
     */
    private File getLogSavePath(Activity activity) {
    	String state = Environment.getExternalStorageState();

    	boolean writable = Environment.MEDIA_MOUNTED.equals(state);
    	// readable is true whenever writable is, so the test below depends on writable alone.
    	boolean readable = writable || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

		File savePath = null;
    	if (readable && writable) {
    		GPLog.d(TAG, "getExternalStorageDirectory");
    		String packageName = getApplicationContext().getPackageName();
    		File externalDirFile = Environment.getExternalStorageDirectory();
    		savePath = new File(String.format("%s/Android/data/%s/files/logs/", externalDirFile.getAbsolutePath(), packageName));
    		// Creating the folder is tried only when storage permission is granted and the folder
    		// is missing; a failed mkdirs posts a toast naming the path on the UI thread.
    		if (PermissionManager.areStoragePermissionsAllowed(getApplicationContext()) && !savePath.exists() && !savePath.mkdirs()) {
    			final File savePathFinal = savePath;
    			activity.runOnUiThread(new Runnable() {
    				public void run() {
    					Toast.makeText(activity, String.format(activity.getString(R.string.error_no_cache_directory), savePathFinal.getAbsolutePath()), Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    	} else {
    		// With no activity passed, the toast is made directly on this activity; otherwise it
    		// is posted to the given activity's UI thread.
    		if (activity == null) {
    			Toast.makeText(LiteActivity.this, getString(R.string.error_no_storage), Toast.LENGTH_LONG).show();        		
    		} else {
    			activity.runOnUiThread(new Runnable() {            
    				public void run() {
    					Toast.makeText(activity, activity.getString(R.string.error_no_storage), Toast.LENGTH_LONG).show();
    				}
    			});
    		}
    		savePath = null;
    	}    
    	return savePath;
    }

    /**
     * Builds a multi-line text with the app name and version, the device brand, model and device,
     * the Android release, the locale, the display size and density, the saved server URL and the
     * stored server version. The locale and display lines are added only when parentActivity is
     * non-null.
     */
    private String collectDebugInfo(Activity parentActivity) {

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiteActivity.this);

    	String mailboxUrl = prefs.getString("gwURL", "");
    	String version = prefs.getString("GWVersion", "Unknown");
    	// Holds "?" when the package manager cannot find this package.
    	String appVersion = getVersionNumber(this);

    	String debugInfoMessage = "App: " + getString(R.string.app_name) + " - " + appVersion;
    	debugInfoMessage += "\nDevice: " + Build.BRAND + "; " + Build.MODEL + "; " + Build.DEVICE;
    	debugInfoMessage += "\nAndroid Build: " + Build.VERSION.RELEASE;

    	if (parentActivity != null) {
    		String localeStr = "unknown";
    		Locale l = parentActivity.getResources().getConfiguration().locale;

    		// An empty language gives "unknown"; otherwise the language and country are joined by
    		// an underscore, such as "en_US".
    		String language = l.getLanguage();
    		if (language != null && language.length()  != 0) {
    			localeStr = language + "_" + l.getCountry();
    		}

    		debugInfoMessage += "\nLocale: " + localeStr;

    		Display display = parentActivity.getWindowManager().getDefaultDisplay();


    		// Width and height of the default display in pixels, as the display reports them.
    		int width = display.getWidth();
    		int height = display.getHeight();

    		debugInfoMessage += String.format("\nDisplay: %d x %d", width, height);

    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		// Only the four named buckets get a label; any other density is printed as its number,
    		// so 480 dpi gives "; 480".
    		switch (metrics.densityDpi) {
    		case DisplayMetrics.DENSITY_LOW:
    			debugInfoMessage += "; ldpi";
    			break;

    		case DisplayMetrics.DENSITY_MEDIUM :
    			debugInfoMessage += "; mdpi";
    			break;

    		case DisplayMetrics.DENSITY_HIGH:
    			debugInfoMessage += "; hdpi";
    			break;

    		case DisplayMetrics.DENSITY_XHIGH:
    			debugInfoMessage += "; xhdpi";
    			break;

    		default:
    			debugInfoMessage += String.format("; %d", metrics.densityDpi);
    		}

    	}

    	debugInfoMessage += "\nGW Webaccess URL: " + mailboxUrl;
    	// The version preference defaults to "Unknown" here, so this line is never blank when
    	// nothing was stored.
    	debugInfoMessage += "\nGroupWise Version: " + version;
    	return debugInfoMessage;
    }

    /**
     * Returns the version name from the package manager, or "?" when the package lookup fails.
     */
    private static String getVersionNumber(Context context) {

    	String versionNumber = "?";

    	try {
    		versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    	}

    	return versionNumber;
    }
    
    /**
     * Runs "logcat -d" plus any arguments from the first list passed in, and returns the output
     * with one entry per logcat line. An IOException is logged and whatever was read so far is
     * returned; the builder is never null.
     */
    private StringBuilder getDeviceLog(ArrayList<String>... args) {

    	StringBuilder log = new StringBuilder();
    	// build the list of arguments to pass to logcat
    	try {
    		ArrayList<String> logcatParams = new ArrayList<String>();
    		logcatParams.add("logcat");
    		logcatParams.add("-d");

    		ArrayList<String> filters = null;

    		// A null or empty varargs array, or a null first list, adds no filters.
    		if (args != null && args.length > 0) {
    			filters = args[0];        				
    		}

    		if (filters != null) {
    			logcatParams.addAll(filters);
    		}

    		// Passing an argument array runs logcat directly, with no shell to split or expand the
    		// arguments.
    		Process process = Runtime.getRuntime().exec(logcatParams.toArray(new String[0]));
    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    		String line;
    		// readLine drops the line terminator, so LINE_SEPARATOR is appended after each line.
    		while ((line = bufferedReader.readLine()) != null) {
    			log.append(line);
    			log.append(LINE_SEPARATOR);
    		}
    		// The reader is closed and the process destroyed only when reading finished without an
    		// exception.
    		bufferedReader.close();
    		process.destroy();

    	} catch (IOException e) {
    		GPLog.e(TAG, "CollectLogTask.doInBackground failed", e);
    	}
    	
    	return log;
    }
    
	/**
	 * Clears both lists and installs a fresh adapter so the rows show zero counts and an empty
	 * mail row at once, then starts a new load.
	 */
	protected void doRefresh() {

		// Clear mailbox and calendar data and reinitiate pull
        mailboxItems = null;
        calendarItems = null;
		setListAdapter(new LiteListAdapter());
		// Because mailboxItems is null, loadMailListDataTask fetches the first page instead of
		// appending a next page.
		loadMailListData();
	}

    /**
     * This method gets called from an Activity that was previously launched
     * with startActivityForResult().  This allows us to receive any returned
     * values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	GPLog.d(TAG, String.format("requestCode %d, resultCode %d", requestCode, resultCode));

    	// Any result from the preferences screen, including a cancel, takes this branch.
    	if (requestCode == REQUEST_CODE_PREFERENCES) {
    		// EditPreferences activity finished - refresh data.
    		
            // clear shared preference for context
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the stored session context makes the next load authenticate again, possibly
            // against a new URL.
            editor.remove("GWContext");
            editor.commit();
            
            String url = prefs.getString("gwURL", "");
            
            if (url.length() != 0) {
                if (!url.startsWith("http")) {
                    url = "https://" + url;
                    SharedPreferences.Editor urlEditor = prefs.edit();
                    urlEditor.putString("gwURL", url);
                    urlEditor.commit();
                }
                
                // Everything from the first "?" onward is cut off and the shortened URL is saved,
                // so stored query parameters never reach later requests.
                if (url.contains("?")) {
                    int point = url.indexOf("?");
                    url = url.substring(0, point);
                    SharedPreferences.Editor urlEditor = prefs.edit();
                    urlEditor.putString("gwURL", url);
                    urlEditor.commit();
                }

                // The refresh runs only when a URL is set, so leaving the screen with an empty URL
                // loads nothing.
                doRefresh();
            }

    	} else if (requestCode == REQUEST_CODE_COMPOSE) {
 
    	} else if (requestCode == REQUEST_CODE_FOLDER) {

    		// A folder choice counts only with RESULT_OK and a non-null "folderId" extra; this
    		// code checks that the extra is present and does not read its value.
    		if (resultCode == RESULT_OK) {
    			Bundle extras = (intent!=null) ? intent.getExtras() : null;
    			if (extras != null && extras.get("folderId") != null) {
    				
    				// clear list for new mailbox
    		    	mailboxItems = null;
    		    	
    		    	// mailboxItems was cleared just before, so the reload below fetches a first
    		    	// page rather than appending one.
    		    	LiteListAdapter a = (LiteListAdapter)getListAdapter();
    				if (a != null) {
    					a.clear();
    					a.notifyDataSetChanged();
    				} else {
    					setListAdapter(new LiteListAdapter());
    				}
    				loadMailListData();
    			}
    		}
    	} // else if not handled...
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
    	
  		GPLog.d(TAG, "onListItemClick");
    	
    	// Only the mail row at position 5 reacts, and only after getView has set selectedItemDrn;
    	// the status rows do nothing when tapped.
    	if (position == 5 && selectedItemDrn != null) {

    		TextView subjectLabel = (TextView) v.findViewById(R.id.subjectLabel);
    		TextView fromLabel = (TextView) v.findViewById(R.id.fromLabel);
    	       
    		// The row's labels switch to normal style straight away, before the message screen
    		// opens.
    		subjectLabel.setTypeface(subjectLabel.getTypeface(), Typeface.NORMAL);
    		fromLabel.setTypeface(fromLabel.getTypeface(), Typeface.NORMAL);
    		
	    	Intent intent = new Intent(this, MailitemView.class);
	    	intent.putExtra("drn", selectedItemDrn);
	    	// Request code 0 matches no branch in onActivityResult, so returning from the message
	    	// screen triggers no reload.
	    	startActivityForResult(intent, 0);
	    	
    	}
    }
        
    /**
     * Bad things TM will happen if this is executed from a non UI thread.
     * @param mailItem
     * @param convertView
     */
    private void configureRowViewStatusImages(MailListItem mailItem, View convertView) {

		// Sets the read state font and the attachment and forward/reply status icons of the row.
		
		ImageView attachmentImageView = (ImageView) convertView.findViewById(R.id.itemAttachmentImage);
		// A null item only hides the attachment icon. Otherwise an unread item gets a bold subject
		// and sender; on displays 240 pixels wide or less the whole icon block is hidden, and on
		// wider ones the status icon shows forward-and-reply before forward, and forward before
		// reply.
		ImageView statusImageView = (ImageView) convertView.findViewById(R.id.itemStatusImage);
		
		if (mailItem == null) {
			attachmentImageView.setVisibility(View.GONE);
		} else {
			TextView subjectLabel = (TextView) convertView.findViewById(R.id.subjectLabel);
			TextView fromLabel = (TextView) convertView.findViewById(R.id.fromLabel);
		       
			if (!mailItem.hasRead) {
				subjectLabel.setTypeface(subjectLabel.getTypeface(), Typeface.BOLD);
				fromLabel.setTypeface(fromLabel.getTypeface(), Typeface.BOLD);
			} else {
				subjectLabel.setTypeface(subjectLabel.getTypeface(), Typeface.NORMAL);
				fromLabel.setTypeface(fromLabel.getTypeface(), Typeface.NORMAL);
			}
			
			// The width checked is the default display's width in pixels, not dp.
			if (getWindowManager().getDefaultDisplay().getWidth() <= 240) {
				RelativeLayout layout = (RelativeLayout)convertView.findViewById(R.id.rowIcons);
				layout.setVisibility(View.GONE);
			} else {
		
				if (mailItem.hasAttachment == false)
					attachmentImageView.setVisibility(View.GONE);
				else
					attachmentImageView.setImageResource(R.drawable.iconattach);
				
				// Example: an item with hasForward and hasReply both true but hasForwardReply
				// false shows the forward icon, because the forward test comes first.
				if (mailItem.hasForwardReply) {
					statusImageView.setImageResource(R.drawable.msgstatusfr);
				} else {
					if (mailItem.hasForward) {
						statusImageView.setImageResource(R.drawable.msgstatusf);
					} else {
						if (mailItem.hasReply) {
							statusImageView.setImageResource(R.drawable.msgstatusr);	
						} else {
							// With no status icon, an item with an attachment hides the status
							// image so the clip takes the space; an item with neither makes the
							// clip INVISIBLE, which keeps its space, and leaves the status image
							// as the layout defines it.
							if (mailItem.hasAttachment) {
								statusImageView.setVisibility(View.GONE);
							} else {
								attachmentImageView.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
		}
    }
  
    /**
     * LITE list adapter
     *   - this creates the status rows and the selected mail row.
     */
    class LiteListAdapter extends ArrayAdapter<String> {
    	
    	/**
    	 * The shared liteListItems list supplies the row count; its strings are never displayed.
    	 */
    	LiteListAdapter() {
    		super(LiteActivity.this, R.layout.maillistrow, liteListItems);
    	}
    	
        /**
         * Recounts everything from mailboxItems and calendarItems on every call and inflates a new
         * view each time, so convertView is never reused. Rows 0 to 4 are label-and-value rows;
         * row 5 is a single message row.
         */
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  

    		GPLog.d(TAG, String.format("fetching view %d", position));
        	
        	int mailboxCount = 0;
        	MailListItem firstUnreadItem = null;
        	MailListItem selectedItem = null;
        	int unreadCount = 0;
            if (mailboxItems != null) {
                for (MailListItem boxItem : mailboxItems) {
                    // The "more" and "zero" sentinels are not counted as messages; the parsers set
                    // hasRead true on them, so they never add to the unread count either.
                    if (!boxItem.drn.equalsIgnoreCase("more") && !boxItem.drn.equalsIgnoreCase("zero")) {
                        mailboxCount++;
                    }
                    // Matches, ignoring case, the drn that row 5 showed last, so the same message
                    // stays in row 5 after a reload for as long as it is still in the list.
                    if (boxItem.drn != null && boxItem.drn.equalsIgnoreCase(selectedItemDrn)) {
                    	selectedItem = boxItem;
                    }
                    // The first unread item in list order becomes the candidate for row 5.
                    if (!boxItem.hasRead) {
                    	unreadCount++;
                    	if (firstUnreadItem == null) {
                    		firstUnreadItem = boxItem;
                    	}
                    }
                }
                // When nothing is unread, the first entry is shown instead, unless it is the
                // "zero" marker of an empty mailbox. Every parsed list has at least one entry.
                if (firstUnreadItem == null && !mailboxItems.get(0).drn.equalsIgnoreCase("zero")) {
                	firstUnreadItem = mailboxItems.get(0);
                }
                // Example: unread messages A then B; the first render shows A and records its drn.
                // After A is read and the list reloads, row 5 still shows A rather than B.
                if (selectedItem != null) {
                	firstUnreadItem = selectedItem;
                }
            }

            // Header items have a null drn and the empty-range sentinel is "zero", so only real
            // rows are counted, grouped by their itemType.
            int appointmentCount = 0;
            int taskCount = 0;
            int noteCount = 0;
            if (calendarItems != null) {
                for (MailListItem calItem : calendarItems) {
                    if (calItem.drn != null && !calItem.drn.equalsIgnoreCase("zero")) {
                        switch (calItem.itemType) {
                        case MailListItem.TYPE_APPOINTMENT:
                        	appointmentCount++;
                            break;
                        case MailListItem.TYPE_TASK:
                        	taskCount++;
                        	break;
                        case MailListItem.TYPE_NOTE:
                        	noteCount++;
                            break;
                        default:
                        	// Items of any other type are logged and not counted.
                        	GPLog.d(TAG, "broken");
                            break;
                        }
                    }
                }
            }
        	
        	switch (position) {
        	case 0: { // mailbox count
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.litelistrow, parent, false);
        		((TextView)convertView.findViewById(R.id.statusLabel)).setText(getString(R.string.mailbox_count));
        		TextView valueTextView = (TextView)convertView.findViewById(R.id.statusValue);
        		// A full page shows the "max" text instead of a number. This matches the page
        		// size requested by getMailboxList.
        		String mailboxPageSize = PreferenceManager.getDefaultSharedPreferences(LiteActivity.this).getString("numberOfEmailsPerMaillist", "25");
        		// A string comparison against the page-size preference. Example: with a size of
        		// "25", 25 messages show the max text and 24 messages show "24".
        		if (Integer.toString(mailboxCount).equals(mailboxPageSize)) {
        			valueTextView.setText(getString(R.string.max_mailbox_count, mailboxPageSize));
        		} else {
        			valueTextView.setText(Integer.toString(mailboxCount));
        		}
        	} break;
        	
        	case 1: { // unread count
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.litelistrow, parent, false);
        		((TextView)convertView.findViewById(R.id.statusLabel)).setText(getString(R.string.unread_items));
           		((TextView)convertView.findViewById(R.id.statusValue)).setText(Integer.toString(unreadCount));
        	} break;
        	
        	case 2: { // appointment count
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.litelistrow, parent, false);
        		((TextView)convertView.findViewById(R.id.statusLabel)).setText(getString(R.string.today_appointments));
        		((TextView)convertView.findViewById(R.id.statusValue)).setText(Integer.toString(appointmentCount));
        	} break;
        	
        	case 3: { // tasks count
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.litelistrow, parent, false);
        		((TextView)convertView.findViewById(R.id.statusLabel)).setText(getString(R.string.today_tasks));
        		((TextView)convertView.findViewById(R.id.statusValue)).setText(Integer.toString(taskCount));
        	} break;
        	
        	case 4: { // notes count
        		LayoutInflater inflater = getLayoutInflater();
        		convertView = inflater.inflate(R.layout.litelistrow, parent, false);
        		((TextView)convertView.findViewById(R.id.statusLabel)).setText(getString(R.string.today_notes));
        		((TextView)convertView.findViewById(R.id.statusValue)).setText(Integer.toString(noteCount));
        	} break;
        	
        	case 5: { // unread mail
        		// With nothing to show, an empty mail row appears with its attachment icon hidden,
        		// and selectedItemDrn is left unchanged.
        		if (firstUnreadItem == null) {
            		LayoutInflater inflater = getLayoutInflater();
            		convertView = inflater.inflate(R.layout.maillistrow, parent, false);
            		ImageView imageView = (ImageView) convertView.findViewById(R.id.itemAttachmentImage);
            		imageView.setVisibility(View.GONE);
        		} else {
        			// Recording the drn here is what makes a tap on this row open this message.
        			selectedItemDrn = firstUnreadItem.drn;
            		LayoutInflater inflater = getLayoutInflater();
            		convertView = inflater.inflate(R.layout.maillistrow, parent, false);
            		TextView titleTextView = (TextView) convertView.findViewById(R.id.subjectLabel);
            		String subjectString = "";
            		if (firstUnreadItem.subject != null) {
            			subjectString =  SubString.unescapeHtml(firstUnreadItem.subject);
            			// After unescaping, subjects over 60 characters keep their first 59 and
            			// get "..." added, so a 75-character subject becomes 62 characters.
            			if (subjectString.length() > 60) {
            				subjectString = subjectString.substring(0, 59) + "...";
            			}
            		}
            		titleTextView.setText(subjectString);
            		TextView dateL = (TextView) convertView.findViewById(R.id.dateLabel);
            		if (firstUnreadItem != null) {
            			dateL.setText(firstUnreadItem.dateString);
            		} else {
            			dateL.setText("");
            		}
            		TextView fromL = (TextView) convertView.findViewById(R.id.fromLabel);
            		if (firstUnreadItem != null) {
            			fromL.setText(firstUnreadItem.from);
            		} else {
            			fromL.setText("");
            		}
            		
            		// Applies the read styling and status icons to the new row.
            		LiteActivity.this.configureRowViewStatusImages(firstUnreadItem, convertView);
        		}
        	} break;

        	default:
        		// Only positions 0 to 5 have rows; any other position gets null.
        		return null;
        	}  
            return convertView;  
        }  
    };  

    /**
     * Second stage of a load, started by loadMailListDataTask.onPostExecute. It fetches and parses
     * the calendar page in the background and writes the calendarItems field directly, then
     * rebuilds the rows and closes the loading dialog on the UI thread.
     */
    private class loadCalendarDataTask extends AsyncTask<Activity, String, Activity> {

    	@Override
    	protected Activity doInBackground(Activity... params) {

    		GPLog.d(TAG, "starting task loadCalendarDataTask");

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
 
    		String gwContext = prefs.getString("GWContext", null);

    		// Without a stored context no request is made and calendarItems keeps its value.
    		if (gwContext != null) {
    			// Got the context - now fetch the calendar data.
    			publishProgress(new String[]{params[0].getString(R.string.status_checking_calendar)});
    			// Written from the background thread; the result is null when the context lookup
    			// or the request fails.
    			calendarItems = getCalendarData(params[0]);
    		}

    		return params[0];
    	}
    	
        @Override
        protected void onProgressUpdate(String... progress) {
        	// Runs on the UI thread and is skipped once the dialog reference has been cleared.
        	if (loadingDialog != null) {
            	loadingDialog.setMessage(progress[0]);
        	}
        }

    	@Override
        protected void onPostExecute(Activity parentActivity) {

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
 
    		String gwContext = prefs.getString("GWContext", null);
    		
    		if (gwContext != null) {

    			// The rows are rebuilt only for a non-empty list; a null result leaves the rows
    			// from the mail stage in place.
    			if (calendarItems != null) {
            		if (calendarItems.size() != 0) {
		        		// Calendar data populated - update UI
		    			setListAdapter(new LiteListAdapter());
            			// Reached only after a calendar load that returned a non-empty list.
            			AppRater.app_launched(LiteActivity.this);
            		}
        		}
        		
        		// if no data returned and this is a version 8 gw, do a check to see if calendars are turned on
        		String version = prefs.getString("GWVersion", "7"); // default to version 7 with no context
	        	// Only version strings beginning with "8" count here. Example: "8.0.2" is true,
	        	// while "14.2" and the "7" default are false.
	        	boolean newergw = (version.startsWith("8"));
	        	
	        	if (newergw && calendarItems != null) {
	            	// More than one item means real calendar rows came back; a lone "zero"
	            	// sentinel calls GetCalendars.checkForCalendarsOff with the current context
	            	// instead.
	            	if (calendarItems.size() > 1) {
	            		GetCalendars.setDataFound(true);
	            	}
	            	if (calendarItems.size() == 1 && calendarItems.get(0).drn.equalsIgnoreCase("zero")){
	            		new GetCalendars().checkForCalendarsOff(gwContext, LiteActivity.this);	            	
	            	}
	        	}
    		}

    		// dismissDialog throws when the dialog was never shown or the activity can no longer
    		// manage it; both exception types are logged and ignored.
    		try {
    			LiteActivity.this.dismissDialog(DIALOG_LOADING_KEY);
	        } catch (IllegalArgumentException ex) {
	        	GPLog.d(TAG, "Unable to dismiss Loading dialog.");
	        } catch (IllegalStateException ex) {
	        	GPLog.d(TAG, "Unable to dismiss Loading dialog.");
	        }
        	// Cleared so that later progress updates skip the dismissed dialog.
        	loadingDialog = null;
    		GPLog.d(TAG, "end task loadCalendarDataTask");

    	}

    	/**
    	 * Builds the request parameters from the stored context, the version and the calendar
    	 * mode, posts them, and hands the page to the parser for its layout. Returns null when
    	 * there is no context or no response.
    	 */
    	private ArrayList<MailListItem> getCalendarData(Activity parentActivity) {

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    		String gwContext = prefs.getString("GWContext", null);
    		String version;
    		
    		// The toast is posted to the UI thread because this code runs inside doInBackground.
    		if (gwContext == null) {
    			parentActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					Toast.makeText(parentActivity, parentActivity.getString(R.string.error_loginpage_notfound), Toast.LENGTH_LONG).show();
    				}
    			}
    			);
    			return null;
    		}

    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		// The version defaults to "8" here, unlike the "7" default used in onPostExecute.
    		version = prefs.getString("GWVersion", "8");

    		
    		// A null currentDayValue means no stamps are set, so the request leaves the date to
    		// the server. Versions beginning with "8", "12", "14" or "18" get Calendar.SearchEx
    		// with week start 1, and all others get a Day search with an empty date.
    		if (currentDayValue == null) { // we've not set the values yet

    			if (version.startsWith("8") || version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    				// gw 8.x and above
    				params.add(new BasicNameValuePair("User.interface", "simple"));
    				params.add(new BasicNameValuePair("User.context", gwContext));
    				params.add(new BasicNameValuePair("action", "Calendar.SearchEx"));
    				params.add(new BasicNameValuePair("merge", "calendar"));
    				params.add(new BasicNameValuePair("Calendar.weekStartDay", "1"));	

    			} else  {
    				// gw 7.x
    				params.add(new BasicNameValuePair("User.interface", "simple"));
    				params.add(new BasicNameValuePair("User.context", gwContext));
    				params.add(new BasicNameValuePair("action", "Calendar.Search"));
    				params.add(new BasicNameValuePair("calDate", ""));
    				params.add(new BasicNameValuePair("calType", "Day"));
    				params.add(new BasicNameValuePair("merge", "calendar"));
    			}

    		} else {
    			// With stamps set, every version gets Calendar.Search with an explicit start stamp
    			// and a Day, Week or Month duration chosen by calendarMode.
    			params.add(new BasicNameValuePair("User.interface", "simple"));
    			params.add(new BasicNameValuePair("User.context", gwContext));
    			params.add(new BasicNameValuePair("action", "Calendar.Search"));
    			switch (calendarMode) {
    			case kCalendarModeDay:
    				if (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    					// For versions "12", "14" and "18", a stamp longer than 10 characters
    					// keeps its first 10 and gets "000" added, which zeroes the millisecond
    					// part. Example: "1234567890123" becomes "1234567890000". The field itself
    					// is overwritten, so later requests reuse the trimmed value.
    					if (currentDayValue.length() > 10) {
    						currentDayValue = currentDayValue.substring(0,10)+"000";
    					}
    				}
    				params.add(new BasicNameValuePair("Calendar.startDate", currentDayValue));
    				params.add(new BasicNameValuePair("Calendar.durationType", "Day"));
    				break;
    			case kCalendarModeWeek:
    				if (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    					if (currentFirstDayofweekValue.length() > 10) {
    						currentFirstDayofweekValue = currentFirstDayofweekValue.substring(0,10)+"000";
    					}
    				}
    				params.add(new BasicNameValuePair("Calendar.startDate", currentFirstDayofweekValue));
    				params.add(new BasicNameValuePair("Calendar.durationType", "Week"));
    				break;
    			case kCalendarModeMonth:
    				if (version.startsWith("12") || version.startsWith("14")  || version.startsWith("18")) {
    					if (currentMonthValue.length() > 10) {
    						currentMonthValue = currentMonthValue.substring(0,10)+"000";
    					}
    				}
    				params.add(new BasicNameValuePair("Calendar.startDate", currentMonthValue));
    				params.add(new BasicNameValuePair("Calendar.durationType", "Month"));
    				break;
    			}
    			params.add(new BasicNameValuePair("merge", "calendar"));
    		}

    		// Posts the parameters; a null body ends the method with null.
    		String copy_body = NetworkUtilities.doHttpPost(parentActivity, params);

    		if (copy_body != null) {
    			// Versions beginning with "14" or "18" use the newer page layout; all others, such
    			// as "7", "8" and "12", use the older parser.
    			if (version.startsWith("14") || version.startsWith("18")) {
    				return processCalendarResultsWindermere(copy_body, parentActivity);
    			} else {
    				return processCalendarResults(copy_body, parentActivity);
    			}
    		}

    		return null;
    	}

        /**
         * Converts the "&#36;" entity to "$". Null passes through.
         */
        private String fixUpStringData(String input) {

            // Decodes the same way as the activity's fixUpStringData; the calendar parsers below
            // call this copy, and null still passes through.
            if (input == null) {
                return null;
            }
            
            input = input.replace("&#36;", "$");
            return input;
        }

    	/**
    	 * Parses the older calendar page layout. It reads the shown date from hidden inputs, then
    	 * walks the appointment, note and task sections in order, each opened by a header item
    	 * with a null drn. A section with no rows loses its header, and a page with no rows at all
    	 * returns a single "zero" sentinel.
    	 */
    	private ArrayList<MailListItem> processCalendarResults(String copy_body, Activity parentActivity) {

    		// This local list shadows the field of the same name; the field changes only when
    		// doInBackground assigns the returned list to it.
    		ArrayList<MailListItem> calendarItems = new ArrayList<MailListItem>();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

    		NSScanner scanner = new NSScanner(copy_body);

    		// Grab the date for which the calendar stuff is shown.
    		scanner.scanPastString("name=\"Url.queryDay\" value=\"");
    		// Each value is read up to the closing quote after its named hidden input.
    		String day  = scanner.scanUpToString("\"");
    		scanner.scanPastString("name=\"Url.queryMonth\" value=\"");
    		String month  = scanner.scanUpToString("\"");
    		scanner.scanPastString("name=\"Url.queryYear\" value=\"");
    		String year  = scanner.scanUpToString("\"");
    		// Parses "day.month.year" built from the three inputs. If any input is missing, the
    		// string contains "null", parsing fails, and hackCal keeps the current time.
    		SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yyyy");
    		Calendar hackCal = Calendar.getInstance();
    		try {
				hackCal.setTime(timeFormat.parse(String.format("%s.%s.%s", day, month, year)));
			} catch (ParseException e) {
				GPLog.d(TAG, e.getLocalizedMessage());
			}
    		// Set even when parsing failed, so later fallbacks get the current time in that case.
    		selectedDate = hackCal;
    		GPLog.d(TAG, "result cal: " + hackCal.getTime().toString());

    		// try v2
    		scanner.scanPastString("<INPUT type=\"hidden\" name=\"Calendar.startDate\" value=\"");
    		// The server's start stamp for the shown range.
    		String result = scanner.scanUpToString("\"");

    		GPLog.d(TAG, String.format("result value: %s", result));
    		selectedDateNumber = result; 
    		// Week and month modes adopt the server's stamp as their next start value; day mode
    		// leaves the current stamps as they are.
    		switch (calendarMode) {
    		case kCalendarModeDay:
    			// don't update
    			result = selectedDateNumber;
    			break;
    		case kCalendarModeWeek:
    			currentFirstDayofweekValue = selectedDateNumber;
    			break;
    		case kCalendarModeMonth:
    			currentMonthValue = selectedDateNumber;
    			break;
    		}

    		// When the earlier searches leave the scanner at the end, it rewinds to the start so
    		// that the date header can still be found.
    		if (scanner.isAtEnd()) {
    			scanner.setScanLocation(0);
    		}

    		scanner.scanPastString("<STRONG>");
    		// The first bold block from here on is the readable date, which is trimmed and stored
    		// for display.
    		String dateString = scanner.scanUpToString("</STRONG>");

    		if (dateString != null) {
    			dateString = dateString.trim();
    		}
    		GPLog.d(TAG, "date string: " + dateString);
    		selectedDateString = dateString;

    		// Moves to the end of the first table and on to the next one, where the sections
    		// begin.
    		scanner.scanUpToString("</table>");
    		scanner.scanUpToString("<table");

    		String headerTitle = null;

    		// Hidden appointment and note rows are skipped without creating items. With hideTasks
    		// the task loop is never entered, so that section keeps only its header, which the
    		// count check then removes.
    		boolean hideAppointments = prefs.getBoolean("hideAppointments", false);
    		boolean hideNotes = prefs.getBoolean("hideNotes", false);
    		boolean hideTasks = prefs.getBoolean("hideTasks", false);

    		// Appointments section
    		scanner.scanPastString("<TR bgcolor=\"#d9d6cb\">");
    		// The appointment header row is found by its background-colour marker, and its bold
    		// text becomes the header item's subject.
    		scanner.scanPastString("<STRONG>");
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem appointmentsHeader = new MailListItem();
    		appointmentsHeader.subject = headerTitle;
    		appointmentsHeader.drn = null;
    		calendarItems.add(appointmentsHeader);

    		scanner.scanUpToString("<TR");

    		{
    			MailListItem mailItem = null;

    			String imageName = null;
    			String title = null;
    			String dateIs = null;
    			String from = null;

    			// The loop ends at the spacer row, at a row whose first cell is a <TH> (the next
    			// section's header), or at the end of the page.
    			boolean keepGoing = true;

    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				if (scanner.scanString("<TR><TD colspan=4>&nbsp;</TD></TR>")) {
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					// Moves past the row's opening tag and its attributes.
    					scanner.scanPastString("<TR");
    					scanner.scanPastString(">");

    					if (scanner.scanString("<TH")) {
    						keepGoing = false;
    					}
    				}

    				if (keepGoing) {
    					if (!hideAppointments) {

    						// Kind (appt, task, note)
    						mailItem = new MailListItem();
    						// The type icon's file name, read up to its closing quote, is mapped
    						// to an app image name by fixImageName.
    						scanner.scanPastString("/images/");
    						imageName = scanner.scanUpToString("\"");

    						if (imageName != null) {
    							imageName = fixImageName(imageName);
    						}
    						mailItem.itemImage = imageName;

    						scanner.scanPastString("Item.drn=");
    						mailItem.drn = scanner.scanUpToString("&");

    						// Only five escapes are decoded, and only when "%2e" or "%5f" occurs.
    						// Example: "x%2ey%3az" becomes "x.y:z", while "x%3az" on its own stays
    						// as it is.
    						if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    							mailItem.drn = mailItem.drn.replace("%2e", ".");
    							mailItem.drn = mailItem.drn.replace("%40", "@");
    							mailItem.drn = mailItem.drn.replace("%3a", ":");
    							mailItem.drn = mailItem.drn.replace("%5f", "_");
    							mailItem.drn = mailItem.drn.replace("%2d", "-");
    						}

    						scanner.scanPastString(">");

    						// An <I> before or after the <B> sets hasAccepted to false.
    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						// hasRead is false when scanString finds <B> right after the link tag.
    						mailItem.hasRead = !scanner.scanString("<B>");

    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						// Remove <!--NOVELL_REWRITER_OFF--> 
    						if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    							// no need to do anything
    						}

    						// Title
    						title = scanner.scanUpToString("<");
    						// The title runs up to the next tag, with "&#36;" turned into "$".
    						mailItem.subject = fixUpStringData(title);

    						scanner.scanPastString("</A>");

    						// Sometimes there is a location
    						if (scanner.scanString("<BR>")) {

    							// Remove <I> 
    							if (scanner.scanString("<I>")) {
    								// not at interested
    							}

    							// Remove <!--NOVELL_REWRITER_OFF--> 
    							if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    								// no need to do anything
    							}

    							// location
    							from = scanner.scanUpToString("<");
    							// A location written in parentheses loses them, so "(Room 4)"
    							// becomes "Room 4".
    							if (from != null && from.startsWith("(") && from.endsWith(")")) {
    								from = from.substring(1, from.length() - 1);
    							}
    							mailItem.location = from;
    						}

    						scanner.scanPastString("<SMALL>");
    						
    						// The first small block holds the time text: <BR> tags are removed, a
    						// dash on its own line is pulled up onto the end of the line before
    						// it, and the result is trimmed.
    						dateIs = scanner.scanUpToString("</SMALL");
    						if (dateIs != null) {
    							dateIs = dateIs.replace("<BR>", "");
    							dateIs	= dateIs.replace("\n-\n", " -\n");
    							dateIs = dateIs.trim();
    						}
    						mailItem.dateString = dateIs;
    						
    						// dateValue is selectedDate when the text has no ", "; otherwise the
    						// text between ", " and " -" is parsed as "MMM dd". Any other
    						// exception, such as a missing " -" or null date text, falls back to
    						// selectedDate, while a ParseException leaves the current time.
    						try {
    							
    							int commaPosition = dateIs.indexOf(", ");
    							if (commaPosition == -1) {
    								mailItem.dateValue = selectedDate;
    							} else if (commaPosition != -1) {
    							
	    							// SimpleDateFormat.parse reads from the start and ignores
	    							// trailing text, so a time after the day does not stop the
	    							// month and day from parsing.
	    							String fixedDateStr = dateIs.substring(commaPosition + 2, dateIs.indexOf(" -"));  
								    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
								    dateFormat.setLenient(true);
									Calendar itemCal = Calendar.getInstance();
									try {
										Date d = dateFormat.parse(fixedDateStr);
										d.setYear(selectedDate.get(Calendar.YEAR));
								    	itemCal.setTime(d);
								    	// The year comes from selectedDate through Calendar.set,
								    	// which counts years normally; Date.setYear above counts
								    	// from 1900, and its result is overridden here.
								    	itemCal.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
								    	GPLog.d(TAG, "**1** " + itemCal.getTime().toLocaleString());
									} catch (ParseException e) {
										GPLog.d(TAG, e.getLocalizedMessage());
									}								    	
									
									mailItem.dateValue = itemCal;
    							}
							} catch (Exception e) {
								mailItem.dateValue = selectedDate;
							}

    						// The second small block is stored as the item's from text.
    						scanner.scanPastString("<SMALL>");
    						from = scanner.scanUpToString("</SMALL");
    						mailItem.from = from;

    						mailItem.itemType = MailListItem.TYPE_APPOINTMENT;
    						calendarItems.add(mailItem);

    					} else {
    						// hidden
    						scanner.scanPastString("</TR>");
    					}
    					// Moves past the end of the row.
    					scanner.scanPastString("</TR>");
    				}
    			}
    		}

    		// The list started empty, so a size of 1 means only the appointment header was added,
    		// and it is dropped.
    		if (calendarItems.size() == 1) {
            	calendarItems.remove(0);
    		}

    		// Notes section
    		int countCheck = calendarItems.size();

    		// The next bold text is the notes header; finding it depends on the appointment scan
    		// having stopped at the right row.
    		scanner.scanPastString("<STRONG>");
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem notesHeader = new MailListItem();
    		notesHeader.drn = null;
    		notesHeader.subject = headerTitle;
    		calendarItems.add(notesHeader);

    		scanner.scanUpToString("<TR");

    		{
    			MailListItem mailItem = null;

    			String imageName = null;
    			String title = null;
    			String dateIs = null;
    			String from = null;

    			boolean keepGoing = true;

    			// Uses the same stop rules as the appointment loop: the spacer row, a <TH> row or
    			// the end of the page.
    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				if (scanner.scanString("<TR><TD colspan=4>&nbsp;</TD></TR>")) {
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					scanner.scanPastString("<TR");
    					scanner.scanPastString(">");

    					if (scanner.scanString("<TH")) {
    						keepGoing = false;
    					}

    				}

    				if (keepGoing) {
    					if (!hideNotes) {

    						// Kind (task, note)
    						mailItem = new MailListItem();
    						scanner.scanPastString("/images/");
    						imageName = scanner.scanUpToString("\"");

    						if (imageName != null) {
    							imageName = fixImageName(imageName);
    						}
    						mailItem.itemImage = imageName;

    						scanner.scanPastString("Item.drn=");
    						mailItem.drn = scanner.scanUpToString("&");

    						if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    							mailItem.drn = mailItem.drn.replace("%2e", ".");
    							mailItem.drn = mailItem.drn.replace("%40", "@");
    							mailItem.drn = mailItem.drn.replace("%3a", ":");
    							mailItem.drn = mailItem.drn.replace("%5f", "_");
    							mailItem.drn = mailItem.drn.replace("%2d", "-");
    						}

    						scanner.scanPastString(">");

    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						// For notes, a <B> marks the item unread, and a following <I> is
    						// consumed without any effect.
    						mailItem.hasRead = !scanner.scanString("<B>");
    						
    						scanner.scanString("<I>");
    						
    						// Remove <!--NOVELL_REWRITER_OFF--> 
    						if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    							// no need to do anything
    						}

    						// Title
    						title = scanner.scanUpToString("<");
    						mailItem.subject = fixUpStringData(title);

    						scanner.scanPastString("</A>");

    						scanner.scanPastString("<SMALL>");
    						dateIs = scanner.scanUpToString("</SMALL");
    						if (dateIs != null) {
    							dateIs = dateIs.replace("<BR>", "");
    							// Note dates have all their newlines removed rather than reflowed.
    							dateIs = dateIs.replace("\n", "");
    							dateIs = dateIs.trim();
    						}
    						mailItem.dateString = dateIs;

    						scanner.scanPastString("<SMALL>");
    						from = scanner.scanUpToString("</SMALL");
    						
    						mailItem.from = from;

    						mailItem.itemType = MailListItem.TYPE_NOTE;
    						calendarItems.add(mailItem);
    					} else {
    						// hidden
    						scanner.scanPastString("</TR>");
    					}
    					scanner.scanPastString("</TR>");
    				}
    			}
    		}
    		// countCheck was the size before the notes header, so one more means the header alone
    		// was added and it is removed. Example: a header plus 3 appointments gives 4, the
    		// notes header makes 5, and with no notes 5 equals 4 + 1.
    		if ((countCheck+1) == calendarItems.size()) {
    			calendarItems.remove(calendarItems.size()-1);
    		}

    		// Tasks section
    		countCheck = calendarItems.size();

    		scanner.scanPastString("<STRONG>");
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem tasksHeader = new MailListItem();
    		tasksHeader.drn = null;
    		tasksHeader.subject = headerTitle;
    		calendarItems.add(tasksHeader);

    		scanner.scanUpToString("<TR");

    		if (!hideTasks) {
    			MailListItem mailItem = null;

    			String imageName = null;
    			String title = null;
    			String dateIs = null;
    			String from = null;

    			boolean keepGoing = true;

    			// The task loop ends at the closing table tag instead of a spacer row.
    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				if (scanner.scanString("</TABLE>")) {
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					scanner.scanPastString("<TR");
    					scanner.scanPastString(">");

    					if (scanner.scanString("<TH")) {
    						keepGoing = false;
    					}

    				}

    				if (keepGoing) {
    					// Kind (task, note)
    					mailItem = new MailListItem();
    					scanner.scanPastString("/images/");
    					imageName = scanner.scanUpToString("\"");

    					if (imageName != null) {
    						imageName = fixImageName(imageName);
    					}
    					mailItem.itemImage = imageName;

    					scanner.scanPastString(">");

    					// Remove either
    					//     the "<IMG SRC="/gw/webacc?View.Filename=images/tadone.gif" ALIGN="MIDDLE" >
    					// or
    					//     <TD bgcolor="#EAE6D7" align=center>&nbsp; </TD>
    					if (scanner.scanString("<IMG")) {
    						// An image right after the first cell marks the task completed; a
    						// plain cell leaves isCompleted unchanged.
    						mailItem.isCompleted = true;
    					}

    					scanner.scanPastString("Item.drn=");
    					mailItem.drn = scanner.scanUpToString("&");

    					if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    						mailItem.drn = mailItem.drn.replace("%2e", ".");
    						mailItem.drn = mailItem.drn.replace("%40", "@");
    						mailItem.drn = mailItem.drn.replace("%3a", ":");
    						mailItem.drn = mailItem.drn.replace("%5f", "_");
    						mailItem.drn = mailItem.drn.replace("%2d", "-");
    					}

    					scanner.scanPastString(">");

    					if (scanner.scanString("<I>")) {
    						// This seems to have an opposite meaning.
    						mailItem.hasAccepted = false;
    					}

    					// hasRead is false when a <B> follows the link tag, the same test used for
    					// the other sections.
    					mailItem.hasRead = !scanner.scanString("<B>"); 

    					scanner.scanString("<I>");

    					// Remove <!--NOVELL_REWRITER_OFF--> 
    					if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    						// no need to do anything
    					}

    					// Title
    					title = scanner.scanUpToString("<");
    					mailItem.subject = fixUpStringData(title);

    					scanner.scanPastString("</A>");

    					scanner.scanPastString("<SMALL>");
    					dateIs = scanner.scanUpToString("</SMALL");
    					if (dateIs != null) {
    						dateIs = dateIs.replace("<BR>", "");
    						dateIs = dateIs.replace("\n", "");
    						dateIs = dateIs.trim();
    					}
    					mailItem.dateString = dateIs;

    					scanner.scanPastString("<SMALL>");
    					from = scanner.scanUpToString("</SMALL");
    					
    					mailItem.from = from;

    					mailItem.itemType = MailListItem.TYPE_TASK;
    					calendarItems.add(mailItem);

    					scanner.scanPastString("</TR>");
    				}
    			}
    		}

    		// Uses the same header-only check as the notes section, applied to the tasks header.
    		if ((countCheck+1) == calendarItems.size()) {
    			calendarItems.remove(calendarItems.size()-1);
    		}

    		// The "zero" sentinel lets the adapter and onPostExecute tell an empty range apart
    		// from a failed load, which returns null.
    		if (calendarItems.size() == 0) {
    			MailListItem nullMailItem = new MailListItem();
    			nullMailItem.drn = "zero";
    			calendarItems.add(nullMailItem);
    		}

    		return calendarItems;
    	}

    	/**
    	 * Parses the newer page layout. Unlike processCalendarResults, it reads the start stamp as
    	 * milliseconds, takes the date from a header div, starts sections at a "th" header cell,
    	 * treats rows whose link carries a class attribute as unread, also URL-decodes drns, and
    	 * splits the date and sender from one cell at its first newline.
    	 */
    	private ArrayList<MailListItem> processCalendarResultsWindermere(String copy_body, Activity parentActivity) {

    		ArrayList<MailListItem> calendarItems = new ArrayList<MailListItem>();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

    		NSScanner scanner = new NSScanner(copy_body);

    		// Grab the date for which the calendar stuff is shown.
    		scanner.scanPastString("<INPUT type=\"hidden\" name=\"Calendar.startDate\" value=\"");
    		String result = scanner.scanUpToString("\"");
    		
            GPLog.d(TAG, String.format("result value: %s", result));
    		selectedDateNumber = result; // 13 digit
    		Calendar resultCal = Calendar.getInstance();
    		// The server's start stamp is 13 digits of milliseconds. A page without it (an error
    		// page) leaves the current time.
    		if (result != null) {
    			long tf = Long.parseLong(result);
    			resultCal.setTimeInMillis(tf);
    			// Moves the instant back by the default zone's offset at that instant, undoing the
    			// offset that dateSinceRef-style stamps add. Example: in a zone one hour ahead,
    			// 3600000 ms is subtracted.
    			resultCal.setTimeInMillis(tf - TimeZone.getDefault().getOffset(resultCal.getTimeInMillis()));
    		}
    		selectedDate = resultCal;
    		GPLog.d(TAG, "result cal: " + resultCal.getTime().toString());
    		
    		// As in the older parser, week and month modes take the server stamp as their next
    		// start, while day mode keeps its own stamp.
    		switch (calendarMode) {
    		case kCalendarModeDay:
    			// don't update
    			result = selectedDateNumber;
    			break;
    		case kCalendarModeWeek:
    			currentFirstDayofweekValue = selectedDateNumber;
    			break;
    		case kCalendarModeMonth:
    			currentMonthValue = selectedDateNumber;
    			break;
    		}

    		// Rewinds to the start when the stamp search ran to the end, so the header div can
    		// still be found.
    		if (scanner.isAtEnd() == true) {
    			scanner.setScanLocation(0);
    		}

    		scanner.scanPastString("<div class=\"header\">");
    		// The header div's text is the readable date shown for the range.
    		String dateString = scanner.scanUpToString("</div>");

    		if (dateString != null) {
    			dateString = dateString.trim();
    		}
    		GPLog.d(TAG, "date: " + dateString);
    		selectedDateString = dateString;

    		scanner.scanUpToString("</table>");
    		// Moves from the end of the first table to the next table, where the sections begin.
    		scanner.scanUpToString("<table");

    		String headerTitle = null;

    		boolean hideAppointments = prefs.getBoolean("hideAppointments", false);
    		boolean hideNotes = prefs.getBoolean("hideNotes", false);
    		boolean hideTasks = prefs.getBoolean("hideTasks", false);

    		// Appointments section

    		scanner.scanPastString("<th align=left colspan=4>");
    		// The first section header cell's text becomes the appointment header's subject.
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem appointmentsHeader = new MailListItem();
    		appointmentsHeader.subject = headerTitle;
    		appointmentsHeader.drn = null;
    		calendarItems.add(appointmentsHeader);

    		// Moves to the first row after the header.
    		scanner.scanUpToString("<tr");

    		{
    			MailListItem mailItem;

    			String imageName;
    			String title;
    			String dateIs;
    			String from;

    			boolean keepGoing = true;

    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				// A plain "<tr>" starts the next section: the scan moves to its header cell
    				// and the loop ends. A calendarHeader row also ends the loop.
    				if (scanner.scanString("<tr>")) { // carriage returns moved to before this string
    					scanner.scanUpToString("<th");
    					keepGoing = false;
    				}

    				if (scanner.scanString("<tr class=\"calendarHeader\">")) { // carriage returns moved to before this string
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					if (!hideAppointments) {

    						// Kind (appt, task, note)
    						mailItem = new MailListItem();
    						scanner.scanPastString("/images/");
    						imageName = scanner.scanUpToString("\"");

    						if (imageName != null) {
    							imageName = fixImageName(imageName);
    						}
    						mailItem.itemImage = imageName;
    						scanner.scanPastString("<a ");
    						mailItem.hasRead = !scanner.scanString("class"); // <a class=Unread HREF="/...."
    						
    						scanner.scanPastString("Item.drn=");
    						mailItem.drn = scanner.scanUpToString("&");

    						if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    							mailItem.drn = mailItem.drn.replace("%2e", ".");
    							mailItem.drn = mailItem.drn.replace("%40", "@");
    							mailItem.drn = mailItem.drn.replace("%3a", ":");
    							mailItem.drn = mailItem.drn.replace("%5f", "_");
    							mailItem.drn = mailItem.drn.replace("%2d", "-");
    							try {
    								// After the partial replacements, URLDecoder decodes any
    								// remaining %xx sequences and also turns "+" into a space.
    								mailItem.drn = URLDecoder.decode(mailItem.drn, "UTF-8");
    							} catch (UnsupportedEncodingException e) {
    								GPLog.d(TAG, e.getMessage());
    							}
    						}

    						scanner.scanPastString(">");

    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						// Remove <!--NOVELL_REWRITER_OFF--> 
    						if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    							// no need to do anything
    						}

    						// Title
    						title = scanner.scanUpToString("<");
    						mailItem.subject = fixUpStringData(title);

    						scanner.scanPastString("</a>");

    						// Sometimes there is a location
    						if (scanner.scanString("<br>")) {
    							// Remove <span> 
    							if(scanner.scanString("<span>")) {
    								// no need to do anything
    							}
    							// Remove <I> 
    							if (scanner.scanString("<I>")) {
    								// not at interested
    							}
    							// Remove <!--NOVELL_REWRITER_OFF--> 
    							if(scanner.scanString("<!--NOVELL_REWRITER_OFF-->")) {
    								// no need to do anything
    							}
    							// location
    							from = scanner.scanUpToString("<");
    							if (from != null && from.startsWith("(") && from.endsWith(")")) {
    								from = from.substring(1, from.length() - 1);
    							}
    							mailItem.location = from;
    						}

    						scanner.scanPastString("<td colspan=2>");
    						dateIs = scanner.scanUpToString("</td>");
    						// For a range, meaning text with "-", the first two newlines become
    						// spaces and <br> tags are removed. Example: "A\n-\nB\nC" becomes "A -
    						// B\nC", which gives the date line "A - B" and the sender "C".
    						if (dateIs != null && dateIs.contains("-")) {
    							dateIs = dateIs.replaceFirst("\n", " "); // start and end date on 2 lines originally, reformat to 1
    							dateIs = dateIs.replaceFirst("\n", " ");
    							dateIs = dateIs.replace("<br>", "");
    						}
    						// First line is the date, the rest is the sender.
    						String dateLine;
    						// Text without a newline gives an empty date line, which falls back to
    						// selectedDate, and an empty sender.
    						if (dateIs != null && dateIs.contains("\n")) {
    							dateLine = dateIs.substring(0, dateIs.indexOf("\n"));	
    						} else {
    							dateLine = "";
    						}

    						mailItem.dateString = dateLine;
    						try {
    							// Parses the date with "MMM dd" and the same fallbacks as the
    							// older parser.
    							int commaPosition = dateLine.indexOf(", ");
    							if (commaPosition == -1) {
    								mailItem.dateValue = selectedDate;
    							} else if (commaPosition != -1) {
    								String fixedDateStr = dateLine.substring(commaPosition + 2, dateLine.indexOf(" -"));  
    								SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
    								dateFormat.setLenient(true);
    								Calendar hackCal = Calendar.getInstance();
    								try {
    									Date d = dateFormat.parse(fixedDateStr);
    									d.setYear(selectedDate.get(Calendar.YEAR));
    									hackCal.setTime(d);
    									hackCal.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
    									GPLog.d(TAG, "**1** " + hackCal.getTime().toLocaleString());
    								} catch (ParseException e) {
    									GPLog.d(TAG, e.getLocalizedMessage());
    								}								    	

    								mailItem.dateValue = hackCal;
    							}
    						} catch (Exception e) {
    							mailItem.dateValue = selectedDate;
    						}

    						// The sender is everything after the first newline, trimmed.
    						if (dateIs != null && dateIs.contains("\n")) {
    							from = dateIs.substring(dateIs.indexOf("\n"));	
    							mailItem.from = from.trim();
    						} else {
    							mailItem.from = "";
    						}

    						mailItem.itemType = MailListItem.TYPE_APPOINTMENT;
    						calendarItems.add(mailItem);

    					} else {
    						// hidden
    						scanner.scanPastString("</tr>");
    					}
    					scanner.scanPastString("</tr>");
    				}
    			}
    		}

    		// A lone appointment header means no appointment rows, so it is removed.
    		if (calendarItems.size() == 1) {
            	calendarItems.remove(0);
    		}

    		// Notes section
    		int countCheck = calendarItems.size();
    		scanner.scanPastString("<th align=left colspan=4>");
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem notesHeader = new MailListItem();
    		notesHeader.drn = null;
    		notesHeader.subject = headerTitle;
    		calendarItems.add(notesHeader);

    		scanner.scanUpToString("<tr");

    		{
    			MailListItem mailItem;

    			String imageName;
    			String title;
    			String dateIs;
    			String from;

    			// since there is no horiz rule, no way to know how many items are present, relying on th check
    			boolean keepGoing = true;

    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				if (scanner.scanString("<tr>")) { // carriage returns moved to before this string
    					scanner.scanUpToString("<th");
    					keepGoing = false;
    				}

    				if (scanner.scanString("<tr class=\"calendarHeader\">")) { // carriage returns moved to before this string
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					if (!hideNotes) {

    						// Kind (task, note)
    						mailItem = new MailListItem();
    						scanner.scanPastString("/images/");
    						imageName = scanner.scanUpToString("\"");

    						if (imageName != null) {
    							imageName = fixImageName(imageName);
    						}
    						mailItem.itemImage = imageName;
    						scanner.scanPastString("<a ");
    						mailItem.hasRead = !scanner.scanString("class"); // <a class=Unread HREF="/...."

    						scanner.scanPastString("Item.drn=");
    						mailItem.drn = scanner.scanUpToString("&");

    						if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    							mailItem.drn = mailItem.drn.replace("%2e", ".");
    							mailItem.drn = mailItem.drn.replace("%40", "@");
    							mailItem.drn = mailItem.drn.replace("%3a", ":");
    							mailItem.drn = mailItem.drn.replace("%5f", "_");
    							mailItem.drn = mailItem.drn.replace("%2d", "-");
    							try {
    								mailItem.drn = URLDecoder.decode(mailItem.drn, "UTF-8");
    							} catch (UnsupportedEncodingException e) {
    								GPLog.d(TAG, e.getMessage());
    							}
    						}

    						scanner.scanPastString(">");

    						if (scanner.scanString("<I>")) {
    							// This seems to have an opposite meaning.
    							mailItem.hasAccepted = false;
    						}

    						scanner.scanString("<I>");
    						scanner.scanString("<!--NOVELL_REWRITER_OFF-->");
    						
    						// Title
    						title = scanner.scanUpToString("<");
    						mailItem.subject = fixUpStringData(title);

    						scanner.scanPastString("</a>"); // note <a> contains title

    						// Notes keep the raw cell: its first line is the date and the rest is
    						// the sender, and a cell without a newline leaves both empty.
    						scanner.scanPastString("<td colspan=2>");
    						dateIs = scanner.scanUpToString("</td>");

    						if (dateIs != null && dateIs.contains("\n")) {
    							mailItem.dateString = dateIs.substring(0, dateIs.indexOf("\n"));	
    						} else {
    							mailItem.dateString = "";
    						}

    						if (dateIs != null && dateIs.contains("\n")) {
    							from = dateIs.substring(dateIs.indexOf("\n"));	
    							mailItem.from = from.trim();
    						} else {
    							mailItem.from = "";
    						}

    						mailItem.itemType = MailListItem.TYPE_NOTE;
    						calendarItems.add(mailItem);
    					} else {
    						// hidden
    						scanner.scanPastString("</tr>");
    					}
    					scanner.scanPastString("</tr>");
    				}
    			}
    		}
    		// Removes the notes header when no note followed it.
    		if ((countCheck+1) == calendarItems.size()) {
    			calendarItems.remove(calendarItems.size()-1);
    		}

    		// Tasks section
    		countCheck = calendarItems.size();
    		scanner.scanPastString("<th align=left colspan=4>");
    		headerTitle = scanner.scanUpToString("<");
    		if (headerTitle != null) {
    			headerTitle = headerTitle.trim();
    		}

    		MailListItem tasksHeader = new MailListItem();
    		tasksHeader.drn = null;
    		tasksHeader.subject = headerTitle;
    		calendarItems.add(tasksHeader);

    		scanner.scanUpToString("<tr");

    		// With hideTasks only the header is added, and the count check below removes it.
    		if (!hideTasks) {

    			MailListItem mailItem;

    			String imageName;
    			String title;
    			String dateIs;
    			String from;

    			// since there is no horiz rule, no way to know how many items are present, relying on th check
    			boolean keepGoing = true;

    			while ((keepGoing) && (scanner.isAtEnd() == false)) {

    				if (scanner.scanString("<tr>")) { // carriage returns moved to before this string
    					scanner.scanUpToString("<th");
    					keepGoing = false;
    				}
    				// A closing table tag also ends the task section.
    				if (scanner.scanString("</table>")) {
    					keepGoing = false;
    				}

    				if (keepGoing) {
    					// Kind (task, note)
    					mailItem = new MailListItem();
    					scanner.scanPastString("/images/");
    					imageName = scanner.scanUpToString("\"");

    					if (imageName != null) {
    						imageName = fixImageName(imageName);
    					}
    					mailItem.itemImage = imageName;

    					scanner.scanPastString(">");

    					// Remove either
    					//     the "img80x.png" 
    					// or
    					//     <TD bgcolor="#EAE6D7" align=center>&nbsp; </TD>
    					if (scanner.scanString("<img")) {
    						// An image right after the first cell marks the task completed.
    						mailItem.isCompleted = true;
    					}
    					
    					scanner.scanPastString("<a ");
    					mailItem.hasRead = !scanner.scanString("class"); // <a class=Unread HREF="/...."

    					scanner.scanPastString("Item.drn=");
    					mailItem.drn = scanner.scanUpToString("&");

    					if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    						mailItem.drn = mailItem.drn.replace("%2e", ".");
    						mailItem.drn = mailItem.drn.replace("%40", "@");
    						mailItem.drn = mailItem.drn.replace("%3a", ":");
    						mailItem.drn = mailItem.drn.replace("%5f", "_");
    						mailItem.drn = mailItem.drn.replace("%2d", "-");
    						try {
    							mailItem.drn = URLDecoder.decode(mailItem.drn, "UTF-8");
    						} catch (UnsupportedEncodingException e) {
    							GPLog.d(TAG, e.getMessage());
    						}
    					}

    					scanner.scanPastString(">");

    					if (scanner.scanString("<I>")) {
    						// This seems to have an opposite meaning.
    						mailItem.hasAccepted = false;
    					}

    					scanner.scanString("<I>");
    					scanner.scanString("<!--NOVELL_REWRITER_OFF-->");

    					// Title 
    					title = scanner.scanUpToString("<");
    					mailItem.subject = fixUpStringData(title);

    					scanner.scanPastString("</a>"); // note <a> contains title

    					scanner.scanPastString("<td colspan=2>");
    					dateIs = scanner.scanUpToString("</td>");

    					if (dateIs != null && dateIs.contains("\n")) {
    						mailItem.dateString = dateIs.substring(0, dateIs.indexOf("\n"));	
    					} else {
    						mailItem.dateString = "";
    					}

    					if (dateIs != null && dateIs.contains("\n")) {
    						from = dateIs.substring(dateIs.indexOf("\n"));	
    						mailItem.from = from.trim();
    					} else {
    						mailItem.from = "";
    					}
    					mailItem.itemType = MailListItem.TYPE_TASK;
    					calendarItems.add(mailItem);

    					scanner.scanPastString("</tr>");
    				}	
    			}

    		}

    		if ((countCheck+1) == calendarItems.size()) {
    			calendarItems.remove(calendarItems.size()-1);
    		}

    		// Adds the "zero" sentinel when no section kept any rows.
    		if (calendarItems.size() == 0) {
    			MailListItem nullMailItem = new MailListItem();
    			nullMailItem.drn = "zero";
    			calendarItems.add(nullMailItem);
    		}

    		return calendarItems;
    	}

    	/**
    	 * Maps the server's type icon names to app image names, ignoring case. Among the listed
    	 * names, the ones containing "hi" map to the "high" variant and the rest to the plain one,
    	 * across appointment, task and note types. Unknown names come back unchanged and null
    	 * stays null. Example: "ITAHIUN.GIF" becomes "typetaskhigh.png".
    	 */
    	private String fixImageName(String imageName) {

    		if (imageName == null) {
    			return null;
    		}

    		// Map the server's item type images to the app's images.

    		if (imageName.equalsIgnoreCase("iapnore.gif")) {
    			imageName = "typeapt.png";
    		} else if (imageName.equalsIgnoreCase("iaplore.gif")) {
    			imageName = "typeapt.png";
    		} else if (imageName.equalsIgnoreCase("iaphire.gif")) {
    			imageName = "typeapthigh.png";
    		} else if (imageName.equalsIgnoreCase("itanore.gif")) {
    			imageName = "typetask.png";
    		} else if (imageName.equalsIgnoreCase("italore.gif")) {
    			imageName = "typetask.png";
    		} else if (imageName.equalsIgnoreCase("itahire.gif")) {
    			imageName = "typetaskhigh.png";
    		} else if (imageName.equalsIgnoreCase("inonore.gif")) {
    			imageName = "typenote.png";
    		} else if (imageName.equalsIgnoreCase("inolore.gif")) {
    			imageName = "typenote.png";
    		} else if (imageName.equalsIgnoreCase("inohire.gif")) {
    			imageName = "typenotehigh.png";
    		} else if (imageName.equalsIgnoreCase("itanoun.gif")) {
    			imageName = "typetask.png";
    		} else if (imageName.equalsIgnoreCase("italoun.gif")) {
    			imageName = "typetask.png";
    		} else if (imageName.equalsIgnoreCase("itahiun.gif")) {
    			imageName = "typetaskhigh.png";
    		} else if (imageName.equalsIgnoreCase("iapnoun.gif")) {
    			imageName = "typeapt.png";
    		} else if (imageName.equalsIgnoreCase("iaploun.gif")) {
    			imageName = "typeapt.png";
    		} else if (imageName.equalsIgnoreCase("iaphiun.gif")) {
    			imageName = "typeapthigh.png";
    		} else if (imageName.equalsIgnoreCase("inonoun.gif")) {
    			imageName = "typenote.png";
    		} else if (imageName.equalsIgnoreCase("inoloun.gif")) {
    			imageName = "typenote.png";
    		} else if (imageName.equalsIgnoreCase("inohiun.gif")) {
    			imageName = "typenotehigh.png";
    		}

    		return imageName;
    	}

    }
    
    /**
     * First stage of a load: it makes sure a session context exists and fetches the first mail
     * page or appends the next one; onPostExecute then rebuilds the rows and starts
     * loadCalendarDataTask.
     */
    private class loadMailListDataTask extends AsyncTask<Activity, String, Activity> {

    	/**
    	 * Set in doInBackground and read in onPostExecute, which rebuilds the adapter only after a
    	 * first-page load.
    	 */
    	boolean isLoadMore = false;

    	@Override
    	protected Activity doInBackground(Activity... params) {

    		GPLog.d(TAG, "starting task loadMailListDataTask");
    		publishProgress(new String[]{params[0].getString(R.string.status_connecting)});

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
    		String gwContext = prefs.getString("GWContext", null);

            // Authentication runs only when no context is stored; the mail fetch reads the context
            // from preferences again rather than using this local value.
            if (gwContext == null) {
                gwContext = doConnectAndAuthenticate(params[0]);
            }

            if (gwContext != null) {
            	// Got the context - now fetch the mailbox data.

                publishProgress(new String[]{params[0].getString(R.string.status_checking)});

                // A null list means a first-page load; an existing list means the next page is
                // appended.
                if (mailboxItems == null) {
                    isLoadMore = false;
                    mailboxItems = getMailboxList(params[0]);
                } else {
                    isLoadMore = true;
                    // The last element is treated as the "more" sentinel and replaced by the next
                    // page's rows.
                    mailboxItems.remove(mailboxItems.size() - 1);
                    mailboxItems.addAll(getMoreMail(params[0]));
                }
            }

    		return params[0];
    	}

    	@Override
        protected void onProgressUpdate(String... progress) {
        	if (loadingDialog != null) {
        		GPLog.d(TAG, progress[0]);
            	loadingDialog.setMessage(progress[0]);
        	}
        }

        @Override
        protected void onPostExecute(Activity parentActivity) {

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
 
    		// The context is read from preferences rather than carried over from doInBackground.
    		String gwContext = prefs.getString("GWContext", null);

        	// If this isn't a load for more mail.
            if (gwContext != null && !isLoadMore && mailboxItems != null) {
                // Skipped when there is no context or no list, so the rows keep their earlier
                // state.
                setListAdapter(new LiteListAdapter());
            }

        	// Only IllegalArgumentException is caught here, unlike in the calendar task.
        	try {
        		LiteActivity.this.dismissDialog(DIALOG_LOADING_KEY);
    		} catch (IllegalArgumentException ex) {
    			GPLog.d(TAG, "Unable to dismiss Loading dialog.");
    		}
        	loadingDialog = null;
    		GPLog.d(TAG, "end task loadMailListDataTask");

            // With a context, the loading dialog is shown again and the calendar stage starts, so
            // a mail stage that finds a context is always followed by a calendar load.
            if (gwContext != null) {
            	// Got data - now get calendar data.
        		try {
        			// Showing the dialog fails with BadTokenException when the window is gone; the
        			// error is printed and the calendar task still starts.
        			showDialog(DIALOG_LOADING_KEY);
        		} catch (WindowManager.BadTokenException e) {
            		e.printStackTrace();
        		}
                new loadCalendarDataTask().execute(LiteActivity.this);
            }
        }

        /**
         * Gets a context from GetContext and, unless proxyAuthenticated is set, logs in with it. A
         * failed login returns null, which skips the mail fetch.
         */
        private String doConnectAndAuthenticate(Activity parentActivity) {

            GetContext getContext = new GetContext(parentActivity);
            String gwContext = getContext.getGWContext();
            
            if (gwContext != null) {
            	
                GPLog.d(TAG, "good context");
                publishProgress(new String[]{parentActivity.getString(R.string.status_authenticating)});

                if (!getContext.proxyAuthenticated) {
	                if (!getContext.doLogin(gwContext, getApplicationContext())) {
	                    GPLog.d(TAG, "Unable to login");
	                    publishProgress(new String[]{parentActivity.getString(R.string.status_unable_to_login)});
	                    gwContext = null;
	                }
                }
            }

            return gwContext;
        }

    	/**
    	 * Requests the first page of the mail list with the configured page size. Versions "12",
    	 * "14" and "18" use VMLFolder.Open with a refresh flag and others use Folder.Open;
    	 * versions "14" and "18" go to the newer parser.
    	 */
    	private ArrayList<MailListItem> getMailboxList(Activity parentActivity) {

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

    		String gwContext = null;
    		String version = null;
    		String mailboxPageSize = null;

    		gwContext = prefs.getString("GWContext", null);
    		// The page size defaults to "25"; the adapter compares the message count with the same
    		// preference to decide whether to show its "max" text.
    		mailboxPageSize = prefs.getString("numberOfEmailsPerMaillist", "25");
    		version = prefs.getString("GWVersion", "8");

    		if (gwContext == null) {
    			parentActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					Toast.makeText(parentActivity, parentActivity.getString(R.string.error_loginpage_notfound), Toast.LENGTH_LONG).show();
    				}
    			});
    			return null;
    		}

    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    		nvps.add(new BasicNameValuePair("User.interface", "simple"));
    		nvps.add(new BasicNameValuePair("Folder.queryCount", mailboxPageSize));
    		nvps.add(new BasicNameValuePair("User.context", gwContext));
    		
    		// 12 or 14 or 18
    		if (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    			nvps.add(new BasicNameValuePair("VMLFolder.refresh", "1"));
    			nvps.add(new BasicNameValuePair("action", "VMLFolder.Open"));
    		} else {
    			nvps.add(new BasicNameValuePair("action", "Folder.Open"));
    		}
    		
    		nvps.add(new BasicNameValuePair("merge", "msglist"));
            GPLog.d(TAG, "request mail list");
    		// A GET request; a null response makes the method return null.
    		String content = NetworkUtilities.doHttpGet(parentActivity, nvps, true);   		
    		
    		if (content != null) {

    			if (version.startsWith("14") || version.startsWith("18")) {
    				return processMailListResultsWindermere(content, parentActivity);
    			}
    			else {
    				return processMailListResults(content, parentActivity);
    			}
    		}

    		return null;
    	}

        /**
         * Requests the next page with Folder.queryNext and the same page size through a POST,
         * always using Folder.Open and the older parser whatever the version.
         */
        private ArrayList<MailListItem> getMoreMail(Activity parentActivity) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
            String gwContext = prefs.getString("GWContext", null);
            String mailboxPageSize = prefs.getString("numberOfEmailsPerMaillist", "25");

            if (gwContext != null) {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("User.interface", "simple"));
                params.add(new BasicNameValuePair("User.context", gwContext));
                params.add(new BasicNameValuePair("action", "Folder.Open"));
                params.add(new BasicNameValuePair("merge", "msglist"));
                params.add(new BasicNameValuePair("Folder.queryCount", mailboxPageSize));
                params.add(new BasicNameValuePair("Folder.queryType", "Folder.queryNext"));
                params.add(new BasicNameValuePair("Submit", "Display Next"));
                params.add(new BasicNameValuePair("ts", ""));		// time-stamp field, sent empty

                String contentResponse = NetworkUtilities.doHttpPost(parentActivity, params);

                if (contentResponse != null) {
                    // Logged only when the marker appears after position 0.
                    if (contentResponse.indexOf("Item.Delete") > 0) {
                        GPLog.d(TAG, "can delete from folder");
                    }

                    if (contentResponse.indexOf("Item.Purge") > 0) {
                        GPLog.d(TAG, "can purge from folder");
                    }

                    return processMailListResults(contentResponse, parentActivity);
                }
            }
            return null;
        }

    	/**
    	 * Parses the older mail list layout. Each row starts at a name="Item.drn marker and yields
    	 * one MailListItem with flags, drn, subject, date and sender. After the rows, a next-page
    	 * control adds a "more" sentinel, and a page with no rows gives a single "zero" sentinel.
    	 */
    	private ArrayList<MailListItem> processMailListResults(String copy_body, Activity parentActivity) {

    		ArrayList<MailListItem> newEmails = new ArrayList<MailListItem>();

    		NSScanner scanner = new NSScanner(copy_body);

    		// Skips the folder title when present; on an exception the scan restarts from the top.
    		try {
    			scanner.scanPastString("<STRONG>");
    			scanner.scanUpToString("<BR>");
    		} catch (Exception e) {
    			GPLog.d(TAG, e.getMessage());
    			scanner.setScanLocation(0);
    		}

    		// Rewinds when the title search ran to the end, so the row search covers the whole
    		// page.
    		if (scanner.isAtEnd() == true) {
    			scanner.setScanLocation(0);
    		}

    		// Positions the scan at the first row's marker.
    		scanner.scanUpToString("name=\"Item.drn"); 		

    		MailListItem mailItem;
    		String title;
    		String from;
    		String dateIs;
    		String version;
    		
    		// Holds the position just after the last complete row; the next-page search restarts
    		// from there.
    		int resetLocation = -1;
    		boolean keepGoing = true;
    		while ((keepGoing) && (scanner.isAtEnd() == false)) {

    			mailItem = new MailListItem();

    			// Looking for
    			//   <td width=19>
    			//   <img src="/gw/webacc?View.Filename=images/msghdr.gif"><td width=16>
    			//   <A HREF="/gw/webacc? 	

    			//   <TD><IMG SRC="/gw/webacc?View.Filename=images/dotzero.gif" ALIGN="BASELINE" >&nbsp; <td>
    			//   <A HREF="/gw/webacc? 	

    			scanner.scanPastString("valign=baseline>");
    			// The row's first two baseline-aligned cells are passed to reach the icon cell.
    			scanner.scanPastString("valign=baseline>");

    			// Check for an image, may be nbsp which means nothing.
    			if (scanner.scanString("<img ") || scanner.scanString("<IMG ")){
    				
    				// Icons are read in a fixed order: an optional placeholder image, then at most
    				// one of reply, forward-and-reply or forward, then the clip image for an
    				// attachment. Each match moves on to the next image's file name.
    				scanner.scanPastString("images/");
    				
    				if (scanner.scanString("dotzero.gif")) {
    					scanner.scanPastString(">");
    					if (scanner.scanString("<IMG")) {
    						scanner.scanPastString("images/");
    					}
    				}
       				
    				if (scanner.scanString("msgactr.gif")) {
    					mailItem.hasReply = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/");
    					}
    				}

    				if (scanner.scanString("msgactfr.gif")) {
    					mailItem.hasForwardReply = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/");
    					}
    				}

    				if (scanner.scanString("msgactf.gif")) {
    					mailItem.hasForward = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/");
    					}
    				}

    				// check to see if it has an attachment
    				if (scanner.scanString("pprclip.gif") || scanner.scanString("pprclip.png")) {
    			   		mailItem.hasAttachment = true;
    			   	} 
    			}

    			// Looking for
    			//   <A HREF="/gw/webacc? 	
    			scanner.scanPastString("Item.drn=");

    			mailItem.drn = scanner.scanUpToString("&");

    			if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    				mailItem.drn = mailItem.drn.replace("%2e", ".");
    				mailItem.drn = mailItem.drn.replace("%40", "@");
    				mailItem.drn = mailItem.drn.replace("%3a", ":");
    				mailItem.drn = mailItem.drn.replace("%5f", "_");
    				mailItem.drn = mailItem.drn.replace("%2d", "-");
    			}

    			// Looking for titles such as:
    			//   Draft Message
    			//   <I>Subject</I>
    			//   <!--NOVELL_REWRITER_OFF--> Subject <!--NOVELL_REWRITER_ON-->
    			//   <B>Subject</B>
    			//   <B><I>Subject</I></B>
    			scanner.scanPastString(">");

    			// The link text holds the subject with optional wrapper tags and is read raw up to
    			// </A>.
    			title = scanner.scanUpToString("</A>");

    			// check to see if it's read or unread
    			if (title != null) {

    				// TODO - not completely sure how the <I> works - dont need anything else except it's removed
    				if(title.startsWith("<I>") && title.endsWith("</I>")) {
    					title = title.substring(3, title.length() - 4);
    				}

    				// Wrappers are peeled in this order: <I>, <B> (which marks the item unread),
    				// <I>, the comment-marker pair, then <b>. Example: "<B><I>Hi</I></B>" loses
    				// <B> and is marked unread, then loses <I>, leaving "Hi".
    				if(title.startsWith("<B>") && title.endsWith("</B>")) {
    					// unread
    					title = title.substring(3, title.length() - 4);
    					mailItem.hasRead = false;
    				} else {
    					// read
    					mailItem.hasRead = true;
    				}

    				if(title.startsWith("<I>") && title.endsWith("</I>")) {
    					title = title.substring(3, title.length() - 4);
    				}	

    				if(title.startsWith("<!--NOVELL_REWRITER_OFF-->") && title.endsWith("<!--NOVELL_REWRITER_ON-->")) {
    					// 26 and 25 are the lengths of the opening and closing comment markers.
    					title = title.substring(26, title.length() - 25);
    				}	

    				if(title.startsWith("<b>") && title.endsWith("</b>")) {
    					title = title.substring(3, title.length() - 4);
    				}

    				title = fixUpStringData(title);

    				if (title != null) {
    					title = title.trim();
    				}		
    			}

    			// Looking for
    			//   </A><BR><SMALL>May 11</SMALL>
    			mailItem.subject = title;
    			scanner.scanPastString("<SMALL>");
    			dateIs = scanner.scanUpToString("</SMALL>");

    			if (dateIs != null) {
    				// Non-breaking spaces in the date text become plain spaces.
    				dateIs = dateIs.replace("&nbsp;", " ");
    			}
    			
    			mailItem.dateString = dateIs;

    			// </SMALL><NOBR>Sender</NOBR>
    			scanner.scanPastString("<NOBR>");
    			from = scanner.scanUpToString("</NOBR>");

    			if (from != null) {
    				// Quotes are dropped and angle brackets decoded. Any other entity cuts the
    				// name at its "&" and appends "...", so "A &amp; B" becomes "A ...".
    				from = from.replace("&quot;", "");
    				from = from.replace("&lt;", "<");
    				from = from.replace("&gt;", ">");
    				from = from.replace("&nbsp;", "");

    				// Try to strip everything but the sender's name
    				int position = from.indexOf("&");
    				if (position > -1) {
    					from = from.substring(0, position) + "...";
    				}

    				mailItem.from = from;
    			} else {
    				mailItem.from = "";
    			}
    			newEmails.add(mailItem); 
    			// Recorded before searching for the next marker, so when that search runs to the
    			// end the scan can return to just after this row.
    			resetLocation = scanner.scanLocation();
    			scanner.scanUpToString("name=\"Item.drn"); // good for 7 and 8
    		}

    		// Returns to the end of the last parsed row before looking for paging controls.
    		scanner.setScanLocation(resetLocation);

    		if (!scanner.isAtEnd()) {
    			scanner.scanPastString("</FORM>");
    			// A second form after the list's form holds the paging controls; versions "12",
    			// "14" and "18" identify the next button by its name, and others by its value.
    			if (scanner.scanString("<FORM")) {
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiteActivity.this);
    				version = prefs.getString("GWVersion", "8");

    				if (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    					scanner.scanUpToString("name=\"Folder.Next\"");
    				} else {
    					scanner.scanUpToString("value=\"Folder.queryNext\"");
    				}

    				// When the marker is found before the end, a "more" sentinel is added, marked
    				// read so it never counts as unread.
    				if (!scanner.isAtEnd()) {
    					GPLog.d(TAG, "more email available");
    					// more email available
    					mailItem = new MailListItem();
    					mailItem.drn = "more";
    					mailItem.hasRead = true;
    					newEmails.add(mailItem);
    				}
    			}
    		}

    		// With no rows, a single "zero" sentinel marks the folder as empty.
    		if (newEmails.size() == 0) {
    			mailItem = new MailListItem();
    			mailItem.drn = "zero";
    			mailItem.hasRead = true;
    			newEmails.add(mailItem);
    		}

    		return newEmails;
    	}

    	/**
    	 * Parses the newer mail list layout. It also shows a shortened folder title on the action
    	 * bar and, when one is present, starts looking for rows after the empty-folder action
    	 * link. Unread rows are recognized by a class attribute on their link rather than by bold
    	 * text.
    	 */
    	private ArrayList<MailListItem> processMailListResultsWindermere(String copy_body, Activity parentActivity) {

    		ArrayList<MailListItem> newEmails = new ArrayList<MailListItem>();

    		NSScanner scanner = new NSScanner(copy_body);
    		String currentFolder;
    		try {
    			scanner.scanPastString("<STRONG>");
    			currentFolder = scanner.scanUpToString("<BR>");

    			// Titles longer than 15 characters keep their first 14, trimmed, plus "...", so
    			// "Sent Items Archive" becomes "Sent Items Arc...".
    			if (currentFolder != null && currentFolder.length() > 15) {
    				currentFolder = (currentFolder.substring(0, 14)).trim() + "...";
    			} 
    			
        		// The title is applied only when the scan did not run off the end, and it is
        		// posted to the UI thread because this code runs in the background.
        		if (scanner.isAtEnd() == false) {
        			if (currentFolder != null && currentFolder.length() > 0) {
        				final String currentFolderFinal = currentFolder;
        				parentActivity.runOnUiThread(new Runnable() {
        					public void run() {
        						ActionBar actionBar = getActionBar();
        						if (actionBar != null) {
        							actionBar.setTitle(currentFolderFinal);
        						}
        					}
        				});
        			}
        		}

    		} catch (Exception e) {
    			GPLog.d(TAG, e.getMessage());
    			scanner.setScanLocation(0);
    		}

    		if (scanner.isAtEnd() == true) {
    			scanner.setScanLocation(0);
    		}

    		try {
    			// Skips past the folder's empty action when it is present; otherwise the scan
    			// restarts at the top.
    			scanner.scanUpToString("action=Folder.Empty"); 	
    		} catch (Exception e) {
    			GPLog.d(TAG, e.getMessage());
    			scanner.setScanLocation(0);
    		}

    		if (scanner.isAtEnd() == true) {
    			scanner.setScanLocation(0);
    		}

    		scanner.scanUpToString("name=\"Item.drn"); 		

    		MailListItem mailItem;
    		String title;
    		String from;
    		String dateIs;
    		String version;
    		
    		int resetLocation = -1;
    		boolean keepGoing = true;
    		while ((keepGoing) && (scanner.isAtEnd() == false)) {

    			mailItem = new MailListItem();

    			// Each row's icon cell follows the iconStyle cell.
    			scanner.scanPastString("class=\"iconStyle\"");
    			scanner.scanPastString("<td>");

    			// Check for an image, may be nbsp which means nothing.
    			if (scanner.scanString("<img ") || scanner.scanString("<IMG ")){
    				
    				scanner.scanPastString("images/");
    				
    				if (scanner.scanString("dotzero.gif")) {
    					scanner.scanPastString(">");
    					if (scanner.scanString("<IMG")) {
    						scanner.scanPastString("images/");
    					}
    				}
    				
    				if (scanner.scanString("msgactr.gif")) {
    					mailItem.hasReply = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/"); // match the front part of the src, any string contained in this string, doesn't include image name
    					}
    				}

    				if (scanner.scanString("msgactfr.gif")) {
    					mailItem.hasForwardReply = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/");
    					}
    				}

    				if (scanner.scanString("msgactf.gif")) {
    					mailItem.hasForward = true;
    					scanner.scanPastString(">");
    					if (scanner.scanString("<img")) {
    						scanner.scanPastString("images/");
    					}
    				}

    				// check to see if it has an attachment
    				if (scanner.scanString("pprclip.gif") || scanner.scanString("pprclip.png")) {
    					mailItem.hasAttachment = true;
    				}
    			} 

    			scanner.scanPastString("<a ");
    			mailItem.hasRead = !scanner.scanString("class"); // <a class=Unread HREF="/...."

    			// Looking for
    			//   <A HREF="/gw/webacc? 	
    			scanner.scanPastString("Item.drn=");

    			mailItem.drn = scanner.scanUpToString("&");

    			if (mailItem.drn != null && (mailItem.drn.contains("%2e") || mailItem.drn.contains("%5f"))) {
    				mailItem.drn = mailItem.drn.replace("%2e", ".");
    				mailItem.drn = mailItem.drn.replace("%40", "@");
    				mailItem.drn = mailItem.drn.replace("%3a", ":");
    				mailItem.drn = mailItem.drn.replace("%5f", "_");
    				mailItem.drn = mailItem.drn.replace("%2d", "-");
    				try {
    					// Applies the same URL decoding after the partial replacements as the
    					// newer calendar parser.
    					mailItem.drn = URLDecoder.decode(mailItem.drn, "UTF-8");
    				} catch (UnsupportedEncodingException e) {
    					GPLog.d(TAG, e.getMessage());
    				}
    			}

    			// Looking for titles such as:
    			//   Draft Message
    			//   <I>Subject</I>
    			scanner.scanPastString(">");

    			title = scanner.scanUpToString("</A>");

    			// check to see if it's read or unread
    			if (title != null) {

    				// TODO - not completely sure how this works - dont need anything else except it's removed
    				if(title.startsWith("<I>") && title.endsWith("</I>")) {
    					// Two <I> layers and the comment-marker pair are peeled off; bold is not
    					// checked because the read state already came from the link.
    					title = title.substring(3, title.length() - 4);
    				}

    				if(title.startsWith("<I>") && title.endsWith("</I>")) {
    					title = title.substring(3, title.length() - 4);
    				}	


    				if(title.startsWith("<!--NOVELL_REWRITER_OFF-->") && title.endsWith("<!--NOVELL_REWRITER_ON-->")) {
    					title = title.substring(26, title.length() - 25);
    				}	

    				title = fixUpStringData(title);

    				if (title != null) {
    					title = title.trim();
    				}		
    			}

    			mailItem.subject = title;
    			scanner.scanPastString("<br>");
    			// The date runs from the <br> to the double non-breaking space, with any remaining
    			// &nbsp; turned into spaces and newlines removed; the sender follows, up to the
    			// end of the cell.
    			dateIs = scanner.scanUpToString("&nbsp;&nbsp;");

    			if (dateIs != null) {
    				dateIs = dateIs.replace("&nbsp;", " ");
    				dateIs = dateIs.replace("\n", "");
    			}
    			mailItem.dateString = dateIs;

    			scanner.scanPastString("&nbsp;&nbsp;");
    			from = scanner.scanUpToString("</td>");

    			if (from != null) {
    				// Cleans the sender the same way as the older parser, cutting the name at any
    				// remaining entity.
    				from = from.replace("&quot;", "");
    				from = from.replace("&lt;", "<");
    				from = from.replace("&gt;", ">");
    				from = from.replace("&nbsp;", "");

    				// Try to strip everything but the sender's name
    				int position = from.indexOf("&");
    				if (position > -1) {
    					from = from.substring(0, position) + "...";
    				}

    				mailItem.from = from;
    			} else {
    				mailItem.from = "";
    			}
    			newEmails.add(mailItem); 
    			resetLocation = scanner.scanLocation();
    			scanner.scanUpToString("name=\"Item.drn");
    		}

    		scanner.setScanLocation(resetLocation);

    		if (!scanner.isAtEnd()) {
    			scanner.scanPastString("</FORM>");
    			if (scanner.scanString("<FORM")) {
    				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LiteActivity.this);
    				version = prefs.getString("GWVersion", "8");

    				if (version.startsWith("12") || version.startsWith("14") || version.startsWith("18")) {
    					scanner.scanUpToString("name=\"Folder.Next\"");
    				} else {
    					scanner.scanUpToString("value=\"Folder.queryNext\"");
    				}

    				if (!scanner.isAtEnd()) {
    					GPLog.d(TAG, "more email available");
    					// more email available
    					mailItem = new MailListItem();
    					mailItem.drn = "more";
    					mailItem.hasRead = true;
    					newEmails.add(mailItem);
    				}
    			}
    		}

    		if (newEmails.size() == 0) {
    			mailItem = new MailListItem();
    			mailItem.drn = "zero";
    			mailItem.hasRead = true;
    			newEmails.add(mailItem);
    		}

    		return newEmails;
    	}

    }

	// LifeCycleDelegate methods: log out when the app goes to the background,
	// authenticate again when it comes back to the foreground.
	@Override
	public void onAppBackgrounded()
	{
		// On backgrounding with a connected network, a background task logs out; without a
		// network, the event is only logged.
		GPLog.d(TAG, "onAppBackgrounded");
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			new doLogoutDataTask(this).execute();	
		} else {
			GPLog.d(TAG, "failed to logout because now network connection available"); 
		}
	}

	@Override
	public void onAppForegrounded()
	{
		// With a connected network, starts foregroundAuthTask, which authenticates only when no
		// context is stored.
		GPLog.d(TAG, "onAppForegrounded");
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			new foregroundAuthTask().execute(LiteActivity.this);
		} else {
			GPLog.d(TAG, "failed to login because now network connection available"); 
		}
	}

	/**
	 * Static and holding only a WeakReference, so a pending logout does not keep the activity
	 * alive.
	 */
	private static class doLogoutDataTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<LiteActivity> activityReference;

		doLogoutDataTask(LiteActivity activity) {
			activityReference = new WeakReference<LiteActivity>(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {

			LiteActivity parentActivity = activityReference.get();

			// Does nothing when the activity has been collected or is finishing, or when no
			// context is stored.
			if (parentActivity != null && !parentActivity.isFinishing()) {

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

				String gwcontext = prefs.getString("GWContext", null);

				if (gwcontext != null) {
					GPLog.d(TAG, "executing logout");
					new GetContext(parentActivity).doLogout(gwcontext, parentActivity);

				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			GPLog.d(TAG, "end task doLogoutDataTask");
		}
	}

	/**
	 * Re-establishes a session when the app returns. It authenticates only if no context is
	 * stored, then refreshes the options menu and, when a context exists, turns on the action
	 * bar's home-as-up.
	 */
	private class foregroundAuthTask extends AsyncTask<Activity, String, Activity> {

		@Override
		protected Activity doInBackground(Activity... params) {

			GPLog.d(TAG, "starting foregroundAuthTask");
			// Progress messages reach the loading dialog only if one is still referenced.
			publishProgress(new String[]{params[0].getString(R.string.status_connecting)});
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
			String gwContext = prefs.getString("GWContext", null);

			if (gwContext == null) {
				gwContext = doConnectAndAuthenticate(params[0]);
				// invalidateOptionsMenu has to run on the UI thread. It runs whether or not
				// authentication worked, so onPrepareOptionsMenu reads the URL again.
				params[0].runOnUiThread(new Runnable() {
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}

			return params[0];
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (loadingDialog != null) {
				loadingDialog.setMessage(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Activity parentActivity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);

			String gwContext = prefs.getString("GWContext", null);

			if (gwContext != null) {

				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			} 
		}

		/**
		 * Works like the mail task's doConnectAndAuthenticate, but it also reports a missing login
		 * page as a progress message.
		 */
		private String doConnectAndAuthenticate(Activity parentActivity) {

			GetContext getContext = new GetContext(parentActivity);
			String gwContext = getContext.getGWContext();

			if (gwContext == null) {
				publishProgress(new String[]{parentActivity.getString(R.string.error_loginpage_notfound)});
			} else {
				publishProgress(new String[]{parentActivity.getString(R.string.status_authenticating)});

				if (!getContext.proxyAuthenticated) {
					if (!getContext.doLogin(gwContext, getApplicationContext())) {
						publishProgress(new String[]{parentActivity.getString(R.string.status_unable_to_login)});
						GPLog.d(TAG, "Unable to login");
						gwContext = null;
					}
				}
			}

			return gwContext;
		}

	}

}
