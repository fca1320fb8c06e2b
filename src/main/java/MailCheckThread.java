/*
 * Fetches mail for each profile that names a server, saves each message as an .eml file in
 * MsgToProceed and deletes it from the server once saved. Progress and errors become status lines.
 * The counters grow once per connection attempt and once per saved message.
 */
import java.io.File;

/**
 * One mailbox check: every profile's POP3 or IMAP account is emptied into MsgToProceed/, a trial
 * checks autosend.ini alone.
 */
class MailCheckThread extends Thread {
	private Autosend autosend;
	private boolean trial;

	public MailCheckThread(Autosend autosend, boolean trial) {
		this.autosend = autosend;
		this.trial = trial;
	}

	public void run() {
		String[] profiles = AutosendUtils.listIniFiles("autosend");
		File queue = new File("MsgToProceed");
		queue.mkdirs();
		// In a trial the loop ends after the first listed profile. Profiles gone from disk, or
		// with an empty popServer, are skipped without a status line.
		for (int p = 0; p < (trial ? 1 : profiles.length); p++) {
			if (!new File(profiles[p]).exists())
				continue;
			Settings s = new Settings(profiles[p]);
			if (s.popServer.equals(""))
				continue;
			autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s415") + s.login + "@" + s.popServer + ":" + s.popPort + " (" + profiles[p] + ")");
			MailChecker checker = new MailChecker(s.popServer, s.popPort, s.login, s.password,
				s.incomingMailMode, s.imapFolder, s.popOrImap);
			autosend.checkCount++;
			if (!checker.connect() || !checker.isAuthenticated()) {
				autosend.appendStatusLine(AutosendUtils.wrapWithColorTag(AutosendUtils.getLanguagePack().getString("s416") + checker.getLastError(), "r"));
				continue;
			}
			int count = checker.getMessageCount();
			autosend.appendStatusLine(count + " " + AutosendUtils.getLanguagePack().getString("s417"));
			for (int i = 0; i < count; i++) {
				try {
					// The name starts with the current milliseconds, and createTempFile adds a
					// unique part, so two messages saved in the same millisecond still get
					// separate files.
					File saved = File.createTempFile(System.currentTimeMillis() + "_", ".eml", queue);
					// The server copy is deleted only after the save succeeded. On failure the
					// local file is removed, so nothing half-written stays in the queue.
					if (checker.saveMessage(saved, i, profiles[p])) {
						checker.deleteMessage(i);
						autosend.newCount++;
					} else {
						saved.delete();
						autosend.appendStatusLine(AutosendUtils.wrapWithColorTag(AutosendUtils.getLanguagePack().getString("s418") + i + ": " + checker.getLastError(), "r"));
					}
				} catch (Exception e) {
					autosend.appendStatusLine(AutosendUtils.wrapWithColorTag(AutosendUtils.getLanguagePack().getString("s418") + i + ": " + e, "r"));
				}
			}
			// A failed logout is reported in red but doesn't stop the next profile.
			if (!checker.logout())
				autosend.appendStatusLine(AutosendUtils.wrapWithColorTag(checker.getLastError(), "r"));
		}
	}
}
