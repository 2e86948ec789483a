/*
 * Callback through which an e-mail sender reports the outcome for one person and one address.
 */
package com.rallenex.parabenslite.interfaces;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.util.EmailSendType;

public interface EmailEventInterface {
    void onEmailSent(EmailSendType wasSent, Person person, String email);
}
