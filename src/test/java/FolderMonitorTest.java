/*
 * Tests the folder monitor and the folder database behind it. For each record, the monitor mails
 * the watcher a listing of files changed since the time stored in that record. It moves that time
 * forward only when the mail goes out. The database writes these records, one line per profile and
 * address, into folder_monitoring.txt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

public class FolderMonitorTest extends MailFixture {
	@Test
	public void watchersGetTheNewFilesAndTheirTimeMovesOnOnlyAfterASend() throws Exception {
		long now = System.currentTimeMillis();
		// The report is made an hour old and the song one second old, while both records claim a
		// last look one minute ago, so only song.mp3 counts as new.
		new File("shared/docs/report.txt").setLastModified(now - 3600000);
		new File("shared/music/song.mp3").setLastModified(now - 1000);
		String lastSeen = "" + (now - 60000);
		profile("autosend.ini");
		// This profile sends through port 3999, where no SMTP server runs, so its listing fails,
		// its record keeps the old time and the failure is logged.
		profile("autosend(down).ini", "smtpport=3999");
		write("folder_monitoring.txt",
			"autosend.ini::watcher@example.test::list::" + shared + "::" + lastSeen,
			"autosend(down).ini::other@example.test::list::" + shared + "::" + lastSeen);

		new FolderMonitor(autosend).run();
		MimeMessage[] sent = mailsTo("watcher@example.test");
		assertEquals(1, sent.length);
		assertEquals("New files available on Autosend", sent[0].getSubject());
		String body = GreenMailUtil.getBody(sent[0]);
		assertTrue(body, body.contains("song.mp3"));
		assertFalse(body, body.contains("report.txt"));
		String[] records = read("folder_monitoring.txt").split("\n");
		assertFalse(records[0], records[0].endsWith("::" + lastSeen));
		assertTrue(records[1], records[1].endsWith("::" + lastSeen));
		assertTrue(read("autosend.log").contains("Problem while sending listing to other@example.test"));

		// The stored time has moved past the song's, so a second run finds nothing new and the
		// watcher still has one mail.
		new FolderMonitor(autosend).run();
		assertEquals(1, mailsTo("watcher@example.test").length);
	}

	@Test
	public void theMonitoringFileIsMadeWhenMissingAndItsDamagedLinesAreLeftOut() throws Exception {
		Vector<String> folders = new Vector<String>(Arrays.asList("watcher@example.test"));
		Vector<String> paths = new Vector<String>(Arrays.asList(shared.getPath()));
		FolderDatabase.updateFolders("autosend.ini", folders, "list", paths);
		assertTrue(read("folder_monitoring.txt").startsWith("autosend.ini::watcher@example.test::list::" + shared + "::"));

		// A blank line plus another profile's record: the update rewrites only autosend.ini's
		// entry, drops the blank line and keeps the other record unchanged after it.
		write("folder_monitoring.txt", "", "autosend(b).ini::other@example.test::list::/p::1");
		FolderDatabase.updateFolders("autosend.ini", folders, "list", paths);
		String[] records = read("folder_monitoring.txt").split("\n");
		assertEquals(2, records.length);
		assertTrue(records[0], records[0].startsWith("autosend.ini::watcher@example.test::list::"));
		assertEquals("autosend(b).ini::other@example.test::list::/p::1", records[1]);
	}
}
