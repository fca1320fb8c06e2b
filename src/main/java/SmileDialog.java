/*
 * Builds a modal about and registration dialog on top of a MainWindow. The top shows an HTML label
 * with the owner's version, followed by either the registered text and the user name or the
 * unregistered text. The centre holds a column of buttons, and the bottom holds an OK button. When
 * unregistered, the centre also shows the machine id in a wrapped text area, a button that opens
 * the checkout URL, and a right-click menu for copying that id. Callers build the dialog and then
 * call showDialog, because setVisible blocks until the modal dialog closes.
 */
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class SmileDialog extends JDialog {    
	
	//Pack the dialog and show it centered on its owner.
	public void showDialog() {				
		pack();
		setLocationRelativeTo(getOwner());		
		setVisible(true);
	}
	
	/**
	 * Final, and assigned in the constructor after copyMenuListener is created; the listener only
	 * reads it on a click, after construction has finished.
	 */
	final  JTextArea textArea;
	
    //Set up the modal dialog; isRegistered selects the registered text, showing userName.
    public SmileDialog(boolean isRegistered, String userName, String title, final MainWindow owner) {
				
		super(owner, title, true);
		
		ActionListener copyMenuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Selects everything so copy takes the whole id, then collapses the selection so
				// no highlight stays.
				textArea.selectAll();
				textArea.copy();
				textArea.select(0,0);				
			}
		};
		
		ActionListener gettingRegKeyEventListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(owner, AutosendUtils.getLanguagePack().getString ("s328"));									
				AutosendUtils.openUrl(AutosendUtils.shareitCheckoutUrl);				
			}
        };
		
		JPanel panel1 = new JPanel();
		
		StringBuffer strB = new StringBuffer();
		
		strB.append("<html><center>Example Co. Copyright 2001-2007<br>Version ");
		strB.append(owner.version);
		strB.append("<br>");
		
		if (isRegistered) {
			strB.append(AutosendUtils.getLanguagePack().getString("s149"));
			strB.append("<br>");
			strB.append(userName);
		} else {
			strB.append(AutosendUtils.getLanguagePack().getString("s150"));
		}
		
		strB.append("</center></html>");
		
		panel1.add( new JLabel(strB.toString()) );
		
		getContentPane().add(panel1, BorderLayout.NORTH);			
		JButton okButton = new JButton(AutosendUtils.getLanguagePack().getString("s151"));
		getContentPane().add(okButton, BorderLayout.SOUTH);
		
		JPanel panel2 = new JPanel();
		
		panel2.setLayout( new VerticalFlowLayout( 5, 5, 5, 1 ) );
		
		// Created in both cases, but only added to the panel, and given the popup menu, when the
		// user is unregistered.
		textArea = new JTextArea(AutosendUtils.computeMachineId(), 4, 20);
		JButton gettingRegKeyButton = new JButton(AutosendUtils.getLanguagePack().getString("s152"), 
			new ImageIcon("Icons" + AutosendUtils.fileSeparator + "dollar.gif"));
		gettingRegKeyButton.setActionCommand(AutosendUtils.shareitCheckoutUrl);
		
		if( !isRegistered) {
			panel2.add( new JLabel( AutosendUtils.getLanguagePack().getString("s264") ) );
			textArea.setLineWrap(true);			
			panel2.add( new JScrollPane(textArea) );
			
			panel2.add(gettingRegKeyButton);
			final JPopupMenu jpm = new JPopupMenu();
			
			JMenuItem jmiCopy = new JMenuItem(AutosendUtils.getLanguagePack().getString("s32"),
			new ImageIcon("Icons" + AutosendUtils.fileSeparator + "textp.gif"));			
			jpm.add(jmiCopy);
			
			jmiCopy.addActionListener(copyMenuListener);
			
			PopupMouseListener popupListener = new PopupMouseListener(jpm);
			textArea.addMouseListener(popupListener);
		}
        JButton setRegisteredButton = new JButton(AutosendUtils.getLanguagePack().getString("s153"), 
			new ImageIcon("Icons" + AutosendUtils.fileSeparator + "msg.gif"));	
		// mailIt hands this action command to openMailLink, so the command is the link that gets
		// opened.
		setRegisteredButton.setActionCommand("mailto:contact@mailer.example");
		JButton checkForNewVersionButton = new JButton(AutosendUtils.getLanguagePack().getString("s154"), 
			new ImageIcon("Icons" + AutosendUtils.fileSeparator + "info.gif"));        
		
        panel2.add(setRegisteredButton);        
		panel2.add(checkForNewVersionButton);
		
		getContentPane().add(panel2, BorderLayout.CENTER);
		
		ActionListener mailIt = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AutosendUtils.openMailLink(e.getActionCommand());
			}
		}; 
		
		ActionListener manuallyCheckForNewVersion = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Rereads autosend.ini on every click, so the check uses the proxy values last
				// saved there; load creates an empty file if it is missing.
				Settings lf = new Settings("autosend.ini");
				AutosendUtils.checkForNewVersion(lf.useHttpProxy, lf.httpProxy, lf.httpPort, lf.httpLogin, 
					lf.httpPass, true);
			}			
		};
		
		gettingRegKeyButton.addActionListener(gettingRegKeyEventListener);
		
		setRegisteredButton.addActionListener(mailIt);
		checkForNewVersionButton.addActionListener(manuallyCheckForNewVersion);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hiding first lets the blocked showDialog call return; dispose then frees the
				// window.
				setVisible(false);
				dispose();				
			}
		});
	}
}
