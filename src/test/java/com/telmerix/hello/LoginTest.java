/*
 * Checks sign-in and what follows it: the account and speed-dial lists, refused logins, saved
 * settings, network loss and return, service-state events from the phone side, the about and
 * sign-up buttons, and the wake lock and wakeup alarm. Tests act through the app's buttons and
 * send(CallEvent...), then read views, dialogs, the "hello" shared preferences and app.lis state.
 * setNetwork fakes connectivity and announces it with a broadcast.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

public class LoginTest extends AppCase {
	@Test
	public void loginShowsTheAccount() throws Exception {
		assertEquals("Signed Out", text(R.id.callstateBox));
		signIn();
		// Info rows hold the number, user id, display name and gateway in that order, each kept in
		// the row's number field.
		assertEquals("200111222", row(R.id.infoListView, 0).number);
		assertEquals("alice", row(R.id.infoListView, 1).number);
		assertEquals("Alice Smith", row(R.id.infoListView, 2).number);
		assertEquals("gw1.test", row(R.id.infoListView, 3).number);
		assertEquals(99, rows(R.id.spdialListView));
		// Speed-dial labels count from 1, so index 1 is labelled 2.
		assertEquals("2. Carol", row(R.id.spdialListView, 1).name);
		assertEquals("200555666", row(R.id.spdialListView, 1).number);
		assertEquals("Ready", text(R.id.callstateBox));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		login("alice", "wrong");
		// The refusal arrives later, so the test waits until a dialog with that title exists.
		waitFor(() -> dialog() != null && dialogTitle().equals("Login Error"));
		assertEquals("Please check your User ID\nand Password", shadowOf(dialog()).getMessage().toString());
		assertEquals(LoginState.SignedOut, app.lis.getState());
	}

	@Test
	public void emptyFieldsAreRefused() throws Exception {
		login("", "secret1");
		// Both empty-field checks show their dialog with no wait, unlike the wrong-password case.
		assertEquals("User ID MUST NOT Be Empty", shadowOf(dialog()).getMessage().toString());
		login("alice", "");
		assertEquals("Password MUST NOT Be Empty", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void settingsAreSavedAndThePasswordOnlyWhenTicked() throws Exception {
		login("alice", "secret1");
		// With the box unticked, Password is stored as an empty string while UserId is kept.
		assertEquals("", app.getSharedPreferences("hello", 0).getString("Password", null));
		assertEquals("alice", app.getSharedPreferences("hello", 0).getString("UserId", null));
		((android.widget.CheckBox) app.findViewById(R.id.loginSavePasswordCheckBox)).setChecked(true);
		click(R.id.loginButton);
		assertEquals("secret1", app.getSharedPreferences("hello", 0).getString("Password", null));
	}

	@Test
	public void networkDownStopsLogin() throws Exception {
		// Losing the network changes the state box before any login is tried, and a later login
		// shows a Network Error dialog instead.
		setNetwork(false);
		assertEquals("Network Error", text(R.id.callstateBox));
		login("alice", "secret1");
		assertEquals("Network Error", dialogTitle());
	}

	@Test
	public void savedAccountLogsInAtStartAndWhenTheNetworkReturns() throws Exception {
		// commit() writes synchronously, so the restarted activity reads the saved account.
		app.getSharedPreferences("hello", 0).edit().putString("UserId", "alice").putString("Password", "secret1")
				.putBoolean("SavePassword", true).commit();
		finish();
		start();
		waitFor(() -> app.lis.getState() == LoginState.SignedIn);
		click(R.id.logoutButton);
		assertEquals(LoginState.SignedOut, app.lis.getState());
		// The test sets wantLogin itself before toggling the network, and the network's return
		// then leads to a second sign-in.
		app.lis.wantLogin = true;
		setNetwork(false);
		setNetwork(true);
		waitFor(() -> app.lis.getState() == LoginState.SignedIn);
	}

	@Test
	public void logoutReturnsToSignIn() throws Exception {
		signIn();
		click(R.id.tabbLogin);
		click(R.id.logoutButton);
		assertEquals(LoginState.SignedOut, app.lis.getState());
		assertEquals(0, rows(R.id.spdialListView));
		assertEquals("Signed Out", text(R.id.callstateBox));
		assertTrue(app.findViewById(R.id.loginButton).isShown());
	}

	@Test
	public void serviceDownAndConflictShowAcquiringService() throws Exception {
		signIn();
		// NODESTATE 0 and 2 both show Acquiring Service and 1 shows Ready; 2 also raises a Service
		// Conflict dialog.
		send(CallEvent.NODESTATE, "0");
		waitFor(() -> text(R.id.callstateBox).equals("Acquiring Service"));
		send(CallEvent.NODESTATE, "1");
		waitFor(() -> text(R.id.callstateBox).equals("Ready"));
		send(CallEvent.NODESTATE, "2");
		waitFor(() -> dialog() != null);
		assertEquals("Service Conflict", dialogTitle());
		assertEquals("Acquiring Service", text(R.id.callstateBox));
	}

	@Test
	public void aboutAndSignUp() throws Exception {
		click(R.id.tabbLogin);
		click(R.id.about2Button);
		assertEquals("Version 1.0", shadowOf(dialog()).getMessage().toString());
		click(R.id.signup);
		// Sign-up starts an ACTION_VIEW intent for the portal address.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://portal.example/net/m.php", intent.getDataString());
	}

	@Test
	public void wakeLocksAndTheWakeupAlarmFollowThePhoneSide() throws Exception {
		signIn();
		send(CallEvent.ACQ_WAKE_LOCK);
		// ShadowPowerManager tracks the most recent lock, which follows the ACQ and REL events.
		waitFor(() -> ShadowPowerManager.getLatestWakeLock().isHeld());
		send(CallEvent.REL_WAKE_LOCK);
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Intervals are in milliseconds: 5000 from the event, then 60000 once the alarm has fired.
		send(CallEvent.SET_WAKEUP_TIMER, "5000");
		waitFor(() -> alarms.peekNextScheduledAlarm().getIntervalMs() == 5000);
		// The alarm's tick reaches the phone side, which re-arms the timer.
		alarms.peekNextScheduledAlarm().operation.send();
		waitFor(() -> alarms.peekNextScheduledAlarm().getIntervalMs() == 60000);
		click(R.id.tabbLogin);
		click(R.id.logoutButton);
		// Logout leaves no wakeup alarm scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	void setNetwork(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection, and the up case is connected Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// Setting the shadow's network sends no broadcast by itself, so CONNECTIVITY_ACTION is
		// sent here, then idle lets the receivers run.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
