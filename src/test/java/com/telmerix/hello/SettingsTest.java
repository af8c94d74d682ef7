/*
 * Tests the codec, silence suppression, echo canceller and audio test menu items on a Recorder
 * activity. open() picks a menu item and builds the ModalDialog activity the app asked to start,
 * keeping that request in next and the activity in dialogActivity. choose() clicks a list item and
 * passes the dialog's result back to the app. Each test checks the saved preference, the command
 * the app sent and the item preselected when the dialog opens again.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.fakes.RoboMenu;

public class SettingsTest extends AppCase {
	@Override
	public void start() {
		// sent() reads the commands list of Recorder, so the app has to run as one.
		startApp(Recorder.class);
	}

	/** Opens the menu item's ModalDialog and returns its dialog; the preselected item is checked. */
	AlertDialog open(int itemId) {
		RoboMenu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(itemId);
		app.onOptionsItemSelected(item);
		// Robolectric records the request but does not start the activity, so it is built here
		// from the recorded intent.
		next = shadowOf(app).getNextStartedActivityForResult();
		dialogActivity = Robolectric.buildActivity(ModalDialog.class, next.intent).setup().get();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	IntentForResult next;
	ModalDialog dialogActivity;

	/** Chooses an item, and hands ModalDialog's result back as Android does at finish(). */
	void choose(int itemId, int index) {
		shadowOf(open(itemId)).clickOnItem(index);
		assertTrue(dialogActivity.isFinishing());
		shadowOf(app).receiveResult(next.intent, shadowOf(dialogActivity).getResultCode(), null);
	}

	int preselected(int itemId) {
		return open(itemId).getListView().getCheckedItemPosition();
	}

	boolean sent(String command) {
		return ((Recorder) app).commands.contains(command);
	}

	@Test
	public void codecIsSavedSentAndPreselected() {
		// With nothing saved, index 3 is preselected.
		assertEquals(3, preselected(R.id.audio_codec));
		choose(R.id.audio_codec, 1);
		assertEquals("g726r24", app.getSharedPreferences("hello", 0).getString("Codec", null));
		assertTrue(sent("Set Codec g726r24"));
		assertEquals(1, preselected(R.id.audio_codec));
	}

	@Test
	public void silenceSuppressionIsSavedSentAndPreselected() {
		choose(R.id.silence_suppression, 1);
		assertTrue(app.getSharedPreferences("hello", 0).getBoolean("SilenceSupp", false));
		assertTrue(sent("Set SilenceSupp 1"));
		assertEquals(1, preselected(R.id.silence_suppression));
	}

	@Test
	public void echoCancellerIsSavedSentAndPreselected() {
		choose(R.id.AEC, 0);
		// The default of true makes this assert fail unless AEC was really stored as false.
		assertFalse(app.getSharedPreferences("hello", 0).getBoolean("AEC", true));
		assertTrue(sent("Set AEC 0"));
		assertEquals(0, preselected(R.id.AEC));
	}

	@Test
	public void audioTestStoresTheDelayOfTheFirstLoudSample() throws Exception {
		// The mic turns loud after 1600 samples: 200 ms at 8000 Hz.
		int[] count = {0};
		// Each read fills the buffer from a shared counter, so the first 1600 samples stay quiet
		// whatever the read sizes are.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (count[0]++ < 1600 ? 100 : 20000);
				return size;
			}
		});
		AlertDialog start = open(R.id.AEC_test);
		idle();
		start.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Start's handler runs first; the dialog's dismiss after it must not change the result.
		shadowOf(getMainLooper()).runOneTask();
		assertTrue(dialogActivity.isFinishing());
		shadowOf(app).receiveResult(next.intent, shadowOf(dialogActivity).getResultCode(), null);
		assertTrue(sent("Audio Test"));
		// The delay lands after the result is handed back, so the test waits for it, and the saved
		// AECDelay must match.
		waitFor(() -> app.mySettings.aec_delay == 200);
		assertEquals(200, app.getSharedPreferences("hello", 0).getLong("AECDelay", 0));
		// The audio path must also stop once the test is done.
		waitFor(() -> !app.myAudio.running());
	}
}
