/*
 * Declares seven outcome constants that e-mail sending code can return and compare.
 */
package com.rallenex.parabenslite.util;

public enum EmailSendType {
	FROMEMPTY,
	TOEMPTY,
	INVALIDEMAIL,
	EMAILSENT,
	UNSUPORTEDENCODING,
	MESSAGEEXCEPTION,
	EMPTYMESSAGE
}
