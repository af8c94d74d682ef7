/*
 * Drives calls as a user and as a caller would: dialing, outgoing calls that connect or end,
 * incoming calls that are answered, rejected or missed, in-call buttons, and the history record
 * each call leaves. Events reach the activity only when the main looper runs, so the tests wait on
 * ps.call_state through waitFor from AppCase.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CallTest extends AppCase {
	/**
	 * Returns the HistoryItem held in the obj of the All list's row at pos; row 0 is the newest.
	 */
	HistoryItem record(int pos) {
		return (HistoryItem) row(R.id.allHistoryListView, pos).obj;
	}

	@Test
	public void dialingNeedsSignInAndEditsTheDialString() throws Exception {
		// Before sign-in the dial keys leave the caller-id box empty.
		dial("12");
		assertEquals("", text(R.id.cidBox));
		signIn();
		dial("123");
		assertEquals("123", text(R.id.cidBox));
		click(R.id.deleteButton);
		assertEquals("12", text(R.id.cidBox));
		click(R.id.clearDialButton);
		assertEquals("", app.ps.dial_string);
	}

	@Test
	public void callToAKnownNumberConnectsAndIsRecorded() throws Exception {
		signIn();
		dial("200333444");
		app.findViewById(R.id.callButton).performClick();
		// Checked straight after performClick, before the looper is idled, so no answer to the
		// call has been handled yet.
		assertEquals("Calling", text(R.id.callstateBox));
		waitFor(() -> app.ps.call_state == CallState.Connected);
		assertEquals("Connected", text(R.id.callstateBox));
		// Child 1 of the phone flipper is the in-call view.
		assertEquals(1, ((ViewFlipper) app.findViewById(R.id.phoneViewFlipper)).getDisplayedChild());
		waitFor(() -> text(R.id.calltimerBox).equals("00:01"));
		// A key pressed during the call must not change the timer text.
		dial("5");
		assertEquals("00:01", text(R.id.calltimerBox));
		click(R.id.endButton);
		assertEquals("Ready", text(R.id.callstateBox));
		assertEquals(HistoryType.Outgoing, record(0).type);
		assertEquals("200333444", record(0).number);
		assertTrue(record(0).has_connected);
	}

	@Test
	public void callToAnUnknownNumberEnds() throws Exception {
		signIn();
		call("999", CallState.Idle);
		// The call passed through Invalid, the state CEV_ENDED sets, before it returned to Idle,
		// and its record shows it never connected.
		assertEquals(CallState.Invalid, app.ps.last_call_state);
		assertEquals(HistoryType.Outgoing, record(0).type);
		assertFalse(record(0).has_connected);
	}

	@Test
	public void emptyDialStringOpensHistory() throws Exception {
		// With nothing dialed, the call button opens History, even while signed out.
		click(R.id.callButton);
		assertEquals(AppScreen.History, app.getCurrentScreen());
	}

	@Test
	public void dialPadHidesAndShows() throws Exception {
		ViewFlipper pad = app.findViewById(R.id.dialPadFlipper);
		click(R.id.showDialPadButton);
		assertEquals(1, pad.getDisplayedChild());
		click(R.id.showDialPadButton);
		assertEquals(0, pad.getDisplayedChild());
	}

	@Test
	public void inCallDigitsMuteAndSpeaker() throws Exception {
		// The activity started by AppCase's @Before is finished first and replaced by a Recorder,
		// so the commands sent during the call can be checked.
		finish();
		startApp(Recorder.class);
		signIn();
		call("1", CallState.Connected);
		dial("5");
		assertTrue(((AppCase.Recorder) app).commands.contains("Digit 5"));
		assertTrue(text(R.id.cidBox).endsWith("\n5"));
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		click(R.id.muteButton);
		assertTrue(app.ps.is_muted && am.isMicrophoneMute());
		click(R.id.speakerButton);
		assertTrue(app.ps.is_speaker && am.isSpeakerphoneOn());
		click(R.id.speakerButton);
		assertFalse(app.ps.is_speaker || am.isSpeakerphoneOn());
		click(R.id.endButton);
	}

	@Test
	public void speedDialTapCallsItsSlot() throws Exception {
		signIn();
		click(R.id.tabbLogin);
		ListView spdial = app.findViewById(R.id.spdialListView);
		// Position 1 is the second slot, which calls number "2"; a logout during that call is
		// refused with a dialog, and the user stays signed in.
		spdial.performItemClick(null, 1, 1);
		waitFor(() -> app.ps.call_state == CallState.Connected);
		assertEquals("2", app.ps.peer_number);
		click(R.id.logoutButton);
		assertEquals("Logout Error", dialogTitle());
		assertEquals(LoginState.SignedIn, app.lis.getState());
		click(R.id.endButton);
	}

	void ring() throws Exception {
		signIn();
		// The caller's name and number travel as two strings of one RING datagram and appear in
		// the dialog on two lines.
		send(CallEvent.RING, "Bob", "200333444");
		waitFor(() -> app.ps.call_state == CallState.Ringing);
		assertEquals("Incoming Call From", dialogTitle());
		assertEquals("Bob\n200333444", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void longCallerNameRings() throws Exception {
		signIn();
		// A 251-character name sent without a number must still reach the ringing state whole.
		String name = "x".repeat(251);
		send(CallEvent.RING, name);
		waitFor(() -> app.ps.call_state == CallState.Ringing);
		assertEquals(name, app.ps.peer_name);
		press(AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void ringingWithNoRingtoneKeepsTheRingThread() throws Exception {
		finish();
		// Resetting the media player shadow drops the media info that AppCase set, so no ringtone
		// can be prepared; any uncaught exception on any thread during the ring is collected, and
		// the list must stay empty.
		ShadowMediaPlayer.resetStaticState();
		controller = Robolectric.buildActivity(hello.class).setup();
		app = controller.get();
		List<Throwable> died = new ArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
		try {
			ring();
			press(AlertDialog.BUTTON_NEGATIVE);
			Thread.sleep(100);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertEquals(List.of(), died);
	}

	@Test
	public void incomingCallAnswered() throws Exception {
		ring();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CallState.Connected, app.ps.call_state);
		click(R.id.endButton);
		assertEquals(HistoryType.Received, record(0).type);
		// The stored number is "**9" followed by the caller's number.
		assertEquals("**9200333444", record(0).number);
	}

	@Test
	public void incomingCallRejected() throws Exception {
		ring();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(CallState.Idle, app.ps.call_state);
		assertEquals(HistoryType.Missed, record(0).type);
	}

	@Test
	public void unansweredCallIsMissedAndNotifiedWithoutFocus() throws Exception {
		// With focus lost, the ring posts one notification; the IDLE event then clears it and
		// counts one new missed call on the Phone screen, and opening History clears that count.
		controller.windowFocusChanged(false);
		ring();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		send(CallEvent.IDLE);
		waitFor(() -> app.ps.call_state == CallState.Idle);
		assertEquals(0, shadowOf(nm).size());
		assertEquals(HistoryType.Missed, record(0).type);
		assertEquals("1 New Missed Call", text(R.id.infoBox));
		click(R.id.tabbHistory);
		assertEquals("", text(R.id.infoBox));
	}
}
