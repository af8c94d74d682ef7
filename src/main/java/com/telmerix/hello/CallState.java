/*
 * States a call can be in, Idle through Connected, plus Invalid.
 */
package com.telmerix.hello;

enum CallState {
	Idle,
	Trying,
	PeerRinging,
	Ringing,
	Connected,
	Invalid
}
