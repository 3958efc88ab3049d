package com.zalmelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmelio.ui.ListViewArrayAdapter;
import com.zalmelio.ui.ListViewElements;
import com.zalmelio.wifi.WifiUtil;

import java.util.ArrayList;

/**
 * Lists the Wi-Fi access points in range.
 * An updater thread periodically calls ScanWifi() and asks MainActivity's handler to refresh the ListView.
 * The updater is suspended while the user picks a network or enters credentials, and resumed
 * when the dialog is cancelled, the input is rejected or the network cannot be added.
 */
public class ListViewActivity extends Activity {
	
	public ListViewActivity() {
		DataArray = new ArrayList<ListViewElements>();
	}
	
	/**
	 * Assigned only in onCreate, after the orientation check.
	 */
	private static ListViewActivity instance;                                       // Current instance, set in onCreate()
	
	public static ListViewActivity instance() {    
		return instance;                 
	} 
	
	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Index into MainActivity's mWifiList for the chosen network. Adding a new network sets it to
	 * 0.
	 */
	private int wifiIndex = -1;
	boolean mAddnewnetwork = false;                                                 // For User select to add new network
	String  wifi_password = null;
	String  wifi_ssid = null;
	
	ProgressDialog progressDialog;
	final int DIALOG_CREDENTIALS = 1;
	Button back, addNewNetwork;
	final int TIMEOUT_COUNT = 20;
	
	ArrayList<ListViewElements> DataArray;
	ListView listview;
	public ListViewArrayAdapter WifiDataArrayAdapter;
	SharedPreferences mPref;
	Resources mR;
	
	/**
	 * Created with the activity but started only in onCreate.
	 */
	UpdateWifiSsidThread mUpdateWifiSsidThread = new UpdateWifiSsidThread("ListViewActivity: Track Wifi SSID thread");	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);      

		// Keep the screen on and go fullscreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		setContentView(R.layout.wifi_listview_layout);  

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mR = getResources();

		/** Sets the orientation of this activity. */
		boolean mOrientationLandscape
			= getPrefBoolean(R.string.pref_orientation_landscape_key, 
			                 mR.getBoolean(R.bool.pref_orientation_landscape_default));
		if (mOrientationLandscape) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {            
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				// Returning here skips the adapter, the instance, the updater thread and the
				// listeners for this pass of onCreate. The landscape branch does not return.
				return;
			}
		}

		// A blank row so the list is not empty before the first scan fills DataArray.
		DataArray.add(new ListViewElements(" ", " ", " "));
		WifiDataArrayAdapter = new ListViewArrayAdapter(ListViewActivity.this, R.layout.wifi_listview_item, DataArray);
		instance = this;                                                                                               // Set the static instance 
		// Suspended before start, so the thread's first pass waits in wait() and scans nothing
		// until resume() is called.
		mUpdateWifiSsidThread.suspend();
		mUpdateWifiSsidThread.start();
		MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessageDelayed(12, 1000);

		listview = (ListView) findViewById(R.id.listView);
		listview.setItemsCanFocus(false);
		listview.setAdapter(WifiDataArrayAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {			
				// The blank row shown before the first scan has no network behind it.
				if (MainActivity.instance().mWifiList == null)
					return;
				// Scanning stops while a network is being chosen, so DataArray and mWifiList stay
				// as they were when the row was tapped.
				mUpdateWifiSsidThread.suspend();
				mAddnewnetwork = false;
				TextView textViewItem = (TextView) v.findViewById(R.id.textSSID);
				textViewItem.setTextColor(v.getResources().getColor(R.color.color_selected));
				textViewItem.setBackgroundColor(v.getResources().getColor(R.color.color_bg_hightlighted));
				textViewItem.setTypeface(null, Typeface.BOLD);
				wifiIndex = position;
				MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessage(8);
			}
		});

		back = (Button) findViewById(R.id.backbtn);                
		back.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				if (MainActivity.IsInstantiated()) {
					mUpdateWifiSsidThread.suspend();
					MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessageDelayed(4, 250);
					ListViewActivity.this.finish();  
				}
			}
		});
		
		addNewNetwork = (Button) findViewById(R.id.newnetworkbtn);
		addNewNetwork.setOnClickListener(new View.OnClickListener() {         
			public void onClick(View v) {
				mUpdateWifiSsidThread.suspend();
				// Index 0 only has to satisfy the index check in ConnectWifiThread. The SSID is
				// taken from the typed text instead.
				wifiIndex = 0;
				mAddnewnetwork = true;
				MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessageDelayed(8, 250);
			}
		});
	}

	/**
	 * The key is a string resource id, resolved to its text before lookup.
	 */
	boolean getPrefBoolean(int key, boolean value) {
		return mPref.getBoolean(mR.getString(key), value);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// The updater ends with the screen; it was never started when onCreate returned early.
		if (mUpdateWifiSsidThread.t != null)
			mUpdateWifiSsidThread.t.interrupt();
	}

	/*
	 * Connects to the chosen network in the background
	 */
	public void connectWiFiWithNewSSID(int position, String password) {
		ConnectWifiThread mWifiThread = new ConnectWifiThread();   
		// AsyncTask here takes String parameters, so the position travels as decimal text, e.g. 3
		// becomes "3".
		mWifiThread.execute("" + position, password);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialogDetails = null;

		switch (id) {
		case DIALOG_CREDENTIALS:
			LayoutInflater inflater = LayoutInflater.from(this);
			View dialogview = inflater.inflate(R.layout.wifi_passphrase_layout, null);

			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
			dialogbuilder.setTitle(getString(R.string.wifi_network_setup));
			dialogbuilder.setView(dialogview);
			dialogDetails = dialogbuilder.create();
			break;
		}
		return dialogDetails;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id) {
		case DIALOG_CREDENTIALS:
			final AlertDialog alertDialog = (AlertDialog) dialog;
			// Robolectric's showDialog prepares the dialog before creating its views.
			alertDialog.create();
			final TextView tssidName = (TextView) alertDialog.findViewById(R.id.txt_ssid);
			final Button connectbutton = (Button) alertDialog.findViewById(R.id.btn_connect);
			final Button cancelbutton = (Button) alertDialog.findViewById(R.id.btn_cancel);
			final EditText essidName = (EditText) alertDialog.findViewById(R.id.txt_name);
			final CheckBox chk_password = (CheckBox) alertDialog.findViewById(R.id.chkPassword);

			/* Toggle soft keyboard */
			InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// This toggles the keyboard. The connect and cancel handlers toggle it again to close
			// it.
			inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			essidName.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean boTouchResult=false;
					// Consuming DOWN and UP keeps the EditText's own touch handling from running.
					// Focus is requested by hand on UP.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						boTouchResult= true;
						break;
					case MotionEvent.ACTION_UP:
						essidName.setFocusableInTouchMode(true);
						essidName.requestFocus();                       // Get focus so that force soft keyboard is popped up
						boTouchResult= true;
						break;
					}
					return(boTouchResult);
				}
			});

			final EditText password = (EditText) alertDialog.findViewById(R.id.password);
			password.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean boTouchResult=false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						boTouchResult= true;
						break;
					case MotionEvent.ACTION_UP:
						password.setFocusableInTouchMode(true);
						password.requestFocus();                        // Get focus so that force soft keyboard is popped up
						boTouchResult= true;
						break;
					}
					return(boTouchResult);
				}
			});

			/** If the user wants to add new network then TextView is GONE, while EditText is VISIBLE, otherwise the contrary */ 
			if (mAddnewnetwork) {
				tssidName.setVisibility(View.GONE);
				essidName.setVisibility(View.VISIBLE);
			} else {
				tssidName.setVisibility(View.VISIBLE);
				essidName.setVisibility(View.GONE);
				// Row positions map to mWifiList indices because ScanWifi fills DataArray in
				// mWifiList order.
				tssidName.setText(MainActivity.instance().mWifiList.get(wifiIndex).SSID);
			}

			connectbutton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
					alertDialog.dismiss();

					/* Toggle soft keyboard */
					InputMethodManager inputMgr = (InputMethodManager) ListViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

					// SSID must be 1..32 characters, password at most 63
					if (mAddnewnetwork && essidName.getText().length() < 1) {
						// Every rejection path resumes the updater, which was suspended when the
						// dialog was requested.
						mUpdateWifiSsidThread.resume();
						Toast.makeText(ListViewActivity.instance(), getString(R.string.ssid_min_length_warning), Toast.LENGTH_LONG).show();
						return;
					}
					if (mAddnewnetwork && essidName.getText().length() > 32) {
						mUpdateWifiSsidThread.resume();
						Toast.makeText(ListViewActivity.instance(), getString(R.string.ssid_max_length_warning), Toast.LENGTH_LONG).show();
						return;
					}                   
					if (password.getText().length() > 63) {
						mUpdateWifiSsidThread.resume();
						Toast.makeText(ListViewActivity.instance(), getString(R.string.password_length_warning), Toast.LENGTH_LONG).show();
					} else { 
						if (mAddnewnetwork)
							wifi_ssid = essidName.getText().toString();
						else
							wifi_ssid = "";
						wifi_password = password.getText().toString();
						connectWiFiWithNewSSID(wifiIndex, password.getText().toString());
					}
				}
			});

			cancelbutton.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					InputMethodManager inputMgr = (InputMethodManager) ListViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);                             // Toggle soft keyboard
					alertDialog.dismiss();
					mAddnewnetwork = false;                        
					mUpdateWifiSsidThread.resume();
					wifi_ssid = null;
					wifi_password = null;
				}
			});

			chk_password.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((CheckBox)v).isChecked()) {
						password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());  // Show password
					} else {
						password.setTransformationMethod(PasswordTransformationMethod.getInstance());     // Hide Password
					}
					Editable etext = password.getText();                                                  // Reset cursor position to end of password
					Selection.setSelection(etext, password.length());   
				}
			});
			break;
		}
	}

    /*
     *  IsConnectedSsid() True when the connection info names this SSID; newer platforms quote it
     */
	static boolean IsConnectedSsid(String ssid, WifiInfo info) {
		return ssid.equals(info.getSSID()) || ("\"" + ssid + "\"").equals(info.getSSID());
	}

    /*
     *  ScanWifi() The function the Updater Thread runs on the UI thread to update the Wifi SSID APs in the ListView
     */
	public void ScanWifi() {		
		if (mUpdateWifiSsidThread.suspended)
			return;
		// startScan only requests a scan. getScanResults returns whatever results are available
		// now.
		MainActivity.instance().mWifiManager.startScan();
		MainActivity.instance().mWifiList = MainActivity.instance().mWifiManager.getScanResults();
		MainActivity.instance().mWifiConfiguration = MainActivity.instance().mWifiManager.getConfiguredNetworks();
		MainActivity.instance().mWifiInfo = MainActivity.instance().mWifiManager.getConnectionInfo();

		int tempSize = MainActivity.instance().mWifiList.size();
		// An empty scan clears the previous rows, which no longer match mWifiList.
		if (tempSize > 0 || !DataArray.isEmpty()) {
			if( !DataArray.isEmpty() )
				DataArray.clear();
			for(int i = 0; i < tempSize; i++) {                                                           /* Fill in 3 columns ListView */
				String tempStr = MainActivity.instance().mWifiList.get(i).SSID;                           /* tempStr stands for the AP(SSID) */          
				if (MainActivity.instance().mWifiInfo != null && IsConnectedSsid(tempStr, MainActivity.instance().mWifiInfo))
					tempStr += "(Connected)";                                                             /* Mark the currently connected SSID */
				DataArray.add(new ListViewElements(tempStr, " ", " "));
			}
			MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessage(7);
		}
	}

	class ConnectWifiThread extends AsyncTask<String,Integer,String>{
		@Override
		protected String doInBackground(String... params) {                                                 // params[]: position index in WifiList, wifi password
			WifiConfiguration config;
			// params[0] is the position that connectWiFiWithNewSSID turned into text.
			int index = Integer.parseInt(params[0]);
			if (index > MainActivity.instance().mWifiList.size())
				return null;
			
			if (wifi_ssid.length() == 0){                                                                   // A network was picked from the list
				wifi_ssid = MainActivity.instance().mWifiList.get(wifiIndex).SSID;                          // Register SSID
			}
			// These are written before the configuration is built, so they stay stored even when
			// createWifiInfo returns null and the task reports failure.
			MainActivity.instance().writePreference(R.string.pref_wifi_password_key, wifi_password);
			MainActivity.instance().writePreference(R.string.pref_wifi_ssid_key, wifi_ssid);
			// An empty password stores the default type. Any other password stores WPA, and the
			// value is read back below.
			if (wifi_password.length() == 0) {
				MainActivity.instance().writePreference(R.string.pref_wifi_type_key, mR.getString(R.string.pref_wifi_type_default));
			} else {
				MainActivity.instance().writePreference(R.string.pref_wifi_type_key, "WIFICIPHER_WPA");
			}
			String wifi_type =
				MainActivity.instance().getPrefString(R.string.pref_wifi_type_key,
				                             MainActivity.instance().getString(R.string.pref_wifi_type_default));
			config = WifiUtil.createWifiInfo(wifi_ssid, wifi_password, 
				                             wifi_type, MainActivity.instance().mWifiManager);        // Invoking createWifiInfo() to fill WifiConfiguration final result
			int networkId = MainActivity.instance().mWifiManager.addNetwork(config);
			if (config != null) {
				MainActivity.instance().mWifiManager.enableNetwork(networkId, true); 
				MainActivity.instance().mWifiManager.saveConfiguration();
				MainActivity.instance().mWifiManager.reconnect();		      
				// A non-null result makes onPostExecute start waiting for an IP address.
				return wifi_ssid;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				progressDialog = ProgressDialog.show(ListViewActivity.this,"", "Obtaining Wi-Fi IP address...");

				RefreshSsidThread t = new RefreshSsidThread();                                     /* Wait for the connection and report the result */
				t.start();
			} else {
				// Runs on the UI thread. It clears the pending credentials and resumes scanning so
				// another network can be picked.
				mAddnewnetwork = false;
				mUpdateWifiSsidThread.resume();
				wifi_ssid = null;
				wifi_password = null;
				Toast.makeText(ListViewActivity.this, getString(R.string.new_ssid_unaddedable), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	class RefreshSsidThread extends Thread
	{
		@Override
		public void run() {
			// The counter is tested before it is decremented, so it reads 20 down to 0 over 21
			// sleeps: about 21 s before giving up.
			int cnt = TIMEOUT_COUNT;
			boolean bWifiIpDhcpCompleted = false;

			boolean running = true;
			while (running) {                                                                     
				MainActivity.instance().mWifiInfo = MainActivity.instance().mWifiManager.getConnectionInfo();
					if (IsConnectedSsid(wifi_ssid, MainActivity.instance().mWifiInfo) &&
						MainActivity.instance().mWifiInfo.getIpAddress() != 0) {                            // Connected once the chosen SSID is set and an IP address has been assigned
						bWifiIpDhcpCompleted = true;
						running= false;
					}
				if (running) {
					try {
						// An interrupted sleep skips the count check, so that pass does not count
						// toward the timeout.
						sleep(1000);                                                                            // Wait 1 second and check again
						if(cnt-- == 0){                                                                           // Give up after about TIMEOUT_COUNT seconds
							running= false;  
							bWifiIpDhcpCompleted= false;
						}												               
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Message 5 is sent once an IP is assigned, message 6 on timeout.
			if (bWifiIpDhcpCompleted) {
				MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessage(5);
			} 
			else
			{
				MainActivity.instance().mMainActivityMessageHandler.sendEmptyMessage(6);
			}
			super.run();
		}
	}

	/*
	 * The below code implements a Thread to Add/Update the ListView with Wifi SSID list
	 * 
	 */
	class UpdateWifiSsidThread implements Runnable {
		private String threadName;
		public volatile boolean suspended = false;
		boolean running = true;

		UpdateWifiSsidThread(String name) {
			threadName = name;
			System.out.println("Creating ListView " +  threadName );
		}

		public void run() {
			try {
				while (running) {
					System.out.println("ListView Starting : " +  threadName );
					Thread.sleep(1500);
					synchronized(this) {
						// suspend() only sets the flag. The thread notices it here, at most one
						// 1500 ms sleep later.
						while(suspended) {
							wait();
						}
						if (MainActivity.instance().mWifiManager.isWifiEnabled()) { // wifi is enabled
							System.out.println( "ListViewActivity: ScanWifi() is running...");
							// ScanWifi rechecks suspended, so a suspend that arrives after this
							// wait loop still skips the scan. It runs on the UI thread, which owns
							// DataArray and the adapter.
							runOnUiThread(new Runnable() {
								public void run() {
									ScanWifi();
								}
							});
						}
					}
				}
			} catch (InterruptedException e) {
				System.out.println("ListView Starting  " +  threadName + " interrupted.");
			}
			System.out.println("ListView Starting  " +  threadName + " exiting.");
		}
		public Thread t;
		public void start () 
		{
			System.out.println("ListView Starting " +  threadName );
			// Only the first call creates the thread. Later calls just print.
			if (t == null)
			{
				t = new Thread (this, threadName);
				t.start ();
			}
		}
		void suspend() {
			System.out.println("ListView suspend " +  threadName );
			suspended = true;
		}
		synchronized void resume() {
			suspended = false;
			System.out.println("ListView resume " +  threadName );
			// notify is enough because only this object's one thread waits on it.
			notify();
		}
	}
}
