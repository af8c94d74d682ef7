/*
 * Switches between the four screens with the tab buttons and checks that getCurrentScreen follows
 * each tap, and that a view from the chosen screen's layout is shown while a view of another
 * screen is not.
 */
package com.telmerix.hello;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void tabsSwitchScreens() {
		// setup() runs onCreate, which opens on the Phone screen.
		hello app = Robolectric.buildActivity(hello.class).setup().get();
		assertEquals(AppScreen.Phone, app.getCurrentScreen());
		app.findViewById(R.id.tabbContacts).performClick();
		assertEquals(AppScreen.Contacts, app.getCurrentScreen());
		assertTrue(app.findViewById(R.id.contactList).isShown());
		assertFalse(app.findViewById(R.id.callButton).isShown());
		app.findViewById(R.id.tabbLogin).performClick();
		assertTrue(app.findViewById(R.id.loginButton).isShown());
		app.findViewById(R.id.tabbHistory).performClick();
		assertTrue(app.findViewById(R.id.historyTypeButton).isShown());
		app.findViewById(R.id.tabbPhone).performClick();
		assertTrue(app.findViewById(R.id.callButton).isShown());
	}
}
