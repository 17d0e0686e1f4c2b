/*
 * Identifies, by a string id, an object passed as the source of NotificationCenter events.
 */
package com.pelvavik.ibackup;

public interface NotificationSource {

	String getNotificationSourceId();
}
