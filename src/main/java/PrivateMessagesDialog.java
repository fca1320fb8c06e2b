/*
 * Modal dialog that lists stored messages from the PrivateMsgs directory, grouped into folders
 * named by listIniFiles("autosend"). loadMessages puts each message file into the folder whose
 * name equals its config. loadFolder then copies one folder's dates, senders and subjects into
 * three column vectors that MessageTableModel reads, and refreshes the table. Table rows are view
 * indices under a row sorter, so every action converts them to model indices, which equal
 * positions in the selected folder's vector. Messages open in MessageViewDialog, whose reply mode
 * sends mail with the folder's settings.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

class PrivateMessagesDialog extends JDialog implements ListSelectionListener {
	/**
	 * Folder names; a folder's index here is also its index in messagesByFolder and in folderList.
	 */
	String[] folders = AutosendUtils.listIniFiles("autosend");
	/**
	 * One vector of MailMessage per folder, filled by loadMessages; removals here reach the table
	 * only after loadFolder runs.
	 */
	Vector[] messagesByFolder = new Vector[folders.length];
	final Vector columnNames = new Vector(); 
	/**
	 * Column-major table storage holding the date, from and subject vectors in that order, so a
	 * cell is tableData[column][row].
	 */
	final Vector tableData = new Vector(); 
	Vector dateValues = null;
	Vector fromValues = null;
	Vector subjectValues = null;
	JTable messageTable = null;
	final JList folderList = new JList(folders);
	
	/**
	 * The rebuild runs on the event thread through invokeLater, so the vectors do not change while
	 * the table paints from them. Rows keep the folder vector's order, which lets model row
	 * indices index messagesByFolder.
	 */
	public void loadFolder(final int folder) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dateValues.clear();
				fromValues.clear();
				subjectValues.clear();
				for (int i = 0; i < messagesByFolder[folder].size(); i++) {
					dateValues.add(((MailMessage) messagesByFolder[folder].get(i)).getDate());
					fromValues.add(((MailMessage) messagesByFolder[folder].get(i)).getFrom());
					subjectValues.add(((MailMessage) messagesByFolder[folder].get(i)).getSubject());
				}
				// The vectors change without table events; this call goes through the model's
				// isCellEditable to fire fireTableDataChanged, so the table and sorter re-read
				// them.
				messageTable.getModel().isCellEditable(0,0);
			}
		});
	}
		
	private void loadMessages() {
		
		File messagesDirectory = new File("PrivateMsgs");
		// With no PrivateMsgs directory every folder stays empty.
		for(int i = 0; i < folders.length; i++) {
			messagesByFolder[i] = new Vector();
		}
		if (messagesDirectory.exists()) {
			File[] messages = messagesDirectory.listFiles();
			
			// Each file becomes a MailMessage and goes to the first folder whose name equals its
			// getConfig value; files matching no folder are not kept. Inserting at 0 stores
			// messages in reverse of listFiles order.
			for (int i = 0; i < messages.length; i++) {
				MailMessage mailMessage = new MailMessage(messages[i]);
				for (int b = 0; b < folders.length; b++) {
					if (folders[b].equals(mailMessage.getConfig())) {
						messagesByFolder[b].insertElementAt(mailMessage, 0);
						break;
					}
				}
			}
		}
	
	}
	
	public void showDialog() {
		pack();
		setLocationRelativeTo(getOwner());
		// Refreshes the table once before the modal setVisible call, which blocks until the dialog
		// is closed.
		messageTable.getModel().isCellEditable(0,0);
		setVisible(true);
	}
	
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events and a cleared selection (index -1) are ignored, so a folder loads once
		// per settled selection.
		if (e.getValueIsAdjusting() || folderList.getSelectedIndex() == -1) { return; }
		
		loadFolder(folderList.getSelectedIndex());
	}
	
	public void deleteSelected() {
		// Only the first selected row, as a model index, is removed from the list; the message's
		// file is not touched here, so the caller deletes it first.
		int[] selectedRows = messageTable.getSelectedRows();
			for (int i = 0; i < selectedRows.length; i++) {
				selectedRows[i] = messageTable.convertRowIndexToModel(selectedRows[i]);
			}
			messagesByFolder[folderList.getSelectedIndex()].removeElementAt(selectedRows[0]);
			loadFolder(folderList.getSelectedIndex());
	}
	
	class MessageViewDialog extends JDialog {
		
		public void display() {
			pack();
			setLocationRelativeTo(getOwner());
			setVisible(true);
		}
		
		/**
		 * isIncoming true shows the message read-only with reply, delete and cancel buttons. False
		 * builds a reply editor whose address field is prefilled with the sender and whose body
		 * starts after a separator line, with send and cancel buttons. The action commands set on
		 * the buttons drive the shared listener below.
		 */
		public MessageViewDialog(JDialog parent, final MailMessage mailMessage, final boolean isIncoming) {
			
			super(parent, AutosendUtils.getLanguagePack().getString("s67"), true);
			ImageIcon go = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "go.gif");
			ImageIcon undo = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "undo.gif");
			ImageIcon msgin = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "msgin.gif");
			ImageIcon skippedicon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "skipped.gif");
			JLabel fromCaption = new JLabel(AutosendUtils.getLanguagePack().getString("s371"));
			JLabel subjectCaption = new JLabel(AutosendUtils.getLanguagePack().getString("s364"));
			JTextField from = new JTextField(25);
			JTextField subject = new JTextField(25);
			JTextArea body = new JTextArea(25, 40);
			body.setLineWrap(true);
			body.setWrapStyleWord(true);
			JScrollPane bodyScrollPane = new JScrollPane(body);
			JPanel messageViewDialogMainPanel = new JPanel();
			messageViewDialogMainPanel.setLayout(new VerticalFlowLayout());
			JPanel messageViewDialogButtonsPanel = new JPanel();
			messageViewDialogButtonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			final JButton left = new JButton();
			final JButton right = new JButton();
			JButton center = null;
			if (isIncoming) {
				from.setText(mailMessage.getFrom());
				subject.setText(mailMessage.getSubject());
				body.setText(mailMessage.getBody());
				body.setEditable(false);
				left.setText(AutosendUtils.getLanguagePack().getString("s372"));
				left.setIcon(msgin);
				left.setActionCommand("reply");
				right.setText(AutosendUtils.getLanguagePack().getString("s369"));
				right.setIcon(skippedicon);
				right.setActionCommand("delete");
				center = new JButton();
				center.setText(AutosendUtils.getLanguagePack().getString("s162"));
				center.setIcon(undo);
				center.setActionCommand("cancel");
			}
			else {
				fromCaption.setText(AutosendUtils.getLanguagePack().getString("s373"));
				from.setText(mailMessage.getFrom());
				subject.setText(mailMessage.getSubject());
				body.setText("\r\n-------------------------------------------\r\n" + mailMessage.getBody());
				left.setText(AutosendUtils.getLanguagePack().getString("s161"));
				left.setIcon(go);
				left.setActionCommand("send");
				right.setText(AutosendUtils.getLanguagePack().getString("s162"));
				right.setIcon(undo);
				right.setActionCommand("cancel");
			}
			messageViewDialogButtonsPanel.add(left);
			messageViewDialogButtonsPanel.add(right);
			if (center != null) { messageViewDialogButtonsPanel.add(center); }
			messageViewDialogMainPanel.add(fromCaption);
			messageViewDialogMainPanel.add(from);
			messageViewDialogMainPanel.add(subjectCaption);
			messageViewDialogMainPanel.add(subject);
			messageViewDialogMainPanel.add(bodyScrollPane);
			add(messageViewDialogMainPanel, BorderLayout.CENTER);
			add(messageViewDialogButtonsPanel, BorderLayout.SOUTH);
	
			// The command checks are independent ifs, and every handled command disposes this
			// dialog.
			ActionListener buttonsEvent = new ActionListener() {
	
				public void actionPerformed(ActionEvent e) {
					if (e.getActionCommand().equals("cancel")) { dispose(); }
					if (e.getActionCommand().equals("delete")) {
						// Delete removes the message file, then calls deleteSelected on the owning
						// list dialog, which drops its first selected row; that is the row this
						// view was opened from by double click, View or Enter.
						mailMessage.deleteFile();
						((PrivateMessagesDialog)getParent()).deleteSelected();
						dispose();
					}
					if (e.getActionCommand().equals("reply")) {
						dispose();
						// Reply reopens the same message in send mode, owned by the same list
						// dialog.
						new MessageViewDialog(parent, mailMessage, false).display();
					}
					if (e.getActionCommand().equals("send")) {
						dispose();
						// Mail settings come from the folder selected in the list dialog; the
						// address field may hold several addresses separated by commas, each added
						// as a TO recipient.
						Settings c =  new Settings((String) folderList.getSelectedValue(), true);
						Mailer sendMail = new Mailer(
							c.smtpServer, c.smtpPort, c.smtpAuthEnabled, c.html,
							c.smtpLogin, c.smtpPassword, c.outgoingMailMode); 
						sendMail.setDnsServer(c.dnsServer);
						String[] addresses = from.getText().split(",");
						for (int i = 0; i < addresses.length; i++) {
							sendMail.addAddress(null, addresses[i], "TO");
						}
						sendMail.setFrom(null, c.email);
						sendMail.setBody("");
						sendMail.setSubject(subject.getText());
						// The body is built in order: a leading notice chosen by
						// LicenseCheck.getKeyCode (getBadList for code 2, otherwise a decoded
						// constant), then the edited text, then further decoded notices for codes
						// other than 2 and for codes other than 1 and 2.
						if (LicenseCheck.getKeyCode() == 2) {
							sendMail.appendBody(AutosendUtils.linkifyText(LicenseCheck.getBadList()  + "\n--------------------------------------------------------------------------\n\n" , c.html));
						}
						else {
							sendMail.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.ownerNoticeText.getBytes())) + "\n--------------------------------------------------------------------------\n\n" , c.html));
						}
						sendMail.appendBody(AutosendUtils.linkifyText(body.getText(), c.html));
						if (LicenseCheck.getKeyCode() <= 1 || LicenseCheck.getKeyCode() >= 3) {
							sendMail.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.promoNoticeText.getBytes())), c.html));
						}
						if (LicenseCheck.getKeyCode() <= 0 || LicenseCheck.getKeyCode() >= 3) {
							sendMail.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.unregisteredNoticeText.getBytes())), c.html));
						}
						try {
							// Sending runs in the background with this dialog passed along; an
							// exception thrown while starting it is caught and logged here.
							sendMail.sendInBackground(c.useBuiltInSmtp, MessageViewDialog.this);
							
						}
						catch (Exception e2) { AutosendUtils.logger.warning("Problem while sending " + e2); AutosendUtils.stackTraceToString(e2);}
						
					}
							}
			};
			
			left.addActionListener(buttonsEvent);
			right.addActionListener(buttonsEvent);
			if (center != null) { center.addActionListener(buttonsEvent); }
		}
	}
	
	public PrivateMessagesDialog(JFrame parent, String title) {
		super(parent, title, true);

		ImageIcon go = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "go.gif");
		ImageIcon skippedicon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "skipped.gif");
		ImageIcon txtIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "txt.gif") ; 
		getContentPane().setLayout(new BorderLayout(10,0));	
		JPanel messagesDialogMainPanel = new JPanel();
		getContentPane().add(messagesDialogMainPanel, BorderLayout.NORTH);
		messagesDialogMainPanel.add(new JLabel(AutosendUtils.getLanguagePack().getString("s72")));
		JPanel messagesDialogButtonsPanel = new JPanel();
		messagesDialogButtonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 100,10));
		getContentPane().add(messagesDialogButtonsPanel, BorderLayout.SOUTH);
		JButton ok = new JButton(AutosendUtils.getLanguagePack().getString("s155"), go); 
		JButton view = new JButton(AutosendUtils.getLanguagePack().getString("s370"), txtIcon);  
		JButton skip = new JButton(AutosendUtils.getLanguagePack().getString("s369"), skippedicon);  
		messagesDialogButtonsPanel.add(ok);
		messagesDialogButtonsPanel.add(view);
		messagesDialogButtonsPanel.add(skip);
		
		columnNames.add(AutosendUtils.getLanguagePack().getString("s375"));
		columnNames.add(AutosendUtils.getLanguagePack().getString("s374"));
		columnNames.add(AutosendUtils.getLanguagePack().getString("s364"));
		dateValues = new Vector(); 
		fromValues= new Vector(); 
		subjectValues = new Vector(); 
		tableData.clear();
		tableData.add(dateValues);
		tableData.add(fromValues);
		tableData.add(subjectValues);
		// The JTable is built over the vectors and then given MessageTableModel, which reads the
		// same tableData and columnNames. The sorter wraps that model, so view and model row
		// indices differ once a column is sorted.
		messageTable = new JTable(tableData, columnNames);
		MessageTableModel tabledata = new MessageTableModel();
		messageTable.setModel(tabledata);
		final TableRowSorter sorter = new TableRowSorter(tabledata);
		
		messageTable.setRowSorter(sorter);
		
		
		
		messageTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click opens the first selected row of the current folder as an incoming
				// message.
				if (e.getClickCount() == 2) {
					new MessageViewDialog(PrivateMessagesDialog.this, 
						(MailMessage) messagesByFolder[folderList.getSelectedIndex()].get(
							messageTable.convertRowIndexToModel(
									messageTable.getSelectedRow())), true).display();
					TableRowSorter msgTableSorter = null;
				}
			}
		});
		
		

		messageTable.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// View indices from the sorted table are converted to model indices, which are
				// positions in the selected folder's vector.
				int[] selectedRows = messageTable.getSelectedRows();
				for (int i = 0; i < selectedRows.length; i++) {
					selectedRows[i] = messageTable.convertRowIndexToModel(selectedRows[i]);
				}
				if (KeyEvent.VK_DELETE == e.getKeyCode()) {

					// Delete first removes the files of all selected messages, while the vector
					// positions are still valid.
					for (int i = 0; i < selectedRows.length; i++) {
						((MailMessage) messagesByFolder[folderList.getSelectedIndex()].get(selectedRows[i])).deleteFile();
					}
					// Removes from the highest model index down so the earlier removals don't shift
					// the rows still waiting to be removed.
					Arrays.sort(selectedRows);
					for (int i = selectedRows.length - 1; i >=0; i--) {
						messagesByFolder[folderList.getSelectedIndex()].removeElementAt(selectedRows[i]);
					}
					loadFolder(folderList.getSelectedIndex());
				}
				if (KeyEvent.VK_ENTER == e.getKeyCode() && selectedRows.length > 0) {
					// Enter opens the first selected row; with no row selected it does nothing.
					new MessageViewDialog(PrivateMessagesDialog.this, 
							(MailMessage) messagesByFolder[folderList.getSelectedIndex()].get(
								selectedRows[0]), 
								true).display();
					TableRowSorter msgTableSorter = null;
				}
			}
		});
		
		JScrollPane messageTablePane = new JScrollPane(messageTable);
		getContentPane().add(messageTablePane, BorderLayout.CENTER);
		// The first folder is selected before the listener is attached, so this selection fires no
		// load; loadFolder(0) below loads it after loadMessages fills the folders.
		folderList.setSelectedIndex(0);
		folderList.addListSelectionListener(this);
		JScrollPane folderListPane = new JScrollPane(folderList);
		
		getContentPane().add(folderListPane, BorderLayout.WEST);
		loadMessages();
		loadFolder(0);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		skip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
						// Skip does the same as the Delete key: it deletes every selected
						// message's file, then removes the entries from the highest index down and
						// reloads.
						int[] selectedRows = messageTable.getSelectedRows();
						for (int i = 0; i < selectedRows.length; i++) {
							selectedRows[i] = messageTable.convertRowIndexToModel(selectedRows[i]);
						}
						for (int i = 0; i < selectedRows.length; i++) {
							((MailMessage) messagesByFolder[folderList.getSelectedIndex()].get(selectedRows[i])).deleteFile();
						}
						Arrays.sort(selectedRows);
						for (int i = selectedRows.length - 1; i >=0; i--) {
							messagesByFolder[folderList.getSelectedIndex()].removeElementAt(selectedRows[i]);
						}
						loadFolder(folderList.getSelectedIndex());
			}
		});
		
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// View opens the first selected row only when a row is selected.
					if (messageTable.getSelectedRow() != -1) {
						new MessageViewDialog(PrivateMessagesDialog.this, 
								(MailMessage) messagesByFolder[folderList.getSelectedIndex()].get(
										messageTable.convertRowIndexToModel(
											messageTable.getSelectedRow())), 
										true).display();
						TableRowSorter msgTableSorter = null;
					}
				}
		});
		
	}
	
	/**
	 * Opens the dialog over an empty frame for a manual test.
	 */
	public static void main(String[] args) {
		JFrame justForTest = new JFrame();
		new PrivateMessagesDialog(justForTest,"Private msgs").showDialog();
	}
	
	/**
	 * Table model over the column vectors; getRowCount uses the date column's size, which holds
	 * because loadFolder fills all three together.
	 */
	class MessageTableModel extends AbstractTableModel {
		
		public String getColumnName(int index) { return (String)columnNames.get(index); } 
	
		public int getRowCount() { return ((Vector) tableData.get(0)).size(); } 
		
		public int getColumnCount() { return columnNames.size(); } 
		
		/**
		 * The column picks the vector and the row indexes into it.
		 */
		public Object getValueAt(int row, int column) { 
			return ((Vector) tableData.get(column)).get(row); 
		} 
		//used as a hook to refresh the table; cells are never editable
		public boolean isCellEditable(int row, int col) {
			refresh();
			return false; 
		} 
		  
		public void setValueAt(Object value, int row, int col) { 
			((Vector) tableData.get(col)).setElementAt(value, row);
			fireTableCellUpdated(row, col);
		} 
		
		public void refresh(){
			fireTableDataChanged();
		} 
	}
	
}
