/*
 * Imports PhonebookProvider's rows through the contacts tab: startImport opens the import dialog,
 * next waits for each prefilled add form, and the tests check the order, labels and numbers of the
 * entries and what happens when a name already exists.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.provider.ContactsContract;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImportTest extends AppCase {
	void startImport() throws Exception {
		Robolectric.setupContentProvider(PhonebookProvider.class, ContactsContract.AUTHORITY);
		click(R.id.tabbContacts);
		click(R.id.importContactsButton);
		assertEquals("Importing Phonebook", dialogTitle());
	}

	/** Waits for the next entry in the add form and returns it as name=number. */
	String next() throws Exception {
		waitFor(() -> app.findViewById(R.id.addContactSaveButton).isShown());
		return text(R.id.addContactNameEdit) + "=" + text(R.id.addContactNumberEdit);
	}

	@Test
	public void importWalksThroughEveryNumber() throws Exception {
		startImport();
		// Four entries come from the phonebook: Alice twice, Carol and Dave.
		for (int i = 0; i < 4; i++) {
			next();
			click(R.id.addContactSaveButton);
		}
		waitFor(() -> !dialog().isShowing());
		assertEquals(4, app.cs.contacts.size());
		// The saved list is sorted by name, although Dave was offered first.
		String[] sorted = {"Alice (Home)", "Alice (Work)", "Carol", "Dave (Mobile)"};
		for (int i = 0; i < 4; i++)
			assertEquals(sorted[i], app.cs.contacts.get(i).name);
		startImport();
		// A second import starts again from the first entry.
		assertEquals("Dave (Mobile)=5550102000", next());
	}

	@Test
	public void numbersAreCleanedTypesLabelledAndASameNameChoiceMovesOn() throws Exception {
		add("Carol", "1");
		startImport();
		String[] entries = {"Dave (Mobile)=5550102000", "Alice (Home)=18003569377", "Alice (Work)=5550100#22*",
				"Carol=200333444"};
		for (String entry : entries) {
			assertEquals(entry, next());
			click(R.id.addContactSaveButton);
		}
		assertEquals("\"Carol\" already exists!", dialogTitle());
		// Declining keeps the first Carol, so there are four contacts, and index 2 (after both
		// Alices) still holds number 1.
		press(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> app.cs.contacts.size() == 4);
		assertEquals("1", app.cs.contacts.get(2).number);
	}
}
