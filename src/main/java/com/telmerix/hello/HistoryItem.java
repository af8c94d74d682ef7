/*
 * Records one call for the history list: the name and number, the direction, whether it connected,
 * when it began and how long it lasted. serialize and deserialize write and read the same fixed
 * field order in a ByteBuffer, so the two must change together.
 */
package com.telmerix.hello;

import android.text.format.Time;

import java.nio.ByteBuffer;

public class HistoryItem {
	public String name;
	public String number;
	public HistoryType type;
	boolean has_connected;
	boolean peer_hangup;
	int error_code;
	Time time;
	long start;
	long duration;
	
	public HistoryItem(String aName, String aNumber, HistoryType aType) {
		name = aName;
		// Only outgoing numbers are kept as dialed; other numbers get the static prefix, which
		// setObitalkPrefix must set before any item is built.
		if (aType != HistoryType.Outgoing) {
			number = obitalkPrefix + aNumber;
		}
		else {
			number = aNumber;
		}
		type = aType;
		has_connected = false;
		peer_hangup = false;
		
		time = new Time();
		time.setToNow();
		start = System.currentTimeMillis();
		duration = 0;
	}

	/**
	 * start is wall-clock milliseconds, so the duration is measured from the last update_start or
	 * from construction.
	 */
	public void update_duration() {
		duration = System.currentTimeMillis() - start;
	}

	public void update_start() {
		start = System.currentTimeMillis();
	}

	public String getTimeString() {
		// Time.month counts from 0, hence the +1.
		return String.format("%d/%d %02d:%02d:%02d", time.month+1, time.monthDay, time.hour, time.minute, time.second);
	}
	
	/**
	 * Example: 3725000 ms gives 3725 s, 62 min and 1 h; then 5 s and 2 min remain, giving
	 * "01:02:05".
	 */
	public String getDurString() {
		long sec = duration/1000;
		long min = sec/60;
		long hour = min/60;
		sec -= min*60;
		min -= hour*60;
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}
	
	public ByteBuffer serialize() {
		ByteBuffer bb = ByteBuffer.allocate(512);
		// Layout: type, connected flag, name length and bytes, number length and bytes, year as a
		// short, five date bytes, then duration as a long. Each length takes one byte.
		// peer_hangup, error_code and start are not stored.
		bb.put((byte) type.ordinal());
		bb.put((byte) (has_connected ? 1 : 0));
		byte[] bytes = name.getBytes();
		bb.put((byte) bytes.length);
		bb.put( bytes);
		bytes = number.getBytes();
		bb.put((byte) bytes.length);
		bb.put( bytes);
		bb.putShort((short) time.year);
		bb.put((byte) time.month);
		bb.put((byte) time.monthDay);
		bb.put((byte) time.hour);
		bb.put((byte) time.minute);
		bb.put((byte) time.second);
		bb.putLong(duration);
		return bb;
	}

	public static HistoryItem deserialize(ByteBuffer bb) {
		HistoryItem hi = new HistoryItem("", "", HistoryType.All);
		hi.type = HistoryType.values()[bb.get()];
		hi.has_connected = bb.get() != 0;
		byte[] bytes;
		// Masking with 0xff reads the length byte as 0 to 255 rather than as a signed value.
		int length = bb.get() & 0xff;
		bytes = new byte[length];
		bb.get(bytes, 0, length);
		hi.name = new String(bytes, 0, length);
		length = bb.get() & 0xff;
		bytes = new byte[length];
		bb.get(bytes, 0, length);
		hi.number = new String(bytes, 0, length);
		hi.time.year = bb.getShort();
		hi.time.month = bb.get();
		hi.time.monthDay = bb.get();
		hi.time.hour = bb.get();
		hi.time.minute = bb.get();
		hi.time.second = bb.get();
		hi.duration = bb.getLong();
		return hi;
	}

	public static void setObitalkPrefix(String prefix) {
		obitalkPrefix = prefix;
	}
	
	static String obitalkPrefix;
}
