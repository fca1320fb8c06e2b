/*
 * Every test starts from an empty working folder, with docs and music under shared, fresh
 * GreenMail servers and one program window kept in a static field. Profiles, queued mail, logs and
 * results all live as files in that folder. The helpers that write, read and list them let tests
 * both drive the program and inspect what it produced. A cycle runs the mailbox check and then
 * answers each queued mail in file name order.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Test helper: an empty working folder (the program reads and writes relative paths), GreenMail
 * on loopback (SMTP 3025, POP3 3110, IMAP 3143) with the account server / secret, and the
 * program's window.
 */
abstract class MailFixture {
	/**
	 * Static so that the window is built once and shared by all tests in the run; later tests see
	 * whatever state earlier ones left in it.
	 */
	static Autosend autosend;
	GreenMail greenMail;
	File shared;

	@Before
	public void cleanFolderAndStartMail() throws IOException {
		// Empties the current directory, because the program works with relative paths and files
		// from one test would otherwise leak into the next.
		for (File f : new File(".").listFiles())
			AutosendUtils.deleteRecursively(f);
		greenMail = new GreenMail(ServerSetupTest.SMTP_POP3_IMAP);
		greenMail.start();
		greenMail.setUser("server@example.test", "server", "secret");
		shared = new File("shared").getAbsoluteFile();
		new File(shared, "docs").mkdirs();
		new File(shared, "music").mkdirs();
		write("shared/docs/report.txt", "hello");
		write("shared/music/song.mp3", "la la la");
		if (autosend == null)
			autosend = new Autosend("test", Locale.ENGLISH, "autosend", "3.0");
	}

	@After
	public void stopMail() {
		greenMail.stop();
	}

	/**
	 * Every line ends with a newline, the last one included.
	 */
	static void write(String name, String... lines) throws IOException {
		FileWriter w = new FileWriter(name);
		for (String line : lines)
			w.write(line + "\n");
		w.close();
	}

	static String read(String name) throws IOException {
		// Decodes with the platform default charset.
		return new String(Files.readAllBytes(new File(name).toPath()));
	}

	/**
	 * A profile for the GreenMail account, plain-text mails, with extra "key=value" lines.
	 */
	void profile(String name, String... extra) throws IOException {
		// Tests depend on an extra line overriding a default with the same key, as smtpport=3999
		// does elsewhere.
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList(
			"popserver=127.0.0.1", "popport=3110", "login=server", "password=c2VjcmV0",
			"smtpserver=127.0.0.1", "smtpport=3025", "email=server@example.test",
			"filesdirectory=" + shared, "extensions=.???,.????", "html=false",
			"textfound=HERE_IS_YOUR_FILE", "textnotfound=NOT_HERE", "textlist=LISTING", "textnotmember=MEMBERSONLY",
			"textmaxreached=MAXREACHED", "authorizedcommands=?list,", "checkNewVersionOnWeb=false"));
		lines.addAll(Arrays.asList(extra));
		write(name, lines.toArray(new String[0]));
	}

	void mailToServer(String from, String subject, String body) {
		GreenMailUtil.sendTextEmail("server@example.test", from, subject, body, ServerSetupTest.SMTP);
	}

	/**
	 * One cycle as Autosend.main runs it: the mailbox check, then each queued mail.
	 */
	void cycle(boolean offline) {
		new MailCheckThread(autosend, false).run();
		answerQueue(offline);
	}

	void answerQueue(boolean offline) {
		File[] queued = new File("MsgToProceed").listFiles();
		Arrays.sort(queued);
		// Sorted so that each queued file gets a stable index in name order.
		for (int i = 0; i < queued.length; i++)
			new MessageThread(1, autosend, queued[i], i, offline).run();
	}

	/**
	 * The mails GreenMail holds for address.
	 */
	MimeMessage[] mailsTo(String address) throws Exception {
		ArrayList<MimeMessage> found = new ArrayList<MimeMessage>();
		// Matches a substring of the To list only, so a mail sent only in Bcc is not found here.
		for (MimeMessage m : greenMail.getReceivedMessages())
			if (Arrays.toString(m.getRecipients(Message.RecipientType.TO)).contains(address))
				found.add(m);
		return found.toArray(new MimeMessage[0]);
	}

	/**
	 * An HTTP server on loopback answering every request with answer; asked gets each request.
	 */
	static com.sun.net.httpserver.HttpServer httpServer(String answer, java.util.Queue<String> asked) throws IOException {
		// Port 0 lets the system choose a free port; callers read it back through getAddress().
		com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, answer.getBytes().length);
			exchange.getResponseBody().write(answer.getBytes());
			exchange.close();
		});
		http.start();
		return http;
	}

	static String attachmentNames(MimeMessage m) throws Exception {
		// A non-multipart mail has no attachments and gives an empty string; otherwise each part
		// with a file name adds "name;", in part order.
		if (!(m.getContent() instanceof javax.mail.Multipart))
			return "";
		javax.mail.Multipart mp = (javax.mail.Multipart) m.getContent();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < mp.getCount(); i++)
			if (mp.getBodyPart(i).getFileName() != null)
				names.append(mp.getBodyPart(i).getFileName()).append(";");
		return names.toString();
	}
}
