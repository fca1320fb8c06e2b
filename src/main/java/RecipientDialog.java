/*
 * A modal dialog for mailing a folder listing by hand to recipients picked from an address file.
 * The list on the left is loaded from the settings' members list and is reloaded whenever another
 * address file is chosen. The centre fields hold the address file and the folder to list. Send
 * checks that a folder and at least one address are given, closes the dialog, builds one message
 * with every selected address as BCC and the listing in the body, and hands it to the Mailer to
 * send in the background.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RecipientDialog extends JDialog implements ListSelectionListener {
    /**
     * Sizes the dialog to its contents and centres it on the owner. Because the dialog is modal,
     * setVisible blocks until it closes.
     */
    public void showDialog() {
        this.pack();
        this.setLocationRelativeTo(this.getOwner());
        this.setVisible(true);          
    }
    
    /**
     * Selection changes need no handling, because send reads the selection directly.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;        
    }
    
    public RecipientDialog(final Settings settings, final JFrame owner, String title) {
        // The true argument makes the dialog modal, which blocks input to owner while it is open.
        super(owner,title, true);                        
        final ImageIcon go = new ImageIcon("Icons"+AutosendUtils.fileSeparator+"go.gif");
        final ImageIcon open = new ImageIcon("Icons"+AutosendUtils.fileSeparator+"open.gif");
        final ImageIcon skipped = new ImageIcon("Icons"+AutosendUtils.fileSeparator+"skipped.gif");
        
        getContentPane().setLayout(new BorderLayout(10,0));
        
        JPanel panel = new JPanel();
         getContentPane().add(panel, BorderLayout.NORTH);
        
        panel.add(new JLabel(AutosendUtils.getLanguagePack().getString("s157")));
        
        JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.CENTER,100,10));
        getContentPane().add(panel2,BorderLayout.SOUTH);
        
        final JButton sendIt = new JButton(AutosendUtils.getLanguagePack().getString("s161"),go);
        JButton cancel = new JButton(AutosendUtils.getLanguagePack().getString("s162"),skipped);
        panel2.add(sendIt);
        panel2.add(cancel);
        
        final JList addressList = new JList(AutosendUtils.readAddressFile(settings.membersList,false));        
        // Selecting and then clearing leaves the list with nothing selected, so send refuses until
        // the user picks an address.
        addressList.setSelectedIndex(0);
        addressList.clearSelection();
        addressList.addListSelectionListener(this);
        JScrollPane addressPane = new JScrollPane(addressList);        
        getContentPane().add(addressPane,BorderLayout.WEST);
        
        JPanel panel3 = new JPanel();        
        JPanel panel4 = new JPanel();
        // One 5-by-1 GridLayout drives both side panels so their rows line up: each label faces an
        // empty spacer and each text field faces its browse button.
        GridLayout g = new GridLayout(5,1);
        panel4.setLayout(g);
        panel3.setLayout(g);
        
        panel4.add(new JLabel(AutosendUtils.getLanguagePack().getString("s163")));
        final JTextField addressFile_input = new JTextField(25);
        // A members list of None or empty leaves the field blank.
        if (settings.membersList.equalsIgnoreCase("None") || settings.membersList.equals("")) ;
        else addressFile_input.setText(settings.membersList);
        panel4.add(addressFile_input);
        
        panel4.add(new JLabel(AutosendUtils.getLanguagePack().getString("s164")));
        final JTextField listFolder_input = new JTextField(25);
        listFolder_input.setText(settings.filesDirectory);
        panel4.add(listFolder_input);
        
        final JButton addressFile_browse = new JButton(AutosendUtils.getLanguagePack().getString("s165"),open);
        final JButton listFolder_browse = new JButton(AutosendUtils.getLanguagePack().getString("s165"),open);
        
        panel3.add(new JLabel(""));
        panel3.add(addressFile_browse);
        panel3.add(new JLabel(""));
        panel3.add(listFolder_browse);
            
        getContentPane().add(panel4,BorderLayout.CENTER);
        getContentPane().add(panel3,BorderLayout.EAST);
        
        addressFile_browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                
                // The chosen file replaces the field text, and the list is reloaded from it, which
                // drops any earlier selection.
                addressFile_input.setText(AutosendUtils.chooseFile(".\\",JFileChooser.FILES_ONLY,addressFile_input.getText(),"txt",RecipientDialog.this));
                addressList.setListData(AutosendUtils.readAddressFile(addressFile_input.getText(),false));
            }
        });  
        listFolder_browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {                
                FileChooserDialog fcd = new FileChooserDialog(listFolder_input.getText(), RecipientDialog.this, AutosendUtils.getLanguagePack().getString("s299"));
                // Whatever choosePath returns goes into the field, and the chooser is then
                // disposed.
                listFolder_input.setText(fcd.choosePath());
                fcd.dispose();
                fcd = null;
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                RecipientDialog.this.dispose();
            }
        });        
        sendIt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty folder field or no selected address shows an error and keeps the dialog
                // open.
                if (listFolder_input.getText().equals("") || addressList.isSelectionEmpty()) {
                    JOptionPane.showMessageDialog(RecipientDialog.this, AutosendUtils.getLanguagePack().getString("s166"), AutosendUtils.getLanguagePack().getString("s167"), JOptionPane.ERROR_MESSAGE);
                }
                else {
                    // The dialog is disposed and the owner repainted at once, before the listing
                    // is built on this event thread, so the owner does not keep showing the
                    // dialog's image meanwhile.
                    RecipientDialog.this.dispose();
                    Graphics graphics = owner.getGraphics();
                    owner.update(graphics);
                    graphics.dispose();
                    Mailer messageSender = new Mailer(settings.smtpServer, settings.smtpPort, settings.smtpAuthEnabled, settings.html, settings.smtpLogin, settings.smtpPassword, settings.outgoingMailMode);
                    messageSender.setDnsServer(settings.dnsServer);
                    Object[] recipients = addressList.getSelectedValues();
                    // Every selected address goes in BCC, so recipients do not see each other's
                    // addresses.
                    for (int n = 0 ; n < recipients.length ; n++) messageSender.addAddress(null,(String) recipients[n],"BCC");
                    messageSender.setFrom(null,settings.email);
                    messageSender.setBody("");
                    messageSender.setSubject("?list");
                    if (LicenseCheck.getKeyCode() == 2) messageSender.appendBody(AutosendUtils.linkifyText(LicenseCheck.getBadList()+"\n--------------------------------------------------------------------------\n\n",settings.html));
                    else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.ownerNoticeText.getBytes()))+"\n--------------------------------------------------------------------------\n\n", settings.html));   
                    // Empty check and start times are passed here, the last flag is true, and the
                    // listing is linkified before it is appended, which the monitor does not do.
                    messageSender.appendBody(AutosendUtils.linkifyText(new ListCommand().makeList(listFolder_input.getText(),messageSender, "",false,false, settings,true,"","",true), settings.html));
                    recipients = null;        
                    // This follows the same key-code rule as the monitor: code 2 skips the promo,
                    // and codes 1 and 2 skip the unregistered notice.
                    if ( (LicenseCheck.getKeyCode() > 1) &&  (LicenseCheck.getKeyCode() < 3) ) {} // register version
                    else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.promoNoticeText.getBytes())), settings.html));                
                    if ( (LicenseCheck.getKeyCode() > 0) &&  (LicenseCheck.getKeyCode() < 3) ) {} // register version
                    else messageSender.appendBody(AutosendUtils.linkifyText(new String(Base64.decode(AutosendUtils.unregisteredNoticeText.getBytes())), settings.html));         
                    try {
                        // A failure here is only logged, and the dialog is already closed by this
                        // point.
                        messageSender.sendInBackground(settings.useBuiltInSmtp, RecipientDialog.this);
                    }
                    catch (Exception e2) {
                        AutosendUtils.logger.warning("Problem while sending "+e2);
                        AutosendUtils.stackTraceToString(e2);
                    }
                }                    
            }
        });           
    } 
}
