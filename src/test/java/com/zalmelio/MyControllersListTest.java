/*
 * Robolectric tests for the list-based controller screens. save() appends controllers through
 * Prefs, and start() builds a MyControllersListActivity and records it so tearDown can pause it.
 * System properties declare the systems found locally or remotely, and a Controller on a local
 * port answers logins. next() waits for and consumes the next started intent and checks its class.
 * The tests then build the target activity from that intent by hand, which is how they move from
 * screen to screen.
 */
package com.zalmelio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solbetor.GConnectActivity;
import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.ReconnectView;
import com.solbetor.graphics.RTSPLIB;

import controllerstub.Controller;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyControllersListTest {
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Every list activity built by start(), so tearDown can pause them all, not just the last.
	 */
	final List<ActivityController<MyControllersListActivity>> lists = new ArrayList<>();

	@After
	public void tearDown() {
		for (ActivityController<MyControllersListActivity> c : lists)
			c.pause();
		System.clearProperty("rtspndk.systems");
		System.clearProperty("rtspndk.remote");
		RTSPLIB.CloseConnection();
	}

	// Saves name/password pairs (null: no saved password).
	void save(String... defs) {
		GConnectActivity.s_iApplicationType = 4;
		Prefs p = new Prefs();
		p.Read(ctx);
		// Arguments come in name/password pairs. A null password stores false for the third
		// argument, and an odd count throws on defs[i + 1].
		for (int i = 0; i < defs.length; i += 2)
			p.AddController(defs[i], defs[i + 1], defs[i + 1] != null, false, false);
		// Read first, so new entries are added after those already stored.
		p.Write(ctx);
	}

	Prefs prefs() {
		Prefs p = new Prefs();
		p.Read(ctx);
		return p;
	}

	MyControllersListActivity start() {
		ActivityController<MyControllersListActivity> c = Robolectric.buildActivity(MyControllersListActivity.class).setup();
		lists.add(c);
		return c.get();
	}

	static boolean until(BooleanSupplier b) throws InterruptedException {
		// Up to 200 rounds: idle the looper, test the condition, sleep 100 ms, about 20 s in all.
		// Returns false rather than failing, so callers wrap it in assertTrue.
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (b.getAsBoolean())
				return true;
		}
		return false;
	}

	Intent next(Class<?> c) throws InterruptedException {
		// Waits with peek, which leaves the intent in place, then takes it with get so the next
		// call sees a later launch.
		assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static View row(MyControllersListActivity a, int i) {
		// Builds a fresh row view with no recycled view, so it always shows the adapter's current
		// data.
		return a.getListAdapter().getView(i, null, a.getListView());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String status(MyControllersListActivity a, int i) {
		View v = row(a, i);
		// For example, "Home:Online Local Network".
		return text(v, R.id.name) + ":" + text(v, R.id.status);
	}

	static void click(MyControllersListActivity a, int i) {
		// Uses i as both the position and the id of the clicked item.
		a.getListView().performItemClick(row(a, i), i, i);
	}

	@Test
	public void listShowsSavedControllersWithStatus() throws Exception {
		System.setProperty("rtspndk.systems", "Home=127.0.0.1:1");
		System.setProperty("rtspndk.remote", "Away=127.0.0.1:2");
		save("Home", null, "Away", null, "Gone", null);
		MyControllersListActivity a = start();
		assertTrue(until(() -> status(a, 0).equals("Home:Online Local Network") && status(a, 1).equals("Away:Online Remote")));
		// "Gone" is in neither property, so it stays in the searching state.
		assertEquals("Gone:Searching...", status(a, 2));
	}

	@Test
	public void newAddsAndEditSavesOrDeletes() throws Exception {
		save("Home", null);
		shadowOf(start()).clickMenuItem(R.id.action_new_controller);
		// The new-controller screen is built from the intent the menu item started.
		NewControllerActivity n = Robolectric.buildActivity(NewControllerActivity.class, next(NewControllerActivity.class)).setup().get();
		((EditText) n.findViewById(R.id.new_name)).setText("Cabin");
		((EditText) n.findViewById(R.id.new_pass)).setText("pw");
		shadowOf(n).clickMenuItem(R.id.action_ok);
		next(MyControllersListActivity.class);
		assertTrue(n.isFinishing());
		// The new controller is at index 1, after Home, and its password was saved.
		assertEquals("pw", prefs().ControllerDefs(1).Password());

		row(start(), 1).findViewById(R.id.ControllerEdit).performClick();
		Intent edit = next(EditControllerActivity.class);
		EditControllerActivity e = Robolectric.buildActivity(EditControllerActivity.class, edit).setup().get();
		assertEquals("Cabin", text(e.getWindow().getDecorView(), R.id.new_name));
		((EditText) e.findViewById(R.id.new_name)).setText("Lodge");
		shadowOf(e).clickMenuItem(R.id.action_ok);
		// Saving an edit goes back to the list with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((next(MyControllersListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(e.isFinishing());
		assertEquals("Lodge", prefs().ControllerDefs(1).toString());

		// Rebuilt from the same edit intent, so the same controller, at index 1, is deleted.
		e = Robolectric.buildActivity(EditControllerActivity.class, edit).setup().get();
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			shadowOf(e).clickMenuItem(R.id.action_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Cancelling keeps both controllers; confirming leaves one.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 1 : 2, prefs().NControllerDef());
		}
		next(MyControllersListActivity.class);
		assertTrue(e.isFinishing());
	}

	@Test
	public void tapLogsInLocallyOrWithSavedPassword() throws Exception {
		// try-with-resources closes the Controller even when an assertion fails.
		try (Controller c = new Controller("pw")) {
			System.setProperty("rtspndk.systems", "Home=127.0.0.1:" + c.getPort());
			System.setProperty("rtspndk.remote", "Away=127.0.0.1:" + c.getPort());
			save("Home", null, "Away", "pw");
			MyControllersListActivity a = start();
			// Row 0 is tapped only once it has been found locally.
			assertTrue(until(() -> status(a, 0).endsWith("Local Network")));
			click(a, 0);
			next(GViewerActivity.class);
			// A new list, where row 1 is the remote Away with its saved password.
			click(start(), 1);
			next(GViewerActivity.class);
		}
	}

	@Test
	public void remotePasswordIsAskedAndAWrongOneShowsTheFailure() throws Exception {
		try (Controller c = new Controller("pw")) {
			System.setProperty("rtspndk.remote", "Away=127.0.0.1:" + c.getPort() + ";Bad=127.0.0.1:" + c.getPort());
			// Bad is saved with the wrong password, and Away has no saved password.
			save("Away", null, "Bad", "nope");
			MyControllersListActivity a = start();
			click(a, 1);
			assertTrue(until(() -> a.m_pControllers[1].IsErrorState()));
			assertEquals("Bad:Login Rejected", status(a, 1));
			// Waits for the failed attempt's thread to end before tapping the next row.
			a.m_pConnectThread.join();

			click(a, 0);
			// With no saved password, a tap opens password entry. The same intent is reused for
			// both tries.
			Intent pe = next(PasswordEntryActivity.class);
			for (String pw : new String[] { "nope", "pw" }) {
				PasswordEntryActivity p = Robolectric.buildActivity(PasswordEntryActivity.class, pe).setup().get();
				((EditText) p.findViewById(R.id.system_password)).setText(pw);
				shadowOf(p).clickMenuItem(R.id.action_ok);
				// A wrong password goes back to the list and shows the failure on the entry
				// screen; the right one opens the viewer.
				next(pw.equals("pw") ? GViewerActivity.class : MyControllersListActivity.class);
				if (!pw.equals("pw"))
					assertEquals("Login Rejected", text(p.getWindow().getDecorView(), R.id.connection_status));
			}
		}
	}

	@Test
	public void viewerWithoutConnectionReturnsToTheList() throws Exception {
		start();
		// Closes any connection first, so the viewer starts with none.
		RTSPLIB.CloseConnection();
		Robolectric.buildActivity(GViewerActivity.class).create();
		next(MyControllersListActivity.class);
	}

	@Test
	public void reconnectSuccessOpensTheViewer() throws Exception {
		try (Controller c = new Controller("pw")) {
			System.setProperty("rtspndk.systems", "Home=127.0.0.1:" + c.getPort());
			// Built without setup; it only supplies the two arguments the ReconnectView needs.
			GConnectActivity g = Robolectric.buildActivity(GConnectActivity.class).get();
			// Reconnects to Home, found locally at the Controller's port, with the correct
			// password.
			new ReconnectView(g, g, "Home", "pw", 0).BeginReconnect();
			next(GViewerActivity.class);
		}
	}
}
