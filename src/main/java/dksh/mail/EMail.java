package dksh.mail;

import java.io.File;
import java.util.ArrayList;

/**
 * A mail to send: subject, HTML body built by append, recipients and attached files.
 */
public class EMail {

	final String subject;
	/**
	 * HTML fragments joined in call order. Nothing is escaped.
	 */
	final StringBuilder body = new StringBuilder();
	/**
	 * The addresses are only parsed when GMail sends the mail.
	 */
	final ArrayList<String> to = new ArrayList<String>();
	final ArrayList<File> files = new ArrayList<File>();

	public EMail(String subject) {
		this.subject = subject;
	}

	public void append(String html) {
		body.append(html);
	}

	public void addTo(String address) {
		to.add(address);
	}

	public void addFile(File file) {
		files.add(file);
	}

}
