/*
 * Builds and sends an SMTP message through JavaMail from state set on the instance: sender,
 * subject, recipient lists, body and attachments. send checks the sender and recipients and then
 * takes one of two paths. It either walks the host list and stops at the first host that delivers,
 * or, for several recipients with usebuiltinsmtpserver true, sends one copy per recipient, each to
 * a server list built for that recipient's domain. sendToServer builds a fresh session and message
 * for every attempt. sendInBackground runs send on a thread and reports the outcome in a dialog.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * this class implements the send operation of mails
 */
class Mailer{

	/* Configuration */
	private int[] ports = {25};
	/**
	 * Sent as mail.smtp.auth only when the host being tried equals smtpHost; other hosts get no
	 * auth or SSL properties.
	 */
	private boolean useAuth = false;
	private String username="", password="";
	private String[] hosts = {"localhost"};
	public String contentType= "text/plain";
	/*  Mails variables */
	private InternetAddress fromAddress = new InternetAddress(); // sender address
	private String subject = ""; // subject of message
	private Vector toAddresses = new Vector(); // vector of to addresses
	private Vector ccAddresses = new Vector(); // vector of cc addresses
	private Vector bccAddresses = new Vector(); // vector of bcc addresses
	private StringBuffer body = new StringBuffer(); // body of message
	private Vector attachments= new Vector();
	/**
	 * Parallel to attachments, with one entry per file at the same index; the value -1 means no
	 * Content-ID header is added.
	 */
	private Vector contentIds =new Vector();
	private String dnsServer ="";
	private String smtpHost ="";
	/**
	 * 1 turns on STARTTLS, 2 uses an SSL socket factory without fallback, and any other value adds
	 * no security properties.
	 */
	private int ssloptions = 0;



	public Mailer(String host,int port, boolean useauthentication,boolean html, String login, String password, int sslopts){
		this.smtpHost = host;
		this.hosts = new String[1];
		hosts[0]=host;
		ports = new int[1];
		ports[0]=port;
		useAuth = useauthentication;
		if (html) this.contentType = "text/html";
		else this.contentType = "text/plain";
		username=login;
		this.password = password;
		ssloptions = sslopts;
	}

	public void setDnsServer(String dnsServer) {
		this.dnsServer = dnsServer;
	}

	public String[] getHosts(){
		return hosts;
	}


	public void setHost(String server){
		hosts = new String[1];
		hosts[0]=server;
	}

	public void setHosts(String[] serverlist){
		hosts = serverlist;
	}

	/**
	 * Each row is a host and a port string, and both arrays are rebuilt together so hosts[i] and
	 * ports[i] stay paired. A non-numeric port throws NumberFormatException, and an empty list
	 * leaves no host to try, so send then returns false.
	 */
	public void setHostsAndPorts(String[][] serverlist){
		hosts = new String[serverlist.length];
		ports = new int[serverlist.length];
		for (int i=0;i<serverlist.length;i++){
			hosts[i]=serverlist[i][0];
			ports[i]=Integer.parseInt(serverlist[i][1]);
			if (i==0) AutosendUtils.logger.info(serverlist.length+" smtp servers found");
				// Runs for every row; only the count message is limited to the first row.
				AutosendUtils.logger.info(hosts[i]+":"+ports[i]);
			}
	}

	public void setPort(String port){
		ports = new int[1];
		ports[0]=Integer.parseInt(port);
	}

	public void setPorts(int[] ports){
		this.ports=ports;
	}

	public int[] getPorts(){
		return this.ports;
	}

	/**
	 * Validates the syntax before storing. An invalid address, an unknown type or a null type is
	 * logged and gives false. Duplicates are not filtered, so an address added twice is stored
	 * twice.
	 */
	public boolean addAddress(String name, String address, String type){
		try{
			InternetAddress newAddress = new InternetAddress(address,name);
			newAddress.validate();
			if(type.equals("TO")) toAddresses.addElement(newAddress);
			else
				if(type.equals("CC")) ccAddresses.addElement(newAddress);
				else
					if(type.equals("BCC")) bccAddresses.addElement(newAddress);
					else throw new ConfigException("Bad type of address");
				return true;
		}
		catch(Exception e){
			AutosendUtils.logger.warning(type+" address not valid "+address+" "+e);
			return false;
		}
	}

	public void setSubject(String subject){
		this.subject = subject;
	}


	public void setBody(String body){
		// Clears the buffer before appending, whereas appendBody adds to what is already there.
		this.body.setLength(0);
		this.body.append(body);
	}
	public String getBody(){
		return this.body.toString();
	}

	public void appendBody(String text){
		body.append(text);
	}

	public void addAttachment(File attachment,String contentId) throws IOException{
		// The file is only checked here; its contents are read when sendToServer builds the
		// message.
		if (!attachment.exists()) throw new FileNotFoundException();
		if (!attachment.canRead()) throw new SecurityException("file not readable");
		else {
			attachments.addElement(attachment);
			contentIds.addElement(contentId);
		}
	}

	/**
	 * j indexes hosts and ports together, so both arrays need at least j+1 entries.
	 */
	private synchronized boolean sendToServer(int j) throws IOException, ConfigException{
		boolean returnvalue =false;
		int errorValue = 0;
		AutosendUtils.logger.info("Function sendToOne _host[j], SMTP_PORT[j] = "+hosts[j]+":"+ports[j]+", subject="+subject);
		try{

			// prepare parameters of host
			Properties props = new Properties();
			props.put("mail.smtp.host",hosts[j]);
			props.put("mail.smtp.connectiontimeout","300000");//timeout 5 min
			props.put("mail.smtp.timeout","300000");
			props.put("mail.debug","false");
			props.put("mail.smtp.port",""+ports[j]);
			// Takes effect only when a socket factory class is set, as with option 2.
			props.put("mail.smtp.socketFactory.port",""+ports[j]);

			if (hosts[j].equals(smtpHost)){
				props.put("mail.smtp.auth", ""+useAuth);
				// No default branch, so values other than 1 and 2 add nothing; case 2 is last and
				// needs no break.
				switch(ssloptions){
				case 1:props.put("mail.smtp.starttls.enable", "true");break;
				case 2:props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.socketFactory.fallback", "false");
				java.security.Security.addProvider(java.security.Security.getProvider("SunJSSE"));
				}
			}

			// create authenticator if authentication needed
			Authenticator auth = null;

			// Always created, but JavaMail asks it for credentials only when mail.smtp.auth is
			// true, and that is set only for smtpHost.
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username,password);
				}
			};

			// A new session per attempt, so each host's own properties apply.
			Session session = Session.getInstance(props,auth);
			session.setDebug(false);
			AutosendUtils.logger.info("session host = "+session.getProperty("mail.smtp.host"));
			// craft message
			Message msg = new MimeMessage(session);
			msg.setFrom(fromAddress);
			InternetAddress[] toDest = new InternetAddress[toAddresses.size()];
			InternetAddress[] ccDest = new InternetAddress[ccAddresses.size()];
			InternetAddress[] bccDest = new InternetAddress[bccAddresses.size()];
			for (int i=0;i<toAddresses.size();i++) toDest[i]=(InternetAddress) toAddresses.get(i);
			for (int i=0;i<ccAddresses.size();i++) ccDest[i]=(InternetAddress) ccAddresses.get(i);
			for (int i=0;i<bccAddresses.size();i++) bccDest[i]=(InternetAddress) bccAddresses.get(i);
			msg.setRecipients(Message.RecipientType.TO,toDest);
			msg.setRecipients(Message.RecipientType.CC,ccDest);
			msg.setRecipients(Message.RecipientType.BCC,bccDest);
			msg.setSubject(subject);
			msg.addHeader("X-Mailer","Autosend, "+AutosendUtils.websiteUrl);
			// Without attachments the body is the whole content. With attachments, a
			// multipart/related holds the body first and then one part per file, and a Content-ID
			// lets an HTML body refer to a file as cid:id.
			if (attachments.size()==0) msg.setContent(body.toString(), contentType);
			else {
				MimeMultipart multipart = new MimeMultipart("related");
				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(body.toString(),contentType);
				multipart.addBodyPart(messageBodyPart);
				for(int j1=0;j1<attachments.size();j1++){
					messageBodyPart = new MimeBodyPart();
					DataSource source = new FileDataSource(((File)attachments.get(j1)).getAbsolutePath());
					messageBodyPart.setDataHandler(new DataHandler(source));
					messageBodyPart.setFileName(source.getName());
					if (!(((String)contentIds.get(j1)).equals("-1"))){
					messageBodyPart.setHeader("Content-ID", "<"+((String)contentIds.get(j1))+">");
					}
					 multipart.addBodyPart(messageBodyPart);
				}
				 msg.setContent(multipart);

			}
			// send it
			Transport.send(msg);
			returnvalue = true;
		}
		catch(Exception e){
			returnvalue = false;
			AutosendUtils.logger.warning("Exception in SMTP.send "+e+" with server "+hosts[j]+":"+ports[j]+" subject="+subject);
			// Failures on earlier hosts return false so the caller can try the next host; only the
			// last host throws. With three hosts, failures at j=0 and j=1 are only logged, and a
			// failure at j=2 raises a ConfigException whose message has its newlines replaced by
			// spaces.
			if(j==(hosts.length-1)) throw new ConfigException("Exception in SMTP.send "+AutosendUtils.replaceAllIgnoreCase(e.getMessage(),"\n"," ")+" with server "+hosts[j]+":"+ports[j]);
		}
		return returnvalue;
	}



	public synchronized boolean send(boolean usebuiltinsmtpserver) throws IOException, ConfigException{
		boolean returnvalue = false;
		AutosendUtils.logger.info("Function Send ");
		// getAddress stays null until setFrom has set an address.
		if (fromAddress.getAddress()==null) throw new ConfigException("no from address specified");
		if (toAddresses.size()==0&&ccAddresses.size()==0&&bccAddresses.size()==0) throw new ConfigException("no destination specified");
		// A single recipient, or any number of recipients when usebuiltinsmtpserver is false, goes
		// as one message to all of them.
		if ((toAddresses.size()+ccAddresses.size()+bccAddresses.size()==1)||(!usebuiltinsmtpserver)){//standard sending, for only one rec

			AutosendUtils.logger.info("Function send trace1, usebuiltinsmtpserver = "+usebuiltinsmtpserver+", subject="+subject);
			if(usebuiltinsmtpserver) {
				String dest="";
				if(!toAddresses.isEmpty()) dest = ((InternetAddress)toAddresses.elementAt(0)).getAddress();
				else
				if(!ccAddresses.isEmpty()) dest = ((InternetAddress)ccAddresses.elementAt(0)).getAddress();
				else
				dest = ((InternetAddress)bccAddresses.elementAt(0)).getAddress();
				AutosendUtils.logger.info("Mail will be sent to "+dest);
				String destdomain = dest.substring(dest.indexOf("@")+1);
				// Replaces the host list with one built from the first configured host and port
				// and the recipient's domain, the text after @.
				setHostsAndPorts(AutosendUtils.buildSmtpServerList(usebuiltinsmtpserver,hosts[0],ports[0],destdomain,dnsServer));
			}

			for(int j=0; j<hosts.length; j++){
				// The loop runs to the end but stops calling sendToServer after the first success.
				if(!returnvalue) returnvalue = sendToServer(j);
			}
		}
		else { // one mail per dest, with our builtin smtp server
			AutosendUtils.logger.info("Function send trace2");
			Vector allAddress = new Vector();
			for(int i=0;i<toAddresses.size();i++)allAddress.addElement(toAddresses.elementAt(i));
			for(int i=0;i<ccAddresses.size();i++)allAddress.addElement(ccAddresses.elementAt(i));
			for(int i=0;i<bccAddresses.size();i++)allAddress.addElement(bccAddresses.elementAt(i));
			// Recipients are flattened into one list and sent one at a time as TO, so cc and bcc
			// recipients get copies addressed only to them; afterwards toAddresses holds only the
			// last recipient.
			toAddresses.clear();
			ccAddresses.clear();
			bccAddresses.clear();
			// Saved before the loop because setHostsAndPorts overwrites hosts and ports for each
			// recipient, so every list is built from the original first host.
			String myhost=hosts[0];
			int myport=ports[0];
			for (int z=0; z<allAddress.size();z++){
				// Reset for each recipient, so the result reflects only the last one; a recipient
				// whose last host fails throws and stops the remaining recipients.
				returnvalue = false;
				int y = 0;
				String recipient = ((InternetAddress)allAddress.elementAt(z)).getAddress();
				toAddresses.clear();
				addAddress("",recipient,"TO");
				setHostsAndPorts(AutosendUtils.buildSmtpServerList(usebuiltinsmtpserver,myhost,myport,recipient.substring(recipient.indexOf("@")+1),dnsServer));
				while((y<hosts.length)&&(returnvalue==false)) {
					returnvalue = sendToServer(y);
					y++;
				}
			}
		}
		return returnvalue;
	}

	/**
	 * Returns at once. The thread's call to send waits for this instance's monitor, so background
	 * sends on one Mailer run one after another.
	 */
	public synchronized void sendInBackground(boolean usebuiltinsmtpserver,JDialog owner){
		AutosendUtils.logger.info("Function backgroundSend ");
		BackgroundSender mySender = new BackgroundSender(this,usebuiltinsmtpserver, owner);
		mySender.start();
	}


	static class BackgroundSender extends Thread {
		Mailer mailer = null;
		boolean usebuiltinsmtpserver;
		JDialog owner;
		protected BackgroundSender(Mailer mailer,boolean usebuiltinsmtpserver,JDialog owner){
			this.mailer=mailer;
			this.usebuiltinsmtpserver=usebuiltinsmtpserver;
			this.owner=owner;
		}

		/**
		 * The result dialog is shown on the event thread once sending ends, whether it
		 * succeeded or failed.
		 */
		public void run(){
			String msg;
			int status = 0;
			String badmsg="";
			try{
				AutosendUtils.logger.info("Function run of SMTPthread ");
				// status changes only on an exception; the boolean from send is not consulted, so
				// a false return still shows the s312 message.
				mailer.send(usebuiltinsmtpserver);
			}
			catch(Exception ex){
				AutosendUtils.logger.warning("Exception while sending list in background "+ex);
				status = -1;
				badmsg=""+ex;
			}
			if (status ==0){
				msg = AutosendUtils.getLanguagePack().getString("s312");
			}
			else{
				msg = AutosendUtils.getLanguagePack().getString("s313")+badmsg;
			}
			// Posted to the event thread, where Swing dialogs must be created; msg can be captured
			// because it is assigned exactly once.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(owner,msg
				));
		}

	}

	public static void sendTestMail(String[] args){
		try{
			String host = "smtp.gmail.com";
			int port= 465;
			boolean authentication= true;
			String username="smtp_user";
			String password="<password>";
			int useSecurity= 2;
			// Uses option 2, the SSL socket factory, on port 465 with authentication and an HTML
			// body containing accented characters.
			Mailer mailer = new Mailer(host,port,authentication,true,username,password,useSecurity);
			mailer.addAddress(null,"test.recipient@mail.example","TO");
			mailer.setFrom(null,"test.sender@mail.example");
			mailer.setSubject("SMTP_Server "+host+":"+port+" authentication="+authentication+" None_tls_ssl="+useSecurity);
			mailer.setBody("SMTP_Server "+host+":"+port+" authentication="+authentication+" None_tls_ssl="+useSecurity+"\u00e9\u00e9\u00e7\u00e7\u00e0\u00e0\u00e0"+"<br><H1>Hello</H1>");
			mailer.send(false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * setPersonal may throw UnsupportedEncodingException, which is an IOException; setAddress is
	 * then skipped and the address stays unchanged.
	 */
	public void setFrom(String personalName,String from){
		try{
			fromAddress.setPersonal(personalName);
			fromAddress.setAddress(from);
		}
		catch (IOException ex){
			AutosendUtils.logger.warning("from badly coded "+ex);
		}
	}

}
