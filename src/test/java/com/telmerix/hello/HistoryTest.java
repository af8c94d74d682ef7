/*
 * Checks the History screen: the type button cycling through its four lists, the detail page that
 * a row's More button opens, and the removal of single records and whole lists. Records are
 * committed straight into the history screen, as a finished call would add them, so most tests
 * need no call or sign-in.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ViewFlipper;

import org.junit.Test;

public class HistoryTest extends AppCase {
	/**
	 * Adds a record the way a finished call would, without placing the call.
	 */
	HistoryItem commit(String name, String number, HistoryType type) {
		HistoryItem item = new HistoryItem(name, number, type);
		app.hs.commit_item(item);
		return item;
	}

	/**
	 * Child 0 is the list page and child 1 the detail page.
	 */
	int page() {
		return ((ViewFlipper) app.findViewById(R.id.historyViewFlipper)).getDisplayedChild();
	}

	@Test
	public void typeButtonCyclesTheLists() {
		click(R.id.tabbHistory);
		String[] titles = {"Outgoing Calls", "Received Calls", "Missed Calls", "All Calls"};
		String[] buttons = {"< Received", "< Missed", "< All", "< Outgoing"};
		// Each press moves to the next list, and the button then names the one after it; the type
		// flipper's child is (i + 1) % 4, so at i = 3 the cycle closes on All, child 0.
		for (int i = 0; i < 4; i++) {
			click(R.id.historyTypeButton);
			assertEquals(titles[i], text(R.id.historyTitle));
			assertEquals(buttons[i], text(R.id.historyTypeButton));
			assertEquals((i + 1) % 4, ((ViewFlipper) app.findViewById(R.id.historyTypeFlipper)).getDisplayedChild());
		}
		// Leaving History from the Missed list, it opens again on All.
		for (int i = 0; i < 3; i++)
			click(R.id.historyTypeButton);
		click(R.id.tabbPhone);
		click(R.id.tabbHistory);
		assertEquals("All Calls", text(R.id.historyTitle));
		assertEquals("< Outgoing", text(R.id.historyTypeButton));
	}

	@Test
	public void moreShowsTheDetailToCallBackSaveAndGoBack() throws Exception {
		signIn();
		// A Missed record never connected, so its detail shows a zero duration and "(Not
		// Connected)".
		HistoryItem item = commit("Bob", "200333444", HistoryType.Missed);
		click(R.id.tabbHistory);
		more(R.id.allHistoryListView, 0);
		assertEquals(1, page());
		assertEquals("Bob", text(R.id.historyDetailNameText));
		assertEquals("**9200333444", text(R.id.historyDetailTelText));
		assertEquals(item.getTimeString(), text(R.id.historyDetailTimeText));
		assertEquals("00:00:00", text(R.id.historyDetailDurationText));
		assertEquals("Missed(Not Connected)", text(R.id.historyDetailTypeText));
		click(R.id.callHisItemButton);
		assertEquals("**9200333444", app.ps.peer_number);
		waitFor(() -> app.ps.call_state == CallState.Connected);
		click(R.id.endButton);
		click(R.id.historyBackButton);
		assertEquals(0, page());
		// Calling back added a newer record at row 0, so the missed record is now row 1.
		more(R.id.allHistoryListView, 1);
		click(R.id.saveHisItemButton);
		assertEquals(AppScreen.Contacts, app.getCurrentScreen());
		assertEquals("Bob", text(R.id.addContactNameEdit));
		assertEquals("**9200333444", text(R.id.addContactNumberEdit));
	}

	@Test
	public void removeOneRecord() {
		HistoryItem.setObitalkPrefix("");
		commit("Bob", "2", HistoryType.Received);
		commit("Carol", "3", HistoryType.Received);
		click(R.id.tabbHistory);
		// Two presses from All reach the Received list.
		click(R.id.historyTypeButton);
		click(R.id.historyTypeButton);
		more(R.id.recvHistoryListView, 0);
		click(R.id.rmHisItemButton);
		assertEquals(0, page());
		assertEquals(1, rows(R.id.recvHistoryListView));
		// Removing a record from a typed list also removes it from All.
		assertEquals(1, rows(R.id.allHistoryListView));
		assertEquals("Bob", row(R.id.allHistoryListView, 0).name);
	}

	@Test
	public void removeInAllTakesTheRowJustOpened() {
		HistoryItem.setObitalkPrefix("");
		commit("Bob", "2", HistoryType.Outgoing);
		commit("Carol", "3", HistoryType.Missed);
		commit("Dave", "4", HistoryType.Received);
		click(R.id.tabbHistory);
		click(R.id.historyTypeButton);
		click(R.id.historyTypeButton);
		// Opening details in the Received and Missed lists first must not change which row removal
		// takes in All: row 2, the first record committed, goes, and the two newer ones stay in
		// order.
		more(R.id.recvHistoryListView, 0);
		click(R.id.historyBackButton);
		click(R.id.historyTypeButton);
		more(R.id.missHistoryListView, 0);
		click(R.id.historyBackButton);
		click(R.id.historyTypeButton);
		more(R.id.allHistoryListView, 2);
		click(R.id.rmHisItemButton);
		assertEquals("Dave", row(R.id.allHistoryListView, 0).name);
		assertEquals("Carol", row(R.id.allHistoryListView, 1).name);
		assertEquals(2, rows(R.id.allHistoryListView));
	}

	@Test
	public void removeAllInATypedViewKeepsTheOthers() {
		HistoryItem.setObitalkPrefix("");
		commit("Bob", "2", HistoryType.Missed);
		commit("Carol", "3", HistoryType.Outgoing);
		commit("Dave", "4", HistoryType.Missed);
		click(R.id.tabbHistory);
		for (int i = 0; i < 3; i++)
			click(R.id.historyTypeButton);
		// The negative button keeps the list; the positive one removes only the Missed records, so
		// All and the Outgoing list keep the one Outgoing record.
		click(R.id.historyRemoveButton);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, rows(R.id.missHistoryListView));
		click(R.id.historyRemoveButton);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, rows(R.id.missHistoryListView));
		assertEquals(1, rows(R.id.allHistoryListView));
		assertEquals("Carol", row(R.id.allHistoryListView, 0).name);
		assertEquals(1, rows(R.id.outHistoryListView));
	}
}
