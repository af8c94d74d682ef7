/*
 * Runs a background thread that receives UDP datagrams on the loopback port 7788 and forwards each
 * to the app's main thread as a named message. The first two bytes hold the type as two ASCII
 * decimal digits, which are matched against CallEvent ordinals. The bytes from offset 3 are split
 * by byte_to_strings into four strings that are sent with the message.
 */
package com.telmerix.hello;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class GuiMsg {
	hello app;
	public GuiMsg(hello theApp) {
		app = theApp;
		int PORT = 7788;
		// message from phone to gui
		Thread t = new Thread() {
			public void run() {
				DatagramSocket client_socket = null;
				try {
					// Binding to loopback takes datagrams only from this device; if the bind
					// fails, the thread logs and ends.
					client_socket = new DatagramSocket(PORT, InetAddress.getLoopbackAddress());
				}
				catch (IOException e) {
					Log.e( "HELLO", "Cannot open port " + PORT, e);
					return;
				}

				Log.d( "HELLO", "Running socket thread 5");
				while (true) {
					// A fresh buffer is made for each packet, so no bytes of an earlier datagram
					// remain in it.
					byte[] msg = new byte[256];
					// Create a packet
					DatagramPacket packet = new DatagramPacket(msg, msg.length);
					//Receiving packet
					try {
						client_socket.receive(packet);
						
						// Example: the bytes '0', '5', any third byte, 'a', 0, 'b' give type 5 and
						// the strings {"a", "b", null, null}. A type with no matching branch is
						// dropped.
						if (packet.getLength() > 0) {
							// get message type
							int msg_type = (msg[0]-'0') * 10 + (msg[1]-'0');
							String [] strings = new String [4];
							byte_to_strings(msg, 3, packet.getLength()-3, 4, strings);
							
							if (msg_type == CallEvent.IDLE.ordinal()) {
								app.sendMainThreadMsg( "CEV_IDLE", strings);
							}
							else if (msg_type == CallEvent.PEERRING.ordinal()) {
								app.sendMainThreadMsg( "CEV_PEERRING", strings);
							}
							else if (msg_type == CallEvent.PEERANS.ordinal()) {
								app.sendMainThreadMsg( "CEV_PEERANS", strings);
							}
							else if (msg_type == CallEvent.RING.ordinal()) { 
								app.sendMainThreadMsg( "CEV_RING", strings);
							}
							else if (msg_type == CallEvent.ENDED.ordinal()) {
								app.sendMainThreadMsg( "CEV_ENDED", strings);
							}
							else if (msg_type == CallEvent.NODESTATE.ordinal()) {
								app.sendMainThreadMsg( "NODE_STATE", strings);
							}
							else if (msg_type == CallEvent.START_AUDIO.ordinal()) {
								app.sendMainThreadMsg( "START_AUDIO", strings);
							}
							else if (msg_type == CallEvent.STOP_AUDIO.ordinal()) {
								app.sendMainThreadMsg( "STOP_AUDIO", strings);
							}
							else if (msg_type == CallEvent.ACQ_WAKE_LOCK.ordinal()) {
								app.sendMainThreadMsg( "ACQ_WAKE_LOCK", strings);
							}
							else if (msg_type == CallEvent.REL_WAKE_LOCK.ordinal()) {
								app.sendMainThreadMsg( "REL_WAKE_LOCK", strings);
							}
							else if (msg_type == CallEvent.SET_WAKEUP_TIMER.ordinal()) {
								app.sendMainThreadMsg( "SET_WAKEUP_TIMER", strings);
							}
							else if (msg_type == CallEvent.UPDATE_AUDIO_DELAY.ordinal()) {
								app.sendMainThreadMsg( "AUDIO_DELAY", strings);
							}
							else if (msg_type == CallEvent.IDLE_AUDIO.ordinal()) {
								app.sendMainThreadMsg( "IDLE_AUDIO", strings);
							}
						}
					} catch (IOException e) {
						// A receive error is printed, and the loop keeps waiting for the next
						// datagram.
						e.printStackTrace();
					}
				}
			}
		};
		Log.d( "HELLO", "Started internal msg socket");
		t.start();
	}
	
	/**
	 * Cuts a string at each NUL within data_len bytes from offset, so two NULs in a row give an
	 * empty string, and stops after nr_strings. Bytes after the last NUL become one more string if
	 * there are any, and every unfilled slot is set to null.
	 */
	private void byte_to_strings(byte[] msg, int offset, int data_len, int nr_strings, String[] strings) {
		int b = offset;
		int string_n = 0;
		while (data_len > 0) {
			if (msg[b] == 0) {
				if ((b-offset) >= 0) {
					strings[string_n] = new String(msg, offset, b-offset);
					string_n++;
					if (string_n == nr_strings) break;
					offset=b+1;
				}
			}
			b++;
			data_len--;
		}
		if (string_n < nr_strings) {
			int l = b-offset;
			if (l > 0) {
				strings[string_n] = new String(msg, offset, l);
				string_n++;
			}
			while (string_n < nr_strings) {
				strings[string_n] = null;
				string_n++;
			}
		}
	}
	
	/**
	 * Only logs the value.
	 */
	public void guiMsg(int msg) {
		Log.d( "HELLO", "guiMsg = " + msg);
	}
}
