/*
 * Event constants in three groups: call progress, audio and wake-lock, timer and audio tuning.
 */
package com.telmerix.hello;

enum CallEvent {
	IDLE,
	PEERRING,
	PEERANS,
	RING,
	ENDED,
	NODESTATE,
	
	START_AUDIO,
	STOP_AUDIO,
	ACQ_WAKE_LOCK,
	REL_WAKE_LOCK,
	
	SET_WAKEUP_TIMER,
	UPDATE_AUDIO_DELAY,
	IDLE_AUDIO,
};
