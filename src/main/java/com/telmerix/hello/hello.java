/*
 * Runs the phone app's single activity: it inflates four screens into one frame above the tab bar,
 * loads the saved contacts and call history, and links the screens to the native "phone" library.
 * User actions reach that library as text commands through sendCommand. Events come back as named
 * messages through sendMainThreadMsg, which any thread may call; it posts them to the main thread,
 * where onMainThreadMsg drives the screens, audio, wake locks and wakeup alarm. The screens read
 * and set the public fields here as shared state, such as networkUp, service_down and the two
 * dirty flags that decide what onStop writes to files.
 */
package com.telmerix.hello;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main activity: builds the four screens and the tab bar, owns the Android services, and
 * joins the screens to the native phone side.
 */
public class hello extends Activity {
	static {
		// Runs once, when the class is first loaded; if the library cannot be found, loading fails
		// with UnsatisfiedLinkError before any activity method runs.
		System.loadLibrary("phone");
	}

	public native void audioInit(int recFramePeriod, int playFramePeriod, int aecBufSize);
	public native void audioWaveOutProc(short[] buf, int samples);
	public native void audioWaveInProc(short[] buf, int samples);
	/**
	 * Each command is one line of words separated by spaces, such as "Set AEC 1", "Call 200" or
	 * "Process Login <user> <password>"; AppCase.Recorder overrides this method to keep a list of
	 * them.
	 */
	public native void sendCommand(String command);
	public native void timerTick(long now);

	/**
	 * GuiMsg binds port 7788 for the life of the process, so one serves every activity.
	 */
	private static GuiMsg guiMsg;

	public MySettings mySettings;
	public MyAudio myAudio;
	/**
	 * Built in onCreate in a fixed order and then left in place; the screens and the message
	 * handler reach one another through these public fields.
	 */
	public LoginScreen lis;
	public PhoneScreen ps;
	public ContactsScreen cs;
	public HistoryScreen hs;

	public boolean networkUp = false;
	/**
	 * Starts true and is recomputed on every NODE_STATE message, where only NodeState.ServiceUp
	 * makes it false.
	 */
	public boolean service_down = true;
	/**
	 * Follows the window's focus; CallTest takes focus away so that an incoming call posts a
	 * notification.
	 */
	public boolean hasFocus = false;
	/**
	 * Set when a list changes (ContactsTest shows removeAll setting it); onStop writes a list only
	 * while its flag is true.
	 */
	public boolean contacts_dirty = false;
	public boolean call_history_dirty = false;

	// Account fields, filled by the native side at login.
	public String myObiNumber = "";
	public String myUserid = "";
	public String myDisplayName = "";
	public String myVoiceGateway = "";
	public String obitalkPrefix = "";
	/**
	 * Ninety-nine slots each; entries stay null until filled.
	 */
	public String[] mySpeedDial = new String[99];
	public String[] mySpeedDialName = new String[99];

	public Animation anLeftIn, anLeftOut, anRightIn, anRightOut;
	public Animation anTopIn, anTopOut, anBottomIn, anBottomOut, anRotate;

	public NotificationManager nm;
	public Notification ringNotify;
	public WifiManager.WifiLock wifiLock;
	/**
	 * A dim screen lock, taken for the length of a call through acquireCallWakeLock and
	 * releaseCallWakeLock.
	 */
	private PowerManager.WakeLock callWakeLock;
	/**
	 * Held on behalf of the phone side through ACQ_WAKE_LOCK and REL_WAKE_LOCK messages; while
	 * held, the CPU keeps running with the screen off.
	 */
	private PowerManager.WakeLock nativeWakeLock;
	private AudioManager am;
	private AlarmManager alarm;
	private PendingIntent wakeupIntent;
	/**
	 * Milliseconds between wakeup broadcasts; 60000 is one minute, kept until a SET_WAKEUP_TIMER
	 * message sets another value.
	 */
	private long wakeupPeriod = 60000;
	private obionReceiver alarmReceiver;
	private connectReceiver netReceiver;
	private Timer secondTimer;
	private Handler handler;

	/**
	 * The three arrays line up by index with AppScreen's ordinals, so AppScreen must list Phone,
	 * Contacts, Login and History in this order; onCreate and setCurrentScreen index them with
	 * ordinal() and values()[i].
	 */
	private static final int[] screenLayouts = {R.layout.phone, R.layout.contacts, R.layout.login, R.layout.history};
	private static final int[] tabButtons = {R.id.tabbPhone, R.id.tabbContacts, R.id.tabbLogin, R.id.tabbHistory};
	private View[] screens = new View[4];
	/**
	 * Null until the first setCurrentScreen call in onCreate.
	 */
	private AppScreen currentScreen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound to the main looper so that runnables posted from other threads run on the UI
		// thread.
		handler = new Handler(Looper.getMainLooper());

		anLeftIn = AnimationUtils.loadAnimation(this, R.anim.left_in_anim);
		anLeftOut = AnimationUtils.loadAnimation(this, R.anim.left_out_anim);
		anRightIn = AnimationUtils.loadAnimation(this, R.anim.basic_in_anim);
		anRightOut = AnimationUtils.loadAnimation(this, R.anim.basic_out_anim);
		anTopIn = AnimationUtils.loadAnimation(this, R.anim.top_in_anim);
		anTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out_anim);
		anBottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in_anim);
		anBottomOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out_anim);
		anRotate = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		ringNotify = new Notification(R.drawable.icon, "", 0);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		callWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "hello:call");
		// Not reference counted, like the two locks below: one release() frees the lock however
		// many acquire() calls came before, so repeated acquire messages need only one release.
		callWakeLock.setReferenceCounted(false);
		nativeWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hello:phone");
		nativeWakeLock.setReferenceCounted(false);
		wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock("hello");
		wifiLock.setReferenceCounted(false);
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The same PendingIntent goes to setRepeating and to cancel, so stopWakeupAlarm removes
		// exactly the alarm that startWakeupAlarm set.
		wakeupIntent = PendingIntent.getBroadcast(this, 0, new Intent(obionReceiver.ACTION_REFRESH_OBION), 0);

		// The screens share one frame above the tab bar.
		FrameLayout frame = new FrameLayout(this);
		for (int i = 0; i < screens.length; i++) {
			// Inflated against the frame so the frame's layout params apply, but not attached; the
			// next line adds it.
			screens[i] = getLayoutInflater().inflate(screenLayouts[i], frame, false);
			frame.addView(screens[i]);
		}
		LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
		// Inserted first, with zero height and weight 1, so the frame grows to fill whatever
		// height the rest of the main layout leaves.
		root.addView(frame, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// Settings before LoginScreen, LoginScreen and MyAudio before PhoneScreen.
		mySettings = new MySettings("hello", this);
		lis = new LoginScreen(this, screens[AppScreen.Login.ordinal()]);
		myAudio = new MyAudio(this);
		hs = new HistoryScreen(this, screens[AppScreen.History.ordinal()]);
		cs = new ContactsScreen(this, screens[AppScreen.Contacts.ordinal()]);
		ps = new PhoneScreen(this, screens[AppScreen.Phone.ordinal()]);

		for (int i = 0; i < tabButtons.length; i++) {
			// A final copy for the click listener; index i pairs a tab button with the screen of
			// the same ordinal.
			final AppScreen s = AppScreen.values()[i];
			findViewById(tabButtons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setCurrentScreen(s);
				}
			});
		}
		// currentScreen is still null here, so the History reset inside setCurrentScreen does not
		// run.
		setCurrentScreen(AppScreen.Phone);
		// Needs cs and hs built above, because it fills their lists.
		loadLists();

		// The static instance outlives activity re-creation; a later activity only points it at
		// itself, so events reach the live activity rather than a destroyed one.
		if (guiMsg == null)
			guiMsg = new GuiMsg(this);
		else
			guiMsg.app = this;

		alarmReceiver = new obionReceiver(this);
		registerReceiver(alarmReceiver, new IntentFilter(obionReceiver.ACTION_REFRESH_OBION));
		netReceiver = new connectReceiver(this);
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		secondTimer = new Timer();
		// The task runs on the Timer's own thread, not the main thread, once a second from one
		// second after now, until onDestroy cancels the timer.
		secondTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				ps.timerTick();
			}
		}, 1000, 1000);

		// The start checks the network and logs in as a network change would.
		onMainThreadMsg("CONNECT_RECEIVER", null);
	}

	/**
	 * Going to the background writes each changed list: the items' serialize() bytes in list
	 * order, history newest first.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (contacts_dirty) {
			ArrayList<ByteBuffer> items = new ArrayList<ByteBuffer>();
			for (ContactItem item : cs.contacts)
				items.add(item.serialize());
			// saveList returns false on failure, so the flag stays set and the next onStop writes
			// the whole list again.
			contacts_dirty = !saveList("contacts", items);
		}
		if (call_history_dirty) {
			ArrayList<ByteBuffer> items = new ArrayList<ByteBuffer>();
			// Rows are read from the All list in display order, newest first; each row is a
			// ContactItem whose obj holds the HistoryItem.
			for (int i = 0; i < hs.allHistoryListView.getCount(); i++)
				items.add(((HistoryItem) ((ContactItem) hs.allHistoryListView.getItemAtPosition(i)).obj).serialize());
			call_history_dirty = !saveList("history", items);
		}
	}

	private boolean saveList(String file, ArrayList<ByteBuffer> items) {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file; try-with-resources closes the
		// stream on every path.
		try (FileOutputStream out = openFileOutput(file, 0)) {
			// Only the bytes before each buffer's position are written, so serialize() must leave
			// its position at the end of the record.
			for (ByteBuffer bb : items)
				out.write(bb.array(), 0, bb.position());
			return true;
		} catch (IOException e) {
			Log.e("HELLO", "Can't save " + file, e);
			return false;
		}
	}

	/**
	 * A list never saved reads as empty.
	 */
	private ByteBuffer loadList(String file) {
		File f = getFileStreamPath(file);
		// File.length() is 0 for a missing file; the FileInputStream then throws
		// FileNotFoundException, and the catch turns that into an empty buffer. A file that
		// shrinks before it is read makes readFully throw EOFException, with the same result.
		byte[] bytes = new byte[(int) f.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readFully(bytes);
		} catch (IOException e) {
			bytes = new byte[0];
		}
		return ByteBuffer.wrap(bytes);
	}

	private void loadLists() {
		ByteBuffer bb = loadList("contacts");
		// Each deserialize call reads one record and moves the buffer's position past it; the loop
		// stops when the position reaches the end.
		while (bb.hasRemaining())
			cs.contacts.add(ContactItem.deserialize(bb));
		((ArrayAdapter<?>) cs.liContacts.getAdapter()).notifyDataSetChanged();
		// Oldest first, so the newest record ends on top.
		ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
		bb = loadList("history");
		// Inserting at index 0 reverses the file order: a file holding records C, B, A, newest
		// first as onStop writes them, becomes A, B, C, and committing in that order leaves C on
		// top.
		while (bb.hasRemaining())
			history.add(0, HistoryItem.deserialize(bb));
		for (HistoryItem item : history)
			hs.commit_item(item);
		// Cleared last, so the lists just read count as saved, whatever the adds and commits above
		// did to the flags.
		contacts_dirty = false;
		call_history_dirty = false;
	}

	@Override
	public void onDestroy() {
		// Cancels the per-second timer and the wakeup alarm and drops both receivers registered in
		// onCreate, before the base class finishes destroying the activity.
		secondTimer.cancel();
		stopWakeupAlarm();
		unregisterReceiver(alarmReceiver);
		unregisterReceiver(netReceiver);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean _hasFocus) {
		hasFocus = _hasFocus;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	/**
	 * The request code is ModalDialog's type: 0 codec, 1 silence suppression, 2 echo canceller,
	 * 3 audio test.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// An item's index in this array is both its ModalDialog type and its request code; for
		// example, the silence suppression item starts ModalDialog with type 1 and request code 1,
		// passing the current settings as extras.
		int[] items = {R.id.audio_codec, R.id.silence_suppression, R.id.AEC, R.id.AEC_test};
		for (int type = 0; type < items.length; type++) {
			if (item.getItemId() == items[type]) {
				startActivityForResult(new Intent(this, ModalDialog.class).putExtra("type", type)
						.putExtra("codec", mySettings.codec).putExtra("supp", mySettings.silence_supp)
						.putExtra("aec", mySettings.aec), type);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The result code is the index chosen in ModalDialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For requests 1 and 2, only result 1 turns the option on and any other result turns it
		// off; request 3 sends "Audio Test" only on result 1 and changes no setting.
		if (requestCode == 0)
			mySettings.codec = MySettings.codec_index_to_name(resultCode);
		else if (requestCode == 1)
			mySettings.silence_supp = resultCode == 1;
		else if (requestCode == 2)
			mySettings.aec = resultCode == 1;
		else if (resultCode == 1)
			sendCommand("Audio Test");
		// sendSetting has commands only for types 0 to 2, so the audio test request is not passed
		// to it.
		if (requestCode < 3)
			sendSetting(requestCode);
		// Settings are saved after every result, the audio test included.
		mySettings.save();
	}

	public void setCurrentScreen(AppScreen screen) {
		for (int i = 0; i < screens.length; i++)
			screens[i].setVisibility(i == screen.ordinal() ? View.VISIBLE : View.GONE);
		// The reset runs only when History is entered from another screen, so tapping its tab
		// again keeps the list being shown; HistoryTest checks that leaving from the Missed list
		// reopens on All.
		if (screen == AppScreen.History && currentScreen != AppScreen.History) {
			// History opens on the list of all calls.
			hs.resetScreen();
			// Entering History also clears the count of new missed calls that CallTest reads from
			// the Phone screen's info box.
			ps.clearNewMissedCalls();
		}
		currentScreen = screen;
	}

	public AppScreen getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Buttons are positive, negative and neutral in that order; a null or empty label leaves the
	 * button out.
	 */
	public AlertDialog showAlertMsg(String title, String msg,
			String b1, DialogInterface.OnClickListener l1,
			String b2, DialogInterface.OnClickListener l2,
			String b3, DialogInterface.OnClickListener l3) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(msg);
		if (b1 != null && b1.length() > 0)
			builder.setPositiveButton(b1, l1);
		if (b2 != null && b2.length() > 0)
			builder.setNegativeButton(b2, l2);
		if (b3 != null && b3.length() > 0)
			builder.setNeutralButton(b3, l3);
		// show() displays the dialog and returns it, so callers keep a handle to it.
		return builder.show();
	}

	public void showNetworkDownDialog() {
		showAlertMsg("Network Error", "No network connection.\nPlease try again later.", "OK", null, null, null, null, null);
	}

	public String getSoftwareVersion() {
		try {
			// Any failure of the package lookup yields an empty string rather than an exception.
			return "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public void hideKeyboard(IBinder token) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
	}

	public void setSpeakerPhone(boolean on) {
		am.setSpeakerphoneOn(on);
	}

	public void setMute(boolean on) {
		am.setMicrophoneMute(on);
	}

	public void setAudioMode(int mode) {
		am.setMode(mode);
	}

	public void mySetVolumeControlStream(int stream) {
		setVolumeControlStream(stream);
	}

	public void acquireCallWakeLock() {
		callWakeLock.acquire();
	}

	public void releaseCallWakeLock() {
		callWakeLock.release();
	}

	public void startWakeupAlarm() {
		// The first broadcast comes one period from now and then repeats every period, waking the
		// device; with the default 60000 the first comes 60 s later. A second call with the same
		// PendingIntent replaces the earlier alarm, so a new period takes effect.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wakeupPeriod,
				wakeupPeriod, wakeupIntent);
	}

	public void stopWakeupAlarm() {
		alarm.cancel(wakeupIntent);
	}

	public void doLogin(String user, String pwd) {
		// wantLogin is set before any command, so the NODE_STATE message that follows is taken as
		// the answer to this login.
		lis.wantLogin = true;
		myUserid = user;
		// All three settings go out before the login command, so the phone side has the codec,
		// silence suppression and echo canceller choices before it logs in.
		for (int type = 0; type < 3; type++)
			sendSetting(type);
		sendCommand("Process Login " + user + " " + pwd);
	}

	/**
	 * Hands one setting to the phone side, by ModalDialog type: 0 codec, 1 silence suppression,
	 * 2 echo canceller.
	 */
	private void sendSetting(int type) {
		// All three strings are built on each call and one is picked; a type outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		String[] commands = {"Set Codec " + mySettings.codec, "Set SilenceSupp " + (mySettings.silence_supp ? 1 : 0),
				"Set AEC " + (mySettings.aec ? 1 : 0)};
		sendCommand(commands[type]);
	}

	public void makeCall(String number, String name) {
		sendCommand("Call " + number);
	}

	public void endCall() {
		sendCommand("End");
	}

	/**
	 * Called from any thread; the message is handled on the main thread.
	 */
	public void sendMainThreadMsg(final String name, final String[] strings) {
		// The message runs later, in posting order, on the main looper; tests must idle that
		// looper before its effects show.
		handler.post(new Runnable() {
			public void run() {
				onMainThreadMsg(name, strings);
			}
		});
	}

	private void onMainThreadMsg(String name, String[] strings) {
		// Names are matched exactly, and a name not listed here is ignored. CEV_ENDED sets
		// CallState.Invalid, which CallTest sees as the last state before Idle.
		if (name.equals("CEV_IDLE"))
			ps.setCallState(CallState.Idle, strings);
		else if (name.equals("CEV_PEERRING"))
			ps.setCallState(CallState.PeerRinging, strings);
		else if (name.equals("CEV_PEERANS"))
			ps.setCallState(CallState.Connected, strings);
		else if (name.equals("CEV_RING"))
			ps.setCallState(CallState.Ringing, strings);
		else if (name.equals("CEV_ENDED"))
			ps.setCallState(CallState.Invalid, strings);
		else if (name.equals("NODE_STATE")) {
			// strings[0] is a NodeState ordinal as text; a value outside the enum throws.
			NodeState state = NodeState.values()[Integer.parseInt(strings[0])];
			service_down = state != NodeState.ServiceUp;
			// A state counts as a login answer only while a login is wanted and the screen is
			// still signed out, so node changes after sign-in do not call onLoginSuccess or
			// onLoginFailed again; states other than ServiceUp and ServiceDown decide nothing
			// here.
			if (lis.wantLogin && lis.getState() == LoginState.SignedOut) {
				if (state == NodeState.ServiceUp) {
					HistoryItem.setObitalkPrefix(obitalkPrefix);
					lis.onLoginSuccess();
				} else if (state == NodeState.ServiceDown)
					lis.onLoginFailed();
			}
			if (state == NodeState.Conflict)
				showAlertMsg("Service Conflict", "This account is in use on another device", "OK", null, null, null, null, null);
			ps.draw_call_state();
		}
		else if (name.equals("START_AUDIO"))
			myAudio.start();
		else if (name.equals("STOP_AUDIO") || name.equals("IDLE_AUDIO"))
			myAudio.stop();
		else if (name.equals("ACQ_WAKE_LOCK"))
			nativeWakeLock.acquire();
		else if (name.equals("REL_WAKE_LOCK"))
			nativeWakeLock.release();
		else if (name.equals("SET_WAKEUP_TIMER")) {
			wakeupPeriod = Long.parseLong(strings[0]);
			// A new period applies at once only when signed in; otherwise the next
			// startWakeupAlarm call uses it.
			if (lis.getState() == LoginState.SignedIn)
				startWakeupAlarm();
		}
		else if (name.equals("AUDIO_DELAY")) {
			// The echo canceller delay reported by the phone side is kept in the saved settings.
			mySettings.aec_delay = Integer.parseInt(strings[0]);
			mySettings.save();
		}
		else if (name.equals("calltimer"))
			ps.drawCallTimer();
		else if (name.equals("addContact"))
			cs.addContact(new ContactItem(strings[0], strings[1]));
		else if (name.equals("CONNECT_RECEIVER")) {
			NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which counts as down.
			networkUp = ni != null && ni.isConnected();
			// Logs in on its own only when a login is wanted, the screen is signed out, and both
			// the saved user id and the saved password are non-empty; the end of onCreate also
			// goes through this path.
			if (networkUp && lis.wantLogin && lis.getState() == LoginState.SignedOut
					&& mySettings.userid.length() > 0 && mySettings.password.length() > 0)
				lis.doLogin();
			ps.draw_call_state();
		}
	}
}
