/*
 * Call history categories; their ordinals index HistoryScreen's label and icon arrays.
 */
package com.telmerix.hello;

enum HistoryType {
	All,
	Outgoing,
	Received,
	Missed,
};
