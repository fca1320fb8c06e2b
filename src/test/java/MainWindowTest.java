/*
 * Tests the main window and the dialogs and helpers it opens, each against the shared window and a
 * clean folder. Menus and dialogs are driven by finding components by their text and clicking
 * them. Where a modal dialog would block, a helper thread presses its button once the dialog
 * shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

public class MainWindowTest extends MailFixture {
	/**
	 * Searches every menu of the menu bar for an item with exactly this text and clicks the first
	 * match. Separators come back as null and are skipped. With no match, the test fails.
	 */
	private void clickMenuItem(String text) {
		for (int m = 0; m < autosend.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = autosend.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++) {
				JMenuItem item = menu.getItem(i);
				if (item != null && item.getText().equals(text)) {
					item.doClick();
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	@Test
	public void statusLinesGoToTheLogWithoutTheirColourTag() throws Exception {
		// The <r> and <g> prefixes are stripped before logging, and untagged lines are written as
		// they are. Removing \r lets the check pass with either line ending.
		autosend.appendStatusLine("<r>went wrong");
		autosend.displayMessages(new ArrayList<String>(Arrays.asList("<g>went well", "plain")));
		assertEquals("went wrong\nwent well\nplain\n", read("autosend.log").replace("\r", ""));
	}

	@Test
	public void suspendHoldsTheCycleUntilResumeAndCheckNowIsRequested() throws Exception {
		// Returns straight away while not suspended. Run on its own thread while suspended, it
		// must still be waiting after 300 ms and end within 5 s of resume.
		autosend.blinkStatusWhileSuspended();
		clickMenuItem("Suspend / Resume");
		assertTrue(autosend.suspended);
		Thread cycle = new Thread(() -> autosend.blinkStatusWhileSuspended());
		cycle.start();
		cycle.join(300);
		assertTrue(cycle.isAlive());
		clickMenuItem("Suspend / Resume");
		cycle.join(5000);
		assertFalse(cycle.isAlive());

		autosend.checkNowRequested = false;
		clickMenuItem("Check now");
		assertTrue(autosend.checkNowRequested);
	}

	@Test
	public void theShareMailGoesToEveryAddressOfTheFileInBcc() throws Exception {
		profile("autosend.ini");
		write("members.txt", "alice@example.test::music", "bob@example.test", "not an address");
		// The line that is not an address is skipped, which leaves two received copies. None of
		// them has a To header, because the addresses go in Bcc.
		autosend.sendShareMail(new Settings("autosend.ini"), "http://share.test/?list", "server@example.test", "members.txt");
		MimeMessage[] sent = greenMail.getReceivedMessages();
		assertEquals(2, sent.length);
		assertEquals(null, sent[0].getRecipients(Message.RecipientType.TO));
		assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(sent[0]).contains("http://share.test/?list"));
		assertTrue(read("autosend.log").contains("Share mail sent"));
	}

	@Test
	public void listEditorsSaveTheirFileAndTheProfilesKeys() throws Exception {
		profile("autosend(shop).ini");
		// Saving with a null event names the list file after the profile's (shop) suffix and
		// writes that name back into the profile.
		new ListEditorDialog(new Settings("autosend(shop).ini"), autosend, "t", "memberslist").actionPerformed(null);
		new ListEditorDialog(new Settings("autosend(shop).ini"), autosend, "t", "ignorelist").actionPerformed(null);
		Settings saved = new Settings("autosend(shop).ini");
		assertEquals("memberslist(shop).txt", saved.membersList);
		assertEquals("ignorelist(shop).txt", saved.ignoreList);
		assertTrue(new java.io.File("memberslist(shop).txt").exists());
	}

	@Test
	public void privateMessagesAreListedForTheProfileThatReceivedThem() throws Exception {
		PrivateMessagesDialog empty = new PrivateMessagesDialog(autosend, "t");
		assertEquals(0, empty.messagesByFolder[0].size());
		empty.dispose();

		profile("autosend.ini");
		mailToServer("frank@example.test", "Hello", "Just wanted to say thanks");
		// A mail whose subject names no shared file is stored by the answering pass as a private
		// message.
		cycle(false);
		PrivateMessagesDialog dialog = new PrivateMessagesDialog(autosend, "t");
		assertEquals(1, dialog.messagesByFolder[0].size());
		assertEquals("Hello", ((MailMessage) dialog.messagesByFolder[0].get(0)).getSubject());
		dialog.dispose();
	}

	@Test
	public void deletingRowsOfASortedTableRemovesThoseMessages() throws Exception {
		profile("autosend.ini");
		for (String subject : new String[] {"Alpha", "Bravo", "Charlie"})
			mailToServer("frank@example.test", subject, "Just wanted to say thanks");
		cycle(false);
		PrivateMessagesDialog dialog = new PrivateMessagesDialog(autosend, "t");
		// Sorting by subject and reloading puts the model rows in a known order before the view is
		// sorted.
		dialog.messagesByFolder[0].sort(java.util.Comparator.comparing(m -> ((MailMessage) m).getSubject()));
		dialog.loadFolder(0);
		// The table, its sorter and the button click are Swing calls, so they run on the event
		// thread.
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			// stored Alpha, Bravo, Charlie; shown Charlie, Bravo, Alpha
			dialog.messageTable.getRowSorter().setSortKeys(java.util.List.of(new javax.swing.RowSorter.SortKey(2, javax.swing.SortOrder.DESCENDING)));
			// Selected view rows 0 and 1 are Charlie and Bravo. They must be mapped to model rows
			// for Alpha to be the one left, in the list and in PrivateMsgs alike.
			dialog.messageTable.setRowSelectionInterval(0, 1);
			for (java.awt.Component c : allComponents(dialog.getContentPane()))
				if (c instanceof javax.swing.JButton && "Delete".equals(((javax.swing.JButton) c).getText()))
					((javax.swing.JButton) c).doClick();
			assertEquals(1, dialog.messagesByFolder[0].size());
			assertEquals("Alpha", ((MailMessage) dialog.messagesByFolder[0].get(0)).getSubject());
		});
		assertEquals(1, new java.io.File("PrivateMsgs").list().length);
		dialog.dispose();
	}

	@Test
	public void centredRowsSitInTheMiddleOfTheRoomInsideTheMargins() {
		// A 100-wide row in a 200-wide panel is centred at x = (200 - 100) / 2 = 50. Equal side
		// margins m change nothing, since m + (200 - 2m - 100) / 2 is also 50.
		javax.swing.JPanel panel = new javax.swing.JPanel(new VerticalFlowLayout(5, 5, 5, VerticalFlowLayout.ALIGN_CENTER));
		javax.swing.JButton row = new javax.swing.JButton();
		row.setPreferredSize(new java.awt.Dimension(100, 20));
		panel.add(row);
		panel.setSize(200, 100);
		panel.doLayout();
		assertEquals(50, row.getX());
	}

	@Test(timeout = 20000)
	public void addingAnEntryWithNoWatchedFolderDoesNothing() throws Exception {
		profile("autosend.ini");
		ListEditorDialog editor = new ListEditorDialog(new Settings("autosend.ini"), autosend, "t", "foldermonitor");
		// Clicks only the Add button in the panel titled Folders. With no watched folder chosen,
		// this must add nothing, so saving leaves an empty monitoring file.
		for (java.awt.Component c : allComponents(editor.getContentPane()))
			if (c instanceof javax.swing.JButton && "Add".equals(((javax.swing.JButton) c).getText())
				&& ((javax.swing.JComponent) c.getParent().getParent()).getBorder() instanceof javax.swing.border.TitledBorder panel
				&& "Folders".equals(panel.getTitle()))
				((javax.swing.JButton) c).doClick();
		editor.actionPerformed(null);
		assertEquals("", read("folder_monitoring.txt"));
	}

	@Test
	public void theDialupLinkIsDialledAndDroppedThroughRasdial() {
		// A freshly built window has no link to drop, so disconnect gives false; after a connect
		// it gives true.
		assertFalse(new Autosend("t", java.util.Locale.ENGLISH, "autosend", "3.0").disconnectInternet());
		assertTrue(autosend.connectInternet("isp", "user", "secret"));
		assertTrue(autosend.disconnectInternet());
	}

	@Test
	public void theUpdateCheckReachesTheUpdateSiteThroughTheProxySettings() throws Exception {
		java.util.concurrent.BlockingQueue<String> asked = new java.util.concurrent.LinkedBlockingQueue<String>();
		com.sun.net.httpserver.HttpServer proxy = httpServer("3.0\n", asked);
		try {
			// The first argument turns the proxy on with the local server's host and port. The
			// request therefore arrives there with the full update URL as its target.
			AutosendUtils.checkForNewVersion(true, "127.0.0.1", "" + proxy.getAddress().getPort(), "", "", false);
			assertEquals("POST " + AutosendUtils.websiteUrl + "/cgi-bin/currentversion.pl", asked.poll(10, java.util.concurrent.TimeUnit.SECONDS));
		} finally {
			proxy.stop(0);
			// The proxy settings are left behind as system properties and are cleared here so that
			// later tests connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void theTrayMenuClosesAfterCheckNow() {
		TrayPopupMenu menu = new TrayPopupMenu(autosend);
		menu.setVisible(true);
		autosend.checkNowRequested = false;
		((JMenuItem) menu.getComponent(1)).doClick();
		assertTrue(autosend.checkNowRequested);
		assertFalse(menu.isVisible());
	}

	@Test
	public void withoutATrayHostTheWindowRunsWithoutATrayIcon() {
		// The tray is asked for, but with no tray available the window still builds and no tray
		// manager is made.
		Settings settings = new Settings();
		settings.supportSystray = true;
		MainWindow.settings = settings;
		try {
			new Autosend("t", java.util.Locale.ENGLISH, "autosend", "3.0").dispose();
			assertEquals(null, MainWindow.trayManager);
		} finally {
			MainWindow.settings = null;
		}
	}

	/**
	 * Polls every 100 ms, up to 100 times, for a showing dialog that has a button with this text.
	 * It then clicks the button on the event thread. It runs on its own thread because showDialog
	 * keeps the test waiting until the dialog closes.
	 */
	private static void pressWhenShown(String button) {
		new Thread(() -> {
			for (int tries = 0; tries < 100; tries++) {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof javax.swing.JDialog && w.isShowing())
						for (java.awt.Component c : allComponents((javax.swing.JDialog) w))
							if (c instanceof javax.swing.JButton && button.equals(((javax.swing.JButton) c).getText())) {
								javax.swing.SwingUtilities.invokeLater(((javax.swing.JButton) c)::doClick);
								return;
							}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Lists every component under the container, depth first, leaving out the container itself.
	 */
	private static ArrayList<java.awt.Component> allComponents(java.awt.Container container) {
		ArrayList<java.awt.Component> all = new ArrayList<java.awt.Component>();
		for (java.awt.Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof java.awt.Container)
				all.addAll(allComponents((java.awt.Container) c));
		}
		return all;
	}

	@Test
	public void theFirstRunDialogResetsTheDefaultsAndStartsTheTrial() throws Exception {
		// Cancel must leave setupMarker empty. OK starts the trial and resets the authorized
		// commands to the default list, which also contains ?get.
		write("autosend.ini", "authorizedcommands=?get,");
		MainWindow.settings = new Settings("autosend.ini", true);
		try {
			pressWhenShown("Cancel");
			new ClearDialog(true, autosend).showDialog();
			assertEquals("", new Settings("autosend.ini", true).setupMarker);
			pressWhenShown("OK");
			new ClearDialog(true, autosend).showDialog();
			Settings saved = new Settings("autosend.ini", true);
			assertTrue(saved.isTrialActive());
			assertEquals("?find,?list,?list1f,?lisf,?get,", saved.authorizedCommands);
		} finally {
			MainWindow.settings = null;
		}
	}
}
