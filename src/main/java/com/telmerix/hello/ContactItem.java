/*
 * Holds one row of a contact list: name, number, optional date and icon, an extra object and a
 * highlight flag. Name and number can be packed into a 512-byte buffer as length-prefixed byte
 * strings and read back. Static helpers scan a ListView of these items for the highlighted row or
 * for the nearest name match.
 */
package com.telmerix.hello;

import android.widget.ListView;

import java.nio.ByteBuffer;

public class ContactItem {
	public String name;
	public String number;
	public String date;
	public int icon;
	public boolean selected = false;
	/**
	 * Extra reference set only through the five-argument constructor; serialize does not write it.
	 */
	Object obj;

	public ContactItem(String aName, String aNumber) {
		name = aName;
		number = aNumber;
	}
	
	public ContactItem(String aName, String aNumber, String aDate, int aIcon, Object aObj) {
		name = aName;
		number = aNumber;
		date = aDate;
		icon = aIcon;
		obj = aObj;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getDate() {
		return date;
	}
	
	/**
	 * Each string is written as one length byte followed by its bytes in the platform default
	 * charset; the returned buffer's position is just past the number, so it must be flipped
	 * before deserialize reads it.
	 */
	public ByteBuffer serialize() {
		ByteBuffer bb = ByteBuffer.allocate(512);
		
		byte[] x = name.getBytes();
		bb.put((byte)x.length);
		bb.put(x);

		x = number.getBytes();
		bb.put((byte)x.length);
		bb.put(x);
		
		return bb;
	}
	
	static public ContactItem deserialize(ByteBuffer bb) {
		ContactItem item = new ContactItem("","");
		
		// Masking with 0xff reads the length byte as unsigned, so a stored byte of -56 gives a
		// length of 200.
		int xlen = bb.get() & 0xff;
		byte[] x = new byte[xlen];
		bb.get(x, 0, xlen);
		item.name = new String(x, 0, xlen);

		xlen = bb.get() & 0xff;
		x = new byte[xlen];
		bb.get(x, 0, xlen);
		item.number = new String(x, 0, xlen);

		return item;
	}
	
    public static int findSelectedPosition(ListView v) {
    	for (int pos = 0; pos < v.getCount(); pos++) {
            ContactItem item = (ContactItem) v.getItemAtPosition(pos);
            if (item.selected)
            	return pos;
    	}
    	// Returned when the list is empty or no item has selected set.
    	return -1;
    }

    /**
     * Assumes rows are sorted by name ignoring case and returns the first row whose name sorts at
     * or after aName; for Ann, Bob, Carl and "b" it returns 1.
     */
    public static int findNearestItemPositionByName(ListView v, String aName) {
    	int pos;
    	for (pos = 0; pos < v.getCount(); pos++) {
            ContactItem item = (ContactItem) v.getItemAtPosition(pos);
            int rc = item.name.compareToIgnoreCase(aName);
            if (rc >= 0)
            	return pos;
    	}
    	// When every name sorts before aName the loop ends at getCount(), so this yields the last
    	// index; on an empty list it yields -1.
    	pos--;
    	return pos;
    }
}
