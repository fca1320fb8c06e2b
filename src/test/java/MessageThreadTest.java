/*
 * Tests how queued mails are answered. Each test puts mail into GreenMail, runs one or more cycles
 * and checks the replies, attachments, files on disk and log lines. The cases cover file requests
 * and large files split into parts with a reassembler batch. They also cover listings, uploads,
 * extra recipients, web downloads, ignore and member lists with a daily limit, the offline pass,
 * delivery to a DNS-named MX host and the CSV export of the log.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

public class MessageThreadTest extends MailFixture {
	private static String body(MimeMessage m) {
		return GreenMailUtil.getBody(m);
	}

	@Test
	public void aRequestedFileComesBackAttachedWithTextFound() throws Exception {
		profile("autosend.ini");
		mailToServer("alice@example.test", "report.txt", "");
		cycle(false);
		MimeMessage[] replies = mailsTo("alice@example.test");
		assertEquals(1, replies.length);
		assertEquals("Re: report.txt", replies[0].getSubject());
		assertEquals("report.txt;", attachmentNames(replies[0]));
		assertTrue(body(replies[0]).contains("HERE_IS_YOUR_FILE"));
		assertEquals(0, new File("MsgToProceed").list().length);
	}

	@Test
	public void aFileOverMaxFileSizeComesAsNumberedPartsThatAreThenDeleted() throws Exception {
		profile("autosend.ini", "maxfilesize=1");
		byte[] data = new byte[2500];
		Arrays.fill(data, (byte) 'x');
		OutputStream out = new FileOutputStream("shared/docs/big.zip");
		out.write(data);
		out.close();
		mailToServer("alice@example.test", "big.zip", "");
		// The first answering pass runs offline, so nothing goes out until the online pass after
		// it sends the parts and the batch.
		cycle(true);
		answerQueue(false);
		StringBuilder names = new StringBuilder();
		String batch = "";
		for (MimeMessage m : mailsTo("alice@example.test")) {
			names.append(attachmentNames(m));
			// Body part 1 of the batch mail is read as the script that joins the parts in order
			// with copy /b.
			if (attachmentNames(m).endsWith(".bat;"))
				batch = new String(((javax.mail.Multipart) m.getContent()).getBodyPart(1).getInputStream().readAllBytes());
		}
		assertTrue(batch, batch.contains("copy /b \"0_1 - big.0\"+\"0_1 - big.1\"+\"0_1 - big.2\" \"big.zip\""));
		assertFalse(batch, batch.contains("big.3"));
		String all = names.toString();
		assertTrue(all, all.contains("0_1 - big.0;") && all.contains("0_1 - big.1;") && all.contains("0_1 - big.2;"));
		assertTrue(all, all.contains("0_1 - big - reassembler.bat;"));
		assertEquals(4, mailsTo("alice@example.test").length);
		// Once sending is done, shared/docs again holds only its two files.
		assertEquals(Arrays.asList("big.zip", "report.txt"), Arrays.asList(new File("shared/docs").list()).stream().sorted().toList());
		assertTrue(read("autosend.log").contains("sent in parts big.zip (4)"));
	}

	@Test
	public void missingFilesAndListCommandsGetTheListingAsTheProfileAllows() throws Exception {
		profile("autosend.ini");
		// The subject names a missing file and the body holds two list commands, which gives three
		// replies: not found, the whole listing and the music folder alone. The not-found reply
		// also carries the full listing, which is why withBoth is 2.
		mailToServer("alice@example.test", "missing.pdf", "?list\n?list music");
		cycle(false);
		MimeMessage[] replies = mailsTo("alice@example.test");
		assertEquals(3, replies.length);
		String notFound = body(replies[0]) + body(replies[1]) + body(replies[2]);
		assertTrue(notFound, notFound.contains("NOT_HERE"));
		int withBoth = 0, musicOnly = 0;
		for (MimeMessage m : replies) {
			if (body(m).contains("report.txt") && body(m).contains("song.mp3")) withBoth++;
			if (!body(m).contains("report.txt") && body(m).contains("song.mp3")) musicOnly++;
		}
		assertEquals(2, withBoth);
		assertEquals(1, musicOnly);

		write("ignored.txt", "nobody@example.test");
		// dave is not on the ignore list, yet with the list set his ?list gets no reply and is
		// logged as refused.
		profile("autosend.ini", "ignorelist=ignored.txt");
		mailToServer("dave@example.test", "?list", "");
		cycle(false);
		assertEquals(0, mailsTo("dave@example.test").length);
		assertTrue(read("autosend.log").contains("?list listing refused"));
	}

	@Test
	public void anUploadIsStoredAndAnExistingFileIsNotOverwritten() throws Exception {
		new File("uploads").mkdir();
		profile("autosend.ini", "uploaddir=" + new File("uploads").getAbsolutePath());
		for (int i = 0; i < 2; i++) {
			// Subjects starting with >UP< carry uploads. Sending new.txt twice checks that the
			// second upload is refused and the stored file keeps version 0.
			GreenMailUtil.sendAttachmentEmail("server@example.test", "alice@example.test", ">UP< new.txt", "store it",
				("version " + i).getBytes(), "text/plain", "new.txt", "upload", ServerSetupTest.SMTP);
			cycle(false);
		}
		assertEquals("version 0", read("uploads/new.txt"));
		MimeMessage[] replies = mailsTo("alice@example.test");
		assertEquals(2, replies.length);
		assertTrue(body(replies[0]).contains("Upload saved: new.txt"));
		assertTrue(body(replies[1]).contains("Upload failed: new.txt"));
	}

	@Test
	public void extraRecipientsAndHttpLinksAreServed() throws Exception {
		HttpServer http = httpServer("from the web", new java.util.LinkedList<String>());
		try {
			profile("autosend.ini");
			// The body asks for a second shared file, names bob on a <0> line and gives a URL on
			// the local HTTP server. Bob gets the subject's file, and the download is saved under
			// http_files.
			mailToServer("alice@example.test", "report.txt",
				"song.mp3\n<0> bob@example.test\nhttp://127.0.0.1:" + http.getAddress().getPort() + "/remote.txt");
			cycle(false);
		} finally {
			http.stop(0);
		}
		MimeMessage[] toBob = mailsTo("bob@example.test");
		assertEquals(1, toBob.length);
		assertEquals("report.txt;", attachmentNames(toBob[0]));
		StringBuilder names = new StringBuilder();
		for (MimeMessage m : mailsTo("alice@example.test"))
			names.append(attachmentNames(m));
		// Alice's attachments come in the order of the request: the subject file, the body file,
		// then the downloaded one.
		assertEquals("report.txt;song.mp3;remote.txt;", names.toString());
		assertEquals("from the web", read("http_files/remote.txt"));

		// a server whose connection is reset halfway through the file
		java.net.ServerSocket cutShort = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (java.net.Socket client = cutShort.accept()) {
				client.getInputStream().read(new byte[4096]);
				client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nonly a part".getBytes());
				client.getOutputStream().flush();
				Thread.sleep(200);
				client.setSoLinger(true, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		try {
			// A body shorter than its Content-Length must raise IOException and leave no partial
			// file behind.
			AutosendUtils.downloadFile("http://127.0.0.1:" + cutShort.getLocalPort() + "/cut.txt", false, "", "", "", "");
			throw new AssertionError("a download cut short was taken as complete");
		} catch (java.io.IOException expected) {
			assertFalse(new File("http_files/cut.txt").exists());
		} finally {
			cutShort.close();
		}
	}

	@Test
	public void ignoredSendersNonMembersTheDailyLimitAndPrivateMessages() throws Exception {
		new File("free").mkdir();
		write("free/open.txt", "for all");
		write("ignored.txt", "mallory@example.test");
		write("members.txt", "alice@example.test::" + new File("free").getAbsolutePath());
		// The daily limit is one file, and only alice is a member. erin is not a member, so
		// report.txt gets MEMBERSONLY, but open.txt from freedirectory is still sent to her.
		profile("autosend.ini", "ignorelist=ignored.txt", "memberslist=members.txt", "maxfilesperday=1",
			"freedirectory=" + new File("free").getAbsolutePath());
		mailToServer("mallory@example.test", "report.txt", "");
		mailToServer("erin@example.test", "report.txt", "open.txt");
		// A subject that names no file becomes a private message: there is no reply and the mail
		// is stored in PrivateMsgs.
		mailToServer("frank@example.test", "Hello", "Just wanted to say thanks");
		cycle(false);
		assertEquals(0, mailsTo("mallory@example.test").length);
		MimeMessage[] toErin = mailsTo("erin@example.test");
		assertEquals(2, toErin.length);
		assertTrue(body(toErin[0]).contains("MEMBERSONLY"));
		assertEquals("open.txt;", attachmentNames(toErin[1]));
		assertEquals(0, mailsTo("frank@example.test").length);
		assertEquals(1, new File("PrivateMsgs").list().length);
		assertEquals("Hello", new MailMessage(new File("PrivateMsgs").listFiles()[0]).getSubject());

		mailToServer("erin@example.test", "open.txt", "");
		// erin already got one file today, so under the limit of 1 her third reply is MAXREACHED.
		cycle(false);
		assertTrue(body(mailsTo("erin@example.test")[2]).contains("MAXREACHED"));
		String log = read("autosend.log");
		assertTrue(log.contains("sender is on the ignore list") && log.contains("Not a member: report.txt"));
	}

	@Test
	public void theOfflinePassSendsNothingAndKeepsTheMailForTheNextPass() throws Exception {
		profile("autosend.ini", "findoffline=true");
		mailToServer("alice@example.test", "report.txt", "");
		cycle(true);
		assertEquals(0, mailsTo("alice@example.test").length);
		assertEquals(1, new File("MsgToProceed").list().length);
		answerQueue(false);
		assertEquals(1, mailsTo("alice@example.test").length);
		assertEquals(0, new File("MsgToProceed").list().length);
	}

	@Test
	public void builtInDeliveryGoesToTheMxHostThatTheDnsServerNames() throws Exception {
		// dnsmasq on port 5354 answers MX queries for example.test with localhost, and a GreenMail
		// SMTP server on port 25 plays that host. The profile's smtpport points at no server, so
		// the reply can only arrive through built-in delivery.
		Process dns = new ProcessBuilder("dnsmasq", "-d", "-p", "5354", "--listen-address=127.0.0.1", "--bind-interfaces",
			"--no-resolv", "--no-hosts", "--mx-host=example.test,localhost,10").redirectErrorStream(true).start();
		GreenMail mx = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mx.start();
		try {
			// Gives dnsmasq time to start listening.
			Thread.sleep(500);
			profile("autosend.ini", "useBuiltInSMTP=true", "DNSserver=127.0.0.1:5354", "smtpport=3999");
			mailToServer("alice@example.test", "report.txt", "");
			cycle(false);
			assertEquals(0, mailsTo("alice@example.test").length);
			MimeMessage[] delivered = mx.getReceivedMessages();
			assertEquals(1, delivered.length);
			assertEquals("report.txt;", attachmentNames(delivered[0]));
		} finally {
			mx.stop();
			dns.destroy();
		}
	}

	@Test
	public void exportResultsTurnsTheLogIntoOneRowPerRequest() throws Exception {
		profile("autosend.ini");
		// These lines are put into the log before the cycle, and the extractor must not turn them
		// into a row.
		autosend.appendStatusLine("-------------------------------------------------------------------------");
		autosend.appendStatusLine("Processing 1 queued mail(s)");
		mailToServer("alice@example.test", "report.txt", "missing.pdf\n?list");
		cycle(false);
		assertTrue(new ResultsLogExtractor(";").extractFromLog());
		String[] rows = read("results.csv").split("\r?\n");
		assertEquals(3, rows.length);
		// There is one row per request, in order: the subject file, the missing body file, then
		// ?list. Each row holds the sender, the kind, an id in angle brackets, the outcome and a
		// number ending -1, -2, -3.
		assertTrue(rows[0], rows[0].matches("report\\.txt;alice@example\\.test;File request;<.*@.*>;Sent;Replied;.*-1"));
		assertTrue(rows[1], rows[1].matches("missing\\.pdf;alice@example\\.test;File request;.*;Not found;Replied;.*-2"));
		assertTrue(rows[2], rows[2].matches("\\?list ;alice@example\\.test;List;.*;Listed;Replied;.*-3"));
		assertFalse(rows[0].contains("Processing"));
	}
}
