/*
 * Collects static helpers for a program that reads mail, answers requests with files and runs a
 * desktop interface. The helpers cover loading the localized text bundle, opening files, web pages
 * and mail links on the desktop, and reading address files and MIME headers. They also split
 * request lines, including Q-encoded words, into name, number and kind, match names against suffix
 * filters and turn plain text into HTML links. Network helpers order SMTP servers after an MX
 * lookup, download files into http_files and query the website for a newer release, with
 * configureProxy applied to a connection before it connects. Shared state is the cached
 * languagePack (set it through setLanguage before the first getLanguagePack call), the root
 * logger, and fileSeparator, which every path helper splits on.
 */
import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class AutosendUtils {
	public static String shareitCheckoutUrl = "https://secure.shareit.com/shareit/checkout.html?PRODUCT[YOUR_PRODUCT_ID]=1&stylefrom=YOUR_PRODUCT_ID";
	public static String ownerNoticeText = "VGhpcyBtYWlsIHdhcyBhdXRvbWF0aWNhbGx5IHNlbnQgYnkgQXV0b3NlbmQgIkZpbGUgc2hhcmluZyBieSBlbWFpbCIsIHNlZSBodHRwOi8vd3d3LmZpbGVzaGFyaW5nYnllbWFpbC5jb20gZm9yIG1vcmUgaW5mb3JtYXRpb24gYW5kIGRvd25sb2FkIGEgZGVtbyBvZiB0aGUgc29mdHdhcmUu";
	/**
	 * Base address for the version check and for the download page opened when a newer version is
	 * reported.
	 */
	public static String websiteUrl = "http://www.vendor-site.example";
	public static String promoNoticeText = "CgotLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLQpXYW50IHRvIGFjY2VzcyByZW1vdGUgZmlsZXMgdGhyb3VnaCBhIHNpbXBsZSBlbWFpbD8gVHJ5IEF1dG9zZW5kLCJGaWxlIHNoYXJpbmcgYnkgZW1haWwiLiBTZWUgaHR0cDovL3d3dy5maWxlc2hhcmluZ2J5ZW1haWwuY29tIGZvciBtb3JlIGluZm9ybWF0aW9uLg==";
	public static String unregisteredNoticeText = "Ck1haWwgc2VudCB3aXRoIGFuIHVucmVnaXN0ZXJlZCB2ZXJzaW9uIG9mIEF1dG9zZW5k";
	
	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private AutosendUtils() {
	}

	/**
	 * Only the first character of the platform separator is kept; getParentPath, getFileName,
	 * chooseFile and downloadFile all split or append paths on this single character, so a path
	 * written with the other platform's separator is treated as one name.
	 */
	static char fileSeparator = System.getProperty("file.separator").charAt(0);
	/**
	 * Stays null until setLanguage runs or getLanguagePack loads the default-locale bundle; after
	 * that every caller shares the same cached bundle.
	 */
	private static ResourceBundle languagePack = null;
	/**
	 * The empty name selects the root logger, so these messages reach whatever handlers are
	 * attached at the root.
	 */
	public static Logger logger = Logger.getLogger("");

	/**
	 * Lazily loads the bundle for the default locale when no language was chosen, logs a warning
	 * about it, and caches it so later calls return the same instance; the lock keeps two first
	 * callers from both loading it.
	 */
	public static synchronized ResourceBundle getLanguagePack() {
		if (languagePack == null) {
			logger.warning("ERROR: default language pack taken");
			languagePack = ResourceBundle
					.getBundle("LanguagePacks.resources");
		}
		return languagePack;
	}

	/**
	 * Replaces the cached bundle for the given locale, and every later getLanguagePack call
	 * returns this one. If no matching bundle exists, ResourceBundle.getBundle throws
	 * MissingResourceException to the caller.
	 */
	public static void setLanguage(Locale locale) {
		languagePack = ResourceBundle.getBundle("LanguagePacks.resources", locale);
	}
	
	/**
	 * Returns without doing anything when the settings file is missing. Otherwise it regenerates
	 * shared.html in the working directory from a listing built out of the settings' files and
	 * free directories, and optionally opens the page. An IOException is only logged, and the
	 * browser step still runs afterwards.
	 */
	public static void writeSharedPage(String settingsFilename, boolean displayInBrowser) {
		if (!new File(settingsFilename).exists()) return;
		File sharedFile = new File("shared.html");
		PrintWriter pw4SharedLink = null;
		try {
			// The writer below opens in append mode, so the old page must be deleted first or the
			// new listing would be added after the previous one.
			if (sharedFile.exists()) sharedFile.delete();

			pw4SharedLink = new PrintWriter(new FileWriter(sharedFile.getName(), true));
			Settings currentSettings = new Settings(settingsFilename);
			// Both directories are passed as one comma-joined string, in the form makeList
			// receives here.
			String generatedPage = (new ListCommand()).makeList(
					currentSettings.filesDirectory + "," + currentSettings.freeDirectory, null,
					"", false, false, currentSettings, true, "",
					"",true);
			pw4SharedLink.write(generatedPage);
		} catch (IOException ioe) {
			logger.warning(AutosendUtils.stackTraceToString(ioe));
		} finally {
			// Closing in finally flushes the page to disk even if writing throws, before the
			// browser is asked to show it.
			if (pw4SharedLink != null) pw4SharedLink.close();
			pw4SharedLink = null;
		}
		
		if (displayInBrowser) openLocalFileInBrowser(sharedFile.getName());
	}
	
	public static void openLocalFileInBrowser(String localFilename) {
		File f = new File(localFilename);
		try {
			String browserUrl = "file:///" + f.getAbsolutePath();
			browserUrl = replaceAllIgnoreCase(browserUrl, "\\", "/");
			browserUrl = encodeUrlSpaces(browserUrl, true);
			URI uri = new URI(browserUrl);
			Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, ""+e, getLanguagePack().getString("s167"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * The URL must already be valid URI syntax; a malformed one or a platform without Desktop
	 * support shows the same s167 error dialog instead of throwing.
	 */
	public static void openUrl(String url) {
		try {
			URI uri = new URI(url);
			Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, ""+e, getLanguagePack().getString("s167"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Hands a mailto URI to the default mail client through Desktop.mail; failures are reported in
	 * the s167 dialog.
	 */
	public static void openMailLink(String url) {
		try {
			URI uri = new URI(url);
			Desktop.getDesktop().mail(uri);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, ""+e, getLanguagePack().getString("s167"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public static Vector readAddressFile(String addressFilename, boolean acceptAll) {

		Vector addressList = new Vector();
		String trimmedTemp = "";
		if ((addressFilename.equalsIgnoreCase("None"))
				|| addressFilename.equals(""))
			return addressList;

		BufferedReader br = null;
		FileInputStream in=null;
		try {			
			in = new FileInputStream(addressFilename);
			br = new BufferedReader(new InputStreamReader(in));
			  String strLine;
			  strLine = br.readLine();
			  while (strLine != null)   {
				trimmedTemp = strLine;
				// Lines without "::" are kept exactly as read, untrimmed, so stray spaces make
				// isValidEmail reject them unless acceptAll is true.
				if ((trimmedTemp != null) && (trimmedTemp.indexOf("::") != -1))
					trimmedTemp = trimmedTemp.substring(0, trimmedTemp
							.indexOf("::")).trim();
				if (acceptAll || isValidEmail(trimmedTemp)) {
					addressList.add(trimmedTemp);
				}
				strLine = br.readLine();
			}
		} catch (IOException exception) {
			logger.warning("Error in reading addresses file "+exception);
			stackTraceToString(exception);
		} finally {
			try{
				if (in != null) in.close();
				if (br != null) br.close();
			}catch (IOException e) {
				stackTraceToString(e);
			}
			in=null;
			br=null;
		}
		return addressList;
	}
	
	/**
	 * Returns null instead of throwing when the local host cannot be resolved.
	 */
	public static String getLocalHostName() {
		InetAddress lh = null;
		try {
			lh = InetAddress.getLocalHost();
		} catch (Exception e) {
			return null;
		}
		return lh.getHostName();
	}

	/**
	 * Clears the vector first, so it ends up holding only the new tokens. StringTokenizer skips
	 * empty fields, so "a,,b" gives two entries, "a" and "b", and an empty string leaves the
	 * vector empty.
	 */
	public static void fillFromCsv(Vector vector, String aString) {
		vector.clear();
		StringTokenizer t = new StringTokenizer(aString, ",");
		int max = t.countTokens();
		for (int i = 0; i < max; i++)
			vector.add(t.nextToken());
	}

	/**
	 * Compares the end of the name with each filter, ignoring case; a '?' in the filter matches
	 * any one character. For "Report.PDF" and ".pdf", positions 6 to 9 of the name are compared
	 * with filter positions 0 to 3, all four match, and the count becomes 1. Names starting with
	 * "?" always pass, and so does everything when the first filter is exactly "*".
	 */
	public static boolean matchesAnySuffix(String an_attachmentName, String[] regexFilters) {
		int nbValidFilters = 0;

		if (an_attachmentName == null)
			return false;

		if (an_attachmentName.startsWith("?")) // cmd like start folder which
			// are always attachments
			return true;
		
		// Only the first filter is checked for the catch-all "*"; a "*" later in the array is
		// compared literally.
		if ((regexFilters != null) && (regexFilters[0].equals("*")))
			return true;

		for (int j = 0; j < regexFilters.length; j++) {
			// The length guard skips any filter longer than the name, so such a filter can never
			// match.
			for (int i = 0; i < regexFilters[j].length()
					&& (an_attachmentName.length() >= regexFilters[j].length()); i++) {
				// Aligns the filter's last character with the name's last character: character i
				// of the filter is compared with name position name.length - filter.length + i.
				if ((an_attachmentName.toLowerCase().charAt(
						an_attachmentName.length() - regexFilters[j].length()
								+ i) == regexFilters[j].toLowerCase().charAt(i))
						|| (regexFilters[j].toLowerCase().charAt(i) == '?')) {
					// A filter counts only when its final character was reached without a
					// mismatch, so a partial suffix match adds nothing.
					if (i == regexFilters[j].length() - 1)
						nbValidFilters++;
				} else
					break;
			}
			// Stops at the first filter that matched fully; the remaining filters are not
			// examined.
			if (nbValidFilters > 0)
				break;
		}

		if (nbValidFilters > 0)
			return true;
		else
			return false;
	}

	public static String linkifyText(String the_text, boolean linkifyOrNot) {
		if (!linkifyOrNot)
			return the_text;

		String new_text = "";
		int startAfterLastUrl = 0;
		int startAfterLastMail = 0;

		StringBuffer sb = new StringBuffer();

		new_text = replaceAllIgnoreCase(the_text, "\n", "\r<br>");

		int httpIndex = new_text.indexOf(" http://");
		if (httpIndex != -1) {

			while (httpIndex != -1) {
				sb.append(new_text.substring(startAfterLastUrl, httpIndex));
				// A link ends at the nearer of the next space and the next '<', so the inserted
				// <br> tags and other markup stay outside the anchor; with neither found it runs
				// to the end of the text.
				startAfterLastUrl = new_text.indexOf(" ", httpIndex + 1);
				int startAfterLastFileInfo = new_text
						.indexOf("<", httpIndex + 1);
				if (startAfterLastUrl == -1)
					startAfterLastUrl = new_text.length();
				if (startAfterLastFileInfo != -1)
					startAfterLastUrl = Math.min(startAfterLastFileInfo,
							startAfterLastUrl);

				sb.append(" <a href=\""
						+ escapeHtml(new_text.substring(httpIndex + 1, startAfterLastUrl))
						+ "\" target=\"_blank\">"
						+ escapeHtml(new_text.substring(httpIndex + 1, startAfterLastUrl))
						+ "</a>");
				if (startAfterLastUrl != new_text.length())
					httpIndex = new_text.indexOf(" http:/", startAfterLastUrl);
				else
					httpIndex = -1;
			}
			// Copies the text after the last link; when the last link reached the end of the text,
			// there is nothing left to copy.
			if (startAfterLastUrl != new_text.length())
				sb.append(new_text.substring(startAfterLastUrl, new_text
						.length()));
			new_text = sb.toString();
		}

		// The mail pass starts on a fresh buffer and reads the output of the http pass, with its
		// own cursor starting at zero.
		sb = new StringBuffer();

		int mailtoIndex = new_text.indexOf(" mailto:");
		// Returns early when there is no mail link, keeping any http links already inserted.
		if (mailtoIndex == -1)
			return new_text;

		while (mailtoIndex != -1) {
			sb.append(new_text.substring(startAfterLastMail, mailtoIndex));
			startAfterLastMail = new_text.indexOf(" ", mailtoIndex + 1);
			int startAfterLastFileInfo = new_text
					.indexOf("<", mailtoIndex + 1);
			if (startAfterLastMail == -1)
				startAfterLastMail = new_text.length();
			if (startAfterLastFileInfo != -1)
				startAfterLastMail = Math.min(startAfterLastFileInfo,
						startAfterLastMail);

			sb.append(" <a href=\""
					+ escapeHtml(new_text.substring(mailtoIndex + 1, startAfterLastMail))
					+ "\">"
					+ escapeHtml(new_text.substring(mailtoIndex + 8, startAfterLastMail))
					+ "</a>");
			if (startAfterLastMail != new_text.length())
				mailtoIndex = new_text.indexOf(" mailto:", startAfterLastMail);
			else
				mailtoIndex = -1;
		}
		if (startAfterLastMail != new_text.length())
			sb.append(new_text.substring(startAfterLastMail, new_text.length()));

		return sb.toString();
	}

	/**
	 * Replaces the five characters that are special in HTML with entities, so link text can sit
	 * inside a double-quoted href and in element content; "a&b<" becomes "a&amp;b&lt;".
	 */
	private static String escapeHtml(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Parses the file as a MIME message with no session. For "from" and "reply-to" it takes the
	 * address of the first entry, for "subject" the decoded subject, and for "reply-path" the
	 * header value parsed as an address; any other name returns the raw header values. Any
	 * failure, such as a missing file, an absent header or an unparsable address, is caught and
	 * logged, and the result becomes "".
	 */
	public static String readMailHeader(File mailfile, String param) {
		String the_return = null;
		InputStream in=null;
		try {
			in=new FileInputStream(mailfile);
			MimeMessage mess = new MimeMessage(null, in);
			if (param.equals("from"))
				the_return = ((InternetAddress) (mess.getFrom()[0]))
						.getAddress();
			else if (param.equals("reply-to"))
				the_return = ((InternetAddress) (mess.getReplyTo()[0]))
						.getAddress();
			else if (param.equals("subject"))
				the_return = mess.getSubject();
			else if (param.equals("reply-path"))
				the_return = new InternetAddress(mess.getHeader(param, "")).getAddress();
			else
				the_return = mess.getHeader(param, "");
		} catch (Exception e) {
			logger.warning("impossible to find info " + param + " in "
					+ mailfile.getName());
			logger.warning(AutosendUtils.stackTraceToString(e));
		} finally{
			try {
				if(in!=null)in.close();
			} catch (IOException e1) {
				logger.warning("error "+e1);
			}
			in=null;
		}
		// A missing value becomes "" here, so callers never receive null.
		if (the_return == null)
			the_return = "";

		// Values starting with "http:" are only trimmed; everything else is also lowercased, so
		// the subject "Get File.TXT" comes back as "get file.txt".
		if (the_return.startsWith("http:"))
			the_return = the_return.trim();
		else
			the_return = the_return.trim().toLowerCase();

		return the_return;
	}

	/**
	 * Maps a two-hex-digit string, in either case, to the single character written beside it: "4A"
	 * gives "J" and "e9" gives "é". Only 20 to 7E and A1 to FF are listed; any other input,
	 * including control codes or a string that is not exactly two characters, returns "".
	 */
	static String decodeHexChar(String todecode, String charset) {
		if (todecode.equalsIgnoreCase("a1"))
			return "¡";
		if (todecode.equalsIgnoreCase("a2"))
			return "¢";
		if (todecode.equalsIgnoreCase("a3"))
			return "£";
		if (todecode.equalsIgnoreCase("a4"))
			return "¤";
		if (todecode.equalsIgnoreCase("a5"))
			return "¥";
		if (todecode.equalsIgnoreCase("a6"))
			return "¦";
		if (todecode.equalsIgnoreCase("a7"))
			return "§";
		if (todecode.equalsIgnoreCase("a8"))
			return "¨";
		if (todecode.equalsIgnoreCase("a9"))
			return "©";
		if (todecode.equalsIgnoreCase("aa"))
			return "ª";
		if (todecode.equalsIgnoreCase("ab"))
			return "«";
		if (todecode.equalsIgnoreCase("ac"))
			return "¬";
		if (todecode.equalsIgnoreCase("ad"))
			return "\u00ad";
		if (todecode.equalsIgnoreCase("ae"))
			return "®";
		if (todecode.equalsIgnoreCase("af"))
			return "¯";
		if (todecode.equalsIgnoreCase("b0"))
			return "°";
		if (todecode.equalsIgnoreCase("b1"))
			return "±";
		if (todecode.equalsIgnoreCase("b2"))
			return "²";
		if (todecode.equalsIgnoreCase("b3"))
			return "³";
		if (todecode.equalsIgnoreCase("b4"))
			return "´";
		if (todecode.equalsIgnoreCase("b5"))
			return "µ";
		if (todecode.equalsIgnoreCase("b6"))
			return "¶";
		if (todecode.equalsIgnoreCase("b7"))
			return "·";
		if (todecode.equalsIgnoreCase("b8"))
			return "¸";
		if (todecode.equalsIgnoreCase("b9"))
			return "¹";
		if (todecode.equalsIgnoreCase("ba"))
			return "º";
		if (todecode.equalsIgnoreCase("bb"))
			return "»";
		if (todecode.equalsIgnoreCase("bc"))
			return "¼";
		if (todecode.equalsIgnoreCase("bd"))
			return "½";
		if (todecode.equalsIgnoreCase("be"))
			return "¾";
		if (todecode.equalsIgnoreCase("bf"))
			return "¿";
		if (todecode.equalsIgnoreCase("c0"))
			return "À";
		if (todecode.equalsIgnoreCase("c1"))
			return "Á";
		if (todecode.equalsIgnoreCase("c2"))
			return "Â";
		if (todecode.equalsIgnoreCase("c3"))
			return "Ã";
		if (todecode.equalsIgnoreCase("c4"))
			return "Ä";
		if (todecode.equalsIgnoreCase("c5"))
			return "Å";
		if (todecode.equalsIgnoreCase("c6"))
			return "Æ";
		if (todecode.equalsIgnoreCase("c7"))
			return "Ç";
		if (todecode.equalsIgnoreCase("c8"))
			return "È";
		if (todecode.equalsIgnoreCase("c9"))
			return "É";
		if (todecode.equalsIgnoreCase("ca"))
			return "Ê";
		if (todecode.equalsIgnoreCase("cb"))
			return "Ë";
		if (todecode.equalsIgnoreCase("cc"))
			return "Ì";
		if (todecode.equalsIgnoreCase("cd"))
			return "Í";
		if (todecode.equalsIgnoreCase("ce"))
			return "Î";
		if (todecode.equalsIgnoreCase("cf"))
			return "Ï";
		if (todecode.equalsIgnoreCase("d0"))
			return "Ð";
		if (todecode.equalsIgnoreCase("d1"))
			return "Ñ";
		if (todecode.equalsIgnoreCase("d2"))
			return "Ò";
		if (todecode.equalsIgnoreCase("d3"))
			return "Ó";
		if (todecode.equalsIgnoreCase("d4"))
			return "Ô";
		if (todecode.equalsIgnoreCase("d5"))
			return "Õ";
		if (todecode.equalsIgnoreCase("d6"))
			return "Ö";
		if (todecode.equalsIgnoreCase("d7"))
			return "×";
		if (todecode.equalsIgnoreCase("d8"))
			return "Ø";
		if (todecode.equalsIgnoreCase("d9"))
			return "Ù";
		if (todecode.equalsIgnoreCase("da"))
			return "Ú";
		if (todecode.equalsIgnoreCase("db"))
			return "Û";
		if (todecode.equalsIgnoreCase("dc"))
			return "Ü";
		if (todecode.equalsIgnoreCase("dd"))
			return "Ý";
		if (todecode.equalsIgnoreCase("de"))
			return "Þ";
		if (todecode.equalsIgnoreCase("df"))
			return "ß";
		if (todecode.equalsIgnoreCase("e0"))
			return "à";
		if (todecode.equalsIgnoreCase("e1"))
			return "á";
		if (todecode.equalsIgnoreCase("e2"))
			return "â";
		if (todecode.equalsIgnoreCase("e3"))
			return "ã";
		if (todecode.equalsIgnoreCase("e4"))
			return "ä";
		if (todecode.equalsIgnoreCase("e5"))
			return "å";
		if (todecode.equalsIgnoreCase("e6"))
			return "æ";
		if (todecode.equalsIgnoreCase("e7"))
			return "ç";
		if (todecode.equalsIgnoreCase("e8"))
			return "è";
		if (todecode.equalsIgnoreCase("e9"))
			return "é";
		if (todecode.equalsIgnoreCase("ea"))
			return "ê";
		if (todecode.equalsIgnoreCase("eb"))
			return "ë";
		if (todecode.equalsIgnoreCase("ec"))
			return "ì";
		if (todecode.equalsIgnoreCase("ed"))
			return "í";
		if (todecode.equalsIgnoreCase("ee"))
			return "î";
		if (todecode.equalsIgnoreCase("ef"))
			return "ï";
		if (todecode.equalsIgnoreCase("f0"))
			return "ð";
		if (todecode.equalsIgnoreCase("f1"))
			return "ñ";
		if (todecode.equalsIgnoreCase("f2"))
			return "ò";
		if (todecode.equalsIgnoreCase("f3"))
			return "ó";
		if (todecode.equalsIgnoreCase("f4"))
			return "ô";
		if (todecode.equalsIgnoreCase("f5"))
			return "õ";
		if (todecode.equalsIgnoreCase("f6"))
			return "ö";
		if (todecode.equalsIgnoreCase("f7"))
			return "÷";
		if (todecode.equalsIgnoreCase("f8"))
			return "ø";
		if (todecode.equalsIgnoreCase("f9"))
			return "ù";
		if (todecode.equalsIgnoreCase("fa"))
			return "ú";
		if (todecode.equalsIgnoreCase("fb"))
			return "û";
		if (todecode.equalsIgnoreCase("fc"))
			return "ü";
		if (todecode.equalsIgnoreCase("fd"))
			return "ý";
		if (todecode.equalsIgnoreCase("fe"))
			return "þ";
		if (todecode.equalsIgnoreCase("ff"))
			return "ÿ";

		if (todecode.equalsIgnoreCase("20"))
			return " ";
		if (todecode.equalsIgnoreCase("21"))
			return "!";
		if (todecode.equalsIgnoreCase("22"))
			return "\"";
		if (todecode.equalsIgnoreCase("23"))
			return "#";
		if (todecode.equalsIgnoreCase("24"))
			return "$";
		if (todecode.equalsIgnoreCase("25"))
			return "%";
		if (todecode.equalsIgnoreCase("26"))
			return "&";
		if (todecode.equalsIgnoreCase("27"))
			return "'";
		if (todecode.equalsIgnoreCase("28"))
			return "(";
		if (todecode.equalsIgnoreCase("29"))
			return ")";
		if (todecode.equalsIgnoreCase("2a"))
			return "*";
		if (todecode.equalsIgnoreCase("2b"))
			return "+";
		if (todecode.equalsIgnoreCase("2c"))
			return ",";
		if (todecode.equalsIgnoreCase("2d"))
			return "-";
		if (todecode.equalsIgnoreCase("2e"))
			return ".";
		if (todecode.equalsIgnoreCase("2f"))
			return "/";
		if (todecode.equalsIgnoreCase("30"))
			return "0";
		if (todecode.equalsIgnoreCase("31"))
			return "1";
		if (todecode.equalsIgnoreCase("32"))
			return "2";
		if (todecode.equalsIgnoreCase("33"))
			return "3";
		if (todecode.equalsIgnoreCase("34"))
			return "4";
		if (todecode.equalsIgnoreCase("35"))
			return "5";
		if (todecode.equalsIgnoreCase("36"))
			return "6";
		if (todecode.equalsIgnoreCase("37"))
			return "7";
		if (todecode.equalsIgnoreCase("38"))
			return "8";
		if (todecode.equalsIgnoreCase("39"))
			return "9";
		if (todecode.equalsIgnoreCase("3a"))
			return ":";
		if (todecode.equalsIgnoreCase("3b"))
			return ";";
		if (todecode.equalsIgnoreCase("3c"))
			return "<";
		if (todecode.equalsIgnoreCase("3d"))
			return "=";
		if (todecode.equalsIgnoreCase("3e"))
			return ">";
		if (todecode.equalsIgnoreCase("3f"))
			return "?";
		if (todecode.equalsIgnoreCase("40"))
			return "@";
		if (todecode.equalsIgnoreCase("41"))
			return "A";
		if (todecode.equalsIgnoreCase("42"))
			return "B";
		if (todecode.equalsIgnoreCase("43"))
			return "C";
		if (todecode.equalsIgnoreCase("44"))
			return "D";
		if (todecode.equalsIgnoreCase("45"))
			return "E";
		if (todecode.equalsIgnoreCase("46"))
			return "F";
		if (todecode.equalsIgnoreCase("47"))
			return "G";
		if (todecode.equalsIgnoreCase("48"))
			return "H";
		if (todecode.equalsIgnoreCase("49"))
			return "I";
		if (todecode.equalsIgnoreCase("4a"))
			return "J";
		if (todecode.equalsIgnoreCase("4b"))
			return "K";
		if (todecode.equalsIgnoreCase("4c"))
			return "L";
		if (todecode.equalsIgnoreCase("4d"))
			return "M";
		if (todecode.equalsIgnoreCase("4e"))
			return "N";
		if (todecode.equalsIgnoreCase("4f"))
			return "O";
		if (todecode.equalsIgnoreCase("50"))
			return "P";
		if (todecode.equalsIgnoreCase("51"))
			return "Q";
		if (todecode.equalsIgnoreCase("52"))
			return "R";
		if (todecode.equalsIgnoreCase("53"))
			return "S";
		if (todecode.equalsIgnoreCase("54"))
			return "T";
		if (todecode.equalsIgnoreCase("55"))
			return "U";
		if (todecode.equalsIgnoreCase("56"))
			return "V";
		if (todecode.equalsIgnoreCase("57"))
			return "W";
		if (todecode.equalsIgnoreCase("58"))
			return "X";
		if (todecode.equalsIgnoreCase("59"))
			return "Y";
		if (todecode.equalsIgnoreCase("5a"))
			return "Z";
		if (todecode.equalsIgnoreCase("5b"))
			return "[";
		if (todecode.equalsIgnoreCase("5c"))
			return "\\";
		if (todecode.equalsIgnoreCase("5d"))
			return "]";
		if (todecode.equalsIgnoreCase("5e"))
			return "^";
		if (todecode.equalsIgnoreCase("5f"))
			return "_";
		if (todecode.equalsIgnoreCase("60"))
			return "`";
		if (todecode.equalsIgnoreCase("61"))
			return "a";
		if (todecode.equalsIgnoreCase("62"))
			return "b";
		if (todecode.equalsIgnoreCase("63"))
			return "c";
		if (todecode.equalsIgnoreCase("64"))
			return "d";
		if (todecode.equalsIgnoreCase("65"))
			return "e";
		if (todecode.equalsIgnoreCase("66"))
			return "f";
		if (todecode.equalsIgnoreCase("67"))
			return "g";
		if (todecode.equalsIgnoreCase("68"))
			return "h";
		if (todecode.equalsIgnoreCase("69"))
			return "i";
		if (todecode.equalsIgnoreCase("6a"))
			return "j";
		if (todecode.equalsIgnoreCase("6b"))
			return "k";
		if (todecode.equalsIgnoreCase("6c"))
			return "l";
		if (todecode.equalsIgnoreCase("6d"))
			return "m";
		if (todecode.equalsIgnoreCase("6e"))
			return "n";
		if (todecode.equalsIgnoreCase("6f"))
			return "o";
		if (todecode.equalsIgnoreCase("70"))
			return "p";
		if (todecode.equalsIgnoreCase("71"))
			return "q";
		if (todecode.equalsIgnoreCase("72"))
			return "r";
		if (todecode.equalsIgnoreCase("73"))
			return "s";
		if (todecode.equalsIgnoreCase("74"))
			return "t";
		if (todecode.equalsIgnoreCase("75"))
			return "u";
		if (todecode.equalsIgnoreCase("76"))
			return "v";
		if (todecode.equalsIgnoreCase("77"))
			return "w";
		if (todecode.equalsIgnoreCase("78"))
			return "x";
		if (todecode.equalsIgnoreCase("79"))
			return "y";
		if (todecode.equalsIgnoreCase("7a"))
			return "z";
		if (todecode.equalsIgnoreCase("7b"))
			return "{";
		if (todecode.equalsIgnoreCase("7c"))
			return "|";
		if (todecode.equalsIgnoreCase("7d"))
			return "}";
		if (todecode.equalsIgnoreCase("7e"))
			return "~";
		return "";
	}

	// decodes a Q-encoded word ("_" as space, "=XX" as hex byte) for the given charset prefix
	private static String decodeQuotedPrintable(String encoded, String charset) {
		// Traced on the sample below with the iso-8859-1 prefix, where start is 0: the text left
		// after removing the prefix is "mais_contract_Pr=E9assistent? ooh.pdf". The two
		// underscores become spaces, "=E9" becomes "é" and the rest is copied, giving "mais
		// contract Préassistent? ooh.pdf".
		int start = 0;
		int stop = 0;
		int hexaBegin = 0;
		//todecode: =?iso-8859-1?q?mais_contract_Pr=E9assistent? ooh.pdf 

		StringBuffer decodedBuff = new StringBuffer();		
		
		// The scan begins where the prefix was found, measured in the original string. The prefix
		// and every "?=" are removed before scanning, and the text before the prefix is copied as
		// is.
		start = encoded.toLowerCase().indexOf(charset);
		String todecode = replaceAllIgnoreCase(encoded, charset, "");
		todecode = replaceAllIgnoreCase(todecode, "?=", "");
		decodedBuff.append(todecode.substring(0, start));

		int underscoreIndex = 0;
		int equalIndex = -1;
		// Each pass copies the text up to the nearer of the next '_' and the next '=', then
		// decodes that one marker; the loop ends through break once neither marker remains.
		while (stop != -1) {
			underscoreIndex = todecode.indexOf("_", start);
			equalIndex = todecode.indexOf("=", start);
			if (underscoreIndex == -1 && equalIndex == -1) {//no _ nor =
				decodedBuff.append(todecode.substring(start, todecode.length()));
				break;
			}

			if (underscoreIndex == -1)
				stop = equalIndex;
			else if (equalIndex != -1)
				stop = Math.min(underscoreIndex, equalIndex);
			else
				stop = underscoreIndex;

			decodedBuff.append(todecode.substring(start, stop));
			if (todecode.charAt(stop) == '_') {
				decodedBuff.append(" ");
				start = stop + 1;
			} else {
				// An '=' needs two characters after it. If the two characters are not hex listed
				// in decodeHexChar, they are dropped, so "a=zzb" gives "ab". If fewer than two
				// remain, a warning is logged and the loop ends, leaving out the text from that
				// '=' on.
				if (stop + 3 <= todecode.length()) {
					hexaBegin = stop + 1; // after '='
					start = stop + 3; // skip '=' and the two hex digits
					decodedBuff.append(decodeHexChar(todecode.substring(
							hexaBegin, hexaBegin + 2), charset));
				} else { // an "=" too close to the end of the string
					logger.warning("Serious problem ! stop = "+stop+" todecode.length() ="+todecode.length()+" todecode : "+todecode);
					stop = -1;
				}
			}
		}
		logger.info("Decoded with special charset "+charset+", subject : "+decodedBuff.toString());
		return decodedBuff.toString();
	}

	/**
	 * Finds matches in a lowercased copy but copies the unmatched text from the original, so its
	 * case is kept; the replacement goes in as given. Matches are taken left to right without
	 * overlap: replacing "aa" in "aAa" with "x" gives "xa". A null input string yields "".
	 */
	public static String replaceAllIgnoreCase(String string, String toBeReplaced,
			String replaceWithThis) {
		if (string == null)
			return "";
		int startLoc = string.toLowerCase().indexOf(
				toBeReplaced.toLowerCase());
		if (startLoc == -1)
			return string;
		int replacingLen = toBeReplaced.length();

		char[] a = string.toCharArray();
		StringBuffer replaced = new StringBuffer();
		int newlast = 0;

		while (startLoc != -1) {
			replaced.append(a, newlast, startLoc - newlast);
			replaced.append(replaceWithThis);

			// Restarting the search just past the replaced text keeps a replacement from being
			// matched again, even when it contains the searched text.
			newlast = startLoc + replacingLen;
			startLoc = string.toLowerCase().indexOf(
					toBeReplaced.toLowerCase(), newlast);
		}
		replaced.append(a, newlast, a.length - newlast);

		return replaced.toString();
	}

	public static String[][] buildSmtpServerList(boolean useBuiltInSmtp, String smtpHost,
			int smtpPort, String domain, String dnsServer) {
		String[] mxHosts = new String[0];
		String[][] servers = new String[0][0];
		if (useBuiltInSmtp) {
			mxHosts = MxLookup.findMxHosts(domain, dnsServer);
			// Rows 0 to n-1 hold the MX hosts with "25". Row n holds the domain with "25". Row n+1
			// holds the SMTP host and port, but only when a host is given. With 2 MX hosts and a
			// host, the array has 4 rows.
			int max = 0;
			// findMxHosts may return null, and then no MX rows are created and the domain row
			// becomes row 0.
			if (mxHosts != null) {
				max = mxHosts.length;
				if (!smtpHost.equals(""))
				servers = new String[mxHosts.length + 2][2];
				else
				servers = new String[mxHosts.length + 1][2];
				for (int i = 0; i < mxHosts.length; i++) {
					servers[i][0] = mxHosts[i];
					servers[i][1] = "25";
				}
			} else {
				if (!smtpHost.equals(""))
				servers = new String[2][2];
				else
				servers = new String[1][2];
			}
			// With a host, the domain row sits at index max and the host row at max + 1. With no
			// MX hosts, domain "d" and host "relay" on port 587, the result is
			// {{"d","25"},{"relay","587"}}.
			if (!smtpHost.equals("")) {
			servers[max + 1][0] = smtpHost;
			servers[max + 1][1] = smtpPort + "";
			servers[max][0] = domain;
			servers[max][1] = "25";
			} else {
				servers[max][0] = domain;
				servers[max][1] = "25";
			}
		} else {
			// Without the built-in delivery, the result is a single row of SMTP host and port.
			servers = new String[1][2];
			servers[0][0] = smtpHost;
			servers[0][1] = smtpPort + "";
		}
		return servers;
	}

	/**
	 * Sorts the list by full path string, then moves entries so those with the same parent
	 * directory sit next to each other. Sorted, "d/a.txt", "d/sub/f.txt", "d/z.txt" has parents
	 * d/, d/sub/, d/. At i = 1 the parent changes, the scan finds "d/z.txt" at j = 2 and moves it
	 * to index 1, giving "d/a.txt", "d/z.txt", "d/sub/f.txt". Entries must be Strings.
	 */
	public static void groupByFolder(ArrayList attachmentsPath) {
		if (attachmentsPath.isEmpty())
			return;
		String parent;
		Collections.sort(attachmentsPath);
		parent = getParentPath((String) attachmentsPath.get(0));
		for (int i = 1; i < attachmentsPath.size(); i++) {
			if (!getParentPath((String) attachmentsPath.get(i)).equals(parent)) {
				for (int j = i; j < attachmentsPath.size(); j++) {
					if (getParentPath((String) attachmentsPath.get(j))
							.equals(parent)) {
						// Inserting at i shifts the later entries right by one, so the entry just
						// copied is now at j + 1, and that is the index removed next.
						attachmentsPath.add(i, attachmentsPath.get(j));
						attachmentsPath.remove(j + 1); // remove the entry that was moved forward
						i++;
					}
				}
				// Once the entries for the current folder are gathered, the next folder to collect
				// becomes the parent of whatever now sits at index i.
				parent = getParentPath((String) attachmentsPath.get(i));
			}
		}
	}

	/**
	 * Reverses the characters: "QUJD" becomes "DJUQ". When the first character of the reversed
	 * text has no numeric value by Character.getNumericValue (letters and digits have one), it is
	 * dropped, so "ab." becomes "ba".
	 */
	static String reverseString(String s) {
		int length = s.length();
		char[] chars = new char[length];

		for (int i = 0; i < length; i++) {
			chars[i] = s.charAt(length - i - 1);
		}

		if (Character.getNumericValue(chars[0]) == -1) {
			// drop a leading character that is neither letter nor digit
			return new String(chars, 1, length - 1);
		} else {

			return new String(chars);
	}
	}

	// host name, os, language and install folder, encoded twice
	public static String computeMachineId() {
		// The joined text is encoded with Base64.encode and cut at the first "=", reversed by
		// reverseString, then encoded and cut again. The id therefore changes whenever the host
		// name, OS details, language settings or working directory change.
		StringBuffer joinedInfo = new StringBuffer();
		Properties sysinfo=null;
		try {
			sysinfo = System.getProperties();
		} catch (Exception e) {
			e.printStackTrace();
			// Only a failure to read system properties yields the literal id "exception"; a failed
			// host lookup just uses "localhost".
			return ("exception");
		}
		try {
			joinedInfo.append(InetAddress.getLocalHost().getHostName());
		} catch (Exception e) {
			joinedInfo.append("localhost");
		}
		joinedInfo.append(",");
		joinedInfo.append(sysinfo.getProperty("os.arch"));
		joinedInfo.append(",");
		joinedInfo.append(sysinfo.getProperty("os.name"));
		// Properties that are not set are appended as the text "null", since StringBuffer.append
		// does that for a null String.
		joinedInfo.append(sysinfo.getProperty("os.version"));
		joinedInfo.append(",");
		joinedInfo.append(sysinfo.getProperty("user.language"));
		joinedInfo.append(sysinfo.getProperty("user.region"));
		joinedInfo.append(",");
		// The file need not exist: only the parent of its absolute path is used, which is the
		// current working directory.
		File thisFile = new File("autosend.exe");
		joinedInfo.append(thisFile.getAbsoluteFile().getParent());
			
		String token = new String(Base64.encode(joinedInfo.toString().getBytes()));
		
		if(token.indexOf("=")!=-1)token = token.substring(0,token.indexOf("="));
		token = reverseString(token);
		token = new String(Base64.encode(token.getBytes()));
		
		if(token.indexOf("=")!=-1)token = token.substring(0,token.indexOf("="));
		
		return token;
	}

	/**
	 * Appends the header bytes (default charset) and then the whole of f1 to the end of f2,
	 * copying in 1024-byte chunks. Either file is first created empty if missing, so a missing f1
	 * adds only the header. If f2 holds "A", the header is "--\n" and f1 holds "B", f2 ends as
	 * "A--\nB".
	 */
	public static void appendFile(String f1, String f2, String header)
			throws Exception {
		FileInputStream fr = null;
		FileOutputStream fw = null;

		if (!new File(f2).exists()) {
			PrintWriter pwTemp = new PrintWriter(new FileWriter(f2, true));
			pwTemp.close();
			pwTemp = null;
		}
		if (!new File(f1).exists()) {
			PrintWriter pwTemp = new PrintWriter(new FileWriter(f1, true));
			pwTemp.close();
			pwTemp = null;
		}

		fr = new FileInputStream(f1);
		fw = new FileOutputStream(f2, true);

		try {
			if (header != null)
				fw.write(header.getBytes());

			byte[] data = new byte[1024];
			int count = 0;
			while ((count = fr.read(data)) != -1) {
				fw.write(data, 0, count);
			}
		} finally {
			// Both streams are closed in finally, so a failed read or write still releases the two
			// files before the exception reaches the caller.
			fw.close();
			fr.close();
		}
		fw = null;
		fr = null;
	}

	/**
	 * Always puts prefix + ".ini" first, whether or not that file exists, followed by the
	 * working-directory names accepted by a RegexFilenameFilter built from ^prefix.+\.ini$. The
	 * pattern requires at least one character between the prefix and ".ini", so the base file is
	 * not listed twice. The prefix goes into the pattern unescaped, so any regex characters in it
	 * act as syntax.
	 */
	public static String[] listIniFiles(String prefix) {
		String[] inifiles = new File(".").list(new RegexFilenameFilter("^"+ prefix+ ".+\\.ini$"));
		String[] allinifiles = new String[inifiles.length+1];
		allinifiles[0] = prefix+".ini";
		System.arraycopy(inifiles, 0, allinifiles, 1, inifiles.length);
		return allinifiles;
	}

	/**
	 * Encodes only spaces, '&' and '!', so "a b&c!" becomes "a%20b%26c%21"; none of the three is
	 * special in a regex, and an existing "%" is left alone.
	 */
	public static String encodeUrlSpaces(String urlName, boolean shouldEncode) {
		if (!shouldEncode)
			return urlName;
		else
			return ((urlName.replaceAll(" ", "%20")).replaceAll("&", "%26"))
					.replaceAll("!", "%21");
	}

	/**
	 * Keeps the trailing separator, so "/x/y/f.txt" gives "/x/y/", and a path with no separator
	 * gives "". groupByFolder compares these values directly.
	 */
	public static String getParentPath(String filePath) {
		int lastNix = filePath.lastIndexOf(fileSeparator);
		if (lastNix == -1)
			return "";
		return filePath.substring(0, lastNix+1);
	}

	/**
	 * Returns the text after the last separator; with no separator the index is -1, so the whole
	 * path comes back.
	 */
	public static String getFileName(String filePath) { 
		int lastNix = filePath.lastIndexOf(fileSeparator);
		return filePath.substring(lastNix + 1);
	}

	/**
	 * Cuts at the last dot anywhere in the string, so "a.tar.gz" becomes "a.tar", and text with no
	 * dot is returned unchanged.
	 */
	public static String stripExtension(String filepath) { 
		int lastDotPos = filepath.lastIndexOf(".");
		if (lastDotPos == -1) {
			lastDotPos = filepath.length();
		}
		return filepath.substring(0, lastDotPos);
	}

	/**
	 * Shows an open dialog starting in prefDirPath. A file filter applies only outside directory
	 * mode and when filterName is not "*". Cancelling returns toReturn untouched. A chosen
	 * directory gets a trailing separator, so C:\data becomes C:\data\. A chosen file that does
	 * not exist falls back to the toReturn value passed in.
	 */
	public static String chooseFile(String prefDirPath, int fileSelectionMode,
			String toReturn, String filterName, Component parentFrame) {

		String defaultValue = toReturn;
		JFileChooser fc = new JFileChooser(new File(prefDirPath));

		fc.setFileSelectionMode(fileSelectionMode);
		if (fileSelectionMode != JFileChooser.DIRECTORIES_ONLY)
			if (!filterName.equals("*"))
				fc.setFileFilter(new ExtensionFileFilter(filterName));

		int returnVal = fc.showOpenDialog(parentFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			toReturn = fc.getSelectedFile().getAbsolutePath();
			// directories end with a separator
			if (fileSelectionMode == JFileChooser.DIRECTORIES_ONLY) {
				if (!toReturn.endsWith(fileSeparator + ""))
					toReturn += ""+ fileSeparator;
			} else if (!new File(toReturn).exists())
				toReturn = defaultValue;
		}
		return toReturn;
	}

	/**
	 * Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello"; null and
	 * "" both give "".
	 */
	public static String capitalize(String stringToCap) {
		if (stringToCap == null || stringToCap.equals(""))
			return "";
		if (stringToCap.length() == 1) {
			return stringToCap.toUpperCase();
		}
		StringBuffer capi = new StringBuffer();
		capi.append(stringToCap.substring(0, 1).toUpperCase());
		capi.append(stringToCap.substring(1).toLowerCase());
		return capi.toString();
	}

	/**
	 * Joins the two values with a comma, leaving out any that are "" or exactly "None"
	 * (case-sensitive): ("a","None") gives "a" and ("","b") gives "b".
	 */
	public static String joinNonEmpty(String toCheck1, String toCheck2) {
		StringBuffer aStringBuff = new StringBuffer();
		if (!toCheck1.equals("") && !toCheck1.equals("None")) {
			aStringBuff.append(toCheck1);
		}
		if (!toCheck2.equals("") && !toCheck2.equals("None")) {
			if (aStringBuff.length() != 0)
				aStringBuff.append(",");
			aStringBuff.append(toCheck2);
		}

	return aStringBuff.toString(); 
		}

	/**
	 * Same rule for three values, with a comma only between kept ones: ("a","","c") gives "a,c",
	 * and all empty gives "".
	 */
	public static String joinNonEmpty(String toCheck1, String toCheck2,
			String toCheck3) {
		StringBuffer aStringBuff = new StringBuffer();
		if (!toCheck1.equals("") && !toCheck1.equals("None")) {
			aStringBuff.append(toCheck1);
		}
		if (!toCheck2.equals("") && !toCheck2.equals("None")) {
			if (aStringBuff.length() != 0)
				aStringBuff.append(",");
			aStringBuff.append(toCheck2);
		}
		if (!toCheck3.equals("") && !toCheck3.equals("None")) {
			if (aStringBuff.length() != 0)
				aStringBuff.append(",");
			aStringBuff.append(toCheck3);
		}

		return aStringBuff.toString();
	}

	//expects an attachment-looking line or a recipient line
	//nbAtt is used when the number is invalid or not below nbAtt
	public static String[] parseAddressLine(String addressLine, int nbAtt) {
		// Returns three strings: the target text, a number ("" or "-1" or a bounded count), and a
		// kind: "false", "true" for an upload line, or "command". The bare "!list" is rewritten to
		// "?list" first, so it is classified as a command.
		String[] result = new String[3];
		String addressNumber = "";

		addressLine = addressLine.trim();

		if(addressLine.equals("!list"))
			addressLine  ="?list";

		// Encoded-word prefixes are detected on a lowercased copy, so "=?ISO-8859-1?Q?" is decoded
		// too, and the checks run in turn on the result of the previous one.
		if (addressLine.toLowerCase().indexOf("=?iso-8859-1?q?") != -1)
			addressLine = decodeQuotedPrintable(addressLine,
					"=?iso-8859-1?q?");

		if (addressLine.toLowerCase().indexOf("=?iso-8859-2?q?") != -1)
			addressLine = decodeQuotedPrintable(addressLine,
					"=?iso-8859-2?q?");

		if (addressLine.toLowerCase().indexOf("=?us-ascii?q") != -1)
			addressLine = decodeQuotedPrintable(addressLine,
					"=?us-ascii?q?");

		if (addressLine.toLowerCase().indexOf("=?utf-8?q?") != -1)
			addressLine = decodeQuotedPrintable(addressLine,
					"=?utf-8?q?");

		// a leading < marks a recipient
		if (addressLine.startsWith("<")) {
			// For "<3> bob", the first field is "bob" and the number is "3" when 3 is below nbAtt;
			// with nbAtt of 2, "<5> bob" gets "2", and so does "<x> bob". Without a closing '>',
			// the whole line, '<' included, is kept and the number is "".
			int stop = addressLine.indexOf(">");
			if (stop == -1) { //no number
				result[0] = addressLine;
				result[1] = "";
				} else {
				result[0] = addressLine.substring(stop + 1).trim();
				addressNumber = addressLine.substring(1,stop).trim();
				try {
					if (Integer.parseInt(addressNumber) < nbAtt)
						result[1] = addressNumber;
					else
						result[1] = Integer.toString(nbAtt);
				} catch (NumberFormatException nfe) {
					result[1] = Integer.toString(nbAtt);
				}
			}
			result[2] = "false";
		} else if (addressLine.startsWith(">UP<") || addressLine.startsWith(">up<") || addressLine.startsWith("?put")) {
			result[0] = addressLine.substring(4).trim();
			result[1] = "-1";
			result[2] = "true";
		} else if (addressLine.startsWith("?")) {
			result[0] = addressLine.trim();
			result[1] = "-1";
			result[2] = "command";
		} else { //if begins with no < or >up< it's an attachment!
			result[0] = addressLine;
			result[1] = "-1";
			result[2] = "false";
		}
		
		// This cleanup runs after classification and applies to every kind. "%20" becomes a space,
		// then a leading "subject=" and a trailing "/start" are removed: "my%20file.txt/start"
		// ends as "my file.txt".
		result[0] = replaceAllIgnoreCase(result[0],"%20"," ");
		
		if(result[0].startsWith("subject="))result[0] = result[0].substring(8);
		if(result[0].endsWith("/start"))result[0] = result[0].substring(0,result[0].length()-6);
		
		return result;
	}


	/**
	 * Builds newline-separated text from the exception's stack frames only; the exception's class
	 * and message are not included.
	 */
	public static String stackTraceToString(Exception e) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		StringBuffer sb = new StringBuffer();
		if(stackTrace ==null)
			return "";
		for (int i = 0; i < stackTrace.length-1; i++) {
			sb.append(stackTrace[i].toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Follows the same early exits as matchesAnySuffix, but converts each filter to a regex
	 * anchored at the end: "*.txt" becomes ".*\.txt$". Matching here is case-sensitive. Other
	 * regex characters in a filter stay syntax, so an unbalanced "(" makes Pattern.compile throw.
	 */
	public static boolean matchesAnyRegex(String an_name, String[] regexFilters) {
		int i = 0;
		java.util.regex.Pattern matchPattern = null;
		java.util.regex.Matcher matcher = null;
		
		if (an_name == null) return false;
		
		if (an_name.startsWith("?")) // cmd like start folder which are always attachments
			return true;
		
		if ((regexFilters!=null)&&(regexFilters[0].equals("*")))
			return true; 

		for (i = 0; i < regexFilters.length; i++) {
			String rfilter = regexFilters[i];
			// Filters are treated as suffixes. Dots are made literal, "?" becomes any one
			// character, "*" any run of characters, and "$" anchors the match at the end, so
			// "*.txt" matches every name that ends in ".txt".
			rfilter = replaceAllIgnoreCase(rfilter, ".", "\\.");
			rfilter = rfilter.replace('?', '.');
			rfilter = rfilter.replace("*", ".*");
			matchPattern = java.util.regex.Pattern.compile(rfilter+"$");
			matcher = matchPattern.matcher(an_name);
			if (matcher.find())
				return true;
		}
		return false;
	}

	public static String downloadFile(String fileUrl, boolean applyProxy, String proxyHost, String proxyPort, String proxyUser, String proxyPassword) throws Exception{

		DataInputStream dis = null;
        FileOutputStream fos = null;
        byte[] buffer = new byte[1024];
        int length;
      
            // Downloads go into http_files under the working directory, which is created with any
            // missing parents.
            String pathToCheck = "http_files"+AutosendUtils.fileSeparator;
            File dlDir = new File(pathToCheck);
	        if (!(dlDir.exists()&& dlDir.isDirectory())) {
	        	dlDir.mkdirs();
	        }
	        
            System.out.println(fileUrl);
            // The local name is the URL text after its last '/', so two URLs ending in the same
            // name map to one local file.
            String localFileName = dlDir.getAbsolutePath() + fileSeparator + fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            System.out.println("local name= "+localFileName); 
                        
            // An existing local file is returned as is, without any network access.
            if (!(new File(localFileName)).exists()) {
            	HttpURLConnection httpconn = (HttpURLConnection) (new URL(fileUrl)).openConnection();
            	// The proxy has to be configured before connect(), because request properties can
            	// no longer be set once the connection is open.
            	AutosendUtils.configureProxy(httpconn,applyProxy,proxyHost,proxyPort,proxyUser,proxyPassword);
                httpconn.connect();
                dis = new DataInputStream(httpconn.getInputStream());
                fos = new FileOutputStream(localFileName);
                // A download cut short is removed, so a later call fetches it again.
                boolean complete = false;
                try {
                    while ((length = dis.read(buffer)) != -1)
                        fos.write(buffer, 0, length);
                    complete = true;
                } finally {
                    dis.close();
                    fos.close();
                    if (!complete) new File(localFileName).delete();
                }
            }
                
           return localFileName;
 	}
	
 	/**
 	 * Deletes children before the directory itself, because File.delete does not remove a
 	 * directory that still has entries. When listFiles returns null, as for a missing or
 	 * unreadable path, nothing is deleted, including the directory.
 	 */
 	public static void deleteRecursively(File f) {
		if (f.isFile()) {
			f.delete();
		} else {
			File[] childrenFiles = f.listFiles();
			if (childrenFiles != null) {
				for (int i = 0; i < childrenFiles.length; i++) {
					deleteRecursively(childrenFiles[i]);
				}
				f.delete();
			}
		}
	}

 	public static boolean isValidEmail(String the_email) {
 		// addresses ending with ] are accepted as they are
 		if(the_email.endsWith("]"))
 			return true;
 		else
 			return java.util.regex.Pattern.matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)$",the_email);
 	}

 	
 	/**
 	 * Prefixes an opening "<r>", "<g>" or "<b>" for exactly those codes and appends the text after
 	 * it; any other code returns the text unchanged. No closing tag is added.
 	 */
 	public static String wrapWithColorTag(String string, String specifiedColorTag) {
 		StringBuffer stringBuffer = new StringBuffer();
 		if (specifiedColorTag.equals("r"))
 			stringBuffer.append("<r>");
 		if (specifiedColorTag.equals("g"))
 			stringBuffer.append("<g>");
 		if (specifiedColorTag.equals("b"))
 			stringBuffer.append("<b>");
 		stringBuffer.append(string);

 		return stringBuffer.toString();
 	}
 	
 	/**
 	 * When useProxy is set, writes http.proxyHost and http.proxyPort into the JVM-wide system
 	 * properties, so every later HTTP connection in the process is affected, not only this one;
 	 * nothing here clears them. Basic credentials, user and password joined by ':' and encoded
 	 * with Base64.encode, go only on this connection, and only when a user name is given.
 	 */
 	public static void configureProxy(URLConnection httpconn, boolean useProxy, String proxyHost,
 			String proxyPort, String proxyUser, String proxyPassword) {
 		// proxy specification
 		if (useProxy) {
 			logger.info("setting http proxy " + proxyHost + ":" + proxyPort);
 			Properties props = System.getProperties();
 			props.put("proxySet", "true");
 			props.put("http.proxyHost", proxyHost);
 			props.put("http.proxyPort", proxyPort);
 			System.setProperties(props);

 			// proxy authentication
 			if (!proxyUser.equals("")) {
 				
 				byte[] userpassword = new String(proxyUser + ":" + proxyPassword).getBytes();
 				String user64 = new String(Base64.encode(userpassword));
 				httpconn.setRequestProperty("Proxy-Authorization", "Basic "+ user64);
 				
 			}
 		}
 	}



	/**
	 * The work runs later on the Swing event thread, where the dialogs are shown. Each response
	 * line is compared with the running VERSION. A different line always prompts to open the
	 * download page. An identical line or a failure shows a dialog only when showResult is true.
	 * Dialog texts come from bundle keys s379, s76, s383 and s384.
	 */
	public static void checkForNewVersion(final boolean useProxy, final String proxyHost, final String proxyPort, final String proxyUser, final String proxyPassword, final boolean showResult) {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					logger.info("checkIfNewVersionAvailable "+useProxy+" "+showResult);

					URLConnection httpconn = (new URL(websiteUrl + "/cgi-bin/currentversion.pl")).openConnection();
					configureProxy(httpconn, useProxy, proxyHost, proxyPort, proxyUser, proxyPassword);

					// Enabling output makes HttpURLConnection send a POST, here with an empty
					// form-encoded body, before the reply is read.
					httpconn.setDoOutput(true);
					httpconn.setUseCaches(false);
					httpconn.setRequestProperty("content-type","application/x-www-form-urlencoded");

					// Send data
					DataOutputStream wr = new DataOutputStream(httpconn.getOutputStream());
					String content = "";
					wr.writeBytes(content);
					wr.flush();
										
					// Get response data
					wr.close();
					BufferedReader rd = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
					String line = null;
					while ((line = rd.readLine()) != null) {
						// Any reply line other than the running version counts as a newer version,
						// and each such line brings up its own prompt.
						if(!line.equals(Autosend.VERSION)) {
							logger.info("New Autosend version available: v"+line+" Current: v"+Autosend.VERSION);
							int confirmation = JOptionPane.showConfirmDialog(null,AutosendUtils.getLanguagePack().getString("s379"), AutosendUtils.getLanguagePack().getString("s76"), JOptionPane.YES_NO_OPTION);
							if (confirmation == JOptionPane.YES_OPTION) {
								AutosendUtils.openUrl(websiteUrl+"/download.php");
							}
						} else {
							logger.info("HTTP check: same version of Autosend available on website");
							if (showResult) JOptionPane.showMessageDialog(null, getLanguagePack().getString("s383"),getLanguagePack().getString("s76"), JOptionPane.INFORMATION_MESSAGE);
						}
					}
					rd.close();
				} catch (Exception e) {
					logger.warning(""+e);
					if (showResult) JOptionPane.showMessageDialog(null, getLanguagePack().getString("s384"),getLanguagePack().getString("s76"), JOptionPane.ERROR_MESSAGE);
				}
			}
		});
 	}
	/**
	 * Runs the version check interactively with no proxy, so both the same-version and failure
	 * dialogs are shown.
	 */
	public static void main(String[] args) {
		checkForNewVersion(false, "", "", "", "",true);
	}
}
