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
		autosend.appendStatusLine("<r>went wrong");
		autosend.displayMessages(new ArrayList<String>(Arrays.asList("<g>went well", "plain")));
		assertEquals("went wrong\nwent well\nplain\n", read("autosend.log").replace("\r", ""));
	}

	@Test
	public void suspendHoldsTheCycleUntilResumeAndCheckNowIsRequested() throws Exception {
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
		new ListEditorDialog(new Settings("autosend(shop).ini"), autosend, "t", "memberslist").actionPerformed(null);
		new ListEditorDialog(new Settings("autosend(shop).ini"), autosend, "t", "ignorelist").actionPerformed(null);
		Settings saved = new Settings("autosend(shop).ini");
		assertEquals("memberslist(shop).txt", saved.membersList);
		assertEquals("ignorelist(shop).txt", saved.ignoreList);
		assertTrue(new java.io.File("memberslist(shop).txt").exists());
	}

	@Test
	public void privateMessagesAreListedForTheProfileThatReceivedThem() throws Exception {
		profile("autosend.ini");
		mailToServer("frank@example.test", "Hello", "Just wanted to say thanks");
		cycle(false);
		PrivateMessagesDialog dialog = new PrivateMessagesDialog(autosend, "t");
		assertEquals(1, dialog.messagesByFolder[0].size());
		assertEquals("Hello", ((MailMessage) dialog.messagesByFolder[0].get(0)).getSubject());
		dialog.dispose();
	}
}
