/*
 * Modal message box that shows text on a red panel with two buttons. One button shows a
 * language-pack notice, opens the checkout URL in the browser and closes the dialog. The OK button
 * just closes it. showWithTimeout can start a TimerThread that hides the dialog after a number of
 * minutes; -1 keeps it open until a button is pressed.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

class MessageDialog extends JDialog
{
	public void showWithTimeout(int timeout)
	{
		//show the window on screen
		pack();
		setLocationRelativeTo(getOwner());
		// -1 starts no timer; any other value is a time in minutes.
		if (timeout != -1)
		{
			TimerThread tt = new TimerThread(this, timeout);
			tt.start();
			tt=null;
		}
		setVisible(true);
	}

	public MessageDialog(String name, String message, JFrame owner)
	{
		super(owner, name, true);

		ActionListener buyit = new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				JOptionPane.showMessageDialog(MessageDialog.this, AutosendUtils.getLanguagePack().getString("s328"));
				AutosendUtils.openLocalFileInBrowser(AutosendUtils.shareitCheckoutUrl);
				MessageDialog.this.setVisible(false);
				MessageDialog.this.dispose();
			}
		};
		Panel panel = new Panel();
		Color backgroundColor = new Color(0);
		panel.setBackground(Color.red);
		VerticalFlowLayout layout = new VerticalFlowLayout(5, 5, 5, 1);
		panel.setLayout(layout);
		JLabel label = new JLabel(message);
		panel.add(label);
		getContentPane().add(panel, BorderLayout.CENTER);
		JButton b1 = new JButton(AutosendUtils.getLanguagePack().getString("s152"));
		panel.add(b1);
		JButton b2 = new JButton(AutosendUtils.getLanguagePack().getString("s155"));
		getContentPane().add(b2, BorderLayout.SOUTH);
		b2.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					MessageDialog.this.setVisible(false);
					MessageDialog.this.dispose();
				}
			}
		);
		b1.addActionListener(buyit);
	}

	static class TimerThread extends Thread
	{
		JDialog dlg;
		int timeOut;

		public TimerThread(JDialog dlg, int timeOut)
		{
			this.dlg = dlg;
			this.timeOut = timeOut;
		}

		public void run()
		{
			try
			{
				// timeOut is in minutes: 60 gives 60 * 60 * 1000 = 3600000 ms.
				Thread.sleep(timeOut * 60 * 1000);
			}
			catch(Exception ex)
			{
				AutosendUtils.stackTraceToString(ex);
			}
			// Hiding the modal dialog lets the blocked setVisible(true) call in showWithTimeout
			// return.
			dlg.setVisible(false);
		}
	}
}
