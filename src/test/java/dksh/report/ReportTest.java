/*
 * Checks report handling. It loads the shipped report list, runs a scheduled task that writes a
 * PDF and mails it to a one-connection SMTP listener on loopback, and checks that a missing
 * template yields no report file. System properties send the mail to the listener, and the
 * listener thread is joined before its transcript is read.
 */
package dksh.report;

import static org.junit.jupiter.api.Assertions.*;

import dksh.report.jasper.JasperReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ReportTest {

	/** A one-mail SMTP listener on 127.0.0.1 that keeps what it is sent. */
	static class SmtpListener extends Thread {
		final ServerSocket server;
		final StringBuilder received = new StringBuilder();

		SmtpListener() throws Exception {
			// Port 0 lets the system pick a free port, and the backlog is 1.
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			start();
		}

		public void run() {
			try (Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				// The greeting is sent first because an SMTP client waits for it before sending
				// any command.
				out.print("220 localhost\r\n"); out.flush();
				String line;
				boolean data = false;
				while (null != (line = in.readLine())) {
					if (data) {
						if (".".equals(line)) { data = false; out.print("250 OK\r\n"); out.flush(); }
						else received.append(line).append('\n');
					} else if (line.startsWith("DATA")) {
						data = true; out.print("354 go on\r\n"); out.flush();
					} else if (line.startsWith("QUIT")) {
						// QUIT ends the loop, so the thread finishes and join can return.
						out.print("221 bye\r\n"); out.flush(); break;
					} else {
						out.print("250 OK\r\n"); out.flush();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Test
	void reportListLoadsTheShippedDefinition() {
		// The shipped definition is expected to hold exactly one report, titled Daily Report.
		ReportList list = new ReportList("evms_reporter.xml");
		assertEquals(1, list.getModel().getSize());
		list.setSelectedIndex(0);
		assertEquals("Daily Report", list.getReporter().getReporterTitle());
	}

	@Test
	void scheduledTaskGeneratesThePdfAndMailsIt(@TempDir Path dir) throws Exception {
		JasperReporter reporter = new JasperReporter("Daily", "<Template>report/daily.jrxml</Template><Output>" + dir + "</Output>");
		SmtpListener smtp = new SmtpListener();
		// These properties point the mail sending at the local listener instead of a real mail
		// host.
		System.setProperty("dksh.mail.smtp.host", "127.0.0.1");
		System.setProperty("dksh.mail.smtp.port", "" + smtp.server.getLocalPort());
		new ReporterTask(reporter, "<Days>2</Days><Submit><Email>boss@example.com</Email><SenderGmail>site@example.com</SenderGmail>"
				+ "<SenderGmailPassword>pw</SenderGmailPassword><Subject>Daily</Subject></Submit>").runTask();
		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		// A PDF file starts with %PDF; ISO-8859-1 maps each byte to one character.
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
		// Joining waits up to 10 seconds for QUIT, so the transcript is complete and visible to
		// this thread.
		smtp.join(10000);
		String mail = smtp.received.toString();
		assertTrue(mail.contains("Subject: Daily"), mail);
		assertTrue(mail.contains("boss@example.com"));
		// The mail must mention the generated file's name.
		assertTrue(mail.contains(files[0].getName()));
	}

	@Test
	void aMissingTemplateGivesNoReportFile() {
		// A template that does not exist gives a result with no file and noData set.
		Reporter.ReportResult result = new JasperReporter("None", "<Template>report/none.jrxml</Template>").getScheduleReport("");
		assertNull(result.reportFile);
		assertTrue(result.noData);
	}
}
