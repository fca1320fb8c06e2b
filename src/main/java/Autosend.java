/*
 * Runs the mail-driven file sharing program: main reads autosend.ini, sets up the window and
 * logging, and marks a trial run from the age of Autosend.jar or autosend.exe. It then loops
 * forever. Each pass reloads the settings and dials up if configured. It runs one MailCheckThread
 * on the main thread and can work through MsgToProceed offline one file at a time. It then hands
 * the folder's files to two parallel MessageThread slots next to a FolderMonitor, waits for all of
 * them, hangs up and pauses for pollingTime minutes. connectInternet and disconnectInternet share
 * one lazily created DialupConnection.
 */
import java.awt.Frame;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;

public class Autosend extends MainWindow
{
	/**
	 * Set as the window title at the start of every polling pass, replacing the shorter title
	 * given to the constructor.
	 */
	private static final String title = "Autosend 3.0 \"File sharing by email\"";
	/**
	 * Created by the first connectInternet call and reused afterwards, so the name and credentials
	 * of that first call stay in use even if later calls pass other values.
	 */
	private DialupConnection connection = null;

	static final String VERSION = "3.0";

	public Autosend(String title, Locale locale, String appName, String version)
	{
		super(title, locale, appName, version);
	}

	/**
	 * Returns true when already connected or when connect() succeeds; an exception is written to
	 * the status area and gives false.
	 */
	public boolean connectInternet(String internet_connection_name,
	  String internet_connection_username,
	  String internet_connection_password
	)
	{
		boolean ok=false;

		if (connection == null)
			connection = new DialupConnection(internet_connection_name,
			  internet_connection_username, internet_connection_password);
		if (!connection.isConnected())
		{
			try
			{
				ok = connection.connect();
			}
			catch(Exception ex)
			{
				appendStatusLine(AutosendUtils.getLanguagePack().getString("s63")+ex+"\n");
				ex.printStackTrace();
			}
		}
		else
			ok=true;
		return ok;
	}

	/**
	 * Returns true when the disconnect succeeds or the line is already down, and false when no
	 * connection was ever created or disconnect throws.
	 */
	public boolean disconnectInternet()
	{
		boolean ok=false;

		if (connection != null)
		{
			if (connection.isConnected())
			{
				try
				{
					ok = connection.disconnect();
				}
				catch(Exception ex)
				{
					appendStatusLine("Exception while disconnecting from internet "+ex);
					AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(ex));
				}
			}
			else // if we are not connected that also means it's ok
				ok=true;
		}
		return ok;
	}

    public static void main(String [] args)
    {
		boolean trial=false;
		int i=0,
			try_index=0;
		int totalcount=0,
		    nb_messages=0;
		MessageThread
		  msgThread1 = null,
		  msgThread2 = null;
		Date currentDate = new Date();
        long buildDate=0;

		// "-list <arg>" anywhere in the arguments writes the shared page and exits before any
		// settings or window are loaded; a trailing "-list" with no value is ignored.
		for (i=0; i < args.length; i++)
		{
			if (args[i].equals("-list") && (i+1 < args.length))
			{
				AutosendUtils.writeSharedPage(args[i+1], false);
				return;
			}
		}

		// The build date is the last-modified time of Autosend.jar, else of autosend.exe; with
		// neither file present the run is a trial.
		File f = new File("Autosend.jar");
		if (f.exists())
			buildDate = f.lastModified();
		else
		{
			f = new File("autosend.exe");
			if (f.exists())
				buildDate = f.lastModified();
			else
				trial=true;
		}
		f = null;
		// A clock set before the build date, or more than 30 whole days after it, also makes a
		// trial: 31 days is 2678400000 ms, and /24/3600000 gives 31 > 30.
		if (currentDate.getTime() < buildDate || (currentDate.getTime()-buildDate)/24/3600000 > 30)
			trial=true;
		settings = new Settings("autosend.ini", true);

		Autosend autosend = new Autosend("Autosend " + VERSION, settings.locale, "autosend", VERSION);
		// mainSize and mainLocation must be "x,y" integer pairs; any other form throws here
		// and ends startup.
		autosend.setSize(Integer.parseInt(settings.mainSize.split(",")[0]),
					Integer.parseInt(settings.mainSize.split(",")[1]));
		autosend.setLocation(Integer.parseInt(settings.mainLocation.split(",")[0]),
					Integer.parseInt(settings.mainLocation.split(",")[1]));
		autosend.setLookAndFeel(settings.skin);

		// With debug on, messages at CONFIG level and above go to Debug.log. Otherwise all
		// logging is switched off.
		if(settings.debug) {
			try {
				AutosendUtils.logger.setLevel(java.util.logging.Level.CONFIG);
				FileHandler fh = new FileHandler("Debug.log");
				fh.setFormatter(new LogFormatter());
				AutosendUtils.logger.addHandler(fh);
			} catch (IOException ex) {
				AutosendUtils.logger.warning("Unable to create debug.log file");
			}
		}
		else {
			AutosendUtils.logger.setLevel(java.util.logging.Level.OFF);
		}

		autosend.setVisible(true);
		// While setupMarker is empty a ClearDialog is shown and disposed before the rest of
		// startup continues.
		if (settings.setupMarker.equals(""))
		{
			ClearDialog clear = new ClearDialog(true, autosend);
			clear.showDialog();
			clear.dispose();
			clear=null;
		}

		if (settings.automatic)
		{
			// The window is hidden entirely only when a tray icon exists to restore it from.
			autosend.setExtendedState(Frame.ICONIFIED);
			if (SystemTray.isSupported() &&
				trayManager != null &&
				trayManager.isInstalled())
			{
				autosend.setVisible(false);
			}

		}
		// MessageDialog is modal and -1 starts no timer, so startup waits here until the user
		// closes the dialog.
		if (!Registration.checkRegistration())
		{
			MessageDialog dialog1 = new MessageDialog(
			  AutosendUtils.getLanguagePack().getString("s14"),
			  AutosendUtils.getLanguagePack().getString("s265"),
			  autosend);
			dialog1.showWithTimeout(-1);
			dialog1=null;
		}

		autosend.appendStatusLine("-------------------------------------------------------------------------");
		autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s62"));

		// In trial mode any key code outside 1..2 resets the settings to their defaults.
		if (trial)
		{
			if (LicenseCheck.getKeyCode() < 1 || LicenseCheck.getKeyCode()>2)
				settings.resetDefaults();
		}

		if (settings.useDialup)
		{
			if (autosend.connectInternet(settings.dunConnectionName,
			  settings.dunLogin,
			  settings.dunPassword))
			{
				autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s64"));
			}
			else
			{
				autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s65"));
			}
		}

		// The share mail goes out only when sharing is on, the free directory is set to something
		// other than "None", and the share link contains "?list".
		if (settings.share && !settings.freeDirectory.equals("None") && !settings.freeDirectory.equals("") && settings.shareLink.indexOf("?list") != -1)
		{
			autosend.sendShareMail(settings,
			  settings.shareLink,
			  settings.email,
			  settings.membersList);
		}

		// without a valid key outside the jar the program stops here
		if (!LicenseCheck.isRunningFromJar() && !LicenseCheck.isKeyValid(VERSION))
		{
			while (true) {}
		}

		// Runs once at startup, not on every pass.
		if (settings.checkNewVersionOnWeb)
			AutosendUtils.checkForNewVersion(settings.useHttpProxy, settings.httpProxy, settings.httpPort, settings.httpLogin, settings.httpPass, false);

		while (true)
		{
			autosend.setTitle(title);
			// The ini file is re-read on each pass, so changes saved by the dialogs take effect on
			// the next pass.
			settings = new Settings("autosend.ini", true);

			if (settings.useDialup)
			{
				if (autosend.connectInternet(settings.dunConnectionName,
				  settings.dunLogin,
				  settings.dunPassword))
					autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s64"));
				else
					autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s65"));
			}

			autosend.blinkStatusWhileSuspended();
			autosend.popThread = new MailCheckThread(autosend, trial);
			// run() is called rather than start(), so the mail check runs on this thread and the
			// pass continues only after it returns.
			autosend.popThread.run();
			autosend.popThread = null;

			autosend.blinkStatusWhileSuspended();
			File filesFolder = new File("MsgToProceed");
			// Starts as an empty array so fileList is never null when the folder does not exist.
			File[] fileList = new File[0];
			msgThread1 = null;
			msgThread2 = null;

			if (settings.findOffline)
			{
				if (settings.useDialup)
				{
					if (autosend.disconnectInternet())
						autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s143"));
					else
						autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s144"));
				}
				nb_messages = 0;
				if (filesFolder.exists() && filesFolder.isDirectory())
				{
					fileList = filesFolder.listFiles();
					nb_messages = fileList.length;
				}
				// One thread at a time, polled every 2 s, so offline files are handled strictly in
				// listing order.
				for (i=0; i < nb_messages; i++)
				{
					msgThread1 = new MessageThread(0, autosend, fileList[i], i, true);
					msgThread1.start();
					while (msgThread1 != null && msgThread1.isAlive())
					{
						try
						{
							Thread.sleep(2000);
						}
						catch (Exception e)
						{
							AutosendUtils.logger.warning("exception in loop treat "+e);
						}
					}
					autosend.blinkStatusWhileSuspended();
				}
				// Redials after the offline work so the online processing below has a connection.
				if (settings.useDialup)
				{
					if (autosend.connectInternet(settings.dunConnectionName,
					  settings.dunLogin,
					  settings.dunPassword))
						autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s64"));
					else
						autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s65"));
				}
			}

			autosend.blinkStatusWhileSuspended();

// start monitoring folders
			nb_messages = 0;
			try_index=0;

			// An existing user.auto that fails the registration check ends the program at the
			// start of the online phase.
			if (new File("user.auto").exists() && !Registration.checkRegistration())
				System.exit(0);

			if (filesFolder.exists() && filesFolder.isDirectory())
			{
				fileList = filesFolder.listFiles();
				nb_messages = fileList.length;
			}
			// Started on every pass and waited for in the drain loop below, together with the two
			// message slots.
			FolderMonitor monitor = new FolderMonitor(autosend);
			monitor.start();

			// Two worker slots, msgThread1 and msgThread2, each take the next file as soon as they
			// are free. try_index counts files handed out, not files finished. Nothing new starts
			// while the window is suspended.
			while (try_index < nb_messages)
			{
				// Printed while no file has been handed out yet; nb_messages is the count found
				// when the folder was listed above.
				if (try_index == 0)
				{
					autosend.appendStatusLine("-------------------------------------------------------------------------");
					autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s82")+nb_messages+" "
					  +AutosendUtils.getLanguagePack().getString("s83"));
				}
				if ((msgThread1 == null || !msgThread1.isAlive()) && !autosend.suspended)
				{
						msgThread1 = new MessageThread(1, autosend, fileList[try_index], try_index, false);
						msgThread1.start();
						try_index++;
				}

				// Re-checks try_index because slot 1 may just have taken the last file. With 3
				// files, the first round gives file 0 to slot 1 and file 1 to slot 2, and
				// whichever slot frees first takes file 2.
				if (try_index < nb_messages && (msgThread2 == null || !msgThread2.isAlive()) && !autosend.suspended)
				{
					msgThread2 = new MessageThread(2, autosend, fileList[try_index], try_index, false);
					msgThread2.start();
					try_index++;
				}
				// While suspended, the status text alternates between the suspended message and a
				// blank every 2 s, until nothing is running or the suspension is lifted.
				if (autosend.suspended)
				{
					boolean shown=true;
					while ((msgThread1 != null && msgThread1.isAlive()) ||
					  (msgThread2 != null && msgThread2.isAlive()) ||
						monitor.isAlive())
					{
						if (autosend.suspended)
						{
							if (shown)
								autosend.setStatusText(AutosendUtils.getLanguagePack().getString("s320"));
							else
								autosend.setStatusText(" ");

							try
							{
								Thread.sleep(2000);
							}
							catch (Exception e)
							{
								AutosendUtils.logger.warning("exception in loop treat "+e);
							}
							shown = !shown;
						}
						else
							break;
					}
					// Both slots keep their threads, so a file still being handled is waited for
					// and no slot takes a new file before its thread has ended.
					autosend.blinkStatusWhileSuspended();
				}
				else
				{
					try
					{
						// A freed slot can wait up to 3 s before this loop notices it and gives it
						// the next file.
						Thread.sleep(3000);
					}
					catch (Exception e)
					{
						AutosendUtils.logger.warning("exception in loop treat "+e);
					}
				}
				// The tray tooltip shows the four running counters with their language-pack
				// labels.
				if (trayManager != null)
					trayManager.setToolTip(autosend.newCount+" "+AutosendUtils.getLanguagePack().getString("s360")+" "+
						autosend.checkCount+" "+AutosendUtils.getLanguagePack().getString("s361")+" "+
						autosend.answeredCount+" "+AutosendUtils.getLanguagePack().getString("s362")+" "+
						autosend.sentCount+" "+AutosendUtils.getLanguagePack().getString("s168"));
			}

// now finish the msg threads
			while ((msgThread1 != null && msgThread1.isAlive()) ||
			  (msgThread2 != null && msgThread2.isAlive()) ||
			  monitor.isAlive())
			{
				// This wait runs until both slots and the folder monitor have ended, even when no
				// files were found, and refreshes the tooltip every 2 s.
				try
				{
					Thread.sleep(2000);
				}
				catch (Exception e)
				{
					AutosendUtils.logger.warning("exception in loop treat "+e);
				}
				if (trayManager != null)
					trayManager.setToolTip(autosend.newCount+" "+AutosendUtils.getLanguagePack().getString("s360")+" "+
						autosend.checkCount+" "+AutosendUtils.getLanguagePack().getString("s361")+" "+
						autosend.answeredCount+" "+AutosendUtils.getLanguagePack().getString("s362")+" "+
						autosend.sentCount+" "+AutosendUtils.getLanguagePack().getString("s168"));
			}

// stop monitoring

			monitor = null;
			filesFolder = null;
			fileList = null;
			autosend.appendStatusLine("-------------------------------------------------------------------------");

			autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s138")+settings.pollingTime+" "+
			  AutosendUtils.getLanguagePack().getString("s139"));
			if (settings.useDialup)
			{
				if (autosend.disconnectInternet())
					autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s143"));
				else
					autosend.appendStatusLine(AutosendUtils.getLanguagePack().getString("s144"));
			}
			// Marks when the pause between passes starts.
			autosend.startTime = Calendar.getInstance();

			try
			{
				System.gc();System.gc();System.gc();
				// Cleared first, so only a request made during this pause can cut it short.
				autosend.checkNowRequested = false;
				String s = autosend.newCount+" "+AutosendUtils.getLanguagePack().getString("s360")+" "+
					autosend.checkCount+" "+AutosendUtils.getLanguagePack().getString("s361")+" "+
					autosend.answeredCount+" "+AutosendUtils.getLanguagePack().getString("s362")+" "+
					autosend.sentCount+" "+AutosendUtils.getLanguagePack().getString("s168");
				// The pause lasts pollingTime * 20 steps of 3 s, which is
				// pollingTime minutes; 5 minutes gives 100 steps. A check-now request
				// cuts the pause short.
				for (int j=0; j < (settings.pollingTime * 20); j++)
				{
					Thread.sleep(3000);
					if (autosend.checkNowRequested)
						break;
					else
					{
						autosend.blinkStatusWhileSuspended();
						autosend.setStatusText(s);
					}
				}
				s=null;
				System.gc();
			}
			catch (InterruptedException err)
			{
				AutosendUtils.logger.warning("Problem while waiting for next try");
			}
			// Cleared again so a request that ended this pause does not also end the next one.
			autosend.checkNowRequested = false;

			totalcount++;
			// totalcount goes 1, 2 and is reset to 0 here, so in trial mode without a valid key
			// this reminder appears every second pass.
			if ((totalcount % 10) == 2 && trial && !LicenseCheck.isKeyValid(VERSION))
			{
				MessageDialog dialog_;
				totalcount = 0;
				autosend.setStatusText(AutosendUtils.getLanguagePack().getString("s145"));
				// Once the trial has ended, the defaults are restored and the dialog has no
				// timeout. Otherwise the dialog closes itself after 60 minutes, since TimerThread
				// counts in minutes.
				if (!settings.isTrialActive())
				{
					dialog_ = new MessageDialog(AutosendUtils.getLanguagePack().getString("s146"),
					  AutosendUtils.getLanguagePack().getString("s147"),
					  autosend);
					settings.resetDefaults();
					dialog_.showWithTimeout(-1);
				}
				else
				{
					dialog_ = new MessageDialog(
					  AutosendUtils.getLanguagePack().getString("s14"),
					  "<html>"+AutosendUtils.getLanguagePack().getString("s150")+
					  "<br>"+AutosendUtils.getLanguagePack().getString("s145")+"</html>",
					  autosend);
					dialog_.showWithTimeout(60);
				}
				autosend.setStatusText(" ");
				dialog_.dispose();
				dialog_ = null;
			}
			// Without a valid key this appears every tenth pass. When the trial block above fires
			// it resets totalcount at 2, so the counter then never reaches 10.
			if ((totalcount % 11) == 10 && !LicenseCheck.isKeyValid(VERSION))
			{
				MessageDialog dialog_;
				totalcount = 0;
				autosend.setStatusText(AutosendUtils.getLanguagePack().getString("s145"));
				dialog_ = new MessageDialog(
				  AutosendUtils.getLanguagePack().getString("s14"),
				  "<html>"+AutosendUtils.getLanguagePack().getString("s150")+
				  "<br>"+AutosendUtils.getLanguagePack().getString("s145")+"</html>",
				  autosend);
				dialog_.showWithTimeout(60);
				autosend.setStatusText(" ");
				dialog_.dispose();
				dialog_ = null;
			}
		}
    }
}
