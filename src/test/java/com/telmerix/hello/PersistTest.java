/*
 * Saves three contacts and three history items, restarts the activity and checks that both come
 * back. Contacts return sorted with their numbers and nothing is marked dirty. History returns
 * newest first and split by type, and one item's detail view is checked.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;


import org.junit.Test;

public class PersistTest extends AppCase {
	@Test
	public void contactsAndHistorySurviveARestart() throws Exception {
		for (String name : new String[] {"Carol", "Alice", "Bob"})
			add(name, name.length() + "00");
		HistoryItem.setObitalkPrefix("**9");
		HistoryItem first = new HistoryItem("Bob", "200333444", HistoryType.Outgoing);
		first.has_connected = true;
		first.duration = 65000;
		app.hs.commit_item(first);
		app.hs.commit_item(new HistoryItem("Carol", "200555666", HistoryType.Received));
		app.hs.commit_item(new HistoryItem("Dave", "200777888", HistoryType.Missed));

		finish();
		start();
		assertEquals("Alice Bob Carol", String.join(" ", app.cs.contacts.stream().map(c -> c.name + "").toList()));
		assertEquals("500", app.cs.contacts.get(2).number);
		assertFalse(app.contacts_dirty || app.call_history_dirty);
		String[] names = {"Dave", "Carol", "Bob"};
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], row(R.id.allHistoryListView, i).name);
		assertEquals(1, rows(R.id.missHistoryListView));
		// The **9 prefix set earlier is shown in front of the received number.
		assertEquals("**9200555666", row(R.id.recvHistoryListView, 0).number);

		click(R.id.tabbHistory);
		// Row 2 of the all list is the oldest item, Bob's outgoing call.
		more(R.id.allHistoryListView, 2);
		assertEquals("200333444", text(R.id.historyDetailTelText));
		assertEquals(first.getTimeString(), text(R.id.historyDetailTimeText));
		assertEquals("00:01:05", text(R.id.historyDetailDurationText));
		assertEquals("Outgoing(Connected)", text(R.id.historyDetailTypeText));
	}
}
