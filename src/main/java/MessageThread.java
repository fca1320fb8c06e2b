/*
 * Handles one queued .eml file on its own thread. It loads the profile named in the mail's Config
 * header, checks the ignore and members lists, then treats the subject and each distinct body line
 * as a request, in order. Each file found or downloaded is recorded in files, so a later forward
 * line can refer to it by position. Every outcome is logged as a five-line block. Afterwards the
 * queued file is deleted, or moved to PrivateMsgs when no line was a request.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Answers one queued mail with the settings of the profile that fetched it: files, listings,
 * uploads, forwards and downloads, one autosend.log block a request. Offline, only the search and
 * the splitting run, nothing is sent and the queued file stays.
 */
class MessageThread extends Thread {
	/** Files sent to each sender on each day, while the program runs. */
	private static final HashMap filesSentToday = new HashMap();
	/**
	 * Separates the notice that opens each reply from the rest of the body.
	 */
	private static final String SEPARATOR = "\n--------------------------------------------------------------------------\n\n";

	/**
	 * slot only appears in the log line; index is passed on to FileSplitter.
	 */
	private int slot;
	private Autosend autosend;
	private File message;
	private int index;
	private boolean offline;

	/**
	 * Filled in by run before any other method reads them.
	 */
	private Settings s;
	private MailMessage mail;
	private String sender;
	private String messageId;
	/**
	 * Numbers this mail's blocks. block increments it first, so the blocks run 1, 2, 3.
	 */
	private int requestNo = 0;
	/** Whether the sender may take files outside freeDirectory, and the folders open to it. */
	private boolean member;
	private String openFolders;
	/** Each file asked so far, null when it was not sent. */
	private ArrayList files = new ArrayList();

	public MessageThread(int slot, Autosend autosend, File message, int index, boolean offline) {
		this.slot = slot;
		this.autosend = autosend;
		this.message = message;
		this.index = index;
		this.offline = offline;
	}

	private static String text(String key) {
		return AutosendUtils.getLanguagePack().getString(key);
	}

	public void run() {
		mail = new MailMessage(message);
		// The Config header was written when the mail was fetched; a missing header falls back to
		// autosend.ini.
		s = new Settings(mail.getConfig().equals("") ? "autosend.ini" : mail.getConfig());
		sender = AutosendUtils.readMailHeader(message, "reply-to");
		String id = AutosendUtils.readMailHeader(message, "message-id");
		// The label separates three cases: offline runs, mails without a Message-ID (both labelled
		// by file name), and the rest (labelled by their id).
		if (offline)
			messageId = text("s100") + message.getName();
		else if (id.equals(""))
			messageId = text("s60") + message.getName();
		else
			messageId = text("s61") + id;
		AutosendUtils.logger.info("slot " + slot + " answers " + message + " from " + sender);

		// An ignored sender gets no reply. The queued file is deleted unless offline, and nothing
		// else runs.
		if (isOnList(s.ignoreList)) {
			block(mail.getSubject(), "s85", "<r>" + text("s92"), text("s134") + " " + sender);
			if (!offline)
				message.delete();
			return;
		}

		// A members list of "None" or empty makes every sender a member. Members may use
		// freeDirectory, filesDirectory and their own folders; others get only freeDirectory.
		member = namesNoFile(s.membersList) || isOnList(s.membersList);
		openFolders = member ? AutosendUtils.joinNonEmpty(s.freeDirectory, s.filesDirectory, ownFolders()) : s.freeDirectory;

		// The set drops repeated lines and keeps first order, so the subject comes first and a
		// repeated line is served once. Blank lines are removed after trimming.
		LinkedHashSet lines = new LinkedHashSet();
		lines.add(mail.getSubject().trim());
		String[] body = mail.getBody().split("\r?\n");
		for (int i = 0; i < body.length; i++)
			lines.add(body[i].trim());
		lines.remove("");

		boolean anyRequest = false;
		Object[] requestLines = lines.toArray();
		for (int i = 0; i < requestLines.length; i++) {
			String line = (String) requestLines[i];
			String[] request = AutosendUtils.parseAddressLine(line, files.size());
			boolean isFile = !request[0].startsWith("http:") && !line.startsWith("<") && request[2].equals("false")
				&& AutosendUtils.matchesAnySuffix(request[0], s.extensions.split(","));
			// The kinds are tested in this order and a line takes the first it fits. For example,
			// a line starting with "<" is a forward even if it ends with an extension. Lines
			// fitting no kind are ignored.
			if (request[2].equals("command") && request[0].toLowerCase().startsWith("?list")) {
				anyRequest = true;
				if (offline) block(request[0], "s88", text("s334"), text("s134") + " " + text("s334"));
				else listing(request[0].substring(5).trim());
			} else if (request[2].equals("true")) {
				anyRequest = true;
				if (offline) block(request[0], "s86", text("s334"), text("s134") + " " + text("s334"));
				else upload(request[0]);
			} else if (line.startsWith("<")) {
				anyRequest = true;
				if (offline) block(request[0], "s87", text("s334"), text("s134") + " " + text("s334"));
				else forward(request[0], request[1]);
			} else if (request[0].startsWith("http:")) {
				anyRequest = true;
				if (offline) block(request[0], "s85", text("s334"), text("s134") + " " + text("s334"));
				else download(request[0]);
			} else if (isFile) {
				anyRequest = true;
				// File requests are searched for even offline; sendFile decides what that run
				// does.
				fileRequest(request[0]);
			}
		}

		// With no request at all, the mail is moved to PrivateMsgs rather than deleted; offline
		// only the block is written.
		if (!anyRequest) {
			if (offline) {
				block(mail.getSubject(), "s85", text("s334"), text("s134") + " " + text("s334"));
			} else {
				new File("PrivateMsgs").mkdirs();
				message.renameTo(new File("PrivateMsgs", message.getName()));
				block(mail.getSubject(), "s85", text("s57"), text("s134") + " " + text("s57"));
			}
		} else if (!offline) {
			message.delete();
		}
	}

	/**
	 * True when listFile names a file and the sender is on it.
	 */
	private boolean isOnList(String listFile) {
		Vector addresses = AutosendUtils.readAddressFile(listFile, false);
		for (int i = 0; i < addresses.size(); i++)
			if (((String) addresses.get(i)).equalsIgnoreCase(sender))
				return true;
		return false;
	}

	private static boolean namesNoFile(String listFile) {
		return listFile.equalsIgnoreCase("None") || listFile.equals("");
	}

	/**
	 * The folders after "::" on the sender's line of the members list.
	 */
	private String ownFolders() {
		// Lines look like "address :: folder1,folder2". If the sender has several lines the last
		// one wins, and a missing file gives no folders.
		try {
			BufferedReader br = new BufferedReader(new FileReader(s.membersList));
			String line;
			String folders = "";
			while ((line = br.readLine()) != null) {
				int sep = line.indexOf("::");
				if (sep != -1 && line.substring(0, sep).trim().equalsIgnoreCase(sender))
					folders = line.substring(sep + 2).trim();
			}
			br.close();
			return folders;
		} catch (Exception e) {
			return "";
		}
	}


	/**
	 * The file of folders whose name, or path below its folder, is the request, case ignored.
	 */
	static File findFile(String folders, String request) {
		// Backslashes become slashes and leading slashes are dropped, so "\docs\a.txt" becomes
		// "docs/a.txt". Roots are tried in order, empty entries skipped, and the first match wins.
		String wanted = request.replace('\\', '/').replaceAll("^/+", "");
		String[] roots = folders.split(",");
		for (int i = 0; i < roots.length; i++) {
			if (roots[i].trim().equals(""))
				continue;
			File found = search(new File(roots[i].trim()), new File(roots[i].trim()).getAbsolutePath(), wanted);
			if (found != null)
				return found;
		}
		return null;
	}

	private static File search(File dir, String root, String wanted) {
		File[] children = dir.listFiles();
		if (children == null)
			return null;
		// The sort makes the search order fixed, so between two matches the first in name order is
		// returned.
		Arrays.sort(children);
		for (int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				File found = search(children[i], root, wanted);
				if (found != null)
					return found;
			} else {
				// The path below the root: root /srv/f and file /srv/f/docs/a.txt give
				// "docs/a.txt".
				String relative = children[i].getAbsolutePath().substring(root.length()).replace('\\', '/').replaceAll("^/+", "");
				if (children[i].getName().equalsIgnoreCase(wanted) || relative.equalsIgnoreCase(wanted))
					return children[i];
			}
		}
		return null;
	}

	private void fileRequest(String request) {
		File found = findFile(openFolders, request);
		if (found == null) {
			// The null keeps positions in files in step with the file requests, which forward
			// numbers rely on.
			files.add(null);
			if (offline) {
				block(request, "s85", text("s334"), text("s134") + " " + text("s334"));
			} else if (findFile(member ? "" : s.filesDirectory, request) != null) {
				reply(request, "s85", text("s90") + " " + request, null, s.textNotMember);
			} else {
				Mailer m = newReply(sender);
				String answer = s.textNotFound;
				// When listing is allowed, the not-found answer is a listing of the open folders
				// instead of textNotFound.
				if (s.isListCommandAllowed())
					answer = new ListCommand().makeList(openFolders, m, "", false, true, s, false, "", "", true);
				reply(request, "s85", "<r>" + text("s103") + " " + request, m, answer);
			}
			return;
		}
		files.add(found);
		sendFile(found, request);
	}

	/**
	 * Static and synchronized because every thread shares filesSentToday. The key is the sender
	 * plus the day, so with maxFilesPerDay 3 the fourth file of a day is refused. The slot is
	 * counted before sending, even if that send fails.
	 */
	private static synchronized boolean countFile(String sender, int maxFilesPerDay) {
		String key = sender + " " + new SimpleDateFormat("yyyyMMdd").format(new Date());
		Integer sent = (Integer) filesSentToday.get(key);
		int count = sent == null ? 0 : sent.intValue();
		if (count >= maxFilesPerDay)
			return false;
		filesSentToday.put(key, Integer.valueOf(count + 1));
		return true;
	}

	private void sendFile(File file, String request) {
		if (!offline && !countFile(sender, s.maxFilesPerDay)) {
			reply(request, "s85", text("s133") + " " + request, null, s.textMaxReached);
			return;
		}
		// maxFileSize is in thousands of bytes: 500 allows up to 500000 bytes in one mail.
		if (file.length() <= s.maxFileSize * 1000L) {
			if (offline) {
				block(request, "s85", text("s334"), text("s134") + " " + text("s334"));
				return;
			}
			Mailer m = newReply(sender);
			attach(m, file);
			if (reply(request, "s85", "<g>" + text("s128") + " " + file.getName(), m, s.textFound))
				autosend.sentCount++;
			return;
		}
		// Larger files are split even offline. The parts are then sorted so they go out in name
		// order.
		FileSplitter splitter = new FileSplitter(s.rarDir, file, s.maxFileSize, s.doAsfxWinrarArchive, index);
		splitter.splitFile();
		File[] parts = splitter.listParts();
		Arrays.sort(parts);
		if (offline) {
			block(request, "s85", text("s334"), text("s134") + " " + text("s334"));
			return;
		}
		String error = null;
		// Each part gets its own mail. The first failure stops the rest, and each part sent adds
		// to sentCount.
		for (int i = 0; i < parts.length && error == null; i++) {
			Mailer m = newReply(sender);
			attach(m, parts[i]);
			error = send(m, s.textFound);
			if (error == null)
				autosend.sentCount++;
		}
		// The parts are removed whether or not all of them went out.
		splitter.deleteParts();
		if (error == null)
			block(request, "s85", "<g>" + text("s130") + " " + file.getName() + " (" + parts.length + ")", text("s137") + " " + sender);
		else
			block(request, "s85", "<r>" + text("s121") + ": " + error, text("s134") + " " + error);
	}

	private void listing(String folder) {
		if (!s.isListCommandAllowed()) {
			block("?list " + folder, "s88", "<r>?list " + text("s113"), text("s134") + " " + text("s113"));
			return;
		}
		Mailer m = newReply(sender);
		String list = new ListCommand().makeList(openFolders, m, folder, false, false, s, false, "", "", true);
		if (reply("?list " + folder, "s88", "<g>" + text("s89") + " " + folder, m, list))
			autosend.sentCount++;
	}

	private void upload(String name) {
		// Senders on the uploader list, or everyone when that list is None or empty, save into
		// uploadDir; others save into uploadFreeDir. Only the first folder counts, and an empty
		// one refuses the upload.
		String folders = isOnList(s.uploaderList) || namesNoFile(s.uploaderList) ? s.uploadDir : s.uploadFreeDir;
		String folder = folders.split(",")[0].trim();
		String result;
		if (folder.equals("")) {
			result = text("s132") + " " + name;
		} else {
			Uploader uploader = new Uploader(folder + File.separator, message.getPath());
			int status = uploader.saveAttachments(s.extensions.split(","), name);
			if (status == 0)
				result = text("s131") + " " + uploader.getSavedNames()
					+ (uploader.getFailedNames().equals("") ? "" : " - " + text("s132") + " " + uploader.getFailedNames());
			else
				result = text("s132") + " " + uploader.getFailedNames();
		}
		// The result text serves both as the log line and as the reply body.
		reply(name, "s86", result, null, result);
	}

	private void forward(String address, String number) {
		ArrayList toSend = new ArrayList();
		// The number picks one earlier file by position in files; none given, or a number past the
		// end, sends every file found so far. With files [a, null, c], "0" sends a, "1" sends
		// nothing and "" sends a and c.
		int n = number.equals("") ? files.size() : Integer.parseInt(number);
		for (int i = 0; i < files.size(); i++)
			if (files.get(i) != null && (n >= files.size() || i == n))
				toSend.add(files.get(i));
		if (toSend.isEmpty()) {
			block(address, "s87", "<r>" + text("s103") + " " + number, text("s134") + " " + address);
			return;
		}
		// The forward goes to the given address, not the sender, with all chosen files in one
		// mail.
		Mailer m = newReply(address);
		for (int i = 0; i < toSend.size(); i++)
			attach(m, (File) toSend.get(i));
		String error = send(m, s.textFound);
		if (error == null) {
			autosend.sentCount += toSend.size();
			block(address, "s87", "<g>" + text("s118") + " " + address, text("s137") + " " + address);
		} else {
			block(address, "s87", "<r>" + text("s121") + ": " + error, text("s134") + " " + error);
		}
	}

	private void download(String url) {
		File local;
		try {
			// A failed download still takes a null slot in files, so later forward numbers stay
			// aligned.
			local = new File(AutosendUtils.downloadFile(url, s.useHttpProxy, s.httpProxy, s.httpPort, s.httpLogin, s.httpPass));
		} catch (Exception e) {
			files.add(null);
			block(url, "s85", "<r>" + text("s114") + " " + e, text("s134") + " " + text("s114"));
			return;
		}
		files.add(local);
		sendFile(local, url);
	}

	private void attach(Mailer m, File file) {
		try {
			// A file that can't be attached is only logged, and the mail still goes out.
			m.addAttachment(file, "-1");
		} catch (Exception e) {
			AutosendUtils.logger.warning("cannot attach " + file + " " + e);
		}
	}

	/**
	 * A reply from the profile's address, headed by the owner notice as in RecipientDialog.
	 */
	private Mailer newReply(String to) {
		// The body opens with a notice chosen by the license key code: the bad list at code 2,
		// otherwise the decoded ownerNoticeText.
		Mailer m = new Mailer(s.smtpServer, s.smtpPort, s.smtpAuthEnabled, s.html, s.smtpLogin, s.smtpPassword, s.outgoingMailMode);
		m.setDnsServer(s.dnsServer);
		m.addAddress(null, to, "TO");
		m.setFrom(null, s.email);
		m.setSubject("Re: " + mail.getSubject());
		m.setBody("");
		if (LicenseCheck.getKeyCode() == 2)
			m.appendBody(AutosendUtils.linkifyText(LicenseCheck.getBadList() + SEPARATOR, s.html));
		else
			m.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.ownerNoticeText.getBytes())) + SEPARATOR, s.html));
		return m;
	}

	/**
	 * Appends the text and the notices the key code asks for, then sends; null when sent, else
	 * the error.
	 */
	private String send(Mailer m, String text) {
		m.appendBody(AutosendUtils.linkifyText(text, s.html));
		// The promo notice is added unless the key code is 2, and the unregistered notice unless
		// it is 1 or 2. Code 0 or 3 adds both; code 1 adds only the promo.
		if (!((LicenseCheck.getKeyCode() > 1) && (LicenseCheck.getKeyCode() < 3)))
			m.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.promoNoticeText.getBytes())), s.html));
		if (!((LicenseCheck.getKeyCode() > 0) && (LicenseCheck.getKeyCode() < 3)))
			m.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.unregisteredNoticeText.getBytes())), s.html));
		try {
			m.send(s.useBuiltInSmtp);
			return null;
		} catch (Exception e) {
			AutosendUtils.logger.warning("Problem while sending " + e);
			return "" + e;
		}
	}

	/**
	 * Sends the reply (m, or a new one when null) with text and logs the request's block.
	 */
	private boolean reply(String item, String receptionKey, String result, Mailer m, String text) {
		// A null m gets a fresh reply. answeredCount grows only when the send succeeds.
		String error = send(m == null ? newReply(sender) : m, text);
		if (error == null) {
			autosend.answeredCount++;
			block(item, receptionKey, result, text("s137") + " " + sender);
		} else {
			block(item, receptionKey, "<r>" + text("s121") + ": " + error, text("s134") + " " + error);
		}
		return error == null;
	}

	/**
	 * One autosend.log block, as ResultsLogExtractor reads it back.
	 */
	private void block(String item, String receptionKey, String result, String note) {
		ArrayList lines = new ArrayList();
		lines.add("<b>-------------------------------------------------------------------------");
		// The item line ends with the file name without its extension and this block's number, for
		// example "name-2".
		lines.add(item + " " + text("s286") + AutosendUtils.stripExtension(message.getName()) + "-" + (++requestNo));
		lines.add(text(receptionKey) + " " + sender + " " + messageId);
		lines.add(result);
		lines.add(note);
		// Handing over all five lines in one call keeps the block together.
		autosend.displayMessages(lines);
	}
}
