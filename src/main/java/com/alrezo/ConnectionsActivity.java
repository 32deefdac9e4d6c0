/*
 * Pages three fragments under action-bar tabs and runs the user search. A search sends the trimmed
 * text through Data and lists the matching users in a dialog. A picked user gets a second dialog
 * that sends either an offer or a request, each through its own ConnectResponseListener so that
 * the toast names what was sent. Tab selection and page changes drive each other so both stay on
 * the same index, and errors from the search and from a connection share one handler.
 */
package com.alrezo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alrezo.fragment.ConnectionsFragment_;
import com.alrezo.fragment.PendingOffersFragment_;
import com.alrezo.fragment.PendingRequestsFragment_;
import com.alrezo.model.User;
import com.alrezo.utility.AuthorizationUtils;
import com.alrezo.utility.Data;
import com.alrezo.utility.JSONParser;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * The user's connections, pending requests and pending offers on three tabs, and a user search
 * from which a connection offer (to a jockey) or request (to a trainer) is sent. The refresh menu
 * item is left to the visible tab's fragment.
 */
@EActivity(R.layout.activity_connections)
@OptionsMenu(R.menu.connections)
public class ConnectionsActivity extends FragmentActivity implements ActionBar.TabListener,
		Response.Listener<JSONObject>, Response.ErrorListener {

	private static final String TAG = ConnectionsActivity.class.getSimpleName();

	// the titles of the tabs, in page order
	private static final String[] TITLES = { "Connections", "Requests", "Offers" };

	@ViewById(R.id.pager)
	ViewPager viewPager;

	@ViewById(R.id.editTextSearch)
	EditText editTextSearch;

	/**
	 * Kept from the last search so that a dialog click index can be turned back into a user; the
	 * dialog rows are built in this list's order.
	 */
	private List<User> users;

	@AfterViews
	void setupTabs() {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// FragmentPagerAdapter shows the menu of the current page only, so the refresh item goes
		// to the visible tab.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0, and any position other than 1 or 2, gives the connections list.
				switch (position) {
				case 1:
					return new PendingRequestsFragment_();
				case 2:
					return new PendingOffersFragment_();
				default:
					return new ConnectionsFragment_();
				}
			}

			@Override
			public int getCount() {
				// The page count follows TITLES, so a new tab needs a title here and a case in
				// getItem.
				return TITLES.length;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// A swipe selects the matching tab; that tab's listener then asks for the page
				// already shown.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added in TITLES order, so a tab's position equals its page's position, which
		// onTabSelected relies on.
		for (String title : TITLES) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	/**
	 * Nothing to undo when a tab loses focus; the page change happens in onTabSelected.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Click
	void btnSearch() {
		String criteria = editTextSearch.getText().toString().trim();
		// An empty search is never sent; the field shows an error instead.
		if (criteria.isEmpty()) {
			editTextSearch.setError(getString(R.string.connections_search_empty));
			return;
		}
		// true skips the cache, so every search reaches the server.
		new Data(this, Data.DataType.SEARCH, this, this, new String[] { criteria }).getData(true);
	}

	@Override
	public void onResponse(JSONObject o) {
		users = JSONParser.getUsers(o);
		// No dialog is opened for zero matches.
		if (users.isEmpty()) {
			Toast.makeText(this, "No users found", Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[users.size()];
		for (int i = 0; i < names.length; i++) {
			// Each row shows the name above the email, so users with the same name can be told
			// apart.
			names[i] = users.get(i).getFullName() + "\n" + users.get(i).getEmail();
		}
		new AlertDialog.Builder(this).setTitle("Users found")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the row index, and so also the index in users.
						showConnectDialog(users.get(which));
					}
				}).create().show();
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		if (e instanceof AuthFailureError) {
			AuthorizationUtils.logout(this);
		} else {
			Toast.makeText(this, "There was an error - please try again", Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error " + e.getMessage());
		}
	}

	/**
	 * An offer makes the user my jockey, a request makes the user my trainer; either waits for the
	 * user's answer among their pending offers or requests.
	 */
	private void showConnectDialog(final User user) {
		new AlertDialog.Builder(this).setTitle(user.getFullName())
				.setMessage("Offer: be their trainer. Request: ask them to be your trainer.")
				.setCancelable(true)
				.setPositiveButton("Offer to jockey", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendConnection(Data.DataType.CONNECTION_OFFER_TO_JOCKEY, user);
					}
				}).setNegativeButton("Request to trainer", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendConnection(Data.DataType.CONNECTION_REQUEST_TO_TRAINER, user);
					}
				}).create().show();
	}

	private void sendConnection(final Data.DataType type, User user) {
		ConnectResponseListener listener = new ConnectResponseListener(type);
		// These POSTs share their URLs with the pending lists that Data caches, so the cache is
		// skipped: getData() would answer with a saved list and send nothing.
		new Data(this, type, listener, listener, new Object[] { user }).getData(true);
	}

	/**
	 * Ties a successful answer to the kind of connection sent. Errors go to the activity's
	 * handler, including logout on an auth failure.
	 */
	public class ConnectResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		private Data.DataType type;

		public ConnectResponseListener(Data.DataType type) {
			this.type = type;
		}

		@Override
		public void onResponse(JSONObject o) {
			Toast.makeText(ConnectionsActivity.this, type == Data.DataType.CONNECTION_OFFER_TO_JOCKEY
					? "Connection offer sent" : "Connection request sent", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onErrorResponse(VolleyError e) {
			ConnectionsActivity.this.onErrorResponse(e);
		}
	}
}
