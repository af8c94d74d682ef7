/*
 * Runs the phone screen of an Android calling app. It wires the dial pad and the call, mute,
 * speaker, delete and end buttons to handlers, and it holds the call state and peer details.
 * setCallState is the central transition: it records the previous state, resets the call timer,
 * updates the call history item, takes or releases the wake and Wi-Fi locks, sets audio routing,
 * and then calls draw_call_state to refresh the labels, page flippers and ring dialog. A
 * background thread plays short DTMF tones whenever a key press interrupts it. timerTick advances
 * an h:m:s counter during a call, and drawCallTimer formats it.
 */
package com.telmerix.hello;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class PhoneScreen {
	
	/**
	 * Elapsed call time. It is zeroed on every state change except a change to Invalid.
	 */
	private CallTimer call_timer = new CallTimer();
	public CallType call_type;
	public CallState call_state = CallState.Idle;
	public CallState last_call_state = CallState.Idle;
	private AlertDialog dlgRing = null;
	/**
	 * Indexed by call_state.ordinal(), so the entries must follow the declaration order of
	 * CallState. A state whose ordinal is past 5 would overrun these six labels.
	 */
	public static String [] CallStateLabel = {"Ready", "Calling","Peer Ringing","Ringing","Connected","Ended"};
	public String dial_string;
	public String peer_name;
	public String peer_number;
	public Boolean is_muted = false;
	public Boolean is_speaker = false;
	/**
	 * History record for the current call. It is created when the state leaves Idle and is
	 * committed and cleared when the state returns to Idle.
	 */
	private HistoryItem chis_item = null;
	public int nNewMissedCalls = 0;
	/**
	 * The sticky flags record that the user toggled a control during this call. While a flag is
	 * set, the automatic changes at call start and connect leave that control alone. All three are
	 * cleared when the call ends.
	 */
	private boolean stickyDialPad = false;
	private boolean stickyMute = false;
	private boolean stickySpeaker = false;
	private hello app;
	private View view;
	private ImageView statusIcon;
	private ViewFlipper flipper;
	private ViewFlipper dpvFlipper;
	private TextView tvCid;
	private TextView tvInfo;
	private TextView tvCallTimer;
	private TextView tvCallState;
	private ToneGenerator tg;
	private Button buCall;
	private Button buMute;
	private Button buSpeaker;
	private Button buDelete;
	private Button buClearDial;
	private Button buShowDialPad;
	private Button buEnd;
	private Button [] buDigit;
	private int toneType;
	private Thread playToneThread;
	/**
	 * Written on the UI thread and read on the tone thread, hence volatile.
	 */
	private volatile boolean playTone = false;
	
	public PhoneScreen(hello aApp,View aView)
	{
		view = aView;
		app = aApp;
		// DTMF feedback plays on the ring stream at full generator volume (100).
		tg = new ToneGenerator(AudioManager.STREAM_RING, 100);
		// The thread sleeps until interrupted, then loops while playTone is set. Clearing the flag
		// before each tone means a key pressed during the 80 ms tone sets it again and queues one
		// more tone. An interrupt during the 80 ms sleep cuts that tone short.
		playToneThread = new Thread() {
		    public void run() {
		        for (;;) {
		            try { 
		                // If this very long sleep ever ends without an interrupt, playTone is
		                // still false, so the loop simply sleeps again.
		                sleep(Integer.MAX_VALUE); 
		            } catch (InterruptedException e) {}
		            while (playTone) {
		            	playTone = false;
		                tg.startTone(toneType);
		                try {
		                    sleep(80);	// Sleep 80 ms.
		                } catch (InterruptedException e) {}
		                tg.stopTone();
		            }
		        }
		    }
		}; 
		playToneThread.start();

		statusIcon = (ImageView)app.findViewById(R.id.phoneStatusIcon);
		statusIcon.setImageDrawable(app.getResources().getDrawable(R.drawable.spinner_orange));
		dpvFlipper = (ViewFlipper)app.findViewById(R.id.dialPadFlipper);
		// Parallel to digit_button_resid: indexes 0 to 9 are the digits, 10 is star and 11 is
		// pound.
		buDigit = new Button[12];
		int [] digit_button_resid = {R.id.digit0Button, R.id.digit1Button, R.id.digit2Button, R.id.digit3Button,
				   R.id.digit4Button, R.id.digit5Button, R.id.digit6Button, R.id.digit7Button,
				   R.id.digit8Button, R.id.digit9Button,R.id.starButton,R.id.poundButton};
		for (int i = 0; i < 12; i++)
		{
			buDigit[i] = (Button)(aApp.findViewById(digit_button_resid[i]));
			// Reacting on ACTION_DOWN makes the tone start when the key is pressed. Returning
			// false lets the button's normal pressed and click handling still run.
			buDigit[i].setOnTouchListener(new View.OnTouchListener() { 
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if ( event.getAction() == MotionEvent.ACTION_DOWN)
						digitButtonOnClick(v);
					return false;
				} 
			});
		}
		flipper = (ViewFlipper)aApp.findViewById(R.id.phoneViewFlipper);
		buCall = (Button)(aApp.findViewById(R.id.callButton));
		buCall.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
		         // With a non-empty dial string, an outbound call starts only when signed in;
		         // otherwise the press does nothing. With an empty dial string the press opens the
		         // history screen instead.
		         if (dial_string.length() > 0)
		         {
		        	// Check login state and proceed with call
		        	 if ( app.lis.getState() == LoginState.SignedIn)
		        	 {
		        		 call_type = CallType.Outbound;
		        		 peer_number = dial_string;
		        		 peer_name = "";
				         app.makeCall(peer_number,peer_name);
				         setCallState(CallState.Trying,null);
		        	 }
		         }
		         else
		         {
		        	 // Switch to history
		        	 app.setCurrentScreen(AppScreen.History);
		         }
		     } 
		} ); 
		buShowDialPad = (Button)(aApp.findViewById(R.id.showDialPadButton));
		buShowDialPad.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Child 0 of dpvFlipper is the visible pad. Each press toggles it and records the
				// user's choice in stickyDialPad.
				if ( dpvFlipper.getDisplayedChild() == 0) 
				{
					hideDialPad();
					stickyDialPad = false;
				}
				else
				{
					showDialPad();
					stickyDialPad= true;
				}
				
		     } 
		} );	 

		buClearDial = (Button)(aApp.findViewById(R.id.clearDialButton));
		buClearDial.setVisibility(View.INVISIBLE);
		buClearDial.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Clear and delete act only while Idle. During a call, dial_string holds the DTMF
				// digits already sent.
				if (call_state == CallState.Idle)
				{
					dial_string = "";
					tvCid.setText("");
					v.setVisibility(View.INVISIBLE);
				}
		     } 
		} );	 
		buDelete = (Button)(aApp.findViewById(R.id.deleteButton));
		buDelete.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				if (call_state == CallState.Idle)
				{
					if ( dial_string.length() > 0)
					{
						// Drops the last character, for example "123" becomes "12". When the
						// string becomes empty, the clear button is hidden again.
						dial_string = dial_string.substring(0, dial_string.length() - 1);
						if (dial_string.length() > 0)
							tvCid.setText(dial_string);
						else
						{
							tvCid.setText("");
							buClearDial.setVisibility(View.INVISIBLE);
						}
					}
				}
		     } 
		} );
		buSpeaker = (Button) aApp.findViewById(R.id.speakerButton);
		buSpeaker.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Toggles the speaker and marks the choice sticky, so call-state changes won't
				// override it.
				setSpeaker(!is_speaker); 
				stickySpeaker = is_speaker;
		     } 
		} ); 
		buMute = (Button) aApp.findViewById(R.id.muteButton); 
		buMute.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				setMute(!is_muted); 
				stickyMute = is_muted;
		     } 
		} ); 
		buEnd = (Button)(aApp.findViewById(R.id.endButton));
		buEnd.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				// Tells the app to end the call, then moves to Idle, which triggers the
				// end-of-call cleanup in setCallState.
				app.endCall();
				setCallState(CallState.Idle,null);
		     } 
		} ); 
		tvInfo = (TextView)aApp.findViewById(R.id.infoBox);
		tvCallTimer = (TextView)aApp.findViewById(R.id.calltimerBox);
		tvCallState = (TextView)aApp.findViewById(R.id.callstateBox);
		tvCid = (TextView)aApp.findViewById(R.id.cidBox);
		dial_string = "";
		peer_name = "";
		peer_number = "";
        // call_state already starts as Idle, so this call changes nothing and returns 0. The next
        // line therefore draws the screen explicitly.
        setCallState(CallState.Idle,null);
		draw_call_state();
	}
	
	/**
	 * Maps the pressed button's label to a DTMF tone. Any label other than 0 to 9 and "*" gets the
	 * pound tone. Presses are ignored unless signed in.
	 */
	private void digitButtonOnClick(View v)
	{
		if ( app.lis.getState() == LoginState.SignedIn)
		{
	        String d = ((Button)v).getText().toString();
		    if (d.compareTo("0") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_0;
		    else
		    if (d.compareTo("1") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_1;
		    else
		    if (d.compareTo("2") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_2;
		    else
		    if (d.compareTo("3") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_3;
		    else
		    if (d.compareTo("4") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_4;
		    else
		    if (d.compareTo("5") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_5;
		    else
		    if (d.compareTo("6") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_6;
		    else
		    if (d.compareTo("7") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_7;
		    else
		    if (d.compareTo("8") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_8;
		    else
		    if (d.compareTo("9") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_9;
		    else
		    if (d.compareTo("*") == 0)
		    	toneType = ToneGenerator.TONE_DTMF_S;
		    else
		    	toneType = ToneGenerator.TONE_DTMF_P;
		    // The flag is set before the interrupt, so the tone thread sees it as soon as it
		    // wakes.
		    playTone = true;
		    playToneThread.interrupt();

			// The digit is appended in every state. While Idle it is shown as the number to dial.
			// While Connected it is sent as "Digit d" and redrawn under the caller ID. In other
			// states it is only kept, and it is cleared when the call connects.
			dial_string += d;
			if (call_state == CallState.Idle)
			{
				tvCid.setText(dial_string);
				buClearDial.setVisibility(View.VISIBLE);
				app.setSpeakerPhone(true);
				app.setMute(true);
			}
			else if (call_state == CallState.Connected)
			{
				app.sendCommand("Digit "+d);
				draw_call_state();
			}
		}
	}

	/**
	 * Keeps is_speaker, the button icon and the app's audio route in step. The mute and speaker
	 * handlers flip their flag through setMute and setSpeaker.
	 */
	public void setSpeaker(boolean on)
	{
		is_speaker = on;
		buSpeaker.setBackgroundDrawable(app.getResources().getDrawable(on ? R.drawable.handset2 : R.drawable.speaker_button));
		app.setSpeakerPhone(on);
	}
	public void setMute(boolean on)
	{
		is_muted = on;
		buMute.setBackgroundDrawable(app.getResources().getDrawable(on ? R.drawable.unmute_button : R.drawable.mute_button));
		app.setMute(on);
	}
	
	/**
	 * Chooses the status text by priority: network down, then signed out, then service down, and
	 * only then the call state. The missed-call line at the end is refreshed in every case.
	 */
	public void draw_call_state()
    {
		if (!app.networkUp)
		{
			tvCallState.setText("Network Error");
			statusIcon.setVisibility(View.INVISIBLE);
			statusIcon.setAnimation(null);
		}
		else if (app.lis.getState()== LoginState.SignedOut)
		{
			tvCallState.setText("Signed Out");
			statusIcon.setVisibility(View.INVISIBLE);
			statusIcon.setAnimation(null);
			Log.d("HELLO","Signed out state");
		}
		else if (app.service_down)
		{
			tvCallState.setText("Acquiring Service");
			statusIcon.setVisibility(View.VISIBLE);
			statusIcon.startAnimation(app.anRotate);
			Log.d("HELLO","Down state");
		}
		else
		{
			statusIcon.setVisibility(View.INVISIBLE);
			statusIcon.setAnimation(null);
			tvCallState.setText(CallStateLabel[call_state.ordinal()]);
			if (call_state != CallState.Idle)
			{
				String cid;
				
				// Inbound text starts with a newline, so it sits one line lower than outbound
				// text.
				if (call_type == CallType.Outbound)
					cid = "To: ";
				else
					cid = "\nFrom: ";
				// For example, an outbound call with peer_name "X" and peer_number "555" shows
				// "To: X\n555". With no name it shows "To: 555".
				if (peer_name.length() > 0)
					cid += peer_name + "\n" + peer_number;
				else if (peer_number.length() > 0)
					cid += peer_number;
				else
					cid += "Unknown Caller";
				
				// Each redraw while Ringing keeps the ring on and shows a dialog. Every handler
				// checks that the state is still Ringing. After Answer or Reject changes the
				// state, the dismiss that follows a button press therefore sends nothing more.
				if (call_state == CallState.Ringing)
				{
					String m;
					if ((peer_name.length() > 0)&&(peer_number.length() > 0))
						m = peer_name + "\n" + peer_number;
					else if (peer_name.length() > 0)
						m = peer_name;
					else if (peer_number.length() > 0)
						m= peer_number;
					else
						m= "Unknown Caller";

					app.myAudio.setRing(true);
					// Kept so the Idle branch can close the dialog if the call ends while it is
					// still showing.
					dlgRing = app.showAlertMsg("Incoming Call From", m, "Answer", new DialogInterface.OnClickListener()
					  {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (call_state == CallState.Ringing)
								{
									app.sendCommand("Answer");
									setCallState(CallState.Connected,null);
								}
							}
					    },
					    "Reject", 
						new DialogInterface.OnClickListener()
					    {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (call_state == CallState.Ringing)
								{
									app.sendCommand("Reject");
									setCallState(CallState.Idle,null);
								}
							}
					    },
						null,null);
					dlgRing.setOnDismissListener(new DialogInterface.OnDismissListener()
					{

						@Override
						public void onDismiss(DialogInterface dialog) {
							if (call_state == CallState.Ringing)
							{
								app.sendCommand("Reject");
								setCallState(CallState.Idle,null);
							}
						}
						
					});
				}
				else
				{
					app.myAudio.setRing(false);
					if (call_state == CallState.Connected)
					{
						// While connected, the DTMF digits sent so far are shown under the peer.
						if (dial_string.length() > 0)
							cid += "\n" + dial_string;
					}
					// Page 1 of flipper is the in-call page and page 0 is the idle page. The slide
					// runs only when the page actually changes.
					if (flipper.getDisplayedChild() != 1)
					{
						flipper.setInAnimation(app.anLeftIn);
						flipper.setOutAnimation(app.anLeftOut);
						flipper.setDisplayedChild(1);
					}
				}
				tvCid.setText(cid);
				drawCallTimer();
			    buClearDial.setVisibility(View.INVISIBLE);	
			}
			else	// Call state is idle
			{
				app.myAudio.setRing(false);
				// Closing the dialog here fires onDismiss. The state is already Idle by then, so
				// no Reject is sent.
				if (dlgRing != null)
				{
					dlgRing.dismiss();
					dlgRing = null;
				}
				tvCid.setText("");
				if (flipper.getDisplayedChild() != 0)
				{
					flipper.setInAnimation(app.anRightIn);
					flipper.setOutAnimation(app.anRightOut);
					flipper.setDisplayedChild(0);
				}
				tvCallTimer.setText("");
				
			}
		}
		// Singular for exactly one missed call, plural for more, and empty for zero.
		if (nNewMissedCalls == 1)
			tvInfo.setText(nNewMissedCalls +" New Missed Call");
		else if (nNewMissedCalls > 1)
			tvInfo.setText(nNewMissedCalls +" New Missed Calls");
		else
			tvInfo.setText("");
    }

	/**
	 * Child 1 hides the dial pad and child 0 shows it. The arrow icon is updated even if the page
	 * was already in place.
	 */
	private void hideDialPad()
	{
		if (dpvFlipper.getDisplayedChild() != 1)
		{
			dpvFlipper.setInAnimation(app.anBottomIn);
			dpvFlipper.setOutAnimation(app.anBottomOut);
			dpvFlipper.setDisplayedChild(1);
		}
		buShowDialPad.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.up_arrow_icon));
	}
	private void showDialPad()
	{
		if (dpvFlipper.getDisplayedChild() != 0)
		{
			dpvFlipper.setInAnimation(app.anTopIn);
			dpvFlipper.setOutAnimation(app.anTopOut);
			dpvFlipper.setDisplayedChild(0);
		}
		buShowDialPad.setBackgroundDrawable(app.getResources().getDrawable(R.drawable.down_arrow_icon));
	}
	
	/**
	 * Returns 1 when the state changed. Returns 0 and does nothing at all when asked for the
	 * current state.
	 */
	public int setCallState(CallState state,String [] par)
	{
		int status=0;
		if (call_state != state)
		{
			status = 1;
			last_call_state = call_state;
			call_state = state;
			// A move to Invalid keeps the elapsed time, and timerTick does not advance it while
			// Invalid.
			if (call_state != CallState.Invalid)
			{
				call_timer.s = call_timer.m = call_timer.h = 0;
			}
			// A non-null par must hold at least two entries: par[0] is the peer name and par[1] is
			// the number. A null entry leaves that field empty.
			if (call_state == CallState.Ringing)
			{
				peer_name = peer_number = "";
				if (par != null)
				{
					Log.d("HELLO","Peer cid = " + par[0] + " " + par[1]);
					if (par[0] != null)
						peer_name = par[0];
					if (par[1] != null)
						peer_number = par[1];
				}
			}
			else if (call_state == CallState.Connected)
			{
				// Clears any digits typed before connect, so only DTMF digits sent during the call
				// accumulate and show.
				dial_string = "";
			}
			
			// On connect, a Missed item becomes Received and its start time is recorded. On Idle
			// or Invalid, the duration is recorded once, only if the call connected and no
			// duration is set yet.
			if (chis_item != null)
			{
				if ( call_state == CallState.Connected)
				{
					if (chis_item.type == HistoryType.Missed)
						chis_item.type = HistoryType.Received;
					chis_item.has_connected = true;
					chis_item.update_start();
				}
				else if ((call_state == CallState.Idle)||(call_state == CallState.Invalid))
				{
					if ((chis_item.has_connected)&&(chis_item.duration == 0))
					{
						chis_item.update_duration();
					}
				}
			}

			// Notification id 1 is posted only for a ring while the app lacks focus. Every other
			// state cancels it.
			if (call_state == CallState.Ringing)
			{
				if (!app.hasFocus)
				{
					String title = "OBiTALK Call From:";
					String caller;
					if (peer_name.length() > 0)
						caller = peer_name;
					else if (peer_number.length() > 0)
						caller = peer_number;
					else
						caller = "Unknown Caller";
					app.ringNotify.when = System.currentTimeMillis();
					app.ringNotify.tickerText = title + caller;
					app.ringNotify.setLatestEventInfo(app, title,caller,PendingIntent.getActivity(app, 0, app.getIntent(), 0));
					app.nm.notify(1, app.ringNotify);
				}
			}
			else
				app.nm.cancel(1);
			// Leaving Idle starts a call. Ringing means inbound and is logged as Missed until
			// connected; any other first state is logged as Outgoing.
			if (last_call_state == CallState.Idle)
			{
				// Start of call
				app.acquireCallWakeLock();
				app.wifiLock.acquire();
				HistoryType t;
				if (call_state == CallState.Ringing)
				{
					t = HistoryType.Missed;
					app.mySetVolumeControlStream(AudioManager.STREAM_RING);
					app.setAudioMode(AudioManager.MODE_NORMAL);
					app.setSpeakerPhone(true);
					app.setMute(true);
					call_type = CallType.Inbound;
				}
				else
				{
					t = HistoryType.Outgoing;
					if (!stickyDialPad)
						hideDialPad();
					if (!stickySpeaker)
						setSpeaker(false);
					if (!stickyMute)
						setMute(false);
					app.setAudioMode(AudioManager.MODE_NORMAL);
					app.mySetVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
					if(!app.myAudio.running())
						app.myAudio.start();
				}
				// Callers set peer_name and peer_number before the state change, and Ringing sets
				// them above. The item therefore captures the peer.
				chis_item = new HistoryItem(peer_name,peer_number,t);
			}
			else if (call_state == CallState.Idle)
			{
				// End of call
				app.wifiLock.release();
				// Reached only on return to Idle, so each lock taken on leaving Idle is released
				// once per call.
				app.releaseCallWakeLock();
				app.mySetVolumeControlStream(AudioManager.STREAM_RING);
				showDialPad();
				stickyDialPad = false;
				stickySpeaker = false;
				stickyMute = false;
				dial_string = "";
				app.setAudioMode(AudioManager.MODE_NORMAL);
				if (chis_item != null)
				{
					// A missed call counts as new only if the user is not already viewing the
					// history screen.
					if ((app.getCurrentScreen() != AppScreen.History)&&(chis_item.type == HistoryType.Missed))
						nNewMissedCalls++;
					app.hs.commit_item(chis_item);
					chis_item = null;
				}
			}
			else
			{
				// Transitions between two non-Idle states, such as Trying to Connected or Ringing
				// to Connected.
				if (call_state == CallState.Connected)
				{				
					if (!stickyDialPad)
						showDialPad();
					if (!stickySpeaker)
						setSpeaker(false);
					if (!stickyMute)
						setMute(false);
					app.setAudioMode(AudioManager.MODE_NORMAL);
					if(!app.myAudio.running())
						app.myAudio.start();
				}
				if (call_state == CallState.Ringing)
					app.mySetVolumeControlStream(AudioManager.STREAM_RING);
				else
					app.mySetVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			}
			draw_call_state();
		}
		return status;
	}
	
	public void clearNewMissedCalls()
	{
		nNewMissedCalls = 0;
		draw_call_state();
		if (call_state == CallState.Idle)
			tvCid.setText(dial_string);
	}
	
	/**
	 * Adds one second with carry, for example 0:59:59 becomes 1:00:00. It posts a "calltimer"
	 * message through the app instead of touching views, and still posts while Invalid although
	 * the count is frozen.
	 */
	public void timerTick()
	{
		if (call_state != CallState.Idle)
		{
			if (call_state != CallState.Invalid)
			{
				if (++call_timer.s >= 60)
				{
					call_timer.s -= 60;
					if (++call_timer.m >= 60)
					{
						call_timer.m -= 60;
						call_timer.h++;
					}
				}
			}
			app.sendMainThreadMsg("calltimer",null);
		}
	}
	
	/**
	 * For example, h=0, m=3, s=7 gives "03:07", and h=1 with the same minutes and seconds gives
	 * "01:03:07".
	 */
	public void drawCallTimer()
	{
		if (call_state == CallState.Idle)
			tvCallTimer.setText("");
		else
		{
			if (call_timer.h > 0)
				tvCallTimer.setText(String.format("%02d:%02d:%02d", call_timer.h,call_timer.m,call_timer.s));
			else
				tvCallTimer.setText(String.format("%02d:%02d", call_timer.m,call_timer.s));
		}
	}
	
	/**
	 * Dials only when signed in, the service is up and the number is non-empty. The state is set
	 * to Trying before the app is asked to place the call.
	 */
	public void makeCall(String number,String name)
	{
        if ((app.lis.getState() == LoginState.SignedIn)&&(!app.service_down))
        {
        	if (number != null)
        	{
        		if (number.length() > 0)
        		{
					call_type = CallType.Outbound;
		        	peer_name = name;
		        	peer_number = number;
					setCallState(CallState.Trying,null);
			        app.makeCall(number,name); 
        		}
        	}
        }
	}
	/**
	 * Plain counters that timerTick advances and setCallState resets.
	 */
	private class CallTimer
	{
		int h; int  m; int s;
		
	};
}
