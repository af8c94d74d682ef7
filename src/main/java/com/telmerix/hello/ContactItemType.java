/*
 * Kinds of contact entries: call-history directions and number categories.
 */
package com.telmerix.hello;

enum ContactItemType {
	Undefined,
	OutgoingCall,
	ReceivedCall,
	MissedCall,
	ObitalkNumber,
	HomeNumber,
	MobileNumber,
	WorkNumber
}
