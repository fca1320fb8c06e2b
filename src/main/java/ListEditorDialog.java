/*
 * Modal editor for one list setting, shown through a UserListPanel. type picks which Settings
 * fields are loaded into the panel and, on OK, which fields receive the strings from save() before
 * config.save() persists them. Any type other than the three list types loads
 * folder_monitoring.txt and writes nothing back into config, and "foldermonitor" also skips
 * config.save(). Cancel only disposes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

class ListEditorDialog extends JDialog implements ActionListener
{
	private UserListPanel listPanel = null;
	private Settings config=null;
	private String type="";

	/**
	 * The dialog is modal, so setVisible blocks until OK or Cancel disposes it.
	 */
	public void showDialog()
	{
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		// save() returns the list first, then the directory and the free directory; the ignore
		// list uses only the first entry.
		String[] s = listPanel.save();
		if (type.equals("memberslist"))
		{
			config.membersList = s[0];
			config.filesDirectory = s[1];
			config.freeDirectory = s[2];
		}
		else if (type.equals("uploaderlist"))
		{
			config.uploaderList = s[0];
			config.uploadDir = s[1];
			config.uploadFreeDir = s[2];
		}
		else if (type.equals("ignorelist"))
		{
			config.ignoreList = s[0];
		}

		// A type that is not one of the three lists still saves config unless it is exactly
		// "foldermonitor".
		if (!type.equals("foldermonitor"))
			config.save();
		setVisible(false);
		dispose();
	}


	public ListEditorDialog(Settings config, JFrame owner, String title, String type)
	{
		super(owner, title, true);
		AutosendUtils.logger.info("Managing, config = "+config.fileName+", type="+type);
		this.config=config;
		this.type=type;

		ImageIcon go = new ImageIcon("Icons"+AutosendUtils.fileSeparator+"go.gif");
		ImageIcon skipicon = new ImageIcon("Icons"+AutosendUtils.fileSeparator+"skipped.gif");
		getContentPane().setLayout(new BorderLayout(10, 0));
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 100, 10));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		JButton okButton = new JButton(AutosendUtils.getLanguagePack().getString("s155"), go);
		JButton cancelButton = new JButton(AutosendUtils.getLanguagePack().getString("s162"), skipicon);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		if (type.equals("memberslist"))
		{
			// The panel mode number 0, 1, 2 or 3 follows the same order as the type checks in
			// actionPerformed.
			listPanel = new UserListPanel(0, true);
			listPanel.loadFile(this.config.membersList,
			  this.config.filesDirectory,
			  this.config.freeDirectory, this.config.fileName);
		}
		else if (type.equals("uploaderlist"))
		{
			listPanel = new UserListPanel(1, true);
			listPanel.loadFile(this.config.uploaderList,
			  this.config.uploadDir,
			  this.config.uploadFreeDir, this.config.fileName);
		}
		else if (type.equals("ignorelist"))
		{
			listPanel = new UserListPanel(2, true);
			// The ignore list has no directories, so empty strings are passed for both.
			listPanel.loadFile(this.config.ignoreList, "","",this.config.fileName);
		}
		else
		{
			listPanel = new UserListPanel(3, true);
			listPanel.loadFile("folder_monitoring.txt","","", this.config.fileName);
		}
		getContentPane().add(listPanel, BorderLayout.CENTER);

		cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					ListEditorDialog.this.dispose();
				}
			}

		);
		okButton.addActionListener(this);
	}
}
