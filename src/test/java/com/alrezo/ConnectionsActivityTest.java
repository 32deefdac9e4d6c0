/*
 * Robolectric scenarios for the connections screen with two registered accounts, ann and bob. Each
 * account acts through the app after use(). Setup that a test does not exercise, such as
 * connecting or deleting, goes straight to the server through Account.call. Tabs are chosen by
 * index: 0 shows connections, 1 pending requests and 2 pending offers. Each list is waited for
 * through rows() because lists load asynchronously. Dialogs, toasts and the main looper are driven
 * through Robolectric shadows, and the server is queried afterwards to confirm what a click
 * changed.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrezo.TestBackend.Account;
import com.alrezo.adapters.ConnectionOffersListAdapter;
import com.alrezo.adapters.ConnectionRequestsListAdapter;
import com.alrezo.model.Connection;
import com.alrezo.model.ConnectionOffer;
import com.alrezo.model.ConnectionOffers;
import com.alrezo.model.ConnectionRequest;
import com.alrezo.model.ConnectionRequests;
import com.alrezo.model.Horse;
import com.alrezo.model.HorseGender;
import com.alrezo.model.User;
import com.alrezo.utility.Data;
import com.android.volley.NoConnectionError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connections, pending requests and offers, and the user search, with two users of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsActivityTest {

	private Account ann;
	private Account bob;

	@Before
	public void setUp() throws Exception {
		TestBackend.server();
		ann = TestBackend.register("Ann");
		bob = TestBackend.register("Bob");
	}

	@Test
	public void offerAcceptedShowsTheConnectionToBoth() throws Exception {
		ann.use();
		ConnectionsActivity a = open(2);
		// Ann's pending offers (same URL as the offer she posts) are now in the app's cache.
		rows(a, R.id.listViewOffers, 0);
		// An offer sent by ann makes ann the trainer and bob the jockey, just as connect() does on
		// the server.
		send(a, bob, DialogInterface.BUTTON_POSITIVE, "Connection offer sent");

		bob.use();
		ConnectionsActivity b = open(2);
		// bob's offers tab lists the pending offer, and its item is the sending user.
		ListView offers = rows(b, R.id.listViewOffers, 1);
		assertEquals(ann.userId, ((User) offers.getAdapter().getItem(0)).getId());
		answer(offers, DialogInterface.BUTTON_POSITIVE, "Connection offer accepted");
		// Accepting removes the offer from bob's pending list.
		rows(b, R.id.listViewOffers, 0);

		// The connection's type names the other user's role: bob sees ann as TRAINER, and ann, on
		// the next line, sees bob as JOCKEY.
		assertEquals(Connection.ConnectionType.TRAINER, refreshedConnection(b, ann).getType());
		ann.use();
		assertEquals(Connection.ConnectionType.JOCKEY, refreshedConnection(open(0), bob).getType());
	}

	@Test
	public void requestRejectedLeavesNoConnection() throws Exception {
		ann.use();
		ConnectionsActivity a = open(1);
		rows(a, R.id.listViewRequests, 0);
		// The negative button sends a request rather than an offer.
		send(a, bob, DialogInterface.BUTTON_NEGATIVE, "Connection request sent");

		bob.use();
		// This first screen is opened before the rejection and kept, so the test can later act on
		// a request that no longer exists.
		ListView stale = rows(open(1), R.id.listViewRequests, 1);
		ListView requests = rows(open(1), R.id.listViewRequests, 1);
		// Declined from a second screen, so the first one still shows its row.
		answer(requests, DialogInterface.BUTTON_NEGATIVE, "Connection request rejected");
		// The rejection leaves neither a connection nor a pending request on the server.
		assertEquals(0, listed(bob, "connections"));
		assertEquals(0, listed(bob, "connectionRequests"));

		// Approving it from a list shown before the rejection fails, and the wait dialog goes.
		click(stale, 0);
		// Approving the request that was already rejected fails on the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait dialog must close on the error path too, not only on success.
		TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("There was an error - please try again", ShadowToast.getTextOfLatestToast());
		// The failed approval created no connection for ann either.
		assertEquals(0, listed(ann, "connections"));
	}

	@Test
	public void pendingTrainersAndJockeysKeepTheirRowsWhenScrolled() throws Exception {
		ann.use();
		ConnectionsActivity a = open(2);
		List<ConnectionOffer> offers = new ArrayList<ConnectionOffer>();
		List<ConnectionRequest> requests = new ArrayList<ConnectionRequest>();
		// Fifteen pairs give more rows than fit on screen, so scrolling must reuse row views.
		for (int i = 0; i < 15; i++) {
			// Two trainers with Ann as jockey, then a jockey with Ann as trainer, and so on.
			JSONObject other = new JSONObject().put("userId", "u" + i).put("firstName", "User" + i);
			JSONObject me = new JSONObject().put("userId", ann.userId);
			// The pattern repeats every three: i % 3 < 2 makes the other user the trainer (i = 0,
			// 1, 3, 4…), otherwise the jockey (i = 2, 5, 8…).
			JSONObject pair = new JSONObject().put("externalId", "p" + i).put("trainer", i % 3 < 2 ? other : me)
					.put("jockey", i % 3 < 2 ? me : other);
			offers.add(new ConnectionOffer(pair));
			requests.add(new ConnectionRequest(pair));
		}
		// The test first waits for the tab's own empty list, then replaces its adapter with the
		// built offers.
		scrolled(rows(a, R.id.listViewOffers, 0), new ConnectionOffersListAdapter(a.getLayoutInflater(), new ConnectionOffers(offers, ann.userId)));
		// Requests get the same pairs and the same checks.
		scrolled(rows(a, R.id.listViewRequests, 0), new ConnectionRequestsListAdapter(a.getLayoutInflater(), new ConnectionRequests(requests, ann.userId)));
	}

	@Test
	public void emptySearchIsRefused() throws Exception {
		ann.use();
		ConnectionsActivity a = open(0);
		EditText search = a.findViewById(R.id.editTextSearch);
		// A value of only spaces counts as empty.
		search.setText("  ");
		a.findViewById(R.id.btnSearch).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(search.getError());
		// No dialog appears, so no search was sent.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void trainerShowsHorsesAndJockeyOnlyAToast() throws Exception {
		ann.use();
		Horse horse = new Horse();
		horse.setName("Storm");
		horse.setGender(HorseGender.FILLY);
		// A one-element array lets the listener lambda store the reply.
		JSONObject[] added = new JSONObject[1];
		// Added through the app's own request while ann is active, so it is stored as ann's horse.
		new Data(RuntimeEnvironment.getApplication(), Data.DataType.ADD_HORSE, r -> added[0] = r, null)
				.post(new Object[] { horse });
		TestBackend.await(() -> added[0] != null);
		// ann becomes the trainer and bob her jockey.
		connect(ann, bob);

		bob.use();
		ConnectionsActivity b = open(0);
		// On bob's side the row is his trainer, so tapping it opens her horse list.
		click(rows(b, R.id.listViewHorsesTrainers, 1), 0);
		Intent intent = shadowOf(b).getNextStartedActivity();
		assertEquals(ExtendedConnectionActivity.class.getName(), intent.getComponent().getClassName());
		Activity trainer = Robolectric.buildActivity(ExtendedConnectionActivity.class, intent).setup().get();
		// ann's horse is listed on the trainer screen.
		ListView horses = rows(trainer, R.id.trainer_horses, 1);
		assertEquals("Storm", ((Horse) horses.getAdapter().getItem(0)).getName());

		ann.use();
		ConnectionsActivity a = open(0);
		// On ann's side the row is her jockey, so only a toast appears and no screen opens.
		click(rows(a, R.id.listViewHorsesTrainers, 1), 0);
		assertEquals("You are not allowed to see your jockeys' horses", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aTrainersHorsesAfterALostNetworkAndAfterTheyAreGone() throws Exception {
		Horse horse = new Horse();
		horse.setName("Storm");
		horse.setGender(HorseGender.FILLY);
		// Posted straight to the server, without going through the app.
		ann.call("POST", "/users/" + ann.userId + "/horses", horse.toJSONObject());
		connect(ann, bob);
		bob.use();
		// The trainer screen is opened directly, with ann's user as the trainerData extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtendedConnectionActivity.class).putExtra("trainerData", new User(ann.user));
		ExtendedConnectionActivity trainer = Robolectric.buildActivity(ExtendedConnectionActivity.class, intent).setup().get();
		ListView horses = rows(trainer, R.id.trainer_horses, 1);
		// Deleted only after the list has shown it, so the screen still holds the old row.
		ann.call("DELETE", "/users/" + ann.userId + "/horses/" + horse.getExternalId(), null);

		// The stand-in can't fail: Volley's answer to a lost network is handed in. The rows stay and a retry is offered.
		trainer.onErrorResponse(new NoConnectionError());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(retry != null && retry.isShowing());
		// The failed load leaves the earlier row in place.
		assertEquals(1, horses.getAdapter().getCount());
		// Retried, the server has none left: no row stays to be tapped.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The retried load finds no horse and says so.
		TestBackend.await(() -> "No horses to show".equals(ShadowToast.getTextOfLatestToast()));
		// The old row is removed too, so no row points at the deleted horse.
		assertEquals(0, horses.getAdapter().getCount());
	}

	@Test
	public void longPressDeletesTheConnection() throws Exception {
		connect(ann, bob);
		bob.use();
		ListView list = rows(open(0), R.id.listViewHorsesTrainers, 1);
		// Calls the long-press listener on row 0 directly, with a null view and id 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The dialog's first option deletes the connection.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestBackend.await(() -> "Connection deleted".equals(ShadowToast.getTextOfLatestToast()));
		// Waits for the list to reload empty after the deletion.
		rows(list, 0);
		// The connection is gone for ann too, not only from bob's list.
		assertEquals(0, listed(ann, "connections"));
	}

	/** Shows the adapter's rows and scrolls down, checking each row's trainer or jockey label. */
	private static void scrolled(ListView list, BaseAdapter adapter) {
		list.setAdapter(adapter);
		// One simulated second lets layout and any posted work run, so the list has children
		// before scrolling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int step = 0; step < 6; step++) {
			// Each of the six steps scrolls a third of the visible height.
			list.scrollListBy(list.getHeight() / 3);
			for (int i = 0; i < list.getChildCount(); i++) {
				// A child's adapter position is the first visible position plus the child's index.
				int position = list.getFirstVisiblePosition() + i;
				// Row n must show "User" + n + " " with a trailing space, so row 4 shows "User4 ".
				// A reused view that still shows an old name fails this check.
				assertEquals("User" + position + " ", ((TextView) list.getChildAt(i).findViewById(R.id.trainerName)).getText().toString());
				// The role label is read as the row's second child view.
				String label = ((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString();
				// The expected label follows the same i % 3 rule that built the pairs: positions 0
				// and 1 are trainers, 2 is a jockey.
				assertEquals(list.getContext().getString(position % 3 < 2 ? R.string.connections_row_trainer : R.string.connections_row_jockey), label);
			}
		}
		// Proves the list really scrolled past its first rows, so reused views were checked.
		assertTrue(list.getFirstVisiblePosition() > 3);
	}

	/** Opens the connections screen on the given tab. */
	private ConnectionsActivity open(int tab) {
		// The ConnectionsActivity_ subclass is what runs; the test uses it through its
		// ConnectionsActivity type.
		ConnectionsActivity a = Robolectric.buildActivity(ConnectionsActivity_.class).setup().get();
		a.getActionBar().setSelectedNavigationItem(tab);
		// One simulated second lets the selected tab start its load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	/** Waits for the list to show the given number of rows. */
	private ListView rows(Activity a, int listId, int count) throws Exception {
		// The tab's layout may not be in place yet, so the test waits for the view itself.
		TestBackend.await(() -> a.findViewById(listId) != null);
		return rows((ListView) a.findViewById(listId), count);
	}

	private ListView rows(ListView list, int count) throws Exception {
		// A count of 0 still needs an adapter to be set, so an empty result means a load that
		// finished with no rows.
		TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private void click(ListView list, int position) {
		// The row view comes from the adapter with no convertView, and the position is also passed
		// as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Runs the click's posted work, such as showing its dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Finds the user through the search and sends an offer (positive) or a request (negative). */
	private void send(ConnectionsActivity a, Account to, int button, String toast) throws Exception {
		((EditText) a.findViewById(R.id.editTextSearch)).setText(to.email);
		a.findViewById(R.id.btnSearch).performClick();
		// The search result dialog appears only after the server answers.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		// Searching by the exact email must find exactly one user.
		assertEquals(1, found.getListView().getCount());
		// Picking the user opens the dialog whose buttons choose between an offer and a request.
		shadowOf(found).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The toast confirms the server accepted the offer or request.
		TestBackend.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the first pending row and answers Accept (positive) or Decline (negative). */
	private void answer(ListView pending, int button, String toast) throws Exception {
		click(pending, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestBackend.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// The wait dialog shown during the answer must be closed afterwards.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The connections tab after the refresh menu item: its one connection, with the other user. */
	private Connection refreshedConnection(ConnectionsActivity a, Account other) throws Exception {
		a.getActionBar().setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// clickMenuItem returns true only if the screen handled the refresh item.
		assertEquals(true, shadowOf(a).clickMenuItem(R.id.action_refresh));
		Connection c = (Connection) rows(a, R.id.listViewHorsesTrainers, 1).getAdapter().getItem(0);
		// The connection's user is the other party, not the account that opened the screen.
		assertEquals(other.userId, c.getUser().getId());
		return c;
	}

	/** How many items the server lists for the user under users/{id}/{what}. */
	private static int listed(Account user, String what) throws Exception {
		JSONObject o = new JSONObject(user.call("GET", "/users/" + user.userId + "/" + what, null));
		// Takes the array under the first key the reply yields, so the reply is expected to hold
		// just that one list.
		return o.getJSONArray(o.keys().next()).length();
	}

	/** Trainer offers, jockey accepts, straight on the server. */
	static void connect(Account trainer, Account jockey) throws Exception {
		JSONObject offer = new JSONObject().put("trainer", new JSONObject().put("userId", trainer.userId))
				.put("jockey", new JSONObject().put("userId", jockey.userId));
		// The offer is posted under the trainer's path, which makes the trainer its sender.
		String id = new JSONObject(trainer.call("POST", "/users/" + trainer.userId + "/connectionOffers", offer))
				.getString("externalId");
		// The jockey accepts the offer by its externalId with OFFER_ACCEPT, creating the
		// connection without any screen.
		jockey.call("PUT", "/users/" + jockey.userId + "/connectionOffers/" + id,
				new JSONObject().put("operation", "OFFER_ACCEPT"));
	}
}
