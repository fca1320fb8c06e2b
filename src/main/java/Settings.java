import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * This class is used to setup all the setting of the program
 */
class Settings {
	/**
	 * time after which to check for file requests
	 */
	int pollingTime = 10;
	
	
	/**
	 * Pop account login
	 */
	String login = "";
	
	/**
	 * Pop account password
	 */
	String password = "xxxxxx";
	
	/**
	 * Pop server for Autosend pop account
	 */
	String popServer = "";
	
	/**
	 * Smtp server for Autosend pop account
	 */
	String smtpServer = "";
	
	/**
	 * Port for POP and IMAP protocol
	 */
	int popPort= 110;
	
	/**
	 * Smtp port
	 */
	int smtpPort = 25;
	
	/**
	 *  contains all email:directory pairs, where email can be part of the address
	 */
	String membersList = "";
	
	/**
	 * Directory where files to be sent are located
	 */
	String filesDirectory = "/";
	
	/**
	 * Autosend email account email that will appear in the from field
	 */
	String email = "";
	
	/**
	 * Stored under the "listability" key
	 */
	boolean listAbility = true;
		
	/**
	 * File type following the star.
	 * It's the mask to look for files to send
	 */
	String extensions = ".???,.????";
	
	/**
	 * Text displayed when found an existing file in a mail
	 */
	String textFound = "";
	
	/**
	 * Text displayed when no file was found in a request email
	 */
	String textNotFound= "";	
	
	/**
	 * Text message sent if the sender is not authorized to make request
	 */
	String textNotMember = "";
	
	/**
	 * Text displayed as answer to a "?list"
	 */
	String textList = "";	
	
	/**
	 * Automatic mode
	 */
	boolean automatic = false;
	
	/**
	 * Number of files which can be sent to a member per day
	 */
	int maxFilesPerDay = 10;
	
	/**
	 * File max size for sending
	 */
	int maxFileSize = 2000;	
	
	/**
	 * Sent when a user has requested more files than the allowed maximum
	 */
	String textMaxReached = "";
			
	/**
	 * List of email addresses which commands are ignored
	 */
	String ignoreList = "";
	
	/**
	 * Directory where temporary files are stored
	 */
	String rarDir = "";	
	
	/**
	 * Enable sharing with other autosend servers
	 */
	boolean share = true;
		
	/**
	 * Previous session window location
	 */	
	String mainLocation = "0,0";
	
	/**
	 * Previous session window size
	 */
	String mainSize = "526,328";
	
	/**
	 * Authentication to smtp server is needed
	 */
	boolean smtpAuthEnabled = false;
	
	/**
	 * Smtp server login
	 */
	String smtpLogin = "";
	
	/**
	 * Smtp server password
	 */
	String smtpPassword = "xxxxxx";
	
	/**
	 * Authentication method to smtp server, 0 when none is needed
	 */
	int smtpAuthType = 0;
	
	/**
	 * Http proxy authorization mode
	 */
	int authorizeHttp = 0;	
	
	/**
	 * we use a proxy?
	 */
	boolean useHttpProxy = false;
	
	/**
	 * Host of Http proxy
	 */
	String httpProxy = "";
	
	/**
	 * Port of Http proxy
	 */
	String httpPort = "80";
	
	/**
	 * Proxy user login
	 */
	String httpLogin = "";
	
	/**
	 * Proxy user password
	 */
	String httpPass = "xxxxxx";
	
			
	/**
	 * Sender email, if different from the Autosend server email
	 */
	String serverMail = "";
		
	/**
	 * Can the use of html in outgoing mail be possible?
	 */
	boolean html = true;
	
	/**
	 * Directories containing files which can be sent for free
	 */
	String freeDirectory = "";
	
	/**
	 * List of directories where the server can be asked to store a file through email, separated by ','.
	 */
	String uploadDir = "";		
	
	/**
	 * List of directories where the server can store a file through email for free
	 */
	String uploadFreeDir = "";
		
	/**
	 * Autosend connecting to the internet through a dial-up connection?
	 */
	boolean useDialup = false;
	
	/**
	 * List containing the allowed email:directory for uploads separated by ','
	 */
	String uploaderList = "";
		
	/**
	 * Dial up networking profile Login
	 */
	String dunLogin = "";
	
	/**
	 * DUN profile Password
	 */
	String dunPassword = "xxxxxx";
	
	/**
	 * Dial-up connection name
	 */
	String dunConnectionName = "";
	
	/**
	 * File extensions which can be previous viewed
	 */
	String previewExt = "";
	
	/**
	 * how do we preview the file
	 */
	int previewMode = 0;
	
	/**
	 * Understood commands, comma separated, e.g. ?find,?list
	 */
	String authorizedCommands = "";
	
	/**
	 * File size is displayed when created a list file
	 */
	boolean displaySize = true;
	
	/**
	 * Image to be used as logo in the written message
	 */
	String logo = "";	
		
	/**
	 * Name of the ini file which contains the settings	 
	 */
	String fileName = "autosend.ini";

	/**
	 * Debug mode, saved only when enabled
	 */
	boolean debug = false;
	
	/**
	 * Interface used by Look & Feel
	 */
	String skin = "";	
	
	/**
	 * Date format for files and directories in file list, displayed as a general header
	 */
	String dayDateFormat = "";
	
	/**
	 * Date format for files and directories in file list, displayed as a time
	 */
	String hourDateFormat = "";
	
	/**
	 * Date format for files and directories in file list
	 */
	String dateFormat = "";	
		
	/**
	 * Divider between filebrowser and polling tab
	 */
	int dividerLocation = 55;
	
	/**
	 * Interface language code
	 */
	String language = "en";
	/**
	 * Built once from the default language; load replaces it only when it reads the main
	 * autosend.ini, so other files keep an English locale.
	 */
	Locale locale = new Locale(language, "");
	
	/**
	 * Add path in list file names
	 */
	boolean addPathInList = true;
	
	/**
	 * Read from every ini file, and read a second time in the main-file block of load.
	 */
	boolean findOffline = false;
	
	public Settings() {}
	
	/**
	 * Initializing the settings of the program
	 */
	public Settings(String inputFileName) {
		// A missing file is created empty by load, so every field then takes its fallback value.
		load (new File(inputFileName), false);
	}
	
	public Settings(String inputFileName, boolean ror) {
		load (new File(inputFileName),ror);
	}
	
	public Settings(File inputFile, boolean ror) {
		load (inputFile, ror);
	}
	
	/**
	 * Returns the text between the first "(" and the first ")" in fileName, e.g.
	 * "autosend(shop).ini" gives "shop". With no brackets, an empty pair "()" or ")" before "(" it
	 * returns "".
	 */
	public String getBracketedName() {
		int startPos = fileName.indexOf ("(") + 1;
		int endPos = fileName.indexOf (")");
		
		// indexOf gives -1 when "(" is absent, so startPos is 0 exactly in that case.
		if (startPos == 0 || endPos == -1 || startPos >= endPos)
			return "";
		
		return fileName.substring (startPos, endPos);
	}
	
	
	/**
	 * Writing all the settings to the ini file
	 */
	void save() {
		// The file is read back and then rewritten, so keys not handled here, such as keys of
		// newer versions, survive the save.
		System.out.println("Saving " + fileName);
		try {
			// Properties values are stored on one line here, so newlines in the message texts are
			// swapped for the micro sign and swapped back after the write. A micro sign typed by
			// the user in these texts comes back as a newline on load.
			textFound = textFound.replace ('\n', '\u00b5');
			textNotFound = textNotFound.replace ('\n', '\u00b5');
			textNotMember = textNotMember.replace ('\n', '\u00b5');
			textMaxReached = textMaxReached.replace ('\n', '\u00b5');
			textList = textList.replace ('\n', '\u00b5');
			
			// The passwords are Base64 encoded in the fields themselves while the properties are
			// built, then decoded at the end. If an exception fires in between, the fields stay
			// encoded, but System.exit ends the program anyway.
			password = new String(Base64.encode(password.getBytes()));
			dunPassword = new String(Base64.encode(dunPassword.getBytes()));
			smtpPassword = new String(Base64.encode(smtpPassword.getBytes()));
			httpPass = new String(Base64.encode(httpPass.getBytes()));
			
			Properties p = new Properties();
			
			// The file must already exist; load creates it when missing, so save is expected to
			// run after a load.
			FileInputStream f = new FileInputStream (fileName);
			p.load(f);			
			p.put ("login", login);		
			p.put ("password", password);
			p.put ("popserver", popServer);
			p.put ("smtpserver", smtpServer);
			p.put ("popport", Integer.toString(popPort));
			p.put ("smtpport", Integer.toString(smtpPort));
			p.put ("memberslist", membersList);
			p.put ("filesdirectory", filesDirectory);
			p.put ("email", email);
			p.put ("polling_time", Integer.toString(pollingTime));
			p.put ("listability", "" + listAbility);
			p.put ("extensions", extensions);
			p.put ("textfound", textFound);
			p.put ("textnotfound", textNotFound);
			p.put ("textnotmember", textNotMember);
			p.put ("textlist", textList);
			p.put ("automatic", "" + automatic);
			p.put ("maxfilesperday", Integer.toString(maxFilesPerDay));
			p.put ("textmaxreached", textMaxReached);
			p.put ("ignorelist", ignoreList);
			p.put ("rardir", rarDir);
			p.put ("share", "" + share);
			p.put ("mainLocation", mainLocation);
			p.put ("mainSize", mainSize);
			p.put ("maxfilesize", Integer.toString(maxFileSize));
			p.put ("servermail", serverMail);
			p.put ("html", "" + html);
			p.put ("freedirectory", freeDirectory);
			p.put ("uploaddir", uploadDir);
			p.put ("usedialup", "" + useDialup);
			p.put ("uploaderlist", uploaderList);
			p.put ("dunlogin", dunLogin);
			p.put ("dunpassword", dunPassword);
			p.put ("dunconnectionname", dunConnectionName);
			p.put ("previewext", previewExt);
			p.put ("previewmode", Integer.toString(previewMode));
			p.put ("authorizedcommands", authorizedCommands);
			p.put ("displaysize", "" + displaySize);
			p.put ("logo", logo);
			p.put ("useBuiltInSMTP", "" + useBuiltInSmtp);
			p.put ("DNSserver", dnsServer);			
			p.put ("language", language);
			p.put ("addpathinlist", "" + addPathInList);
			p.put ("supportsystray", "" + supportSystray);
			p.put ("hooklisttofolderlist", "" + hookListToFolderList);
			p.put ("doAsfxWinrarArchive", "" + doAsfxWinrarArchive);
			
			// Debug is always written, so turning it off replaces an earlier "debug=true".
			p.put ("debug", "" + debug);
						
			p.put ("skin", skin);
			p.put ("daydateformat", dayDateFormat);
			p.put ("hourdateformat", hourDateFormat);
			p.put ("uploadfreedir", uploadFreeDir);
			p.put ("dividerlocation", Integer.toString(dividerLocation));
			p.put ("smtpauthtype", Integer.toString(smtpAuthType));
			p.put ("smtppassword", smtpPassword);
			p.put ("smtplogin", smtpLogin);
			p.put ("authorizeHttp", Integer.toString(authorizeHttp));
			
			p.put ("usehttpproxy", "" + useHttpProxy);
			p.put ("httpproxy", httpProxy);
			p.put ("httpport", httpPort);
			p.put ("httplogin", httpLogin);
			p.put ("httppass", httpPass);
			p.put ("findoffline", "" + findOffline);
			p.put ("POPorIMAP", "" + popOrImap);
			p.put ("imapFolder", imapFolder);
			p.put ("outgoingMail_None_TLS_SSL", "" + outgoingMailMode);
			p.put ("incomingMail_None_TLS_SSL", "" + incomingMailMode);
			p.put ("aggressiveExtensionsControl", "" + aggressiveExtensionsControl);
			p.put ("checkNewVersionOnWeb", "" + checkNewVersionOnWeb);
			p.put ("setupmarker", setupMarker);
			p.put ("sharelink", shareLink);
			p.put ("footertext", footerText);
			
			// Opening the output stream truncates the file that was just read into p, so the read
			// must finish before this line.
			FileOutputStream d = new FileOutputStream(fileName);			
			p.store(d, "* Account description  *");
			d.close();
			f.close();
			// Undoes the newline swap done before writing, so the in-memory texts stay as the user
			// typed them.
			textFound = textFound.replace ('\u00b5', '\n');
			textNotFound = textNotFound.replace ('\u00b5', '\n');
			textNotMember = textNotMember.replace ('\u00b5', '\n');
			textMaxReached = textMaxReached.replace ('\u00b5', '\n');
			textList = textList.replace ('\u00b5', '\n');
			
			// Undoes the Base64 encoding done before writing, so callers keep seeing plain
			// passwords.
			password = new String (Base64.decode(password.getBytes()));
			dunPassword = new String (Base64.decode(dunPassword.getBytes()));
			smtpPassword = new String (Base64.decode(smtpPassword.getBytes()));
			httpPass = new String (Base64.decode(httpPass.getBytes()));
		} catch (Exception ex) {
			AutosendUtils.logger.warning ("error in creating .ini\n"+ex);
			AutosendUtils.stackTraceToString(ex);
			ex.printStackTrace();
			
			JOptionPane.showMessageDialog(null, "Fatal error impossible to save ini file"
				, AutosendUtils.getLanguagePack().getString ("s167"), JOptionPane.ERROR_MESSAGE);
					
			// Any failure to save ends the whole program after the error dialog.
			System.exit(1);			
		}
	}
	
	void load (String inputFileName, boolean ror) {
		load (new File (inputFileName), ror);
	}
	
	void load (String inputFileName) {
		load (new File(inputFileName), false);
	}
	
	/**
	 * Reading the settings file and assign all the static data
	 */
	void load (File inputFile, boolean ror) {
		// Only the name is kept, so later save and saveSizeLocation calls resolve it against the
		// working directory, not the directory of inputFile.
		fileName = inputFile.getName();
		
		AutosendUtils.logger.info ("Loading ini: " + fileName);
		
		// Appending an empty write creates the file when it is missing, so the FileInputStream
		// below does not fail on a first run.
		if (!inputFile.exists()) {						
			try {
				PrintWriter pw = new PrintWriter( new FileWriter(inputFile,true));
				pw.close();
			} catch(IOException ie) {
				AutosendUtils.logger.warning("it " +ie);
			}
		}		
		
		try {
			Properties p = new Properties();
			FileInputStream f = new FileInputStream (inputFile);
			p.load (f);
			
			login = (String) p.get ("login");			
			if( login == null)
				login = "";						
			
			popServer = (String) p.get ("popserver");
			if( popServer == null)
				popServer = "";
			
			smtpServer = (String) p.get ("smtpserver");
			if( smtpServer == null)
				smtpServer = "";
			
			try {
				// A missing key gives parseInt(null), which throws NumberFormatException, so the
				// catch covers both absent and malformed values.
				popPort = Integer.parseInt((String)p.get ("popport"));
			} catch (NumberFormatException nfe) {popPort = 110;}
			
			try {
				smtpPort = Integer.parseInt((String)p.get ("smtpport"));
			} catch (NumberFormatException nfe) {smtpPort = 25;}
			
			membersList = (String) p.get ("memberslist");
			if( membersList == null)
				membersList = "";
			
			filesDirectory = (String) p.get ("filesdirectory");
			if( filesDirectory == null)
				filesDirectory = "";
			
			email = (String) p.get ("email");
			if( email == null)
				email = "";
						
			// Booleans are true only for the exact text "true"; any other text, including "TRUE",
			// reads as false.
			String cryptedLogability = (String) p.get ("listability");
			if (cryptedLogability == null)
				listAbility = true;
			else
				listAbility = cryptedLogability.equals("true");
			
			extensions = (String) p.get ("extensions");
			if( extensions == null)
				extensions = ".???,.????";
			
			textFound = (String) p.get ("textfound");
			if( textFound == null)
				textFound = "";
			
			textNotFound = (String) p.get ("textnotfound");
			if( textNotFound == null)
				textNotFound = "";
			
			textNotMember = (String) p.get ("textnotmember");
			if( textNotMember == null)
				textNotMember = "";
			
			textMaxReached = (String) p.get ("textmaxreached");
			if( textMaxReached == null)
				textMaxReached = "";			
			
			textList = (String) p.get ("textlist");
			if( textList == null)
				textList = "";
			
			// Turns the micro signs written by save back into newlines.
			textFound = textFound.replace ('\u00b5', '\n');
			textNotFound = textNotFound.replace ('\u00b5', '\n');
			textNotMember = textNotMember.replace ('\u00b5', '\n');
			textMaxReached = textMaxReached.replace ('\u00b5', '\n');
			textList = textList.replace ('\u00b5', '\n');			
			
			try {
				maxFilesPerDay = Integer.parseInt((String)p.get ("maxfilesperday"));
			} catch (NumberFormatException nfe) {
				maxFilesPerDay = 10;
			}			
			
			ignoreList = (String) p.get ("ignorelist");
			if( ignoreList == null)
				ignoreList = "";
				
			rarDir = (String) p.get ("rardir");
			if( rarDir == null)
				rarDir = "";
			
			String cryptedShare = (String) p.get ("share");
			if (cryptedShare == null)
				share = true;
			else
				share = cryptedShare.equals("true");
			
			try {
				maxFileSize = Integer.parseInt((String)p.get ("maxfilesize"));
			} catch (NumberFormatException nfe) {
				maxFileSize = 2000;
			}
			
			String cryptedHtml = (String) p.get ("html");
			if (cryptedHtml == null)
				html = true;
			else
				html = cryptedHtml.equals("true");
			
			serverMail = (String) p.get ("servermail");
			if( serverMail == null)
				serverMail = "";
			
			freeDirectory = (String) p.get ("freedirectory");
			if( freeDirectory == null)
				freeDirectory = "";
				
			uploadDir = (String) p.get ("uploaddir");
			if( uploadDir == null)
				uploadDir = "";				
			
			uploaderList = (String) p.get ("uploaderlist");
			if (uploaderList == null)
				uploaderList = "";
			
			try {
				// A missing key throws NullPointerException inside the try and lands on the
				// fallback. This fallback has five x's, while the other password fallbacks have
				// six.
				password = new String (Base64.decode(((String)p.get("password")).getBytes()));
			} catch (Exception e) {
				password = "xxxxx";				
			}
			
			previewExt = (String) p.get ("previewext");
			if (previewExt == null)
				previewExt = "";
			
			try {
				previewMode = Integer.parseInt ((String)p.get ("previewmode"));
			} catch (NumberFormatException nfe2) {previewMode = 0;}
			
			authorizedCommands = (String) p.get ("authorizedcommands");
			if (authorizedCommands == null)
				authorizedCommands = "";
			
			String cryptedDisplaySize = (String) p.get ("displaysize");
			if (cryptedDisplaySize == null)
				displaySize = true;
			else
				displaySize = cryptedDisplaySize.equals("true");
			
			logo = (String) p.get ("logo");
			if(logo == null)
				logo = "";
							
			String cryptedUseBuiltInSmpt = (String) p.get ("useBuiltInSMTP");
			if (cryptedUseBuiltInSmpt == null)
				useBuiltInSmtp = false;
			else
				useBuiltInSmtp = cryptedUseBuiltInSmpt.equals("true");
						
			String cryptedAddPathInList = (String) p.get ("addpathinlist");
			if (cryptedAddPathInList == null)
				addPathInList = false;
			else
				addPathInList = cryptedAddPathInList.equals("true");
			hookListToFolderList = (String) p.get ("hooklisttofolderlist");
			if(hookListToFolderList == null)
				hookListToFolderList = "";
			
			String cryptedDoWinRarArchive = (String)p.get("doAsfxWinrarArchive");
			if (cryptedDoWinRarArchive== null)
				doAsfxWinrarArchive = true;
			else
				doAsfxWinrarArchive = cryptedDoWinRarArchive.equals("true"); 				
							
			uploadFreeDir = (String) p.get ("uploadfreedir");
			if( uploadFreeDir == null)
				uploadFreeDir = "";
				
			dayDateFormat = (String) p.get ("daydateformat");
			if( dayDateFormat == null)
				dayDateFormat = "dd-MM-yyyy";
			
			hourDateFormat = (String) p.get ("hourdateformat");
			if( hourDateFormat == null)
				hourDateFormat = "HH:mm";
			
			// Built from the two parts, e.g. "dd-MM-yyyy" and "HH:mm" give "dd-MM-yyyy HH:mm".
			dateFormat = dayDateFormat + " " + hourDateFormat;
			
			try {
				smtpAuthType = Integer.parseInt ((String)p.get ("smtpauthtype"));
			} catch (NumberFormatException nfe2) {smtpAuthType = 0;}
			
			// Auth is implied by the type: any nonzero type, including a negative one, turns it
			// on.
			if (smtpAuthType == 0)
				smtpAuthEnabled = false;
			else
				smtpAuthEnabled = true;
				
			
			try {
				smtpPassword = new String (Base64.decode(((String)p.get("smtppassword")).getBytes()));
			} catch (Exception e) {
				AutosendUtils.logger.warning ("problem while reading smtppassword from ini");
				smtpPassword = "xxxxxx";				
			}
			
			smtpLogin = (String) p.get ("smtplogin");
			if (smtpLogin == null)
				smtpLogin = "";
			
			try {
				authorizeHttp = Integer.parseInt ((String)p.get ("authorizeHttp"));
			} catch (NumberFormatException nfe2) {authorizeHttp = 0;}
			
			String cryptedUseHttpProxy = (String) p.get ("usehttpproxy");
			if (cryptedUseHttpProxy == null)
				useHttpProxy = false;
			else
				useHttpProxy = cryptedUseHttpProxy.equals("true");
			
			httpProxy = (String) p.get ("httpproxy");
			if (httpProxy == null)
				httpProxy = "";
			
			httpPort = (String) p.get ("httpport");
			if (httpPort == null)
				httpPort = "80";
			
			httpLogin = (String) p.get ("httplogin");
			if (httpLogin == null)
				httpLogin = "";

			try {
				httpPass = new String (Base64.decode(((String)p.get("httppass")).getBytes()));
			} catch (Exception e) {
				httpPass = "xxxxxx";				
			}
			
			String cryptedFindRemainingPPartsOffline = (String)p.get("findoffline");
			if (cryptedFindRemainingPPartsOffline == null)
				findOffline = false;
			else
				findOffline = cryptedFindRemainingPPartsOffline.equals("true");  
			
			
			String cryptedPOPorIMAP = (String)p.get("POPorIMAP");
			if (cryptedPOPorIMAP == null)
				popOrImap = true;
			else
				popOrImap = cryptedPOPorIMAP.equals("true");			
			
			imapFolder = (String)p.get("imapFolder");
			// An empty value also falls back to "INBOX", not just a missing key.
			if (imapFolder == null || imapFolder.equals(""))
				imapFolder = "INBOX";
			
			try {
				outgoingMailMode = Integer.parseInt ((String)p.get ("outgoingMail_None_TLS_SSL"));
			} catch (NumberFormatException nfe2) {outgoingMailMode = 0;}
			
			try {
				incomingMailMode = Integer.parseInt ((String)p.get ("incomingMail_None_TLS_SSL"));
			} catch (NumberFormatException nfe2) {incomingMailMode = 0;}
			
			String cryptedAggressiveFindExtension = (String)p.get("aggressiveExtensionsControl");
			if (cryptedAggressiveFindExtension == null)
				aggressiveExtensionsControl = false;
			else
				aggressiveExtensionsControl = cryptedAggressiveFindExtension.equals("true");  
			
			setupMarker = p.getProperty ("setupmarker", "");
			shareLink = p.getProperty ("sharelink", "");
			footerText = p.getProperty ("footertext", "");
			
			/**Main autosend.ini settings*/
			if (inputFile.getName().equals("autosend.ini")) {							
				try {
					pollingTime = Integer.parseInt((String)p.get ("polling_time"));
				} catch (NumberFormatException nfe) {pollingTime = 10;}
								
				String cryptedAutomatic = (String) p.get ("automatic");
				if (cryptedAutomatic == null)
					automatic = false;
				else
					automatic = cryptedAutomatic.equals("true");
													
				mainLocation = (String) p.get ("mainLocation");			
				if (mainLocation == null)
					mainLocation = "0,0";
				
				mainSize = (String) p.get ("mainSize");
				if (mainSize == null)
					mainSize = "526,328";
								
				
				
				String cryptedUsingDialup = (String) p.get ("usedialup");
				if (cryptedUsingDialup == null)
					useDialup = false;
				else
					useDialup = cryptedUsingDialup.equals("true");
				
				dunConnectionName = (String) p.get ("dunconnectionname");
				if (dunConnectionName == null)
					dunConnectionName = "";
				
				dunLogin = (String) p.get ("dunlogin");
				if (dunLogin == null)
					dunLogin = "";
				
				try {
					dunPassword = new String (Base64.decode(((String)p.get("dunpassword")).getBytes()));
				} catch (Exception e) {
					dunPassword = "xxxxxx";					
				}
				
				dnsServer = (String) p.get ("DNSserver");
				if (dnsServer == null)
					dnsServer = "";
				
				language = (String) p.get ("language");
				if (language == null)
					language = "en";
					
				// The locale is rebuilt here because the field initializer ran before the language
				// was read.
				locale = new Locale(language, "");
				
				String cryptedsupportSystray = (String) p.get ("supportsystray");
				if (cryptedsupportSystray == null)
					supportSystray = false;
				else
					supportSystray = cryptedsupportSystray.equals("true");
				
				String cryptedDebug = (String) p.get ("debug");
				if (cryptedDebug == null)
					debug = false;
				else
					debug = cryptedDebug.equals("true");
								
				skin = (String) p.get ("skin");
				if (skin == null)
					skin = "";
								
				try {
					dividerLocation = Integer.parseInt((String)p.get ("dividerlocation"));
				} catch (NumberFormatException nfe) {dividerLocation = 55;}
				
				String cryptedFindRemainingPPartsOffline2 = (String)p.get("findoffline");
				if (cryptedFindRemainingPPartsOffline2 == null)
					findOffline = false;
				else
					findOffline = cryptedFindRemainingPPartsOffline2.equals("true");
				
				String cryptedCheckForUpdates = (String) p.get ("checkNewVersionOnWeb");
				if (cryptedCheckForUpdates == null)
					checkNewVersionOnWeb = true;
				else
					checkNewVersionOnWeb = cryptedCheckForUpdates.equals("true");
			}
			
			f.close();
			f = null;
		} catch(IOException e) {
			AutosendUtils.logger.warning("loadConfig error " + e);
		}
	}
	
	/**
	 * Saving the window location and size, the skin and the divider location
	 */
	
	void saveSizeLocation(String fileName) throws IOException{
		try	{
			Properties p = new Properties();
			
			// Like save, this merges into the existing file. A missing file throws
			// FileNotFoundException, an IOException, so it ends the program.
			FileInputStream f = new FileInputStream (fileName);
			p.load(f);			
			f.close();
			
			p.put("mainLocation", mainLocation);
			p.put("mainSize", mainSize);
			p.put("skin", skin);
			p.put("dividerlocation", Integer.toString(dividerLocation));
			
			FileOutputStream d = new FileOutputStream(fileName);
			p.store(d, "* Account description  *");
			d.close();
		} catch (IOException ex) {
			AutosendUtils.logger.warning ("error in creating .ini\nsavesizelocation\n"+ex);
			System.exit(1);
		}
	}
	
	public boolean isListCommandAllowed() {
		// The list command is refused when any ignore list is set, other than the literal "None".
		if (!(ignoreList.equals("None") || ignoreList.equals("")))
			return false;
		
		// The command must be followed by a comma, so "?list" as the last entry without a trailing
		// comma does not count.
		if (authorizedCommands.indexOf("?list,") == -1)
			return false;
		
		if (!share)
			return false;
			
		return true;
	}
	
	public void resetDefaults() {
		membersList = "";
		ignoreList = "";
		
		// The default commands go ahead of the existing ones. Repeated calls keep growing the
		// string.
		authorizedCommands = 
		    "?find,?list,?list1f,?lisf," + authorizedCommands;	   
		share = true;
		
		// The files directory is appended to the free list every call, so repeated calls add
		// duplicates.
		freeDirectory += "," + filesDirectory;
		
		extensions = ".???,.????";
    }
	
	boolean supportSystray = false;
	boolean useBuiltInSmtp = false;
	String dnsServer = "";
	/**
	 * Hooks To List Folder Extensions
	 */
	String hookListToFolderList = "";
	boolean doAsfxWinrarArchive = true;
	boolean popOrImap = true;
	String imapFolder = "INBOX";
	int outgoingMailMode = 0;
	int incomingMailMode = 0;
	boolean aggressiveExtensionsControl = false;
	boolean checkNewVersionOnWeb = true;	
	String setupMarker = "";
	String shareLink = "";
	String footerText = "";
	
	/**
	 * The trial runs while setupMarker holds a time (ms) at most 30 days old.
	 */
	public boolean isTrialActive() {
		try {
			return System.currentTimeMillis() - Long.parseLong(setupMarker) <= 30L * 24 * 3600000;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}
}
