/*
 * Builds and sends one SMTP message from the settings and contents carried by a Mail object.
 * sendEmail turns the Mail's host, port, auth, STARTTLS and charset values into session
 * properties. It attaches an Authenticator that hands over the Mail's user and password, then sets
 * sender, recipients, subject and a multipart body before sending through Transport. Errors on the
 * sender and on each recipient are printed and skipped, so the message still goes out with
 * whatever addresses were accepted. Failures in subject, body or sending are thrown to the caller.
 */
package com.rallenex.parabenslite.email;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendEmail {
	
	public static void sendEmail(final Mail mail) throws UnsupportedEncodingException, MessagingException 
	{
		
		Properties props = new Properties();

		props.setProperty("mail.transport.protocol", "smtp");

		props.setProperty("mail.host", mail.getSmtpHostMail());
		props.setProperty("mail.smtp.auth", mail.getSmtpAuth()?"true":"false");
		props.setProperty("mail.smtp.starttls.enable", mail.getSmtpStarttls()?"true":"false");
		props.setProperty("mail.smtp.port", mail.getSmtpPortMail());
		props.setProperty("mail.mime.charset", mail.getCharsetMail());

		// Socket-factory properties are added only when authentication is on and getCryptSSL()
		// returns 1. The factory port is the same as the SMTP port, and fallback to a plain socket
		// is turned off.
		if(mail.getSmtpAuth() && mail.getCryptSSL()==1)
		{
		  props.setProperty("mail.smtp.socketFactory.port", mail.getSmtpPortMail());
		  props.setProperty("mail.smtp.socketFactory.fallback", "false");
		  if(mail.getSmtpHostMail().equals("smtp.gmail.com") || !mail.getSmtpHostMail().equals("smtp.live.com"))
			  props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}

		// The user and password are read from the Mail object when the session asks for them, not
		// copied at this point.
		Authenticator auth = new Authenticator() {

			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(
						mail.getUserMail(), mail.getPassMail());
			}
		};

		Session session = Session.getInstance(props, auth);
		session.setDebug(false);

		Message msg = new MimeMessage(session);
		
		try {
			// getFromNameMail() is passed as both the address and the display name. An exception
			// here is only printed, and the message goes on without a sender set by this call.
			msg.setFrom(new InternetAddress(mail.getFromNameMail(), mail.getFromNameMail()));
		} catch (UnsupportedEncodingException ex) {
			System.out.println("ERRO: " + ex);
		} catch (MessagingException ex) {
			System.out.println("ERRO: " + ex);
		}
		// the first recipient goes to TO, all others are hidden in BCC
		boolean first = true;
		// Map entries are address to display name. With three entries, the first one iterated goes
		// to TO and the other two to BCC, so which address is visible depends on the map's
		// iteration order. An empty map adds no recipient.
		for (Map.Entry<String, String> p: mail.getToMailsUsers().entrySet()) {
			if (first) {
				try {				
					msg.addRecipient(Message.RecipientType.TO,
							new InternetAddress(p.getKey(), p.getValue()));
				} catch (MessagingException ex) {
					System.out.println("ERRO: " + ex);
				}
				first = false;
			} else {
				try {
					msg.addRecipient(Message.RecipientType.BCC,
							new InternetAddress(p.getKey(), p.getValue()));
				} catch (MessagingException ex) {
					System.out.println("ERRO: " + ex);
				}
			}
		}

		msg.setSubject(mail.getSubjectMail());
		
		MimeBodyPart textpart = new MimeBodyPart();

		textpart.setContent(mail.getBodyMail(), mail.getTypeTextMail());

		Multipart mps = new MimeMultipart();

		// A null list means no attachments, and paths that don't exist on disk are skipped without
		// notice.
		if(mail.getFileMails()!=null) {
			for (int i = 0; i < mail.getFileMails().size(); i++) {
				File file = new File(mail.getFileMails().get(i));
				if (file.exists()) {
					MimeBodyPart attachFile = new MimeBodyPart();
					FileDataSource fds = new FileDataSource(mail.getFileMails().get(i));
					attachFile.setDataHandler(new DataHandler(fds));
					// The receiver sees the file's own name, taken from the data source.
					attachFile.setFileName(fds.getName());

					mps.addBodyPart(attachFile);
				}
			}
		}
		// The text part is added after all attachments, so it is the first body part only when no
		// file was attached.
		mps.addBodyPart(textpart);
		
		msg.setContent(mps);

		// Transport.send connects with the session's properties and authenticator, and throws
		// MessagingException when the server can't be reached or refuses the message.
		Transport.send(msg);
		
	}
	
}
