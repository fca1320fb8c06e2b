import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A mail saved by MailChecker.saveMessage: our Received and Config lines, then the mail itself.
 */
class MailMessage {
	private File file;
	private MimeMessage message;

	public MailMessage(File file) {
		this.file = file;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Only parsing happens here; the default Session never connects.
			message = new MimeMessage(Session.getInstance(new Properties()), in);
		} catch (Exception e) {
			// message stays null, and every getter then falls back to "" through its catch.
			AutosendUtils.logger.warning("unreadable message " + file + " " + e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				AutosendUtils.logger.warning("" + e);
			}
		}
	}

	/**
	 * The time of our Received line, the first line of the file.
	 */
	public String getDate() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			br.close();
			// Everything after the first colon, trimmed: "Received: x" gives "x". A line with no
			// colon comes back whole, since indexOf gives -1 and -1 + 1 is 0.
			return line == null ? "" : line.substring(line.indexOf(':') + 1).trim();
		} catch (Exception e) {
			return "";
		}
	}

	public String getFrom() {
		try {
			// Only the first From address; no From, or a non-Internet address, gives "".
			return ((InternetAddress) message.getFrom()[0]).getAddress();
		} catch (Exception e) {
			return "";
		}
	}

	public String getSubject() {
		try {
			String subject = message.getSubject();
			return subject == null ? "" : subject;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The text of the mail: the body itself, or the first text part of a multipart mail.
	 */
	public String getBody() {
		try {
			String text = textOf(message);
			return text == null ? "" : text;
		} catch (Exception e) {
			return "";
		}
	}

	private static String textOf(Part part) throws Exception {
		if (part.isMimeType("text/*"))
			return (String) part.getContent();
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = textOf(multipart.getBodyPart(i));
				if (text != null)
					return text;
			}
		}
		return null;
	}

	/**
	 * The profile (ini file) whose mailbox held the mail.
	 */
	public String getConfig() {
		try {
			// With a null delimiter only the first Config header is returned.
			String config = message.getHeader("Config", null);
			return config == null ? "" : config.trim();
		} catch (Exception e) {
			return "";
		}
	}

	public boolean deleteFile() {
		return file.delete();
	}
}
