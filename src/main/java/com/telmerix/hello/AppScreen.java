/*
 * Top-level screens of the app, passed to hello.setCurrentScreen.
 */
package com.telmerix.hello;

enum AppScreen {
	Phone,	
	Contacts,
	Login,
	History,
}
