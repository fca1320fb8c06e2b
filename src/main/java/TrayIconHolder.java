/*
 * Puts the application icon in the Windows system tray with a tooltip and a mouse listener, and
 * opens a popup menu near the cursor when the icon is pressed once. setToolTip and removeIcon both
 * use the icon directly, so they rely on the constructor having finished. removeIcon hides the
 * icon and then releases it.
 */
import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * holder of the windows trayIcon
 */
class TrayIconHolder {

	/*  TrayIcon for Windows Systems functionallity  */
	protected WindowsTrayIcon trayIcon;
	protected TrayPopupMenu popup;
	protected MainWindow mainFrame;

	public TrayIconHolder(MainWindow mainFrame) throws TrayIconException,InterruptedException{

		this.mainFrame=mainFrame;
		//get trayicon for Windows system
		trayIcon = new WindowsTrayIcon(TrayIconHolder.loadImage("Icons"+AutosendUtils.fileSeparator+"autosend.gif"),16,16);
		//add an tooltip description to trayicon
		trayIcon.setToolTipText(AutosendUtils.capitalize(mainFrame.appName));
        // register a mouse listener
		trayIcon.addMouseListener(new TrayMouseListener());
		//set icon visible to system tray
		trayIcon.setVisible(true);

	}

	public static Image loadImage(String path) {
		Toolkit tool = Toolkit.getDefaultToolkit();
		return tool.getImage(path);
	}


	public boolean isInstalled(){
		return trayIcon != null && trayIcon.isVisible();
	}

	public void setToolTip(String text){
		trayIcon.setToolTipText(text);
	}

	public void removeIcon(){

		trayIcon.setVisible(false);
		trayIcon.cleanUp();

	}


	private class TrayMouseListener implements MouseListener{

		public void mouseClicked(MouseEvent e){
		};

		public void mouseReleased(MouseEvent e){
		};

		public void mouseEntered(MouseEvent e){
		};

		public void mouseExited(MouseEvent e){
		};

		public void mousePressed(MouseEvent e){
			// Single presses only; a double click falls through without showing the menu.
			if(e.getClickCount() < 2)
			{
				// A new menu is built only while no TrayPopupMenu instance exists; otherwise the
				// stored menu is reused and keeps the place it got when created, 65 pixels above
				// the press.
				if(TrayPopupMenu.instances == 0)
				{
					popup=new TrayPopupMenu(mainFrame);
					popup.setRequestFocusEnabled(true);
					popup.setLocation(e.getX(),e.getY()-65);
				}
				mainFrame.toFront();
				// Hiding before showing makes a menu that is already open appear again and take
				// focus.
				popup.setVisible(false);
				popup.setVisible(true);
				popup.updateUI();
				popup.requestFocusInWindow();
			}
		};

	}

}
