/*
 * Builds the application window: a read-only styled pane of status lines, a status bar, and a menu
 * whose items open the list editors, tools and help dialogs. appendStatusLine and setStatusText
 * may be called from any thread, because both hand their Swing work to the event thread. The
 * volatile suspended and checkNowRequested flags carry menu choices to whatever loop polls them.
 * Closing the window saves its size and place to autosend.ini before the program ends.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The main window: the status lines of every job (also kept in autosend.log), the status bar, the
 * counters and the menu that opens every dialog.
 */
class MainWindow extends JFrame {
	/**
	 * Shared across the program. It must be set before exit runs, and the constructor adds a tray
	 * icon only when it is already set with supportSystray on.
	 */
	static Settings settings;
	static TrayIconHolder trayManager;
	String appName;
	String version;
	/**
	 * Volatile so that a polling thread, as in blinkStatusWhileSuspended, sees a change made from
	 * the menu on the event thread.
	 */
	volatile boolean suspended = false;
	volatile boolean checkNowRequested = false;
	MailCheckThread popThread;
	int newCount = 0;
	int checkCount = 0;
	int answeredCount = 0;
	int sentCount = 0;
	Calendar startTime = Calendar.getInstance();

	private final JTextPane statusArea = new JTextPane();
	private final JLabel statusBar = new JLabel(" ");

	final ActionListener checkNowAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			checkNowRequested = true;
		}
	};
	final ActionListener suspendAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			suspended = !suspended;
		}
	};
	final ActionListener exitAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			exit();
		}
	};

	public MainWindow(String title, Locale locale, String appName, String version) {
		super(title);
		AutosendUtils.setLanguage(locale);
		this.appName = appName;
		this.version = version;
		// Both folders are made up front; mkdirs does nothing when they already exist.
		new File("MsgToProceed").mkdirs();
		new File("PrivateMsgs").mkdirs();
		new SplashWindow(this, "Icons/autosend.gif");

		statusArea.setEditable(false);
		getContentPane().add(new JScrollPane(statusArea), BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		setJMenuBar(buildMenu());
		// Closing the window then does nothing by itself, so it goes through exit, which saves
		// size and place first.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		if (settings != null && settings.supportSystray) {
			// If the tray icon can't be created, only a warning is logged, and trayManager stays
			// null, which exit checks.
			try {
				trayManager = new TrayIconHolder(this);
			} catch (Exception e) {
				AutosendUtils.logger.warning("no tray icon " + e);
				trayManager = null;
			}
		}
	}

	private String text(String key) {
		return AutosendUtils.getLanguagePack().getString(key);
	}

	private JMenuItem item(JMenu menu, String key, ActionListener action) {
		JMenuItem item = new JMenuItem(text(key));
		item.addActionListener(action);
		menu.add(item);
		return item;
	}

	/**
	 * Each list item gets its own listener bound to a title key and list type. The profile is
	 * chosen at click time, and a cancelled choice opens nothing.
	 */
	private ActionListener listEditor(final String titleKey, final String type) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String profile = pickProfile();
				if (profile != null)
					new ListEditorDialog(new Settings(profile), MainWindow.this, text(titleKey), type).showDialog();
			}
		};
	}

	/**
	 * autosend.ini, or the profile the user picks when there are several.
	 */
	private String pickProfile() {
		String[] profiles = AutosendUtils.listIniFiles("autosend");
		// With one profile no dialog appears. Otherwise the first profile is preselected, and a
		// cancel returns null.
		if (profiles.length == 1)
			return profiles[0];
		return (String) JOptionPane.showInputDialog(this, text("s413"), text("s413"),
			JOptionPane.QUESTION_MESSAGE, null, profiles, profiles[0]);
	}

	private JMenuBar buildMenu() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(text("s400"));
		JMenu lists = new JMenu(text("s401"));
		JMenu tools = new JMenu(text("s402"));
		JMenu help = new JMenu(text("s403"));
		bar.add(file);
		bar.add(lists);
		bar.add(tools);
		bar.add(help);

		item(lists, "s282", listEditor("s282", "memberslist"));
		item(lists, "s285", listEditor("s285", "uploaderlist"));
		item(lists, "s298", listEditor("s298", "ignorelist"));
		item(lists, "s381", listEditor("s381", "foldermonitor"));

		item(tools, "s404", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This tool always edits autosend.ini, not a chosen profile.
				new RecipientDialog(new Settings("autosend.ini"), MainWindow.this, text("s404")).showDialog();
			}
		});
		item(tools, "s424", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new PrivateMessagesDialog(MainWindow.this, text("s72")).showDialog();
			}
		});
		item(tools, "s405", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AutosendUtils.writeSharedPage("autosend.ini", true);
			}
		});
		item(tools, "s406", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The status line is added only when the extraction reports success.
				if (new ResultsLogExtractor(";").extractFromLog())
					appendStatusLine(text("s420"));
			}
		});
		item(file, "s407", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = new FileNameDialog("", null).promptFileName();
				if (name == null)
					return;
				try {
					// Files.copy refuses an existing target. That IOException becomes a red status
					// line instead of overwriting the file.
					Files.copy(new File("autosend.ini").toPath(), new File(name).toPath());
				} catch (IOException ex) {
					appendStatusLine(AutosendUtils.wrapWithColorTag("" + ex, "r"));
				}
			}
		});
		item(file, "s408", checkNowAction);
		item(file, "s409", suspendAction);
		file.addSeparator();
		item(file, "s411", exitAction);
		item(help, "s410", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SmileDialog(LicenseCheck.checkCredentials(), LicenseCheck.getUserName(), text("s410"), MainWindow.this).showDialog();
			}
		});
		return bar;
	}

	/**
	 * Saves the window's size and place into autosend.ini, then ends the program.
	 */
	void exit() {
		// Stored as "width,height" and "x,y", for example "800,600" and "10,20".
		settings.mainSize = getWidth() + "," + getHeight();
		settings.mainLocation = getX() + "," + getY();
		try {
			// A failed save is only logged, so the program still exits.
			settings.saveSizeLocation("autosend.ini");
		} catch (IOException e) {
			AutosendUtils.logger.warning("" + e);
		}
		if (trayManager != null)
			trayManager.removeIcon();
		System.exit(0);
	}

	/**
	 * Shows the line in the status area, coloured by a leading <r>, <g> or <b> tag, and appends it
	 * without the tag to autosend.log.
	 */
	public synchronized void appendStatusLine(String line) {
		// Only a tag at the very start counts. For example "<g>sent" shows "sent" in dark green,
		// while an unknown tag such as "<x>" stays in the text and shows black.
		Color color = Color.black;
		if (line.startsWith("<r>")) color = Color.red;
		if (line.startsWith("<g>")) color = new Color(0, 128, 0);
		if (line.startsWith("<b>")) color = Color.blue;
		// The black test tells whether a tag was seen, since the green is a new Color and never
		// Color.black; three characters are cut for any known tag.
		final String plain = color == Color.black ? line : line.substring(3);
		final SimpleAttributeSet style = new SimpleAttributeSet();
		StyleConstants.setForeground(style, color);
		// The pane edit runs later on the event thread. Because this method holds the lock while
		// posting and writing, lines from several threads keep the same order in the pane and in
		// autosend.log.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					statusArea.getDocument().insertString(statusArea.getDocument().getLength(), plain + "\n", style);
					statusArea.setCaretPosition(statusArea.getDocument().getLength());
				} catch (Exception e) {
					AutosendUtils.logger.warning("" + e);
				}
			}
		});
		try {
			// The log is opened in append mode and closed after each line, so every line is
			// written at once; a write failure is only logged.
			FileWriter log = new FileWriter("autosend.log", true);
			log.write(plain + System.lineSeparator());
			log.close();
		} catch (IOException e) {
			AutosendUtils.logger.warning("autosend.log " + e);
		}
	}

	/**
	 * Takes the same reentrant lock as appendStatusLine, so another thread's line can't fall in
	 * the middle of a block.
	 */
	public synchronized void displayMessages(ArrayList lines) {
		for (int i = 0; i < lines.size(); i++)
			appendStatusLine((String) lines.get(i));
	}

	public void setStatusText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusBar.setText(text);
			}
		});
	}

	/**
	 * Returns at once unless suspended; else alternates the suspended text and a blank every 2 s
	 * until resumed.
	 */
	public void blinkStatusWhileSuspended() {
		// Starts with the text shown. Five seconds of suspension shows text, blank, text at 0, 2
		// and 4 s. An interrupt ends the loop and may leave the bar blank.
		boolean shown = true;
		while (suspended) {
			setStatusText(shown ? text("s320") : " ");
			shown = !shown;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void setLookAndFeel(String skin) {
		// A null or empty skin keeps the current look.
		if (skin == null || skin.equals(""))
			return;
		try {
			UIManager.setLookAndFeel(skin);
			// Components already built keep the old look unless their tree is updated.
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {
			AutosendUtils.logger.warning("look and feel " + skin + " " + e);
		}
	}

	/**
	 * Mails the link from "from" to every address of addressFile, in BCC.
	 */
	public void sendShareMail(Settings s, String link, String from, String addressFile) {
		// Uses the given profile's SMTP settings and DNS server, not the shared settings.
		Mailer mailer = new Mailer(s.smtpServer, s.smtpPort, s.smtpAuthEnabled, s.html, s.smtpLogin, s.smtpPassword, s.outgoingMailMode);
		mailer.setDnsServer(s.dnsServer);
		Vector addresses = AutosendUtils.readAddressFile(addressFile, false);
		// Every address goes in BCC, so no recipient sees the others.
		for (int i = 0; i < addresses.size(); i++)
			mailer.addAddress(null, (String) addresses.get(i), "BCC");
		mailer.setFrom(null, from);
		mailer.setSubject(text("s419"));
		mailer.setBody(AutosendUtils.linkifyText(text("s419") + ": " + link, s.html));
		// Success or failure ends up as a green or red status line; nothing is thrown to the
		// caller.
		try {
			mailer.send(s.useBuiltInSmtp);
			appendStatusLine(AutosendUtils.wrapWithColorTag(text("s421"), "g"));
		} catch (Exception e) {
			appendStatusLine(AutosendUtils.wrapWithColorTag(text("s422") + e, "r"));
		}
	}
}
