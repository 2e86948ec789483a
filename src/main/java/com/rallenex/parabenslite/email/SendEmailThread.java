/*
 * Sends a birthday greeting, a birthday alert or a test email, then reports the outcome to
 * registered listeners. Callers set the sender, recipients, person and mode flags through the
 * setters and add listeners before run executes. run reads SMTP settings and texts from the
 * default shared preferences and checks the addresses and message text. It then builds one Mail
 * per semicolon-separated recipient and hands each one to SendEmail. The outcome is reported by
 * calling onEmailSent on each listener with an EmailSendType, the person and the email field.
 */
package com.rallenex.parabenslite.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallenex.parabenslite.entity.Person;
import com.rallenex.parabenslite.interfaces.EmailEventInterface;
import com.rallenex.parabenslite.util.EmailSendType;
import com.rallenex.parabenslite.util.Encrypter;
import com.rallenex.parabenslitelite.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

public class SendEmailThread implements Runnable {
	
	/**
	 * Each outcome callback goes to these listeners in the order they were added.
	 */
	private ArrayList<EmailEventInterface> listeners = new ArrayList<EmailEventInterface>();

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Only handed back to listeners in every callback; it plays no part in building or addressing
	 * the message.
	 */
	private String email;
	private String from;
	/**
	 * One or more recipient addresses separated by semicolons; each address gets its own message.
	 */
	private String to;
	/**
	 * When true, run sends the fixed test text instead of the greeting or alert body.
	 */
	private boolean sendTest;
	/**
	 * Selects the alert body and subject instead of the person's greeting; the test branch still
	 * uses it to pick the subject.
	 */
	private boolean sendAlert;
	/**
	 * Needed in both branches, because the message-text check reads the person's message even when
	 * sending a test.
	 */
	private Person person;

	public SendEmailThread(Context context) {
		this.context = context;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setSendTest(boolean sendTest) {
		this.sendTest = sendTest;
	}

	public void setSendAlert(boolean sendAlert) {
		this.sendAlert = sendAlert;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setPerson(Person person) {
		this.person = person;
	}
	
	/**
	 * Whatever is set here is replaced at the start of run by the default shared preferences.
	 */
	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public void run() {
		// Reloaded on each run, so the SMTP settings and texts come from the preferences as they
		// are at send time.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Envio da mensagem de aniversário ou do alerta
		if (!sendTest) {
			// An empty from or to skips sending; the else branch reports FROMEMPTY when from is
			// empty, otherwise TOEMPTY.
			if (!from.equals("") && !to.equals("")) {
				// Checks the whole strings, so a to value such as a@x;bob passes because one
				// address has an @; failing reports INVALIDEMAIL.
				if (from.contains("@") && to.contains("@")) {
					// Sending needs either a non-blank default Text preference or a non-blank
					// person message; otherwise EMPTYMESSAGE is reported.
					if (!prefs.getString("Text", "").trim().equals("") ||
							!person.getMessage().trim().equals("")) {
						// Only the ends of the whole string are trimmed, so a@x; b@y gives a
						// second address with a leading space.
						String[] mailTo = to.trim().split(";");
						for (int i = 0; i < mailTo.length; i++) {
							// dados do e-mail
							Mail mail = new Mail();
							mail.setTypeTextMail(Mail.TYPE_TEXT_PLAIN);
							// texto
							if (sendAlert) {
								Calendar cal = Calendar.getInstance();
								String[] birthday = person.getBirthday().split("/");
								// The birthday is read as day/month/year and only the year counts:
								// a third field two less than the current year gives an age of 2,
								// whether or not the day has passed.
								int age = cal.get(Calendar.YEAR) - Integer.parseInt(birthday[2]);
								String text = context.getResources().getString(R.string.birthdaynot0) + " ";
								// The ShowNotification preference, default 1, is inserted as-is
								// between the first two phrases of the alert.
								text += prefs.getString("ShowNotification", "1") + " " +
										context.getResources().getString(R.string.birthdaynot1) + " ";
								text += person.getName() + " " +
										context.getResources().getString(R.string.birthdaynot2) + " ";
								text += age + " " + context.getResources().getString(R.string.birthdaynot3) + ".";
								text += "\n" + context.getResources().getString(R.string.birthdaynot4) + " ";
								// When automatic email or SMS is on, the alert says so and lists
								// whichever of the person's two addresses or phone numbers are
								// non-empty.
								if (prefs.getBoolean("AutoSendEmail", false)) {
									text += "\n\n(" + context.getResources().getString(R.string.warning2) + ")";
									if (!person.getEmail0().equals("") || !person.getEmail1().equals(""))
										text += "\n" + context.getResources().getString(R.string.warning4);
									if (!person.getEmail0().equals(""))
										text += " (" + person.getEmail0() + ") ";
									if (!person.getEmail1().equals(""))
										text += " (" + person.getEmail1() + ") ";
								}
								if (prefs.getBoolean("AutoSendSMS", false)) {
									text += "\n\n(" + context.getResources().getString(R.string.warning3) + ")";
									if (!person.getPhone0().equals("") || !person.getPhone1().equals(""))
										text += "\n" + context.getResources().getString(R.string.warning5);
									if (!person.getPhone0().equals(""))
										text += " (" + person.getPhone0() + ") ";
									if (!person.getPhone1().equals(""))
										text += " (" + person.getPhone1() + ") ";
								}
								mail.setBodyMail(text);
							} else {
								// For a greeting, the person's own message takes priority and the
								// default Text is used only when it is blank.
								if (person.getMessage().trim().equals(""))
									mail.setBodyMail(prefs.getString("Text", ""));
								else
									mail.setBodyMail(person.getMessage());
							}
							// charset
							mail.setCharsetMail("UTF-8");
							// Ative a segurança: SSL
							if (prefs.getBoolean("Cryptography", false))
								mail.setCryptSSL(1);
							else
								mail.setCryptSSL(0);
							// e-mail do usuário
							mail.setFromNameMail(from);
							// senha
							mail.setPassMail(Encrypter.decryptPass(prefs.getString("EmailPassword", "")));
							// SMTP authentication is on only when EmailAuth is exactly STARTTLS;
							// the default, the localized none string, leaves it off, while
							// setSmtpStarttls is set to true below in every case.
							if (prefs.getString("EmailAuth", context.getResources().getString(R.string.none)).equals("STARTTLS")) {
								mail.setSmtpAuth(true);
							} else {
								mail.setSmtpAuth(false);
							}
							// endereço do servidor de smtp
							mail.setSmtpHostMail(prefs.getString("EmailProvider", ""));
							// porta de smtp
							mail.setSmtpPortMail(prefs.getString("EmailPort", ""));
							mail.setSmtpStarttls(true);
							// assunto
							if (sendAlert) {
								mail.setSubjectMail(context.getResources().getString(R.string.warning0));
							}
							else
								mail.setSubjectMail(context.getResources().getString(R.string.birthdaytoday15));
							// destinatário
							Map<String, String> map = new HashMap<String, String>();
							// The single recipient is stored as both key and value, so each Mail
							// carries exactly one address.
							map.put(mailTo[i], mailTo[i]);
							mail.setToMailsUsers(map);
							// usuário
							mail.setUserMail(prefs.getString("EmailAccount", ""));
							// A failure on any recipient is reported once and run returns, so
							// earlier recipients have already been sent and later ones are
							// skipped; EMAILSENT comes only after all succeed.
							try {
								SendEmail.sendEmail(mail);
							} catch (UnsupportedEncodingException e) {
								for (int j = 0; j < listeners.size(); j++) {
									listeners.get(j).onEmailSent(EmailSendType.UNSUPORTEDENCODING, person, email);
								}
								e.printStackTrace();
								return;
							} catch (MessagingException e) {
								for (int j = 0; j < listeners.size(); j++) {
									listeners.get(j).onEmailSent(EmailSendType.MESSAGEEXCEPTION, person, email);
								}
								e.printStackTrace();
								return;
							}
						}
						for (int j = 0; j < listeners.size(); j++) {
							listeners.get(j).onEmailSent(EmailSendType.EMAILSENT, person, email);
						}
					} else {
						for (int j = 0; j < listeners.size(); j++) {
							listeners.get(j).onEmailSent(EmailSendType.EMPTYMESSAGE, person, email);
						}
					}
				} else {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.INVALIDEMAIL, person, email);
					}
				}
			} else {
				if (from.equals("")) {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.FROMEMPTY, person, email);
					}
				} else {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.TOEMPTY, person, email);
					}
				}
			}
		// Envio do e-mail de teste
		} else {
			// The test branch repeats the same checks, settings and reporting as the branch above,
			// differing only in the body.
			if(!from.equals("") && !to.equals("")) {
				if(from.contains("@") && to.contains("@")) {
					// The same text check applies here even though the body sent is the fixed test
					// string.
					if (!prefs.getString("Text", "").trim().equals("") ||
							!person.getMessage().trim().equals("")) {
						String[] mailTo = to.trim().split(";");
						for (int i = 0; i < mailTo.length; i++) {
							// dados do e-mail
							Mail mail = new Mail();
							mail.setTypeTextMail(Mail.TYPE_TEXT_PLAIN);
							// texto
							mail.setBodyMail(context.getString(R.string.emailtesttext));
							// charset
							mail.setCharsetMail("UTF-8");
							// Ative a segurança: SSL
							if (prefs.getBoolean("Cryptography", false))
								mail.setCryptSSL(1);
							else
								mail.setCryptSSL(0);
							// e-mail do usuário
							mail.setFromNameMail(from);
							// senha
							mail.setPassMail(Encrypter.decryptPass(prefs.getString("EmailPassword", "")));
							if (prefs.getString("EmailAuth", context.getResources().getString(R.string.none)).equals("STARTTLS")) {
								mail.setSmtpAuth(true);
							} else {
								mail.setSmtpAuth(false);
							}
							// endereço do servidor de smtp
							mail.setSmtpHostMail(prefs.getString("EmailProvider", ""));
							// porta de smtp
							mail.setSmtpPortMail(prefs.getString("EmailPort", ""));
							mail.setSmtpStarttls(true);
							// assunto
							if (sendAlert)
								mail.setSubjectMail(context.getResources().getString(R.string.warning0));
							else
								mail.setSubjectMail(context.getResources().getString(R.string.birthdaytoday15));
							// destinatário
							Map<String, String> map = new HashMap<String, String>();
							map.put(mailTo[i], mailTo[i]);
							mail.setToMailsUsers(map);
							// usuário
							mail.setUserMail(prefs.getString("EmailAccount", ""));
							try {
								SendEmail.sendEmail(mail);
							} catch (UnsupportedEncodingException e) {
								for (int j = 0; j < listeners.size(); j++) {
									listeners.get(j).onEmailSent(EmailSendType.UNSUPORTEDENCODING, person, email);
								}
								e.printStackTrace();
								return;
							} catch (MessagingException e) {
								for (int j = 0; j < listeners.size(); j++) {
									listeners.get(j).onEmailSent(EmailSendType.MESSAGEEXCEPTION, person, email);
								}
								e.printStackTrace();
								return;
							}
						}
						for (int j = 0; j < listeners.size(); j++) {
							listeners.get(j).onEmailSent(EmailSendType.EMAILSENT, person, email);
						}
					}
					else {
						for (int j = 0; j < listeners.size(); j++) {
							listeners.get(j).onEmailSent(EmailSendType.EMPTYMESSAGE, person, email);
						}
					}
				}
				else {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.INVALIDEMAIL, person, email);
					}
				}
			}
			else {
				if(from.equals("")) {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.FROMEMPTY, person, email);
					}
				}
				else {
					for (int j = 0; j < listeners.size(); j++) {
						listeners.get(j).onEmailSent(EmailSendType.TOEMPTY, person, email);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a listener for every later outcome; a listener added twice is notified twice.
	 */
	public void addEmailListener(EmailEventInterface listener) {
		listeners.add(listener);
	}

}
