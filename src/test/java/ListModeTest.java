/*
 * Runs the program's -list command line mode and checks the HTML page of shared files it writes.
 * With a missing profile, neither the page nor the profile file may appear.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ListModeTest extends MailFixture {
	@Test
	public void listModeWritesTheSharedPageWithMailtoLinksAndSizes() throws Exception {
		profile("autosend.ini", "html=true");
		Autosend.main(new String[] {"-list", "autosend.ini"});
		String page = read("shared.html");
		assertTrue(page, page.contains("<A HREF=\"mailto:server@example.test?subject=report.txt\">report.txt</A>"));
		assertTrue(page, page.contains("song.mp3</A>"));
		// report.txt holds six bytes: "hello" plus the newline that write appends.
		assertTrue(page, page.contains("6&nbsp;bytes"));
		assertTrue(page, page.contains("<b>/DOCS</b>") && page.contains("<b>/MUSIC</b>"));
	}

	@Test
	public void listModeWithAMissingIniWritesNothing() {
		Autosend.main(new String[] {"-list", "missing.ini"});
		assertFalse(new File("shared.html").exists());
		assertFalse(new File("missing.ini").exists());
	}
}
