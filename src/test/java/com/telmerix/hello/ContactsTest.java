/*
 * Exercises the Contacts screen through its add form, search box, row buttons and detail pages,
 * checking the contents of cs.contacts and which child of the contacts flipper is displayed.
 * names() flattens the list into name=number pairs in list order, so one string comparison checks
 * both order and content.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.ViewFlipper;

import org.junit.Test;

public class ContactsTest extends AppCase {
	String names() {
		StringBuilder b = new StringBuilder();
		for (ContactItem c : app.cs.contacts)
			b.append(c.name).append('=').append(c.number).append(' ');
		return b.toString().trim();
	}

	int subScreen() {
		return ((ViewFlipper) app.findViewById(R.id.contactsViewFlipper)).getDisplayedChild();
	}

	@Test
	public void addKeepsTheListSorted() {
		add("carol", "3");
		add("Alice", "1");
		add("bob", "2");
		assertEquals("Alice=1 bob=2 carol=3", names());
		assertEquals(ContactsSubScreen.Main.ordinal(), subScreen());
		add("", "");
		assertEquals(ContactsSubScreen.AddContact.ordinal(), subScreen());
		add("alice", "1");
		assertEquals("Alice=1 bob=2 carol=3", names());
	}

	@Test
	public void sameNameAsksAddDropOrReplace() {
		add("Alice", "1");
		add("Bob", "2");
		add("Alice", "9");
		assertEquals("\"Alice\" already exists!", dialogTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Alice=9 Alice=1 Bob=2", names());
		add("Alice", "8");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Alice=9 Alice=1 Bob=2", names());
		add("Alice", "7");
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Alice=7 Alice=1 Bob=2", names());
	}

	@Test
	public void searchHighlightsTheNearestName() {
		add("Alice", "1");
		add("Bob", "2");
		add("Dave", "4");
		type(R.id.contactSearchEdit, "c");
		assertTrue(app.cs.contacts.get(2).selected);
		type(R.id.contactSearchEdit, "b");
		assertTrue(app.cs.contacts.get(1).selected);
		assertFalse(app.cs.contacts.get(2).selected);
	}

	@Test
	public void moreOpensTheDetailToEditCallAndRemove() throws Exception {
		signIn();
		add("Bob", "200999");
		more(R.id.contactList, 0);
		assertEquals(ContactsSubScreen.ContactDetail.ordinal(), subScreen());
		assertEquals("Bob", text(R.id.contactDetailNameText));
		click(R.id.editContactButton);
		assertEquals("200999", text(R.id.editContactNumberEdit));
		type(R.id.editContactNumberEdit, "200333444");
		click(R.id.editContactSaveButton);
		assertEquals("200333444", text(R.id.contactDetailNumberText));
		assertEquals("Bob=200333444", names());
		click(R.id.contactDetailCallButton);
		waitFor(() -> app.ps.call_state == CallState.Connected);
		click(R.id.endButton);
		click(R.id.contactDetailRemoveButton);
		assertEquals("", names());
		assertEquals(ContactsSubScreen.Main.ordinal(), subScreen());
	}

	@Test
	public void editSavedUnchangedKeepsTheContact() {
		add("Bob", "2");
		more(R.id.contactList, 0);
		click(R.id.editContactButton);
		click(R.id.editContactSaveButton);
		assertEquals("Bob=2", names());
		assertEquals(ContactsSubScreen.ContactDetail.ordinal(), subScreen());
	}

	@Test
	public void tapOnARowCalls() throws Exception {
		signIn();
		add("Bob", "200333444");
		((ListView) app.findViewById(R.id.contactList)).performItemClick(null, 0, 0);
		assertEquals("Bob", app.ps.peer_name);
		waitFor(() -> app.ps.call_state == CallState.Connected);
		click(R.id.endButton);
	}

	@Test
	public void removeAll() {
		add("Alice", "1");
		add("Bob", "2");
		click(R.id.removeAllButton);
		assertEquals(0, app.cs.contacts.size());
		// Clearing the list marks it dirty, so onStop rewrites the contacts file.
		assertTrue(app.contacts_dirty);
	}
}
