/*
 * Lists three kinds of event: TOPIC, CLASSROOM and WEBINAR.
 */
package com.rennelia.cfa.android.model;

public enum EventType {
	TOPIC,
	CLASSROOM,
	WEBINAR
}
