/*
 * Robolectric scenarios for the horse list and its add, edit, archive and details screens, all run
 * as one logged-in trainer. The list is opened through openList and read through names(). Waits go
 * through TestBackend.await because every load is asynchronous. save() plays a full round trip: it
 * takes the intent the list started for a result, fills in and saves the add screen, hands back
 * its result code and resumes the list so it reloads. Some horses and sessions are created
 * straight on the server with SessionsActivityTest helpers, so only the screens that show them are
 * exercised.
 */
package com.alrezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alrezo.app.AlreZoApplication;
import com.alrezo.model.Horse;
import com.alrezo.model.Session;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HorsesActivityTest {

	private TestBackend.Account account;
	private ActivityController<HorsesActivity_> controller;
	private ListView list;

	@Before
	public void logIn() throws Exception {
		TestBackend.server();
		// The account is kept for server calls that seed or check data directly.
		account = TestBackend.logIn("Trainer");
	}

	private void openList() {
		// setup() takes the list through create, start and resume, so its first load has already
		// been requested.
		controller = Robolectric.buildActivity(HorsesActivity_.class).setup();
		list = (ListView) controller.get().findViewById(R.id.listViewHorsesTrainers);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Names are read in adapter order, so awaitNames also checks their order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Horse) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private void awaitNames(String... expected) throws Exception {
		TestBackend.await(() -> names().equals(Arrays.asList(expected)));
	}

	/** Long-presses row 0 and picks an option of the dialog. */
	private void longPressFirst(int option) {
		// Calls the long-press listener on row 0 directly, with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Option 0 edits the horse and option 1 archives it, as the tests below use them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	/** Fills in the AddHorseActivity_ the list has just started, saves and returns to the list. */
	private AddHorseActivity_ save(String name, int gender) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Adding and editing share request code 1.
		assertEquals(1, started.requestCode);
		// The list is paused and stopped as if the add screen covered it.
		controller.pause().stop();
		AddHorseActivity_ add = Robolectric.buildActivity(AddHorseActivity_.class, started.intent).setup().get();
		((EditText) add.findViewById(R.id.horseName)).setText(name);
		((Spinner) add.findViewById(R.id.horseGender)).setSelection(gender);
		add.findViewById(R.id.btnSaveHorse).performClick();
		// The add screen finishes only after the server answers the save.
		TestBackend.await(add::isFinishing);
		// Hands the add screen's result code back to the list, as the system would.
		shadowOf(controller.get()).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
		// Restarting and resuming the list makes it reload.
		controller.restart().resume();
		return add;
	}

	@Test
	public void twoAddedHorsesAreBothListed() throws Exception {
		openList();
		// An empty list is announced with a toast rather than shown as rows.
		TestBackend.await(() -> "No horses to show".equals(ShadowToast.getTextOfLatestToast()));
		for (String name : new String[] { "Star", "Comet" }) {
			shadowOf(controller.get()).clickMenuItem(R.id.action_add_horse);
			// The add menu item first shows a dialog, and its positive button opens the add
			// screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			save(name, 1);
		}
		// Both horses are listed in the order they were added.
		awaitNames("Star", "Comet");
		assertEquals("Filly", ((Horse) list.getAdapter().getItem(1)).getGender().getValue());
	}

	@Test
	public void anEditedHorseIsListedUnderItsNewName() throws Exception {
		SessionsActivityTest.postHorse(account, "Star");
		openList();
		awaitNames("Star");
		longPressFirst(0);
		AddHorseActivity_ edit = save("Morning Star", 2);
		// When opened from the list's edit option, the same screen is titled for editing.
		assertEquals("Edit Horse", edit.getTitle().toString());
		awaitNames("Morning Star");
		assertEquals("Gelding", ((Horse) list.getAdapter().getItem(0)).getGender().getValue());
	}

	@Test
	public void anArchivedHorseLeavesTheList() throws Exception {
		SessionsActivityTest.postHorse(account, "Star");
		SessionsActivityTest.postHorse(account, "Comet");
		openList();
		awaitNames("Star", "Comet");
		longPressFirst(1);
		// Archiving removes that horse from the list while the other stays.
		awaitNames("Comet");
		assertEquals("Horse archived", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aHorseWithoutANameIsRefused() throws Exception {
		// Opened on its own, without the list, because no save should happen.
		AddHorseActivity_ add = Robolectric.setupActivity(AddHorseActivity_.class);
		EditText name = (EditText) add.findViewById(R.id.horseName);
		name.setText("  ");
		add.findViewById(R.id.btnSaveHorse).performClick();
		assertNotNull(name.getError());
		// The screen stays open so the name can be corrected.
		assertFalse(add.isFinishing());
		// The server holds no horse, so nothing was sent.
		assertEquals(0, new JSONObject(account.call("GET", "/users/" + account.userId + "/horses", null)).getJSONArray("horses").length());
	}

	@Test
	public void detailsAndSessionHistoryAreShown() throws Exception {
		Horse horse = SessionsActivityTest.postHorse(account, "Star");
		SessionsActivityTest.saveSession(account, horse, 1700000000000L);
		// Saved with a later time than the first session.
		Session newer = SessionsActivityTest.saveSession(account, horse, 1700100000000L);
		openList();
		awaitNames("Star");
		// Tapping the row opens the horse's detail screen.
		list.performItemClick(null, 0, 0);
		ExtendedHorseActivity details = Robolectric.buildActivity(ExtendedHorseActivity.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		assertEquals("Star", SessionsActivityTest.text(details, R.id.horse_name_value));
		assertEquals("Filly", SessionsActivityTest.text(details, R.id.horse_gender_value));
		assertEquals("985-Star", SessionsActivityTest.text(details, R.id.horse_rfid_value));
		ActionBar bar = details.getActionBar();
		// The second tab holds the session history.
		assertEquals("Session History", bar.getTabAt(1).getText().toString());

		ListView sessions = (ListView) details.findViewById(R.id.listViewSessions);
		TestBackend.await(() -> sessions.getAdapter() != null);
		// Both saved sessions are listed.
		assertEquals(2, sessions.getAdapter().getCount());
		sessions.performItemClick(null, 0, 0);
		Intent open = shadowOf(details).getNextStartedActivity();
		assertEquals(ExtendedSessionActivity_.class.getName(), open.getComponent().getClassName());
		// Row 0 is the later session, so the history is listed newest first.
		assertEquals(newer.getExternalId(), open.getStringExtra("sessionId"));
		// The horse's name travels with the session id.
		assertEquals("Star", open.getStringExtra("horseName"));
	}

	@Test
	public void sessionHistoryLeftWhileLoadingLoadsOnReturn() throws Exception {
		Horse horse = SessionsActivityTest.postHorse(account, "Star");
		SessionsActivityTest.saveSession(account, horse, 1700000000000L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExtendedHorseActivity.class).putExtra("horseData", horse);
		// The queue is held, so the list's request is still waiting when the screen is left.
		RequestQueue queue = ((AlreZoApplication) RuntimeEnvironment.getApplication()).getQueue();
		// Stopping the queue holds the history request unsent while the screen is paused.
		queue.stop();
		ActivityController<ExtendedHorseActivity> details = Robolectric.buildActivity(ExtendedHorseActivity.class, intent).setup();
		details.pause();
		// Requests are processed again only once the screen is already paused.
		queue.start();
		// Resuming must still end with the history loaded.
		details.resume();
		ListView sessions = (ListView) details.get().findViewById(R.id.listViewSessions);
		TestBackend.await(() -> sessions.getAdapter() != null);
		// The single saved session is listed after the return.
		assertEquals(1, sessions.getAdapter().getCount());
	}
}
