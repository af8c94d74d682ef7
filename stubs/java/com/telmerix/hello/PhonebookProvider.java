/*
 * Serves rows from stubs/phonebook.txt. Unlike Android's Contacts provider, it ignores projection
 * and sort order, and its writes change nothing.
 */
package com.telmerix.hello;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's Contacts provider, which Robolectric lacks. It serves the Contacts rows
 * (_ID, DISPLAY_NAME, HAS_PHONE_NUMBER) and the Phone rows of a contact id (NUMBER, TYPE) from
 * stubs/phonebook.txt (name|type|number a line). Register it with
 * Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY).
 */
public class PhonebookProvider extends ContentProvider {
	private final List<String> names = new ArrayList<>();
	private final List<String[]> lines = new ArrayList<>();

	@Override
	public boolean onCreate() {
		try {
			for (String line : Files.readAllLines(Paths.get("stubs/phonebook.txt"))) {
				String[] f = line.split("\\|");
				if (line.startsWith("#") || f.length < 3)
					continue;
				lines.add(f);
				if (!names.contains(f[0]))
					names.add(f[0]);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (uri.equals(Contacts.CONTENT_URI)) {
			MatrixCursor c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
			for (int id = 1; id <= names.size(); id++)
				c.addRow(new Object[] {String.valueOf(id), names.get(id - 1), "1"});
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE});
		// Any other URI yields phone rows for the id in args[0], where Android's provider honours
		// the URI and selection instead.
		String name = names.get(Integer.parseInt(args[0]) - 1);
		for (String[] f : lines)
			if (f[0].equals(name))
				c.addRow(new Object[] {f[2], f[1]});
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
