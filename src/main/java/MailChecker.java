/*
 * Reads and deletes messages in one mailbox folder over POP3 or IMAP through JavaMail. The
 * constructor only builds the session properties and an Authenticator returning the given user and
 * password. connect then opens the store, opens the folder read-write and loads its messages into
 * the public messages array. The other calls address messages by their zero-based index in that
 * array, so they need a successful connect first. Messages flagged by deleteMessage are expunged
 * when logout closes the folder, and each failure is logged and its message kept for getLastError.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

public class MailChecker {
    private Store store;
    private Folder folder;
    private boolean connected = false;
    private String folderName = "INBOX";
    private Session session;
    public Message[] messages;
    private String protocol = "pop3";
    private String lastError = "";

    /**
     * encryptType 1 enables STARTTLS on the same port, 2 uses an SSL socket factory with no plain
     * fallback, and any other value sends no encryption properties; popProtocol picks the pop3 or
     * imap property prefix.
     */
    public MailChecker(final String ihost, final int port, final String iuser, final String ipwd, int encryptType, String ifolderName, boolean popProtocol) {
        folderName = ifolderName;

	if (popProtocol) {
            protocol = "pop3";
        } else {
            protocol = "imap";

        }

        Properties props = new Properties();
        props.put("mail." + protocol + ".host", ihost);
        props.put("mail.imap.connectiontimeout", "60000");

        props.put("mail.debug", "false");
        props.put("mail." + protocol + ".port", "" + port);
        props.put("mail." + protocol + ".socketFactory.port", "" + port);
        switch (encryptType) {
            default:
                break;

            case 1://enable starttls, don't need to modify the port
                props.put("mail." + protocol + ".starttls.enable", "true");
                break;

            case 2: // SSL
                props.put("mail." + protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail." + protocol + ".socketFactory.fallback", "false");
                Security.addProvider(Security.getProvider("SunJSSE"));
                break;
        }


        session = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(iuser, ipwd);
            }
        });
        session.setDebug(false);
    }

    public boolean isConnected() {
        return connected;
    }

    public String getHost() {
        return session.getProperty("mail." + protocol + ".host");
    }

    public String getPort() {
        return session.getProperty("mail." + protocol + ".port");
    }

    public String getLastError() {
        return this.lastError;
    }

    /**
     * After an authentication failure connected is false but the method returns true; other errors
     * return false after closing any store already opened, so isConnected tells a failed login
     * from success.
     */
    public boolean connect() {
        try {
            store = session.getStore(protocol);
            store.connect();

            connected = true;
            folder = store.getFolder(folderName);
            // Read-write access lets deleteMessage set the DELETED flag.
            folder.open(Folder.READ_WRITE);
            messages = folder.getMessages();
        } catch (AuthenticationFailedException afe) {
            AutosendUtils.logger.warning("Login failed: " + afe);
            this.lastError = afe.getMessage();
            this.lastError =  AutosendUtils.replaceAllIgnoreCase(this.lastError,"\n"," ");

            connected = false;
            return true;
        } catch (Exception e) {
            AutosendUtils.logger.warning("Connect failed: " + e);
            this.lastError = e.getMessage();
            this.lastError =  AutosendUtils.replaceAllIgnoreCase(this.lastError,"\n"," ");
            connected = false;
            try { if (store != null) store.close(); } catch (Exception ex) { AutosendUtils.logger.warning("error when closing " + ex); }
            return false;
        }
        return true;
    }

    public boolean isAuthenticated() {
        return connected;
    }

    public int getMessageCount() {
        if (messages == null) return 0;
        return messages.length;
    }

    /**
     * pop_sel indexes messages; an out-of-range index or an unloaded array ends in the catch and
     * returns false, and the flag takes effect only when logout expunges.
     */
    public boolean deleteMessage(int pop_sel) {
        boolean OK=true;
        try {

            messages[pop_sel].setFlag(Flags.Flag.DELETED, true);
        } catch (Exception e) {
            AutosendUtils.logger.warning("Impossible to set flag delete on msg " + pop_sel);
            this.lastError = e.getMessage();
            this.lastError =  AutosendUtils.replaceAllIgnoreCase(this.lastError,"\n"," ");

            OK=false;
        }
        return OK;
    }

    /**
     * close(true) expunges flagged messages; if it throws, the store is still closed in the catch
     * and false is returned.
     */
    public boolean logout() {
        try {
            folder.close(true);
            store.close();
        } catch (Exception ex) {
            AutosendUtils.logger.warning("error when logout " + ex);
            this.lastError = ex.getMessage();
            this.lastError =  AutosendUtils.replaceAllIgnoreCase(this.lastError,"\n"," ");
            try { store.close(); } catch (Exception ex2) { AutosendUtils.logger.warning("error when closing " + ex2); }

            return false;
        }
        return true;
    }

    /**
     * Overwrites file with two CRLF-ended lines, the current date and cfgName, then the raw
     * message from writeTo; on any failure it returns false and a partly written file may remain.
     */
    public boolean saveMessage(File file, int pop_sel, String cfgName) {
        boolean OK=true;
        FileOutputStream fop = null;
        try {
            fop = new FileOutputStream(file);
          	Date date = new Date();  //save a header
             
          	fop.write(("Received: "+date+"\r\n").getBytes());
          	fop.write(("Config: "+cfgName+"\r\n").getBytes());

            messages[pop_sel].writeTo(fop);
        } catch (Exception e) {
            AutosendUtils.logger.warning("error in pop.appendfile " + e);
            this.lastError = e.getMessage();
            this.lastError =  AutosendUtils.replaceAllIgnoreCase(this.lastError,"\n"," ");

            OK=false;
        } finally {
            try {
                fop.close();
            } catch (Exception e2) {
                AutosendUtils.logger.warning("error in pop.appendfile 2 " + e2);
                AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e2));
            }
        }
        return OK;
    }


}
