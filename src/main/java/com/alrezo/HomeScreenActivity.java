/*
 * Serves as the logged-in entry screen: without the stored logged-in flag it hands off to login
 * and finishes. Otherwise it starts SessionService and, on each resume, binds to it if it is
 * running so it can read whether a session is under way. That flag changes the first menu entry's
 * label and the screen it opens. After creation it checks Play Services and, if no registration id
 * is stored, registers with GCM on a background thread and posts the token to the backend. The
 * token is stored locally only after an HTTP 200.
 */
package com.alrezo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.alrezo.adapters.MenuItemsListAdapter;
import com.alrezo.service.SessionService;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.ClockitPreferences;
import com.alrezo.utility.GCMUtils;
import com.alrezo.utility.LocationUtils;
import com.alrezo.utility.ServiceUtils;
import com.alrezo.utility.Constants;
import com.alrezo.view.HomeScreenMenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * Activity for Home screen. Shows list of menu items and handle item clicks.
 */
@EActivity
@OptionsMenu(R.menu.home_screen_menu)
public class HomeScreenActivity extends Activity {

	private static final String TAG = "HomeScreenActivity";

	/**
	 * Messaging client, set in onPostCreate and created again on the background thread if still
	 * null.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Registration id: first the stored one, then the value returned by register.
	 */
	String regid;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@ViewById(R.id.listViewHome)
	ListView list;

	/**
	 * Set only when the service connects, so it keeps its last value while the service is not
	 * running.
	 */
	private boolean isSessionStarted;

	private List<HomeScreenMenuItem> items;

	private SessionService sessionService;

	/**
	 * Records that this resume called bindService, whether or not it has connected yet.
	 */
	private boolean bound;

	/**
	 * Without the logged-in flag, no layout is set: LoginActivity_ is started and this activity
	 * finishes. items is still null when the first adapter is set; onResume builds the list and
	 * installs a new adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean loggedIn = preferences.getBoolean("com.clockit.eq.loggedIn", false);

		if (loggedIn) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_home_screen);

			MenuItemsListAdapter adapter = new MenuItemsListAdapter(getLayoutInflater(), items);
			list.setAdapter(adapter);

			Intent i = new Intent(HomeScreenActivity.this, SessionService.class);
			// Starting the service, not just binding it, lets it keep running after onPause
			// unbinds.
			startService(i);
		} else {
			super.onCreate(savedInstanceState);
			Intent i = new Intent(this, LoginActivity_.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The registration id is read only when Play Services is usable. An empty stored id
		// triggers a new registration.
		if (GCMUtils.checkPlayServices(this)) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = GCMUtils.getRegistrationId(this);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i("HomeScreenActivity", "No valid Google Play Services APK found.");
		}
	}

	@Background
	void registerInBackground() {
		Log.d(TAG, "Registring GCM in background...");
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(this);
			}
			regid = gcm.register(SENDER_ID);

			// The id is sent only when register returned a non-empty value. IOExceptions are
			// logged and leave the stored id empty, so a later onPostCreate tries again.
			if (!regid.isEmpty())
				sendRegistrationIdToBackend();

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void sendRegistrationIdToBackend() {
		URL url;
		// The request goes to a fixed per-user path under the configured host.
		String urlString = Constants.HOST_ADDRESS + "/users/sampleuser/gcm";
		try {
			url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");

			Map<String, String> requestHeaders = ClockitPreferences.getRequestHeaders(this);
			// Copies every header from the app's request-header map onto the connection before the
			// body is written.
			for (String key : requestHeaders.keySet()) {
				connection.setRequestProperty(key, requestHeaders.get(key));
			}
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			connection.setDoInput(true);

			// The body is a single form field whose value is the raw registration id.
			String urlParameters = "deviceToken=" + regid;
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			int status = connection.getResponseCode();
			connection.getResponseMessage();
			connection.disconnect();

			// Any status other than 200 leaves the id unstored, so registration runs again on a
			// later start.
			if (status == 200) {
				GCMUtils.storeRegistrationId(this, regid);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("HomeScreenActivity", "OnServiceConnected");
			// The binder must be the service's own MyBinder type for this cast to reach the
			// instance.
			sessionService = ((SessionService.MyBinder) service).getService();
			// bindService completes asynchronously, after onResume's initItems: rebuild the list
			// with the service's state.
			isSessionStarted = sessionService.isStarted();
			initItems();

		}

		// Called when the connection with the service disconnects
		public void onServiceDisconnected(ComponentName className) {
			sessionService = null;
		}
	};

	@Override
	protected void onResume() {
		// Binds only when the service is already running. If it is not, the menu keeps the last
		// known session flag.
		if (ServiceUtils.isSessionServiceRunning(this)) {
			Log.d("HomeScreenActivity", "Service is running");

			Intent intent = new Intent(this, SessionService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
		Log.i("HomeScreenActivity", "OnResume");
		// Renders the menu at once with the current flag; a later connection redraws it.
		initItems();
		LocationUtils.promptGPS(this);
		GCMUtils.checkPlayServices(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unbinds what this resume bound, whether or not it has connected yet, and only that.
		if (bound) {
			unbindService(mConnection);
			bound = false;
		}
		super.onPause();
	}

	/**
	 * Builds a new list and adapter on each call. The order of the items fixes the positions that
	 * onItemClick switches on.
	 */
	private void initItems() {
		items = new ArrayList<HomeScreenMenuItem>();
		String strSessionTitle;
		String strSessionDescription;
		// Only the first entry depends on the session flag. The other six entries are fixed.
		if (isSessionStarted) {
			Log.i("HomeScreenActivity", "Session already started");
			strSessionTitle = "Current Session";
			strSessionDescription = "Session already running";
		} else {
			Log.i("HomeScreenActivity", "Session not started");
			strSessionTitle = "New Session";
			strSessionDescription = "Record a new session";
		}

		HomeScreenMenuItem itemNewSession = new HomeScreenMenuItem(strSessionTitle, strSessionDescription,
				R.drawable.ic_new_session);
		HomeScreenMenuItem itemHorses = new HomeScreenMenuItem("Horses", "Manage your horses", R.drawable.horse);
		HomeScreenMenuItem itemTracks = new HomeScreenMenuItem("Tracks", "Create and manage tracks", R.drawable.ic_tracks);
		HomeScreenMenuItem itemConnections = new HomeScreenMenuItem("Connections", "Connect and share with other users",
				R.drawable.ic_connections);
		HomeScreenMenuItem itemSessions = new HomeScreenMenuItem("Sessions", "View previous sessions", R.drawable.ic_sessions);
		HomeScreenMenuItem itemActiveSessions = new HomeScreenMenuItem("Active Sessions", "View active sessions",
				R.drawable.ic_active_sessions);
		HomeScreenMenuItem itemShop = new HomeScreenMenuItem("Shop", "Stay connected, buy sessions", R.drawable.ic_shopping_cart);

		items.add(itemNewSession);
		items.add(itemHorses);
		items.add(itemTracks);
		items.add(itemConnections);
		items.add(itemSessions);
		items.add(itemActiveSessions);
		items.add(itemShop);

		MenuItemsListAdapter adapter = new MenuItemsListAdapter(getLayoutInflater(), items);
		list.setAdapter(adapter);
	}

	/**
	 * Each of these methods is bound by AndroidAnnotations to the menu item whose id matches its
	 * name. Returning true marks the selection as handled.
	 */
	@OptionsItem
	boolean action_settings() {
		startActivity(new Intent(this, SettingsActivity.class));
		return true;
	}

	@OptionsItem
	boolean action_logout() {
		AuthorizationUtils.logout(this);
		return true;
	}

	@OptionsItem
	boolean action_user_manual() {
		String url = "http://www.horsetiming.example/how-to-set-up-a-track";
		// ACTION_VIEW with an http URI lets the system open the manual page in a browser.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
		return true;
	}
	
	@OptionsItem
	boolean action_contac_us() {
		startActivity(new Intent(this, ContactUsActivity.class));
		return true;
	}

	@OptionsItem
	boolean action_sensors() {
		startActivity(new Intent(this, SensorActivity.class));
		return true;
	}

	@ItemClick(R.id.listViewHome)
	public void onItemClick(int i) {
		Intent in = null;

		// Positions 0 to 6 match the order initItems adds items. Cases 1 to 4 launch their
		// generated activities directly, while 0, 5 and 6 set an Intent started below.
		switch (i) {
			case 0:
				// With a session running, the first entry reopens it. Otherwise it starts the
				// first step of creating one.
				if (isSessionStarted) {
					in = new Intent(this, NewSessionActivity.class);
				} else {
					in = new Intent(this, NewSessionStep1Activity.class);
				}
				break;
			case 1:
				HorsesActivity_.intent(this).start();
				break;
			case 2:
				TracksActivity_.intent(this).start();
				break;
			case 3:
				ConnectionsActivity_.intent(this).start();
				break;
			case 4:
				SessionsActivity_.intent(this).start();
				break;
			case 5:
				in = new Intent(this, ActiveSessionsActivity.class);
				break;
			case 6:
				in = new Intent(this, ShopActivity.class);
				break;
			default:
				break;
		}

		if (in != null) {
			startActivity(in);
		}
	}

}
