/*
 * A thread that walks the folder-monitoring table record by record, lists each recorded directory,
 * and mails the recipient when the listing is not empty. nextElement loads the record at the
 * current position into the fields and advances, and run loops until a blank or unreadable record.
 * After a successful send, the record's check time is set to the moment the run started, so the
 * next run compares against that time.
 */
import java.util.ArrayList;
import java.util.Date;

/**
 * Thread checking for new file in monitored subfolder
 */
class FolderMonitor extends Thread {
    /**
     * An empty string marks the end of the table, and run stops when nextElement leaves it empty.
     */
    private String user = "";
    private String directory;
    private String mode;
    private long lastSeen;
    /**
     * Taken once per run, so every record updated in that run gets the same check time.
     */
    private long startTime;
    private ArrayList messages = new ArrayList();
    private Autosend autosend;
    private FolderDatabase mdb = new FolderDatabase();
    private Settings settings;
    /**
     * Position of the next record to read; it only grows and is not reset when run ends.
     */
    private int record = 0;
    
    /**
     * Field 0 names a Settings object, field 1 is the address mailed, field 2 the mode, field 3
     * the directory and field 4 the check time in epoch milliseconds. A blank line splits to a
     * single "" and ends the walk. A short record or a non-numeric time throws, which also ends
     * the walk because user is set to "".
     */
    private void nextElement() {
        try {
            String[] monRecord = mdb.getEntry(record).split("::");
            if (monRecord[0].equals("")) user = "";
            else {
                settings = new Settings(monRecord[0]);                
                user = monRecord[1];
                directory = monRecord[3];
                mode = monRecord[2];
                lastSeen = Long.parseLong(monRecord[4]);
            }
        }
        catch (Exception e) {
            AutosendUtils.stackTraceToString(e);
            user = "";
        }
        record++;
    }
    
    /**
     * Creates a new instance of FolderMonitor
     */
    public FolderMonitor(Autosend autosend) {
        this.autosend = autosend;
    }
    
    public void run() {
        startTime = (new Date()).getTime();
        nextElement();        
        //for each user of the folder monitoring database 
        while (!user.equals("")) {
            AutosendUtils.logger.info("Monitor folder, user="+user+" directory="+directory);
            boolean sent = false;
            // Each record gets its own Mailer, built from that record's Settings and addressed
            // only to user.
            Mailer messageSender = new Mailer(settings.smtpServer, settings.smtpPort, settings.smtpAuthEnabled, settings.html, settings.smtpLogin, settings.smtpPassword, settings.outgoingMailMode);
            messageSender.setDnsServer(settings.dnsServer);
            messageSender.addAddress(null,user,"TO");
            messageSender.setFrom(null,settings.email);
            messageSender.setBody("");
            messageSender.setSubject("New files available on Autosend");
            // With key code 2 the bad list heads the body; with any other code a Base64-decoded
            // owner notice does.
            if (LicenseCheck.getKeyCode() == 2) messageSender.appendBody(AutosendUtils.linkifyText(LicenseCheck.getBadList()+"\n--------------------------------------------------------------------------\n\n",settings.html));
            else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.ownerNoticeText.getBytes()))+"\n--------------------------------------------------------------------------\n\n", settings.html));   
            //folder listing
            String results = (new ListCommand()).makeList(directory,messageSender,"",false,false,settings,true,lastSeen+"",startTime+"",false);
            //if there are new files then they are sent
            if (!results.equals("")) {
                AutosendUtils.logger.info("Monitor folder: new files will be sent");
                messageSender.appendBody(results);
                // Key code 2 skips the promo notice, and codes 1 and 2 skip the unregistered
                // notice, so code 0 or any code above 2 gets both.
                if ( (LicenseCheck.getKeyCode() > 1) &&  (LicenseCheck.getKeyCode() < 3) ) {} // registered version
                else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.promoNoticeText.getBytes())), settings.html));  
                if ( (LicenseCheck.getKeyCode() > 0) &&  (LicenseCheck.getKeyCode() < 3) ) {} // registered version
                else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.unregisteredNoticeText.getBytes())), settings.html));                      
                messages.clear();
                messages.add("<b>-------------------------------------------------------------------------");
                messages.add("New file(s) found for "+user+" in "+directory);
                try {
                    sent = messageSender.send(settings.useBuiltInSmtp);
                    messages.add(sent ? "<g>Listing successfully sent to "+user : "<r>Problem while sending listing to "+user);
                }
                catch (Exception e) {
                    AutosendUtils.logger.warning("Problem while sending "+e);
                    AutosendUtils.stackTraceToString(e);
                    messages.add("<r>Problem while sending listing to "+user+" "+e);
                }
                // Messages reach the window only when one was given; main passes null.
                if (autosend != null) autosend.displayMessages(messages);
            }
            //folder monitoring database is updated if the listing was successfully sent
            if (sent) mdb.updateEntry(settings.fileName,user,mode,directory,startTime);
            nextElement();
        } 
    }
    public static void main(String args[]) {
        // Runs a single pass on the calling thread instead of starting a new thread.
        new FolderMonitor(null).run();
    }
}
