/*
 * Direction of a call: either Outbound or Inbound.
 */
package com.telmerix.hello;

enum CallType {
	Outbound,
	Inbound
}
