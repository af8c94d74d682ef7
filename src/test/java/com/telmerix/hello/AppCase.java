package com.telmerix.hello;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts hello with the native stand-in and drives it as a user and as the far end would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/** hello with the commands it sends to the phone side recorded. */
	public static class Recorder extends hello {
		final List<String> commands = new ArrayList<>();

		@Override
		public void sendCommand(String command) {
			commands.add(command);
			super.sendCommand(command);
		}
	}

	ActivityController<? extends hello> controller;
	hello app;

	@Before
	public void start() {
		startApp(hello.class);
	}

	void startApp(Class<? extends hello> activity) {
		// Lets RingtoneManager give the ring thread a ringtone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		controller = Robolectric.buildActivity(activity).setup();
		app = controller.get();
	}

	/** Lets events still on their way land before the activity goes. */
	@After
	public void finish() throws Exception {
		Thread.sleep(100);
		idle();
		controller.pause().stop().destroy();
	}

	void idle() {
		shadowOf(getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Plays the phone side: an event datagram to GuiMsg. */
	static void send(CallEvent event, String... strings) throws Exception {
		String msg = String.format("%02d ", event.ordinal()) + String.join("\0", strings);
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] b = msg.getBytes();
			socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 7788));
		}
	}

	void click(int id) {
		app.findViewById(id).performClick();
		idle();
	}

	/** Dial keys act on touch down. */
	void dial(String digits) {
		int[] keys = {R.id.digit0Button, R.id.digit1Button, R.id.digit2Button, R.id.digit3Button, R.id.digit4Button,
				R.id.digit5Button, R.id.digit6Button, R.id.digit7Button, R.id.digit8Button, R.id.digit9Button};
		for (char c : digits.toCharArray()) {
			long t = SystemClock.uptimeMillis();
			app.findViewById(keys[c - '0']).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		}
	}

	void type(int id, String text) {
		((TextView) app.findViewById(id)).setText(text);
	}

	/** Adds a contact through the Contacts add form. */
	void add(String name, String number) {
		click(R.id.tabbContacts);
		click(R.id.contactAddButton);
		type(R.id.addContactNameEdit, name);
		type(R.id.addContactNumberEdit, number);
		click(R.id.addContactSaveButton);
	}

	/** Taps the More button of a list's row. */
	void more(int list, int pos) {
		((ListView) app.findViewById(list)).getChildAt(pos).findViewById(R.id.rowMore).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	ContactItem row(int listId, int pos) {
		return (ContactItem) ((ListView) app.findViewById(listId)).getItemAtPosition(pos);
	}

	int rows(int listId) {
		return ((ListView) app.findViewById(listId)).getCount();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	void login(String user, String password) throws Exception {
		click(R.id.tabbLogin);
		type(R.id.loginUserEdit, user);
		type(R.id.loginPasswordEdit, password);
		click(R.id.loginButton);
	}

	void signIn() throws Exception {
		login("alice", "secret1");
		waitFor(() -> app.lis.getState() == LoginState.SignedIn);
		click(R.id.tabbPhone);
	}

	/** Dials and calls a number, waiting for the given call state. */
	void call(String number, CallState state) throws Exception {
		dial(number);
		click(R.id.callButton);
		waitFor(() -> app.ps.call_state == state);
	}
}
