/*
 * Checks the rules that the mail jobs depend on: how request lines from mail are read, how text
 * and file lists are rendered, how settings are stored and how each gate decides. Most cases call
 * one static helper and compare its result. The other tests rely on the MailFixture base class for
 * the write, read and profile helpers and for the shared folder. The upload test first runs a mail
 * check on the current thread, so that a received message is stored under MsgToProceed, and then
 * feeds that stored message to each Uploader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The rules the jobs rest on.
 */
public class RulesTest extends MailFixture {
	@Test
	public void requestLinesAreParsedIntoRecipientsUploadsCommandsAndFiles() {
		// The second argument caps the number in angle brackets, so "<3>" gives 3 under a cap of 5
		// and 2 under a cap of 2, and a non-numeric "<x>" falls back to the cap.
		assertArrayEquals(new String[] {"a@b.c", "3", "false"}, AutosendUtils.parseAddressLine("<3> a@b.c", 5));
		assertArrayEquals(new String[] {"a@b.c", "2", "false"}, AutosendUtils.parseAddressLine("<3> a@b.c", 2));
		assertArrayEquals(new String[] {"a@b.c", "2", "false"}, AutosendUtils.parseAddressLine("<x> a@b.c", 2));
		// Both upload prefixes give the same result: a count of -1 and the flag "true".
		assertArrayEquals(new String[] {"new.txt", "-1", "true"}, AutosendUtils.parseAddressLine(">UP< new.txt", 0));
		assertArrayEquals(new String[] {"new.txt", "-1", "true"}, AutosendUtils.parseAddressLine("?put new.txt", 0));
		assertArrayEquals(new String[] {"?list", "-1", "command"}, AutosendUtils.parseAddressLine("!list", 0));
		// The text between "subject=" and "/start" is percent-decoded, so %20 becomes a space.
		assertArrayEquals(new String[] {"my file.txt", "-1", "false"}, AutosendUtils.parseAddressLine("subject=my%20file.txt/start", 0));
	}

	@Test
	public void encodedWordsAreDecoded() {
		assertEquals("Pr\u00e9 assistent.pdf", AutosendUtils.parseAddressLine("=?iso-8859-1?q?Pr=E9_assistent.pdf?=", 0)[0]);
		assertEquals("a b", AutosendUtils.parseAddressLine("=?utf-8?q?a_b?=", 0)[0]);
		// When an encoded word has no closing mark, its broken trailing escape is dropped and the
		// readable part is kept.
		assertEquals("ab", AutosendUtils.parseAddressLine("=?iso-8859-1?q?ab=E", 0)[0]);
		// The count prefix is read first and the encoded word after it is decoded.
		assertArrayEquals(new String[] {"bob@example.test", "1", "false"}, AutosendUtils.parseAddressLine("<1> =?iso-8859-1?q?bob@example.test?=", 2));
	}

	@Test
	public void linksAreMadeOnlyAfterASpaceAndMailtoShowsTheAddress() {
		// With HTML on, each newline becomes a carriage return followed by a br tag.
		assertEquals("see <a href=\"http://x.test/a\" target=\"_blank\">http://x.test/a</a> and\r<br>next",
			AutosendUtils.linkifyText("see http://x.test/a and\nnext", true));
		// A link is made only after a space, so a URL at the very start of the text stays plain.
		assertEquals("http://x.test/a", AutosendUtils.linkifyText("http://x.test/a", true));
		// For mailto the link text shows the bare address without the scheme.
		assertEquals("ask <a href=\"mailto:a@b.c\">a@b.c</a>", AutosendUtils.linkifyText("ask mailto:a@b.c", true));
		assertEquals("a\nb", AutosendUtils.linkifyText("a\nb", false));
	}

	@Test
	public void suffixFiltersMatchTheEndOfTheNameWithQuestionMarksAsWildcards() {
		// Each question mark stands for exactly one character, so ".???" matches ".txt" and
		// ".????" matches ".html".
		String[] filters = ".???,.????".split(",");
		assertTrue(AutosendUtils.matchesAnySuffix("report.txt", filters));
		assertTrue(AutosendUtils.matchesAnySuffix("page.html", filters));
		assertFalse(AutosendUtils.matchesAnySuffix("Hello there", filters));
		// A filter that is longer than the name can never match.
		assertFalse(AutosendUtils.matchesAnySuffix("xt", new String[] {"?xt0"}));
		assertTrue(AutosendUtils.matchesAnySuffix("anything", new String[] {"*"}));
		// A command line such as ?list also passes these filters.
		assertTrue(AutosendUtils.matchesAnySuffix("?list", filters));
	}

	@Test
	public void filesOfOneFolderAreGroupedTogether() {
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList("/a/x", "/b/y", "/a/z", "/b/w"));
		AutosendUtils.groupByFolder(paths);
		// The expected order here is the same as a plain sort of the paths.
		assertEquals(Arrays.asList("/a/x", "/a/z", "/b/w", "/b/y"), paths);
	}

	@Test
	public void settingsSurviveASaveAndALoad() throws Exception {
		// A key that Settings does not know must still be in the file after save.
		write("autosend.ini", "custom=kept");
		Settings settings = new Settings("autosend.ini", true);
		settings.password = "secret";
		settings.textFound = "line one\nline two";
		settings.setupMarker = "12345";
		settings.shareLink = "http://x.test/?list";
		settings.save();
		String saved = read("autosend.ini");
		// The password is written in an encoded form, not as plain text, and it loads back as the
		// original.
		assertTrue(saved, saved.contains("password=c2VjcmV0") && saved.contains("custom=kept"));
		Settings loaded = new Settings("autosend.ini", true);
		assertEquals("secret", loaded.password);
		assertEquals("line one\nline two", loaded.textFound);
		assertEquals("12345", loaded.setupMarker);
		assertEquals("http://x.test/?list", loaded.shareLink);
	}

	@Test
	public void theTrialRunsThirtyDaysFromTheSetupMarker() {
		Settings settings = new Settings();
		assertFalse(settings.isTrialActive());
		// The L suffix keeps the sum in long: 31 × 24 × 3600000 is 2,678,400,000, which would
		// overflow an int.
		settings.setupMarker = "" + (System.currentTimeMillis() - 29L * 24 * 3600000);
		assertTrue(settings.isTrialActive());
		settings.setupMarker = "" + (System.currentTimeMillis() - 31L * 24 * 3600000);
		assertFalse(settings.isTrialActive());
	}

	@Test
	public void theListCommandNeedsNoIgnoreListTheCommandAndSharing() {
		Settings settings = new Settings();
		// The list command needs the trailing comma, an ignore list of "None" and sharing turned
		// on; each later case breaks one of these.
		settings.authorizedCommands = "?list,";
		assertTrue(settings.isListCommandAllowed());
		settings.authorizedCommands = "?list";
		assertFalse(settings.isListCommandAllowed());
		settings.authorizedCommands = "?list,";
		settings.ignoreList = "ignored.txt";
		assertFalse(settings.isListCommandAllowed());
		settings.ignoreList = "None";
		settings.share = false;
		assertFalse(settings.isListCommandAllowed());
	}

	@Test
	public void licenceAndRegistrationRefuseWithoutAValidUserFile() throws Exception {
		assertFalse(LicenseCheck.isKeyValid("3.0"));
		assertFalse(LicenseCheck.checkCredentials());
		assertEquals(0, LicenseCheck.getKeyCode());
		assertEquals("", LicenseCheck.getUserName());
		assertTrue(Registration.checkRegistration());

		// The user name is the part before the comma, so "bob" is read even though the key is
		// refused.
		write("user.auto", "DBkey=1000-5-7", "DBuser=bob, bob@host.test", "DBkey2=abc");
		assertFalse(LicenseCheck.isKeyValid("3.0"));
		assertFalse(LicenseCheck.checkCredentials());
		assertEquals(0, LicenseCheck.getKeyCode());
		assertEquals("bob", LicenseCheck.getUserName());
		assertFalse(Registration.checkRegistration());
		assertFalse(LicenseCheck.isRunningFromJar());
	}

	@Test
	public void uploadsReportWhatWasRefused() throws Exception {
		GreenMailUtil.sendAttachmentEmail("server@example.test", "alice@example.test", "up", "x",
			"data".getBytes(), "application/octet-stream", "tool.exe", "upload", ServerSetupTest.SMTP);
		profile("autosend.ini");
		new MailCheckThread(autosend, false).run();
		String eml = new File("MsgToProceed").listFiles()[0].getPath();
		new File("up").mkdir();
		Uploader wrongExtension = new Uploader("up/", eml);
		// An extension that is not allowed returns 5 and records the refused name.
		assertEquals(5, wrongExtension.saveAttachments(new String[] {".txt"}, ""));
		assertEquals("tool.exe", wrongExtension.getFailedNames());
		// A target folder that does not exist returns 3.
		assertEquals(3, new Uploader("missing/", eml).saveAttachments(new String[] {".exe"}, ""));
		// An attachment that is not in the list of allowed names returns 4.
		assertEquals(4, new Uploader("up/", eml).saveAttachments(new String[] {".exe"}, "other.exe"));
		// An allowed name that differs only in case returns 0.
		assertEquals(0, new Uploader("up/", eml).saveAttachments(new String[] {".exe"}, "TOOL.EXE"));
		assertEquals(2, new Uploader("up/", eml).saveAttachments(new String[] {".exe"}, ""));
		// A leading star in the filter gives the same result as the bare suffix.
		assertEquals(2, new Uploader("up/", eml).saveAttachments(new String[] {"*.exe"}, ""));
	}

	@Test
	public void listingsShowSizesAndPreviews() throws Exception {
		// 1572864 bytes is 1.5 × 1048576, so it shows as 1.5 MB, while 1536 bytes (1.5 × 1024)
		// shows as a whole 1 kB.
		RandomAccessFile big = new RandomAccessFile("shared/music/long.mp3", "rw");
		big.setLength(1572864);
		big.close();
		RandomAccessFile mid = new RandomAccessFile("shared/music/mid.mp3", "rw");
		mid.setLength(1536);
		mid.close();
		profile("autosend.ini");
		Settings settings = new Settings("autosend.ini");
		String plain = new ListCommand().makeList(shared.getPath(), null, "", false, false, settings, true, "", "", false);
		assertTrue(plain, plain.contains("long.mp3      ->       1.5 MB"));
		assertTrue(plain, plain.contains("mid.mp3      ->       1 kB"));
		assertTrue(plain, plain.contains("report.txt      ->       6 bytes"));

		write("shared/music/song.jpg", "picture");
		new File("shared/docs/preview").mkdir();
		write("shared/docs/preview/report.jpg", "picture");
		settings.html = true;
		settings.previewExt = ".jpg";
		// Preview mode 1 embeds image files as inline cid pictures instead of listing them by
		// name.
		settings.previewMode = 1;
		Mailer mailer = new Mailer("127.0.0.1", 3025, false, true, "", "", 0);
		String html = new ListCommand().makeList(shared.getPath(), mailer, "", false, false, settings, true, "", "", false);
		assertFalse(html, html.contains(">song.jpg<"));
		assertTrue(html, html.contains("<IMG src=\"cid:cid"));
		// Mode 2 takes the picture from the preview subfolder and shows it beside the file that
		// has the same base name.
		settings.previewMode = 2;
		html = new ListCommand().makeList(shared.getPath() + "/docs", mailer, "", false, false, settings, true, "", "", false);
		assertTrue(html, html.contains("report.txt</A>") && html.contains("<IMG src=\"cid:cid"));
	}

	@Test
	public void noMxHostGivesNull() {
		// The resolver is given as host:port, and when it returns no MX host the lookup returns
		// null.
		assertNull(MxLookup.findMxHosts("example.test", "127.0.0.1:5399"));
	}
}
