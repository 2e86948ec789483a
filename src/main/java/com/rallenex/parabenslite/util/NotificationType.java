/*
 * Declares six constants that tag which kind of notification is meant.
 */
package com.rallenex.parabenslite.util;

public enum NotificationType {
	BIRTHDAY,
	BNOTIFICATION,
	EMAILFAILURE,
	EMAILSUCCESS,
	EMAIL,
	SMS
}
