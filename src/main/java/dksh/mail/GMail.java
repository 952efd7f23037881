/*
 * Builds one MIME message from an EMail's fields and sends it over an authenticated STARTTLS SMTP
 * session: the body goes first as a UTF-8 HTML part, then each attached file as its own part.
 */
package dksh.mail;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends an EMail through the Gmail SMTP server with the sender's account. The system properties
 * dksh.mail.smtp.host and dksh.mail.smtp.port point it at another server.
 */
public class GMail {

	public static void send(EMail email, final String from, final String password) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("dksh.mail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("dksh.mail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.starttls.enable", "true");
		// The authenticator gives the session the sender's address and password whenever the
		// server asks for a login.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(from, password);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// Each address becomes a TO recipient; one that InternetAddress cannot parse throws before
		// anything is sent.
		for (String address : email.to) {
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		}
		message.setSubject(email.subject, "UTF-8");
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(email.body.toString(), "text/html; charset=UTF-8");
		content.addBodyPart(text);
		for (File file : email.files) {
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.setDataHandler(new DataHandler(new FileDataSource(file)));
			// The attachment carries only the file's base name, not its full path.
			attachment.setFileName(file.getName());
			content.addBodyPart(attachment);
		}
		message.setContent(content);
		// Any failure here, such as a rejected login, reaches the caller as an exception.
		Transport.send(message);
	}

}
