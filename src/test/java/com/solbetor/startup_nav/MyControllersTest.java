/*
 * Robolectric tests for the systems screen. Saved systems go into default shared preferences, then
 * start() builds the activity and picks up its root view. Buttons are clicked while the main
 * looper is idled, so that posted work runs. The JVM properties "rtspndk.systems" and
 * "rtspndk.remote" list names found on the local network or remotely, each with an address, and a
 * Controller on a local port takes the login traffic. The order matters: saved() runs before
 * start() so the screen reads those systems, and tearDown clears the properties and closes the
 * connection and the Controller.
 */
package com.solbetor.startup_nav;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solbetor.GViewerActivity;
import com.solbetor.Prefs;
import com.solbetor.communication.HLMessage;
import com.solbetor.graphics.RTSPLIB;

import controllerstub.Controller;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MyControllersTest {
	/**
	 * The activity currently under test. start() pauses it before building a new one, and tearDown
	 * pauses the last one.
	 */
	ActivityController<MyControllersActivity> ac;
	/**
	 * Root view of the current activity, set by start(). cell() and top() read it.
	 */
	MyControllersView v;
	/**
	 * Set only by system(). When set, tearDown closes it.
	 */
	Controller ctl;

	@Before
	public void setUp() {
		// GCM registration held back, as while it waits on the network: its Prefs write ends the first run.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		// Set before every test because the field is static and outlives a single test.
		MainEntryView.g_eStartupMode = MainEntryView.MAINENTRY_STARTUP_MODE.MAINENTRY_STARTUP_MODE_AUTO;
	}

	@After
	public void tearDown() throws Exception {
		if (ac != null) ac.pause();
		RTSPLIB.CloseConnection();
		if (ctl != null) ctl.close();
		// These are JVM-wide properties, so leaving them set would let later tests find systems
		// they never declared.
		System.clearProperty("rtspndk.systems");
		System.clearProperty("rtspndk.remote");
	}

	/**
	 * The same store the screen reads; welcomeDemoKeepsDemoSystemAndSearches reads it back through
	 * Prefs.
	 */
	SharedPreferences sp() { return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()); }

	// Saves systems given as "name:password:flags".
	SharedPreferences.Editor saved(String... defs) {
		// FirstRun is always written as "NO", even when no definitions are passed.
		SharedPreferences.Editor e = sp().edit().putString("FirstRun", "NO");
		for (int i = 0; i < defs.length; i++) {
			// The -1 limit keeps empty fields. For example, "Home::0" splits into ["Home", "",
			// "0"], so the empty password is stored as "". Without it, "Home::" would lose its
			// trailing fields and d[2] would throw.
			String[] d = defs[i].split(":", -1);
			e.putString("MyControllersName" + i, d[0]).putString("MyControllersPass" + i, d[1]).putString("MyControllersFlag" + i, d[2]);
		}
		e.commit();
		// Returns the editor so a caller can add keys and commit again, as
		// lockScreenRefusesWrongPasscode does with AppPassword.
		return e;
	}

	MyControllersView start() {
		// Lets a test start the screen a second time to check what was saved, without leaving the
		// first instance running.
		if (ac != null) ac.pause();
		ac = Robolectric.buildActivity(MyControllersActivity.class).setup();
		idle();
		// The screen's view is the first child of the content frame. Caching it in v ties the
		// helpers to the newest activity.
		return v = (MyControllersView) ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	MyControllerCell cell(int i) { return v.m_pMain.m_pList.Content().Cell(i); }

	// Saves one system, starts the screen, then brings the controller stand-in online as that system.
	MyControllerCell system(boolean local, String def) throws Exception {
		saved(def);
		start();
		ctl = new Controller("secret");
		System.setProperty(local ? "rtspndk.systems" : "rtspndk.remote", def.split(":")[0] + "=127.0.0.1:" + ctl.getPort());
		return cell(0);
	}

	MyControllerCell found(boolean local, String def) throws Exception {
		MyControllerCell c = system(local, def);
		// The expected status text depends on whether the system was declared local or remote.
		until(() -> status(c).equals(local ? "Online Local Network" : "Online Remote"));
		return c;
	}

	@SuppressWarnings("unchecked")
	<T> T top() { return (T) v.m_pViews[v.m_iNViews - 1]; }

	static String status(MyControllerCell c) { return c.m_pStatus.getText().toString(); }

	/**
	 * Advances the main looper's clock by 400 ms, running every task due in that time.
	 */
	static void idle() { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400)); }

	static void click(View b) { b.performClick(); idle(); }

	static void until(BooleanSupplier c) throws InterruptedException {
		// Up to 300 rounds of 20 ms looper time plus 20 ms real sleep, about 6 s in all. The real
		// sleep gives the search and connection threads time to work between idles.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// Fails the test if the condition never became true within the rounds.
		assertTrue(c.getAsBoolean());
	}

	void viewer() throws Exception {
		until(() -> {
			// peek does not consume the intent, so the loop can check it again on each round.
			Intent i = shadowOf(ac.get()).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(GViewerActivity.class.getName());
		});
	}

	static void digits(PasswordConfigView p, String s) {
		// Maps '1' to '9' onto indexes 0 to 8 and '0' onto index 10. For example, "1234" presses
		// 0, 1, 2, 3 and "0000" presses 10 four times.
		for (char ch : s.toCharArray()) p.m_pDigits[ch == '0' ? 10 : ch - '1'].performClick();
		idle();
	}

	static String dialog() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

	@Test
	public void welcomeDemoKeepsDemoSystemAndSearches() throws Exception {
		// No prefs are saved, so the welcome view appears. The remote entry "g!" is what the demo
		// choice must find online.
		System.setProperty("rtspndk.remote", "g!=127.0.0.1:1");
		start();
		// The button size follows screen density, for example 32 at 160 dpi.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().densityDpi / 5, v.ButtonSize());
		click(v.m_pMain.m_pWelcomeView.m_pBtn1);
		assertNull(v.m_pMain.m_pWelcomeView);
		until(() -> status(cell(0)).equals("Online Remote"));
		Prefs p = new Prefs();
		p.Read(RuntimeEnvironment.getApplication());
		// The first-run flag is cleared and the found demo system is the one saved.
		assertFalse(p.m_bFirstRun);
		assertEquals("g!", p.ControllerDefs(0).toString());
	}

	@Test
	public void welcomeTakesOnlyTheFirstChoice() {
		start();
		// The first click is not idled, so the second click arrives while the first is still
		// pending. Only the first may take effect.
		v.m_pMain.m_pWelcomeView.m_pBtn1.performClick();
		click(v.m_pMain.m_pWelcomeView.m_pBtn2);
		assertNull(v.m_pMain.m_pWelcomeView);
		assertSame(v.m_pMain, top());
	}

	/**
	 * Starts from a fresh screen, picks the configure choice on the welcome view and returns the
	 * name prefilled in the editor.
	 */
	String configure() {
		start();
		click(v.m_pMain.m_pWelcomeView.m_pBtn2);
		return ((SystemDefView) top()).m_pTFName.getText().toString();
	}

	@Test
	public void welcomeConfigureOpensEditorWithFoundName() {
		System.setProperty("rtspndk.systems", "Den=127.0.0.1:1");
		assertEquals("Den", configure());
		// Clears prefs so the second start shows the welcome view again.
		sp().edit().clear().commit();
		System.setProperty("rtspndk.systems", "Den=127.0.0.1:1;Elm=127.0.0.1:1");
		// With two systems found, no name is prefilled and the default one is shown.
		assertEquals("New System", configure());
	}

	@Test
	public void listShowsLocalAndRemoteStatus() throws Exception {
		System.setProperty("rtspndk.systems", "Home=127.0.0.1:1");
		System.setProperty("rtspndk.remote", "Away=127.0.0.1:1");
		saved("Home::0", "Away::0", "Gone::0");
		start();
		until(() -> status(cell(0)).equals("Online Local Network") && status(cell(1)).equals("Online Remote"));
		// "Gone" is in neither property, so it never leaves the searching state.
		assertEquals("Searching...", status(cell(2)));
	}

	@Test
	public void editModeAddsEditsAndDeletesSystems() {
		saved("Home::0", "Away::0");
		start();
		click(v.m_pMain.m_pConfigButton);
		click(v.m_pMain.m_pAddButton);
		// Adding puts the new system at the end of the list, after Home and Away.
		SystemDefView d = top();
		d.m_pTFName.setText("Cabin");
		d.m_pTFPass.setText("pw");
		click(v.m_pToolBar.GetNextButton());
		click(v.m_pMain.m_pConfigButton);
		// Cell 0 is still Home, which is renamed Villa here.
		click(cell(0).m_pEditButton);
		((SystemDefView) top()).m_pTFName.setText("Villa");
		click(v.m_pToolBar.GetNextButton());
		click(v.m_pMain.m_pConfigButton);
		// Cell 1 is Away, which is deleted once the confirm dialog's positive button is pressed.
		click(cell(1).m_pEditButton);
		click(((SystemDefView) top()).m_pDelButton);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Restarting reads the list back from prefs, which shows each change was saved.
		start();
		assertEquals(2, v.m_pMain.m_pList.Content().NCells());
		assertEquals("Villa", cell(0).Def().toString());
		assertEquals("Cabin", cell(1).Def().toString());
		assertEquals("pw", cell(1).Def().Password());
	}

	@Test
	public void localOnlySystemAmongSeveralIsEditedAndKeepsItsPassword() {
		saved("Home:pw:5", "Away::0");
		start();
		click(v.m_pMain.m_pConfigButton);
		click(cell(0).m_pEditButton);
		assertEquals("Home", ((SystemDefView) top()).m_pTFName.getText().toString());
		// Saving without changing anything must keep the stored password "pw".
		click(v.m_pToolBar.GetNextButton());
		start();
		assertEquals("Home", cell(0).Def().toString());
		assertEquals("pw", cell(0).Def().Password());
	}

	@Test
	public void duplicateNameIsRefused() {
		saved("Home::0", "Away::0");
		start();
		click(v.m_pMain.m_pConfigButton);
		click(v.m_pMain.m_pAddButton);
		((SystemDefView) top()).m_pTFName.setText("Away");
		click(v.m_pToolBar.GetNextButton());
		assertEquals("This system name is already in use", dialog());
		// The editor stays open and its definition keeps the default name instead of taking
		// "Away".
		assertEquals("New System", ((SystemDefView) top()).m_pDef.toString());
	}

	/** Edits the one saved system, Home, and opens its network scan. */
	SystemDefView openNetworkScan() throws InterruptedException {
		saved("Home::0");
		start();
		click(v.m_pMain.m_pConfigButton);
		click(cell(0).m_pEditButton);
		SystemDefView d = top();
		// Waits until the search button is fully opaque before tapping it.
		until(() -> d.m_pSearchButton.getAlpha() == 1);
		click(d.m_pSearchButton);
		return d;
	}

	@Test
	public void networkScanListsFoundSystemsAndFillsName() throws Exception {
		System.setProperty("rtspndk.systems", "Home=127.0.0.1:1;Den=127.0.0.1:1");
		SystemDefView d = openNetworkScan();
		NetworkScanContent s = ((NetworkScanView) top()).m_pList.Content();
		until(() -> s.m_iNCells == 2);
		// Cell 0 is Home, the system being edited, and it cannot be picked.
		assertFalse(s.m_pCells[0].m_pButton.isEnabled());
		click(s.m_pCells[1].m_pButton);
		// Picking Den closes the scan and returns to the editor with Den's name filled in.
		assertSame(d, top());
		assertEquals("Den", d.m_pTFName.getText().toString());
	}

	static void touch(View view, int action, float x, float y) {
		// Down and event time are both now, and the event is recycled once it has been dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void networkScanListScrollsWhenACellIsDragged() throws Exception {
		// Eight found systems give the scan list enough rows to drag.
		System.setProperty("rtspndk.systems", "Home=127.0.0.1:1;A=127.0.0.1:1;B=127.0.0.1:1;C=127.0.0.1:1;D=127.0.0.1:1;E=127.0.0.1:1;F=127.0.0.1:1;G=127.0.0.1:1");
		openNetworkScan();
		NetworkScanListView list = ((NetworkScanView) top()).m_pList;
		until(() -> list.Content().m_iNCells == 8);
		// One more idle so the new cells are laid out before their positions are read.
		idle();
		View button = list.Content().m_pCells[1].m_pButton;
		// The centre of cell 1's button in list coordinates: the cell's offset plus the button's
		// offset plus half its size.
		float x = list.Content().m_pCells[1].getLeft() + button.getLeft() + button.getWidth() / 2f;
		float y = list.Content().m_pCells[1].getTop() + button.getTop() + button.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// Four moves of 40 px upward, 160 px in all. Starting on a button checks that a drag still
		// scrolls the list.
		for (int i = 1; i <= 4; i++) touch(list, MotionEvent.ACTION_MOVE, x, y - 40 * i);
		touch(list, MotionEvent.ACTION_UP, x, y - 160);
		assertTrue(list.getScrollY() > 0);
	}

	@Test
	public void toolBarShowsContentSetWithoutDirection() {
		saved("Home::0");
		start();
		ToolBarContent content = new ToolBarContent(ac.get(), v, "< Back", null, "Systems");
		// Direction 0; the content must still end fully shown.
		v.m_pToolBar.SetContentView(content, 0);
		idle();
		assertEquals(1.0f, content.getAlpha(), 0);
	}

	@Test
	public void passcodeIsSetOnlyWhenConfirmed() {
		saved("Home::0");
		start();
		click(v.m_pMain.m_pConfigButton);
		click(v.m_pMain.m_pLockButton);
		PasswordConfigView p = top();
		click(p.m_pCBEnable);
		digits(p, "1234");
		// Two entries that differ bring up the mismatch dialog and send the state back to INIT.
		digits(p, "1235");
		assertEquals("Passcodes Do not match", dialog());
		assertEquals(PasswordConfigView.PASSWORD_STATE.PASSWORD_STATE_INIT, p.m_eState);
		click(p.m_pCBEnable);
		// Turning the switch off and on again restarts entry before the matching pair is typed.
		click(p.m_pCBEnable);
		digits(p, "1234");
		digits(p, "1234");
		click(v.m_pToolBar.GetNextButton());
		// The passcode is stored only after Next, and only after the two entries match.
		assertEquals("1234", sp().getString("AppPassword", ""));
	}

	@Test
	public void lockScreenRefusesWrongPasscode() throws Exception {
		// Uses the editor that saved() returns to add the passcode in a second commit.
		saved("Home::0").putString("AppPassword", "1234").commit();
		start();
		PasswordConfigView p = v.m_pPasswordView;
		digits(p, "0000");
		assertSame(p, v.m_pPasswordView);
		// A wrong code leaves the lock view up, and the local search has not started.
		assertNull(v.m_pMain.m_pLocalSearchTimer);
		digits(p, "1234");
		until(() -> v.m_pPasswordView == null);
		// The correct code removes the lock view and starts the local search timer.
		assertNotNull(v.m_pMain.m_pLocalSearchTimer);
	}

	@Test
	public void tapLogsInLocallyWhenFound() throws Exception {
		found(true, "Home:x:1").m_pThisButton.performClick();
		viewer();
		// A local login sends no message with ID 14 to the Controller, while the remote case below
		// waits for one.
		for (HLMessage m : ctl.received()) assertNotEquals(14, m.getMessageID());
	}

	@Test
	public void tapLogsInRemotelyWithSavedPassword() throws Exception {
		found(false, "Away:secret:1").m_pThisButton.performClick();
		viewer();
		assertNotNull(ctl.waitFor(14, 0));
	}

	void password(MyControllerCell c, String typed) {
		// Tapping a system with no saved password opens the password entry view, and Next submits
		// what was typed.
		click(c.m_pThisButton);
		((PasswordEntryView) top()).m_pTFPass.setText(typed);
		click(v.m_pToolBar.GetNextButton());
	}

	@Test
	public void tapAsksForPasswordWhenNoneSavedAndARefusedOneIsNotSentAgain() throws Exception {
		MyControllerCell c = found(false, "Away::0");
		password(c, "maple-8");
		until(() -> status(c).equals("Login Rejected"));
		// Pausing and resuming clears the selected cell, so the refused password is not retried on
		// its own.
		ac.pause().resume();
		assertNull(v.m_pMain.m_pSelectedCell);
		password(c, "secret");
		viewer();
		// Exactly two ID-14 messages, one for each typed password, which shows the refused one was
		// not sent again.
		assertEquals(2, ctl.received().stream().filter(m -> m.getMessageID() == 14).count());
	}

	@Test
	public void failedLoginMarksRowAndSearchesAgain() throws Exception {
		MyControllerCell c = found(true, "Home:x:1");
		ctl.setRefuseLocalLogin(true);
		c.m_pThisButton.performClick();
		// The status changes to Connecting synchronously in the click, before any idling.
		assertEquals("Connecting...", status(c));
		until(() -> c.Def().IsErrorState());
		// The row is redrawn by the next search pass that sees a change; the failure text may be drawn before the mark.
		c.UpdateStatus();
		assertEquals(0x80800000, ((ColorDrawable) c.getBackground()).getColor());
		assertEquals("Login Rejected", status(c));
		// After the failure, the remote search timer is started again.
		until(() -> v.m_pMain.m_pRemoteSearchTimer != null);
	}

	@Test
	public void autoConnectsTheOneSystemSetSo() throws Exception {
		system(false, "Away:secret:3");
		// There is no tap; the viewer must open on its own.
		viewer();
	}
}
