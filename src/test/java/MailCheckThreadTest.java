/*
 * Tests the mailbox check. For each profile, it copies every mail from the POP3 or IMAP account
 * into MsgToProceed, heads each file with a Received line, tags it with the profile name, and
 * empties the mailbox. A trial check reads only autosend.ini. A profile that fails to connect is
 * logged, and the remaining profiles are still checked. A saved file reads back through
 * MailMessage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class MailCheckThreadTest extends MailFixture {
	/**
	 * Returns the queued files sorted by name so that tests can index them in a fixed order. The
	 * MsgToProceed folder must exist, because listFiles gives null when it does not.
	 */
	private File[] queued() {
		File[] files = new File("MsgToProceed").listFiles();
		Arrays.sort(files);
		return files;
	}

	private void assertTwoMailsQueuedAndMailboxEmptied(String profile) throws Exception {
		File[] files = queued();
		assertEquals(2, files.length);
		for (File f : files) {
			String saved = read(f.getPath());
			assertTrue(saved, saved.startsWith("Received: "));
			assertTrue(saved, saved.contains("\r\nConfig: " + profile + "\r\n"));
		}
		assertEquals(0, mailsTo("server@example.test").length);
	}

	@Test
	public void popCheckQueuesEveryMailAndEmptiesTheMailbox() throws Exception {
		profile("autosend.ini");
		mailToServer("alice@example.test", "report.txt", "");
		mailToServer("bob@example.test", "song.mp3", "");
		// newCount rises by one for each queued mail, so two mails add 2.
		int before = autosend.newCount;
		new MailCheckThread(autosend, false).run();
		assertTwoMailsQueuedAndMailboxEmptied("autosend.ini");
		assertEquals(before + 2, autosend.newCount);
	}

	@Test
	public void imapCheckQueuesEveryMailAndEmptiesTheMailbox() throws Exception {
		// With POPorIMAP false, the popport key carries the IMAP port, which is 3143 on GreenMail.
		profile("autosend.ini", "POPorIMAP=false", "popport=3143", "imapFolder=INBOX");
		mailToServer("alice@example.test", "report.txt", "");
		mailToServer("bob@example.test", "song.mp3", "");
		new MailCheckThread(autosend, false).run();
		assertTwoMailsQueuedAndMailboxEmptied("autosend.ini");
	}

	@Test
	public void everyProfileIsCheckedButATrialChecksAutosendIniAlone() throws Exception {
		// The only mail sits in a second GreenMail account, so a queued file can come only from
		// the shop profile.
		greenMail.setUser("shop@example.test", "shop", "secret");
		profile("autosend.ini");
		profile("autosend(shop).ini", "login=shop", "email=shop@example.test");
		com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail("shop@example.test", "carol@example.test", "song.mp3", "", com.icegreen.greenmail.util.ServerSetupTest.SMTP);
		// The true flag makes a trial check: autosend.ini's mailbox is empty and the shop mailbox
		// is left with its mail.
		new MailCheckThread(autosend, true).run();
		assertEquals(0, queued().length);
		assertEquals(1, mailsTo("shop@example.test").length);

		new MailCheckThread(autosend, false).run();
		assertEquals(1, queued().length);
		MailMessage saved = new MailMessage(queued()[0]);
		assertEquals("autosend(shop).ini", saved.getConfig());
	}

	@Test
	public void aWrongPasswordOrAnUnreachableServerIsReportedAndTheCycleGoesOn() throws Exception {
		greenMail.setUser("shop@example.test", "shop", "secret");
		// autosend.ini gets a password the server rejects and autosend(down).ini a port with no
		// server. Only the shop profile can fetch its one mail, even though it comes after the two
		// failures.
		profile("autosend.ini", "password=d3Jvbmc=");
		profile("autosend(down).ini", "popport=3999");
		profile("autosend(shop).ini", "login=shop");
		com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail("shop@example.test", "carol@example.test", "song.mp3", "", com.icegreen.greenmail.util.ServerSetupTest.SMTP);
		new MailCheckThread(autosend, false).run();
		String log = read("autosend.log");
		assertTrue(log, log.contains("Connection failed: ") && log.toLowerCase().contains("authentication failed"));
		assertTrue(log, log.contains("Connection failed: Couldn't connect to host, port: 127.0.0.1, 3999"));
		assertEquals(1, queued().length);
	}

	@Test
	public void aSavedMailReadsBackWithItsDateSenderSubjectBodyAndProfile() throws Exception {
		profile("autosend.ini");
		mailToServer("alice@example.test", "Hello there", "first line\nsecond line");
		new MailCheckThread(autosend, false).run();
		File file = queued()[0];
		MailMessage mail = new MailMessage(file);
		assertTrue(mail.getDate(), mail.getDate().matches("\\w{3} \\w{3} \\d{2} .* \\d{4}"));
		assertEquals("alice@example.test", mail.getFrom());
		assertEquals("Hello there", mail.getSubject());
		assertEquals("first line\r\nsecond line", mail.getBody().trim());
		assertEquals("autosend.ini", mail.getConfig());
		assertTrue(mail.deleteFile());
		assertTrue(!file.exists());
	}
}
