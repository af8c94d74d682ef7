/*
 * Contacts sub-screens; ordinals are the ViewFlipper child indexes in ContactsScreen.show.
 */
package com.telmerix.hello;

enum ContactsSubScreen {
	Main,
	AddContact,
	ContactDetail,
	ContactEdit
}
